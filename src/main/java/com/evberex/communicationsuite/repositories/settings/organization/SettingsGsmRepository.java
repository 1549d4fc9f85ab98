/*
 * Reads and updates mobile line records keyed by GSMNO, mainly in AllGSMLines, through Spring's
 * JDBC templates. The two list methods build SQL Server text at runtime: a helper chains a CTE, a
 * line-type CASE with localized labels from the ResourceBundle, a joined select, a filter WHERE
 * clause, an ORDER BY from the sort helpers and OFFSET/FETCH paging. Their row mappers turn each
 * row into an AllGsmLines whose status is either a plain label or an ActionableData. The other
 * methods are single lookups and updates by GSMNO, a log insert and one stored procedure call.
 */
package com.evberex.communicationsuite.repositories.settings.organization;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.filters.reports.AllGsmLinesFilter;
import com.evberex.communicationsuite.models.reports.AllGsmLines;
import com.evberex.communicationsuite.models.reports.requests.AllGsmLinesRequest;
import com.evberex.communicationsuite.models.settings.Tariffs;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsGsmRepository;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.stereotype.Repository;

/**
 * Spring creates this as a repository bean and supplies both templates through the constructor
 * near the end of the class; apart from them, instances hold only constant SQL fragments.
 */
@Repository
public class SettingsGsmRepository implements ISettingsGsmRepository, LoggerSupport {

    /**
     * Named-parameter template that runs every query and update here except the stored procedure
     * call.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;
    /**
     * Plain template used only to build the SimpleJdbcCall in runTariffNamesUpdate.
     */
    private JdbcTemplate jdbcTemplates;


    /**
     * CTE that turns each line's PERMINENTTARIFFS list into tariff names joined with ' + '.
     * Example: ",3,7," is trimmed to "3,7", split into "3" and "7", each matched against Tariffs
     * by ID cast to text, then aggregated per GSMNO. An ID with no Tariffs row yields a NULL name,
     * which STRING_AGG skips. Because it starts with WITH, queryBuilder must append it first;
     * selectRemaining joins it as t.
     */
    private final String withTariffNames = "with tariffNames as (select GSMNO, STRING_AGG(TARIFFNAME, ' + ') TARIFFNAMES from (select GSMNO, " +
    	    " (SELECT NAME " +
    	    "  FROM Tariffs " +
    	    "  WHERE CAST(ID AS NVARCHAR) IN (TARIFFID)) TARIFFNAME FROM " +
    	    "(select GSMNO, LTRIM(RTRIM(tariffId.value)) TARIFFID FROM AllGSMLines agl " +
    	    "         CROSS APPLY " +
    	    "     STRING_SPLIT(TRIM(',' FROM agl.PERMINENTTARIFFS), ',') tariffId) b) c group by GSMNO) ";
    /**
     * Rest of the select list after LINETYPE, plus FROM and joins. OPERATORNAME is '?' when the
     * line has no operator id or no matching Operator row. ORGANIZATION falls back to the company
     * name when the user lacks a default site or department, or the line's company is 0. Otherwise
     * it is "site, department", and for a department name with a comma only the text two
     * characters after the first comma is kept: "X, Y" becomes "Site, Y". count(*) over () gives
     * the filtered total before paging, read as rCount.
     */
    private final String selectRemaining = " CASE WHEN agl.OPERATORID IS NULL OR o.OPERATORID IS NULL THEN '?' ELSE o.NAME END AS OPERATORNAME, " +
            "CASE WHEN ((u.DEFAULTSITEID = 0 OR u.DEFAULTSITEID IS NULL) OR (u.DEFAULTDEPARTMENTID = 0 OR u.DEFAULTDEPARTMENTID IS NULL)) OR agl.COMPANYID = 0 THEN c.COMPANYNAME " +
            "WHEN d.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(s.SITENAME, ', ', SUBSTRING(d.DEPARTMENTNAME, CHARINDEX(',', d.DEPARTMENTNAME) + 2, LEN(d.DEPARTMENTNAME))) " +
            "ELSE CONCAT(s.SITENAME, ', ', d.DEPARTMENTNAME) END AS ORGANIZATION, u.TITLE, agl.USERID,agl.COMPANYID,LINETYPE AS LINETYPEVALUE, FIRSTNAME, EMPLOYEERECORDNUMBER, EMAIL, TYPENAME AS TYPENAME, " +
            "FIRSTSEEN, LASTSEEN, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, t.TARIFFNAMES AS PERMANENTTARIFFNAMES, " +
            "TRIM(',' FROM agl.PERMINENTTARIFFS) PERMINENTTARIFFS, agl.NOTES, agl.STATUS, count(*) over () as rCount, " +
			"CASE WHEN agl.DATALIMIT IS NULL THEN '-' " +
			" WHEN agl.DATALIMIT IS NOT NULL AND agl.MAXDATA_POLICY = 0 THEN 'no_limit' " +
			" WHEN agl.DATALIMIT IS NOT NULL AND agl.MAXDATA_POLICY = 1 THEN 'stop_at_limit'" +
			" WHEN agl.DATALIMIT IS NOT NULL AND agl.MAXDATA_POLICY = 2 THEN 'ask_user'" +
			" ELSE '-' END AS LIMITPOLICY " +
            "FROM AllGSMLines agl WITH (NOLOCK) " +
            "left join tariffNames t on t.GSMNO=agl.GSMNO " +
            "left join Company c on c.COMPANYID=agl.COMPANYID " +
            "left join Users u on u.USERID=agl.USERID " +
            "left join Sites s on s.SITEID=u.DEFAULTSITEID " +
            "left join Department d on d.DEPARTMENTID=u.DEFAULTDEPARTMENTID " +
            "left join UserTypes ut on ut.ID=u.USERTYPE " +
            "left join Operator o on o.OPERATORID = agl.OPERATORID ";

    /**
     * This fragment and the four below are the fixed parts of a CASE; queryBuilder places a
     * localized label between each pair, so every label ends up inside single quotes. LINETYPE
     * values outside 1 to 5 produce NULL.
     */
    private final String startInnerQuery = " select agl.GSMNO, CASE WHEN LINETYPE = 1 THEN '";
    private final String lineType2 = "' WHEN LINETYPE=2 THEN '";
    private final String lineType3 = "' WHEN LINETYPE=3 THEN '";
    private final String lineType4 = "' WHEN LINETYPE=4 THEN '";
    private final String lineType5 = "' WHEN LINETYPE=5 THEN '";
    /**
     * Ends the CASE and leaves a trailing comma, so selectRemaining continues the same select
     * list.
     */
    private final String closeLineTypes = "' END AS LINETYPE, ";
    /**
     * GSMData CTE: UNION of current lines (ARCHIVEDATE NULL, STATUS kept) and history rows (STATUS
     * NULL, ARCHIVEDATE kept), so a NULL STATUS later marks a history row. UNION also drops exact
     * duplicate rows. The trailing comma lets the next CTE follow.
     */
    private final StringBuilder withGsmData = new StringBuilder(
            "WITH GSMData AS (" +
                    "SELECT agl.GSMNO, agl.OPERATORID, agl.COMPANYID, agl.USERID, agl.FIRSTSEEN,agl.LASTSEEN,agl.LASTBILLDATE, " +
                    " NULL AS ARCHIVEDATE, agl.STATUS, agl.LINETYPE " +
                    "FROM AllGSMLines agl WITH (NOLOCK) " +
                    " UNION " +
                    " SELECT gh.GSMNO, gh.OPERATORID, gh.COMPANYID, gh.USERID, gh.FIRSTSEEN, gh.LASTSEEN,gh.LASTBILLDATE, gh.ARCHIVEDATE, " +
                    "NULL AS STATUS, gh.LINETYPE " +
                    "FROM GSMLinesHistory gh WITH (NOLOCK) ), ");
    /**
     * CombinedData CTE over GSMData. Unlike selectRemaining, it falls back to the company name
     * only when both the default site and the default department are missing, or the company is 0.
     * DELETED carries the archive date and is NULL for current lines. The string ends inside an
     * open CASE, so queryBuilderShowHistory appends the Voice label right after it.
     */
    private final StringBuilder showGsmHistoryMain = new StringBuilder(
            " CombinedData AS ( " +
                    " SELECT agl.GSMNO, agl.OPERATORID, TITLE, FIRSTNAME, ut.TYPENAME,LASTBILLDATE,agl.COMPANYID,agl.USERID, " +
                    " u.EMPLOYEERECORDNUMBER, u.EMAIL, " +
                    " CASE WHEN ((u.DEFAULTSITEID = 0 OR u.DEFAULTSITEID IS NULL) " +
                    " AND (u.DEFAULTDEPARTMENTID = 0 OR u.DEFAULTDEPARTMENTID IS NULL)) OR agl.COMPANYID = 0 " +
                    " THEN c.COMPANYNAME WHEN d.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(s.SITENAME, ', ', " +
                    " SUBSTRING(d.DEPARTMENTNAME, CHARINDEX(',', d.DEPARTMENTNAME) + 2, LEN(d.DEPARTMENTNAME))) " +
                    " ELSE CONCAT(s.SITENAME, ', ', d.DEPARTMENTNAME) END AS ORGANIZATION, " +
                    " agl.FIRSTSEEN, agl.LASTSEEN, " +
                    "CASE WHEN agl.ARCHIVEDATE IS NOT NULL THEN ARCHIVEDATE END AS DELETED " +
                    ",CASE WHEN LINETYPE = 1 THEN '");
    /**
     * Closes the CASE as LINETYPES and keeps the raw LINETYPE for sorting. No Operator join
     * happens here; the operator name is resolved in the outer select. The authorization WHERE
     * clause, when used, is appended directly after this.
     */
    private final StringBuilder showGsmHistoryMainFrom = new StringBuilder(
            "' END AS LINETYPES," +
                    "LINETYPE, agl.STATUS  " +
                    " FROM GSMData agl " +
                    " LEFT JOIN Company c ON c.COMPANYID = agl.COMPANYID " +
                    " LEFT JOIN Users u ON u.USERID = agl.USERID " +
                    " LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
                    " LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
                    " LEFT JOIN UserTypes ut ON ut.ID = u.USERTYPE ");
    /**
     * Non-export tail. RankedData numbers each GSMNO's rows newest FIRSTSEEN first, and the outer
     * select pairs each row with that number's older rows (RowNum > 1) as DETAIL_ columns. With
     * the caller's RowNum = 1 condition, a line with three rows gives two result rows, and a line
     * with one row gives one row with NULL details. DENSE_RANK over GSMNO numbers distinct lines,
     * so MAX(DENSERANK) OVER () is the count of distinct lines: here 2, not 3. The inner SELECT is
     * closed by the caller's " )A ".
     */
    private final StringBuilder showGsmHistoryMerged = new StringBuilder(
            " ), RankedData AS (" +
                    "SELECT *, ROW_NUMBER() OVER (PARTITION BY GSMNO ORDER BY FIRSTSEEN DESC) AS RowNum " +
                    " FROM CombinedData ) " +
                    "SELECT * , MAX(DENSERANK) OVER () " +
                    " RCOUNT FROM (SELECT agl.GSMNO,agl.FIRSTNAME,agl.LINETYPES,agl.TITLE,agl.COMPANYID,agl.USERID,agl.LINETYPE, " +
                    " agl.TYPENAME, " +
                    "CASE WHEN agl.OPERATORID IS NULL OR o.OPERATORID IS NULL THEN '?' ELSE o.NAME END AS OPERATORNAME, " +
                    "agl.ORGANIZATION,agl.EMPLOYEERECORDNUMBER,agl.EMAIL,agl.FIRSTSEEN, agl.LASTSEEN, agl.STATUS, " +
                    " rd2.FIRSTNAME AS DETAIL_FIRSTNAME," +
                    "rd2.LINETYPES AS DETAIL_LINETYPE," +
                    "rd2.TITLE AS DETAIL_TITLE," +
                    "rd2.TYPENAME AS DETAIL_TYPENAME, " +
                    " rd2.ORGANIZATION AS DETAIL_ORGANIZATION," +
                    "rd2.EMPLOYEERECORDNUMBER  AS DETAIL_EMPLOYEERECORDNUMBER," +
                    " rd2.EMAIL AS DETAIL_EMAIL, " +
                    " rd2.FIRSTSEEN  AS DETAIL_FIRSTSEEN," +
                    "rd2.LASTSEEN  AS DETAIL_LASTSEEN," +
                    " rd2.STATUS AS DETAIL_STATUS, " +
                    "agl.DELETED,DENSE_RANK() OVER ( ORDER BY agl.GSMNO ASC) DENSERANK " +
                    "FROM RankedData agl " +
                    "LEFT JOIN RankedData rd2 " +
                    "ON agl.GSMNO = rd2.GSMNO AND rd2.RowNum > 1 " +
                    " LEFT JOIN Company c ON c.COMPANYID = agl.COMPANYID " +
                    " LEFT JOIN Users u ON u.USERID = agl.USERID " +
                    " LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
                    " LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
                    " LEFT JOIN UserTypes ut ON ut.ID = u.USERTYPE " +
                    " LEFT JOIN Operator o ON o.OPERATORID = agl.OPERATORID ");

    /**
     * Export tail: same ranking and operator lookup but no self-join, so there are no DETAIL_
     * columns. The caller adds no RowNum condition, so every current and archived row becomes its
     * own record. The mapper must skip DETAIL_ reads in export mode, because those columns do not
     * exist.
     */
    private final StringBuilder showGsmHistoryMergedExport = new StringBuilder(
            " ), RankedData AS (" +
                    "SELECT *, ROW_NUMBER() OVER (PARTITION BY GSMNO ORDER BY FIRSTSEEN DESC) AS RowNum " +
                    " FROM CombinedData ) " +
                    "SELECT * , MAX(DENSERANK) OVER () " +
                    " RCOUNT FROM (SELECT agl.GSMNO,agl.FIRSTNAME,agl.LINETYPES,agl.TITLE,agl.COMPANYID,agl.USERID,agl.LINETYPE, " +
                    " agl.TYPENAME, " +
                    "CASE WHEN agl.OPERATORID IS NULL OR o.OPERATORID IS NULL THEN '?' ELSE o.NAME END AS OPERATORNAME, " +
                    "agl.ORGANIZATION,agl.EMPLOYEERECORDNUMBER,agl.EMAIL,agl.FIRSTSEEN, agl.LASTSEEN, agl.STATUS, " +
                    " agl.DELETED,DENSE_RANK() OVER ( ORDER BY agl.GSMNO ASC) DENSERANK " +
                    "FROM RankedData agl " +
                    " LEFT JOIN Company c ON c.COMPANYID = agl.COMPANYID " +
                    " LEFT JOIN Users u ON u.USERID = agl.USERID " +
                    " LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
                    " LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
                    " LEFT JOIN UserTypes ut ON ut.ID = u.USERTYPE " +
                    " LEFT JOIN Operator o ON o.OPERATORID = agl.OPERATORID ");

    /**
     * Fetches one line with its user's first name. The localized line-type labels are bound as
     * parameters here rather than spliced into the text as in the list builders. TOP 1 with
     * FIRSTSEEN DESC picks the newest row if a GSMNO repeats. Each bundle key must exist, or
     * getString throws before the query runs.
     */
    @Override
    public AllGsmLines getGsmLinesByGsm(ResourceBundle bundle, String gsm) {
        MapSqlParameterSource map = new MapSqlParameterSource("gsm", gsm);
        map.addValue("lineType1", bundle.getString("Voice"));
        map.addValue("lineType2", bundle.getString("Data_Line"));
        map.addValue("lineType3", bundle.getString("M2M"));
        map.addValue("lineType4", bundle.getString("Pos_Line"));
        map.addValue("lineType5", bundle.getString("FCT_Line"));

        String query = "SELECT TOP 1 a.*, u.FIRSTNAME, CASE WHEN a.LINETYPE = 1 THEN :lineType1 ";
        query += "WHEN a.LINETYPE=2 THEN :lineType2 ";
        query += "WHEN a.LINETYPE=3 THEN :lineType3 ";
        query += "WHEN a.LINETYPE=4 THEN :lineType4 ";
        query += "WHEN a.LINETYPE=5 THEN :lineType5 END AS LINETYPENAME ";
        query += "FROM AllGSMLines a left join Users u on u.USERID=a.USERID WHERE GSMNO=:gsm ORDER BY FIRSTSEEN DESC";
        try {
            // Each getObject check comes before getDouble because getDouble returns 0 for SQL
            // NULL; it keeps NULL limits null instead of 0. Voice and cost limits become text of
            // the double, for example 100 becomes "100.0". STATUS, USERID and OPERATORID use
            // getInt, so NULL reads as 0 and status becomes "0".
            return jdbcTemplate.queryForObject(query, map, (ResultSet resultSet, int rowNum) ->
                    AllGsmLines.builder()
                            .gsmNo(resultSet.getString("GSMNO"))
                            .firstSeen(resultSet.getObject("FIRSTSEEN") == null ? null : resultSet.getString("FIRSTSEEN"))
                            .lastSeen(resultSet.getObject("LASTSEEN") == null ? null : resultSet.getString("LASTSEEN"))
                            .minData(resultSet.getObject("MINDATA") == null ? null : resultSet.getDouble("MINDATA"))
                            .maxData(resultSet.getObject("MAXDATA") == null ? null : resultSet.getDouble("MAXDATA"))
                            .dataLimit(resultSet.getObject("DATALIMIT") == null ? null : resultSet.getDouble("DATALIMIT"))
                            .voiceLimit(resultSet.getObject("VOICELIMIT") == null ? null : String.valueOf(resultSet.getDouble("VOICELIMIT")))
                            .domesticCostLimit(resultSet.getObject("DOMESTICCOSTLIMIT") == null ? null : String.valueOf(resultSet.getDouble("DOMESTICCOSTLIMIT")))
                            .status(String.valueOf(resultSet.getInt("STATUS")))
                            .userId(resultSet.getInt("USERID"))
                            .firstName(resultSet.getString("FIRSTNAME"))
                            .operatorId(resultSet.getInt("OPERATORID"))
                            .lineTypeValue(resultSet.getInt("LINETYPE"))
                            .lineType(resultSet.getString("LINETYPENAME"))
                            .build());
        } catch (EmptyResultDataAccessException e) {
            // queryForObject throws EmptyResultDataAccessException when no row matches; callers
            // get null instead.
            return null;
        }
    }

    /**
     * Runs two separate statements: the line's status first, then only today's CurrentTariffs row,
     * matched by the database's current date. Compare updateLineStatus, which touches
     * CurrentTariffs only for status 1.
     */
    @Override
    public void updateGSMStatus(String gsm, Integer status) {
        MapSqlParameterSource map = new MapSqlParameterSource("gsm", gsm);
        map.addValue("status", status);
        jdbcTemplate.update("UPDATE AllGSMLines SET STATUS=:status WHERE GSMNO=:gsm", map);
        jdbcTemplate.update("UPDATE CurrentTariffs SET STATUS=:status WHERE GSMNO=:gsm AND DATE=CAST(GETDATE() AS DATE)", map);
    }

    /**
     * Every value is spliced into the SQL text by queryBuilder, so an empty parameter source is
     * passed. isExport changes only the status field's form. limitPolicy keeps '-' and otherwise
     * uses LIMITPOLICY as a bundle key. voiceLimit is rounded to digitsAfterFloatPoint (0 when
     * null), parsed back to Double and converted per durationType. domesticCostLimit is formatted
     * with digitsAfterFloatPoint as given. rCount repeats the filtered total on every row.
     */
    @Override
    public List<AllGsmLines> listAllGsmLines(AllGsmLinesRequest request, ResourceBundle bundle, boolean isExport){

        // The ResultSetProcessor casts run their lambdas at once through process(), so each value
        // equals a direct read of the column at mapping time.
        return jdbcTemplate.query(queryBuilder(request, bundle),
                new MapSqlParameterSource(), (ResultSet resultSet, int rowNum) ->
                        AllGsmLines.builder()
                                .firstName(((ResultSetProcessor) () ->
                                        resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME")).process())
                                .lineType(resultSet.getObject("LINETYPE") == null ? null : resultSet.getString("LINETYPE"))
                                .lineTypeValue(resultSet.getObject("LINETYPEVALUE") == null ? null : resultSet.getInt("LINETYPEVALUE"))
                                .companyId(resultSet.getObject("COMPANYID") == null ? null : resultSet.getInt("COMPANYID"))
                                .gsmNo(((ResultSetProcessor) () -> resultSet.getObject("GSMNO") == null ? null : resultSet.getString("GSMNO")).process())
                                .operatorName(resultSet.getString("OPERATORNAME"))
                                .title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
                                .organization(resultSet.getObject("ORGANIZATION") == null ? null : resultSet.getString("ORGANIZATION"))
                                .employeeNumber(resultSet.getObject("EMPLOYEERECORDNUMBER") == null ? null : resultSet.getString("EMPLOYEERECORDNUMBER"))
                                .email(resultSet.getObject("EMAIL") == null ? null : resultSet.getString("EMAIL"))
                                .userType(resultSet.getObject("TYPENAME") == null ? null : resultSet.getString("TYPENAME"))
                                .firstSeen(resultSet.getObject("FIRSTSEEN") == null ? null : resultSet.getString("FIRSTSEEN"))
                                .lastSeen(resultSet.getObject("LASTSEEN") == null ? null : resultSet.getString("LASTSEEN"))
                                .minData(resultSet.getObject("MINDATA") == null ? null : resultSet.getDouble("MINDATA"))
                                .maxData(resultSet.getObject("MAXDATA") == null ? null : resultSet.getDouble("MAXDATA"))
                                .dataLimit(resultSet.getObject("DATALIMIT") == null ? null : resultSet.getDouble("DATALIMIT"))
								.limitPolicy(resultSet.getString("LIMITPOLICY").equals("-") ? "-" : bundle.getString(resultSet.getString("LIMITPOLICY")))
                                .voiceLimit(resultSet.getObject("VOICELIMIT") == null ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("VOICELIMIT")), Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)) , request.getDurationType(), Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0))
                                .domesticCostLimit(resultSet.getObject("DOMESTICCOSTLIMIT") == null ? null : Formatter.formatFloatingPoint(String.valueOf( resultSet.getDouble("DOMESTICCOSTLIMIT")), request.getDigitsAfterFloatPoint()))
                                .permanentTariffNames(resultSet.getObject("PERMANENTTARIFFNAMES") == null ? null : resultSet.getString("PERMANENTTARIFFNAMES"))
                                .notes(resultSet.getObject("NOTES") == null ? null : resultSet.getString("NOTES"))
                                .tariffIds(resultSet.getObject("PERMINENTTARIFFS") == null ? null : resultSet.getString("PERMINENTTARIFFS"))
                                .status(((ResultSetProcessor) () -> {
                                    // Plain label for export, or when the line is active (STATUS
                                    // "1") and has a user (USERID not 0). Otherwise status is an
                                    // ActionableData with label and numeric value. Examples:
                                    // STATUS 1 with USERID 0 gives {Active, 1}; STATUS 0 gives
                                    // {Passive, 0}; NULL STATUS gives {null, null}.
                                    if((isExport) || (Objects.nonNull(resultSet.getObject("STATUS")) && resultSet.getString("STATUS").equals("1") && (resultSet.getInt("USERID") != 0))) {
                                        // A NULL STATUS gives null; any value other than "1" is
                                        // labeled Passive.
                                        return resultSet.getObject("STATUS") == null ? null : resultSet.getString("STATUS").equals("1") ? bundle.getString("Active") : bundle.getString("Passive");
                                    } else {
                                        return ActionableData.builder()
                                                .text(resultSet.getObject("STATUS") == null ? null : resultSet.getString("STATUS").equals("1") ? bundle.getString("Active") : bundle.getString("Passive"))
                                                .value(resultSet.getObject("STATUS") == null ? null : resultSet.getInt("STATUS"))
                                                .build();
                                    }
                                }).process())
                                .rCount(resultSet.getLong("rCount"))
                                .build()
        );
    }

    /**
     * Lists current lines together with their archived rows from GSMLinesHistory. Like
     * listAllGsmLines, it binds no parameters because every value is already in the SQL text.
     */
    @Override
    public List<AllGsmLines> listAllGsmLinesShowHistory(AllGsmLinesRequest request, ResourceBundle bundle, boolean isExport, boolean authorizationFilter){

        return jdbcTemplate.query(queryBuilderShowHistory(request, bundle, isExport, authorizationFilter),
                new MapSqlParameterSource(), (ResultSet resultSet, int rowNum) -> {
                    // A NULL STATUS can only come from a GSMLinesHistory row, because GSMData sets
                    // it NULL there, so that row is labeled closed_transferred. The label is
                    // computed once and reused in both status branches below.
                    String status = resultSet.getObject("STATUS") == null ? bundle.getString("closed_transferred")  : resultSet.getString("STATUS").equals("1") ? bundle.getString("Active") : bundle.getString("Passive");
                    // In export mode the DETAIL_ columns are not in the SQL, so every detail field
                    // is set to null, or "" for detailStatus, without reading them. archiveDate
                    // comes from DELETED, which is NULL for current lines.
                    return AllGsmLines.builder()
                        .firstName(resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME"))
                        .lineType(resultSet.getObject("LINETYPES") == null ? null : resultSet.getString("LINETYPES"))
                        .gsmNo(resultSet.getObject("GSMNO") == null ? null : resultSet.getString("GSMNO"))
                        .title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
                        .organization(resultSet.getObject("ORGANIZATION") == null ? null : resultSet.getString("ORGANIZATION"))
                        .employeeNumber(resultSet.getObject("EMPLOYEERECORDNUMBER") == null ? null : resultSet.getString("EMPLOYEERECORDNUMBER"))
                        .email(resultSet.getObject("EMAIL") == null ? null : resultSet.getString("EMAIL"))
                        .userType(resultSet.getObject("TYPENAME") == null ? null : resultSet.getString("TYPENAME"))
                        .firstSeen(resultSet.getObject("FIRSTSEEN") == null ? null : resultSet.getString("FIRSTSEEN"))
                        .lastSeen(resultSet.getObject("LASTSEEN") == null ? null : resultSet.getString("LASTSEEN"))
                        .status(((ResultSetProcessor) () -> {
                            // Same rule as the plain listing. A history row (NULL STATUS) outside
                            // export therefore always becomes an ActionableData with text
                            // closed_transferred and a null value.
                            if ((isExport) || (Objects.nonNull(resultSet.getObject("STATUS")) && resultSet.getString("STATUS").equals("1") && (resultSet.getInt("USERID") != 0))) {
                                return status;
                            } else {
                                // Wraps the computed label with the raw numeric status as the
                                // value.
                                return ActionableData.builder()
                                        .text(status)
                                        .value(resultSet.getObject("STATUS") == null ? null : resultSet.getInt("STATUS"))
                                        .build();
                            }
                        }).process())
                        .detailLineType(isExport ? null : (resultSet.getObject("DETAIL_LINETYPE") == null ? null  : resultSet.getString("DETAIL_LINETYPE")))
                        .detailTitle(isExport ? null : (resultSet.getObject("DETAIL_TITLE") == null ? null : resultSet.getString("DETAIL_TITLE")))
                        .detailOrganization(isExport ? null : (resultSet.getObject("DETAIL_ORGANIZATION") == null ? null : resultSet.getString("DETAIL_ORGANIZATION")))
                        .detailEmployeeNumber(isExport ? null : (resultSet.getObject("DETAIL_EMPLOYEERECORDNUMBER") == null ? null : resultSet.getString("DETAIL_EMPLOYEERECORDNUMBER")))
                        .detailEmail(isExport ? null : (resultSet.getObject("DETAIL_EMAIL") == null ? null : resultSet.getString("DETAIL_EMAIL")))
                        .detailUserType(isExport ? null : (resultSet.getObject("DETAIL_TYPENAME") == null ? null : resultSet.getString("DETAIL_TYPENAME")))
                        .detailFirstSeen(isExport ? null : (resultSet.getObject("DETAIL_FIRSTSEEN") == null ? null : resultSet.getString("DETAIL_FIRSTSEEN")))
                        .detailLastSeen(isExport ? null : (resultSet.getObject("DETAIL_LASTSEEN") == null ? null : resultSet.getString("DETAIL_LASTSEEN")))
                        .detailFirstName(isExport ? null : (resultSet.getObject("DETAIL_FIRSTNAME") == null ? null : resultSet.getString("DETAIL_FIRSTNAME")))
                        .detailStatus(isExport ? "" : (resultSet.getObject("DETAIL_STATUS") == null ? "" : resultSet.getString("DETAIL_STATUS").equals("1") ? bundle.getString("Active") : bundle.getString("Passive")))
                        .archiveDate(resultSet.getObject("DELETED") == null ? null : resultSet.getString("DELETED"))


                        .rCount(resultSet.getLong("rCount"))
                        .build();
                }
                
        );
    }

    /**
     * Builds the full listing SQL. A sort such as "-email" is stripped to "email" for the column
     * lookup, while sort() reads the original value for direction, giving " ORDER BY EMAIL DESC".
     */
    private String queryBuilder(AllGsmLinesRequest request, ResourceBundle bundle) {
        StringBuilder query = new StringBuilder();
        AllGsmLinesFilter filter = new AllGsmLinesFilter();
        String sort = request.getSort();
        // Only one leading '-' is removed; a null sort stays null and falls to the default
        // ordering.
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            sort = request.getSort().substring(1);
        }
        // Order matters: the WITH clause must open the statement, then " select agl.GSMNO, CASE
        // ..." with each label between quote fragments, then the select list and joins, then the
        // filter's WHERE clause.
        query.append(withTariffNames)
                .append(startInnerQuery).append(bundle.getString("Voice"))
                .append(lineType2).append(bundle.getString("Data_Line"))
                .append(lineType3).append(bundle.getString("M2M"))
                .append(lineType4).append(bundle.getString("Pos_Line"))
                .append(lineType5).append(bundle.getString("FCT_Line"))
                .append(closeLineTypes)
                .append(selectRemaining)
                .append(filter.getWhereClause(request, false, false));

        // SQL Server needs an ORDER BY before OFFSET/FETCH, and the default branch of sort()
        // supplies one when no sort is given.
        sort(request, query, sort);

        long numberSize = ReportHelper.delegateSizeOfReports(Integer.valueOf(request.getPerPage()).longValue(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();

            // Page position and size come from ReportHelper based on the request.
            query.append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");


        // The whole statement, labels included, is logged at debug level.
        getLogger().debug("QUERY:: {}", query);

        return query.toString();
    }

    /**
     * Assembly order: GSMData, CombinedData with labels, the optional authorization WHERE inside
     * CombinedData (so ranking sees only those rows), the export or merged tail, the RowNum = 1
     * condition for non-export, the filter's WHERE clause, then " )A " to close the derived table
     * that the outer MAX(DENSERANK) reads.
     */
    private String queryBuilderShowHistory(AllGsmLinesRequest request, ResourceBundle bundle, boolean isExport, boolean authorizationFilter) {
        StringBuilder query = new StringBuilder();
        AllGsmLinesFilter filter = new AllGsmLinesFilter();
        String sort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            sort = request.getSort().substring(1);
        }
        // withGsmData and the other StringBuilder fields are appended by content only; they are
        // never changed here.
        query.append(withGsmData)
                .append(showGsmHistoryMain)
                .append(bundle.getString("Voice"))
                .append(lineType2).append(bundle.getString("Data_Line"))
                .append(lineType3).append(bundle.getString("M2M"))
                .append(lineType4).append(bundle.getString("Pos_Line"))
                .append(lineType5).append(bundle.getString("FCT_Line"))
                .append(showGsmHistoryMainFrom)
                .append(authorizationFilter ? filter.getWhereClauseAuthorization(request) : "")
                .append(isExport ? showGsmHistoryMergedExport : showGsmHistoryMerged)
                .append(isExport ? "" : " WHERE agl.RowNum = 1 ")
                .append(isExport ? filter.getWhereClause(request, false, authorizationFilter) : filter.getWhereClause(request, true, authorizationFilter))
                .append(" )A ");

        // The ORDER BY applies to derived table A, so only its columns can be sorted on.
        sortShowHistory(request, query, sort, isExport);

        long numberSize = ReportHelper.delegateSizeOfReports(Integer.valueOf(request.getPerPage()).longValue(), request.getTop());
    boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();

        // Paging counts result rows; in non-export mode one line with several older rows fills
        // several of them.
        query.append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

        getLogger().debug("QUERY:: {}", query);

        return query.toString();
    }

    /**
     * DISTINCT folds repeated rows that share one company into a single value. queryForObject
     * throws when there is no row, or when the number maps to more than one company.
     */
    @Override
    public Integer getCompanyIdByGsmNo(String gsmNo) {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("gsmNo", gsmNo);
        query.append(" SELECT DISTINCT COMPANYID FROM AllGSMLines WHERE GSMNO = :gsmNo ");
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplate.queryForObject(query.toString(), mapParams, Integer.class);
    }

        /**
         * Returns the given IDs that are not active tariffs (STATUS 1), in input order. Example:
         * input [3, 7, 9] where 3 and 9 are active gives [7]. removeAll drops every copy of a
         * valid ID, so duplicates stay only for invalid ones.
         */
        @Override
        public List<Integer> findInvalidTariffIds(List<Integer> tariffIds) {
            String sql = "SELECT ID FROM Tariffs WHERE ID IN (:tariffIds) AND STATUS = 1";
    
            MapSqlParameterSource parameters = new MapSqlParameterSource();
            parameters.addValue("tariffIds", tariffIds);
    
            List<Integer> validTariffIds = jdbcTemplate.query(sql, parameters, (rs, rowNum) ->
                    rs.getInt("ID")
            );
    
            // The copy keeps the caller's list unchanged.
            List<Integer> invalidTariffIds = new ArrayList<>(tariffIds);
            invalidTariffIds.removeAll(validTariffIds);
    
            return invalidTariffIds;
        }
    
        /**
         * Stores the IDs wrapped in commas, for example [3, 7] becomes ",3,7,", so each ID sits
         * between commas. withTariffNames trims the outer commas before splitting. An empty list
         * stores ",".
         */
        @Override
        public void updatePermanentTariffs(String gsmNo, List<Integer> tariffIds) {
            StringBuilder updatedTariffs = new StringBuilder();
            updatedTariffs.append(",");
            for (Integer tariffId : tariffIds) {
                updatedTariffs.append(tariffId).append(",");
            }
            String query = "UPDATE AllGSMLines SET PERMINENTTARIFFS = :tariffs WHERE GSMNO = :gsmNo";
    
            MapSqlParameterSource paramSource = new MapSqlParameterSource();
            paramSource.addValue("tariffs", updatedTariffs.toString());
            paramSource.addValue("gsmNo", gsmNo);
    
            jdbcTemplate.update(query, paramSource);
        }
    
        /**
         * Overwrites NOTES entirely, whereas updateAllGSMLinesFieldsByGsmNumber adds and removes
         * single notes.
         */
        @Override
        public void updateAllGSMLinesNotes(String gsmNo, String note) {
            StringBuilder updatedTariffs = new StringBuilder();
            String query = "UPDATE AllGSMLines SET NOTES = :note WHERE GSMNO = :gsmNo";
            MapSqlParameterSource paramSource = new MapSqlParameterSource();
            paramSource.addValue("note", note);
            paramSource.addValue("gsmNo", gsmNo);
            jdbcTemplate.update(query, paramSource);
        }

        /**
         * queryForObject throws when the number has no row or more than one, and returns null for
         * a NULL status.
         */
        @Override
        public Integer getLineStatus(String gsmNo) {
            String sql = "SELECT STATUS FROM AllGSMLines WHERE GSMNO = :gsmNo";
            return jdbcTemplate.queryForObject(sql, new MapSqlParameterSource("gsmNo", gsmNo), Integer.class);
        }

        /**
         * COUNT returns exactly one row, so queryForObject does not hit the empty-result case; any
         * count of one or more means true.
         */
        @Override
        public boolean existsByGsmNo(String gsmNo) {
            String sql = "SELECT COUNT(1) FROM AllGSMLines WHERE GSMNO = :gsmNo";
            MapSqlParameterSource params = new MapSqlParameterSource("gsmNo", gsmNo);

            Integer count = jdbcTemplate.queryForObject(sql, params, Integer.class);
            return count != null && count > 0;
        }

        /**
         * Returns requested tariffs that are inactive, or whose LINETYPE is neither 0 nor the
         * line's type. Example for a line of type 2: LINETYPE 0 or 2 passes and 3 is returned.
         * Unlike findInvalidTariffIds, IDs with no Tariffs row are not returned, and an unknown
         * gsmNo gives an empty list because the join finds no line.
         */
        @Override
        public List<Integer> findInvalidTariffIdsByLineType(List<Integer> tariffIds, String gsmNo) {
            String sql = "SELECT T.ID FROM Tariffs T JOIN AllGSMLines A ON A.GSMNO = :gsmNo WHERE T.ID IN (:tariffIds) AND (T.STATUS != 1 OR (T.LINETYPE != 0 AND T.LINETYPE != A.LINETYPE))";
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("tariffIds", tariffIds);
            params.addValue("gsmNo", gsmNo);

            return jdbcTemplate.query(sql, params, (rs, rowNum) -> rs.getInt("ID"));
        }

        /**
         * Builds one UPDATE from only the fields the request carries; absent fields keep their
         * stored values. Every row with GSMNO equal to gsmKey is updated.
         */
        @Override
        public void updateAllGSMLinesFieldsByGsmNumber(String gsmKey, AllGsmLinesRequest updateModel){
            StringBuilder sql = new StringBuilder("UPDATE AllGSMLines SET ");
            MapSqlParameterSource params = new MapSqlParameterSource();
            List<String> updates = new ArrayList<>();
            // A null tariff list leaves PERMINENTTARIFFS as it is, an empty list sets it to NULL,
            // and a non-empty list replaces it.
            if (updateModel.getPermanentTariffIds() != null) {
                if (!updateModel.getPermanentTariffIds().isEmpty()) {
                    // Example: [4, 9] becomes ",4,9,", the same comma-wrapped form that
                    // updatePermanentTariffs writes.
                    String tariffIds = "," + updateModel.getPermanentTariffIds().stream()
                            .map(Object::toString)
                            .collect(Collectors.joining(",")) + ",";
                    updates.add("PERMINENTTARIFFS = :tariffIds");
                    params.addValue("tariffIds", tariffIds);
                } else {
                    updates.add("PERMINENTTARIFFS = NULL");
                }
            }

            // The Force flags are Boolean objects; the null check comes before unboxing, and only
            // a true flag clears the column.
            if (Objects.nonNull(updateModel.getMinDataForce()) && updateModel.getMinDataForce()) {
                updates.add("MINDATA = NULL");
            }

            if (Objects.nonNull(updateModel.getMaxDataForce()) && updateModel.getMaxDataForce()) {
                updates.add("MAXDATA = NULL");
            }

            if (Objects.nonNull(updateModel.getVoiceLimitForce()) && updateModel.getVoiceLimitForce()) {
                updates.add("VOICELIMIT = NULL");
            }

            if (Objects.nonNull(updateModel.getDataLimitForce())  && updateModel.getDataLimitForce()) {
                updates.add("DATALIMIT = NULL");
            }

            if (Objects.nonNull(updateModel.getDomesticCostForce()) &&updateModel.getDomesticCostForce()) {
                updates.add("DOMESTICCOSTLIMIT = NULL");
            }

            // Values are bound as parameters, with names matching the placeholders added in the
            // same step.
            if(updateModel.getMinData() != null) {
                updates.add("MINDATA = :minData");
                params.addValue("minData", updateModel.getMinData());
            }
            if(updateModel.getMaxData() != null) {
                updates.add("MAXDATA = :maxData");
                params.addValue("maxData", updateModel.getMaxData());
            }
            if(updateModel.getDataLimit() != null) {
                updates.add("DATALIMIT = :dataLimit");
                params.addValue("dataLimit", updateModel.getDataLimit());
            }
            if(updateModel.getVoiceLimit() != null) {
                updates.add("VOICELIMIT = :voiceLimit");
                params.addValue("voiceLimit", updateModel.getVoiceLimit());
            }
            if(updateModel.getDomesticCostLimit() != null) {
                updates.add("DOMESTICCOSTLIMIT = :domesticCostLimit");
                params.addValue("domesticCostLimit", updateModel.getDomesticCostLimit());
            }

            // Null note lists count as empty. Each list is joined with '|' (["a", "b"] becomes
            // "a|b", an empty list becomes "") and passed with the current NOTES to the database
            // function dbo.fn_UpdateAllGsmLinesNotes.
            List<String> addNotesList = updateModel.getAddNotes() != null ? updateModel.getAddNotes() : List.of();
            List<String> removeNotesList = updateModel.getRemoveNotes() != null ? updateModel.getRemoveNotes() : List.of();
            if (!addNotesList.isEmpty() || !removeNotesList.isEmpty()) {
                String addNotesStr = String.join("|", addNotesList);
                String removeNotesStr = String.join("|", removeNotesList);

                String notesUpdate = "NOTES = dbo.fn_UpdateAllGsmLinesNotes(NOTES, :addNotesStr, :removeNotesStr)";
                updates.add(notesUpdate);
                params.addValue("addNotesStr", addNotesStr);
                params.addValue("removeNotesStr", removeNotesStr);
            }

            // With no SET clauses the statement would read "SET  WHERE", so nothing is run.
            if (updates.isEmpty()) {
                return;
            }
            sql.append(String.join(", ", updates));
            sql.append(" WHERE GSMNO = :gsmKey");
            params.addValue("gsmKey", gsmKey);

            jdbcTemplate.update(sql.toString(), params);
        }

        /**
         * Status 1 also updates today's CurrentTariffs row in the same batch, using SQL Server's
         * current date; other statuses change only AllGSMLines.
         */
        @Override
        public void updateLineStatus(String gsmNo, int status) {
            StringBuilder sql = new StringBuilder("UPDATE AllGSMLines SET STATUS = :status WHERE GSMNO = :gsmNo ");
            if (status == 1){
                sql.append("; UPDATE CurrentTariffs SET STATUS = :status WHERE GSMNO = :gsmNo AND [DATE] = CAST(GETDATE() AS DATE)");
            }
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("status", status);
            params.addValue("gsmNo", gsmNo);

            jdbcTemplate.update(sql.toString(), params);
        }

        /**
         * Records an operation against a line for the user in the current ContextManager context.
         * The timestamp is text with millisecond precision taken from the application's local
         * clock, not the database clock. operationDetail is bound as a plain Object, so its SQL
         * type is inferred from its Java type.
         */
        @Override
        public void insertGsmLog(String gsmNo, String operationCode, Object operationDetail){
            User user = ContextManager.get().getUser();
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
            String dateTime = dtf.format(LocalDateTime.now());

            String sql = "INSERT INTO GsmLogs (GSMNO,DATETIME, USERID ,OPERATIONCODE,OPERATIONDETAIL) VALUES " +
                    "(:gsmNo, :dateTime, :userId, :operationCode, :operationDetail) ";
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("gsmNo",gsmNo);
            params.addValue("userId",user.getUserId());
            params.addValue("dateTime",dateTime);
            params.addValue("operationCode",operationCode);
            params.addValue("operationDetail",operationDetail);
            jdbcTemplate.update(sql, params);
        }

        /**
         * Uses query instead of queryForObject so a missing ID returns null without an exception;
         * if several rows match, the first is used. getInt reads NULL STATUS or LINETYPE as 0.
         */
        @Override
        public Tariffs getTariffById(Integer tariffId) {
            String sql = "SELECT ID, STATUS, LINETYPE FROM Tariffs WHERE ID = :tariffId";
            List<Tariffs> results = jdbcTemplate.query(sql, new MapSqlParameterSource("tariffId", tariffId),
                    (rs, rowNum) -> {
                        Tariffs tariff = new Tariffs();
                        tariff.setId(rs.getInt("ID"));
                        tariff.setStatus(rs.getInt("STATUS"));
                        tariff.setLineType(rs.getInt("LINETYPE"));
                        return tariff;
                    });
            return results.isEmpty() ? null : results.get(0);
        }

        /**
         * Looks at the newest CurrentTariffs row for the line and returns true when there is none.
         * Otherwise it searches TARIFFIDS for the ID between commas: for ",3,17," and ID 7 the
         * pattern ",7," is not found, while a bare "7" would have matched inside "17".
         */
        @Override
        public boolean isActivateTariffInLastTariffs(String gsmNo, Integer activateTariff) {
            String sql = "SELECT TOP 1 TARIFFIDS FROM CurrentTariffs WITH(NOLOCK) WHERE GSMNO = :gsmNo ORDER BY [DATE] DESC";
            List<String> results = jdbcTemplate.query(sql, new MapSqlParameterSource("gsmNo", gsmNo),
                    (rs, rowNum) -> rs.getString("TARIFFIDS"));
            if (results.isEmpty()) {
                return true;
            }
            String tariffIdsString = results.get(0);
            String pattern = "," + activateTariff + ",";
            return tariffIdsString.contains(pattern);
        }

        /**
         * queryForObject throws when the number has no row or more than one.
         */
        @Override
        public Integer getLineTypeByGsmNo(String gsmNo) {
            String sql = "SELECT LINETYPE FROM AllGSMLines WHERE GSMNO = :gsmNo";
            return jdbcTemplate.queryForObject(sql, new MapSqlParameterSource("gsmNo", gsmNo), Integer.class);
        }
    
        /**
         * Clears the list to NULL; updatePermanentTariffs with an empty list stores "," instead.
         */
        @Override
        public void clearPermanentTariffs(String gsmNo) {
            String query = "UPDATE AllGSMLines SET PERMINENTTARIFFS = NULL WHERE GSMNO = :gsmNo";
    
            MapSqlParameterSource paramSource = new MapSqlParameterSource();
            paramSource.addValue("gsmNo", gsmNo);
    
            jdbcTemplate.update(query, paramSource);
        }

        /**
         * Calls the UpdateTariffNamesWithPermanent procedure for one number with today's date from
         * the application's clock. SimpleJdbcCall reads the procedure's metadata to match these
         * parameter names. Any exception is logged and swallowed, so callers carry on as if the
         * call succeeded.
         */
        @Override
        public void runTariffNamesUpdate(String gsm) {
            LocalDate today = LocalDate.now();
            MapSqlParameterSource map = new MapSqlParameterSource()
                    .addValue("GsmNoList", gsm)
                    .addValue("date", today);

            getLogger().debug("DB PROCEDURE:: UpdateTariffNamesWithPermanent");
            getLogger().debug(getParameterString(map));
            try {
                new SimpleJdbcCall(jdbcTemplates).withProcedureName("UpdateTariffNamesWithPermanent").execute(map);
            } catch (Exception e) {
                getLogger().error("Error running DB PROCEDURE:: UpdateTariffNamesWithPermanent : for gsm " + gsm, e);
            }
        }

        /**
         * Applies the same limit changes to every number in the list at once; null fields in the
         * request are left unchanged.
         */
        @Override
        public void updateLimitPolicies(AllGsmLinesRequest request, List<String> gsmNo) {
            MapSqlParameterSource paramSource = new MapSqlParameterSource();

            // NamedParameterJdbcTemplate expands the list into one placeholder per element for the
            // IN clause below.
            paramSource.addValue("gsmNo", gsmNo);

            List<String> setClauses = new ArrayList<>();

            // Add the limitPolicy to the update if it's provided
            if (request.getLimitPolicy() != null) {
                setClauses.add("MAXDATA_POLICY = :limitPolicy");
                paramSource.addValue("limitPolicy", request.getLimitPolicy());
            }

            // Add the dataLimit to the update if it's provided
            if (request.getDataLimit() != null) {
                setClauses.add("DATALIMIT = :dataLimit");
                // A dataLimit of 0 or -1 clears the limit and sets the policy to 0, overwriting
                // any limitPolicy value already bound. Example: -1 stores DATALIMIT NULL and
                // MAXDATA_POLICY 0, which the listing then shows as '-'.
                if (request.getDataLimit() == 0 || request.getDataLimit() == -1){
                    setClauses.add("MAXDATA_POLICY = :limitPolicy");
                    paramSource.addValue("dataLimit", null);
                    paramSource.addValue("limitPolicy", 0);
                }else{
                    paramSource.addValue("dataLimit", request.getDataLimit());
                }
            }

            // Add the voiceLimit to the update if it's provided
            if (request.getVoiceLimit() != null) {
                setClauses.add("VOICELIMIT = :voiceLimit");
                paramSource.addValue("voiceLimit", request.getVoiceLimit());
            }

            if (request.getMinData() != null) {
                setClauses.add("MINDATA = :minData");
                // Only -1 clears MINDATA, so 0 is stored as 0. Example: -1 stores NULL and 5
                // stores 5.
                paramSource.addValue("minData", request.getMinData() == -1 ? null : request.getMinData());
            }

            if (request.getMaxData() != null) {
                setClauses.add("MAXDATA = :maxData");
                // Same -1 rule as minData.
                paramSource.addValue("maxData", request.getMaxData() == -1 ? null : request.getMaxData());
            }

            // Stop if there's no fields to update
            if (setClauses.isEmpty()) {
                return;
            }

            StringBuilder query = new StringBuilder();
            query.append("UPDATE AllGsmLines SET ");
            query.append(String.join(", ", setClauses));
            query.append(" WHERE GSMNO IN (:gsmNo)");

            // Execute the query
            jdbcTemplate.update(query.toString(), paramSource);
        }

        /**
         * Maps a request field to a column and reads direction from the original sort's leading
         * '-'. request.getSort() cannot be null inside the named cases, because tempSort is
         * derived from it. A null or unknown field gives GSMNO ascending.
         */
        private void sort(AllGsmLinesRequest request, StringBuilder result, String tempSort) {
        switch (tempSort == null ? "" : tempSort) {
            case "gsmNo" -> result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "lineType" -> result.append(" ORDER BY LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "operatorName" -> result.append(" ORDER BY OPERATORNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "firstName" -> result.append(" ORDER BY FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "employeeNumber" -> result.append(" ORDER BY EMPLOYEERECORDNUMBER ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "title" -> result.append(" ORDER BY TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "email" -> result.append(" ORDER BY EMAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "userType" -> result.append(" ORDER BY USERTYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "organization" -> result.append(" ORDER BY ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "firstSeen" -> result.append(" ORDER BY FIRSTSEEN ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "lastSeen" -> result.append(" ORDER BY LASTSEEN ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "minData" -> result.append(" ORDER BY MINDATA ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "maxData" -> result.append(" ORDER BY MAXDATA ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "dataLimit" -> result.append(" ORDER BY DATALIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "limitPolicy" -> result.append(" ORDER BY LIMITPOLICY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "voiceLimit" -> result.append(" ORDER BY VOICELIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "domesticCostLimit" -> result.append(" ORDER BY DOMESTICCOSTLIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "permanentTariffNames" -> result.append(" ORDER BY PERMANENTTARIFFNAMES ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "notes" -> result.append(" ORDER BY NOTES ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "status" -> result.append(" ORDER BY STATUS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            default -> result.append(" ORDER BY GSMNO ASC");
        }
    }

    /**
     * Same mapping as sort() but with fewer fields, since derived table A has no limit, tariff or
     * notes columns, and userType sorts by TYPENAME. Fields such as minData fall to the default
     * GSMNO ascending.
     */
    private void sortShowHistory(AllGsmLinesRequest request, StringBuilder result, String tempSort , boolean isExport) {
        switch (tempSort == null ? "" : tempSort) {
            case "gsmNo" -> result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "lineType" -> result.append(" ORDER BY LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "operatorName" -> result.append(" ORDER BY OPERATORNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "firstName" -> result.append(" ORDER BY FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "employeeNumber" -> result.append(" ORDER BY EMPLOYEERECORDNUMBER ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "title" -> result.append(" ORDER BY TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "email" -> result.append(" ORDER BY EMAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "userType" -> result.append(" ORDER BY TYPENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "organization" -> result.append(" ORDER BY ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "firstSeen" -> result.append(" ORDER BY FIRSTSEEN ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "lastSeen" -> result.append(" ORDER BY LASTSEEN ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "status" -> result.append(" ORDER BY STATUS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            default -> result.append(" ORDER BY GSMNO ASC");
        }
    }

    /**
     * Spring injects both templates; each stays fixed for the bean's lifetime.
     */
    public SettingsGsmRepository(final NamedParameterJdbcTemplate jdbcTemplate,
                                 final JdbcTemplate jdbcTemplates) {
        this.jdbcTemplate = jdbcTemplate;
        this.jdbcTemplates = jdbcTemplates;
    }


    /**
     * Lets a lambda that may throw SQLException compute a value inline in the builder chains;
     * process() returns Object, so status can be either a String or an ActionableData.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }
}
