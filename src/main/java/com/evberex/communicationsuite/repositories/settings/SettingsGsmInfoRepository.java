/*
 * Builds one T-SQL batch per call that copies a list of phone numbers into a session temp table.
 * The batch joins them to GSM lines, users, sites, companies and departments, and gives each
 * number a localized DESCRIPTION through a CASE expression. The SQL text is assembled from the
 * fixed StringBuilder fragments below, with messages from the current user's "messages" bundle
 * placed inside SQL string literals between them, so the order of appends decides which CASE
 * branch wins. When a request has both start and end dates, T-SQL variables are declared first and
 * overlapping rows in Travels are checked as well. The fields are only passed to append, so every
 * call builds its own query, parameters and bundle; the other methods return the current user's
 * organizations or GSM numbers.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsGsmInfoRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring creates this as a repository bean and passes the named-parameter template to the
 * constructor; no per-request state is kept in fields.
 */
@Repository
public class SettingsGsmInfoRepository implements ISettingsGsmInfoRepository, LoggerSupport {

    /**
     * Runs every query; placeholders such as :start or :userId are bound by name from a
     * MapSqlParameterSource.
     */
    private NamedParameterJdbcTemplate jdbcTemplateNamed;

    /**
     * Opens the inner select of getGsmInfoList, directly before the line type CASE.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");

    /**
     * Binds :start, :end and :countryCode to T-SQL variables; both methods add this only when
     * start and end are present, because every date fragment refers to these variables.
     */
    private final StringBuilder declareDateRequest = new StringBuilder("DECLARE @StartDate DATE = :start ; " +
            "DECLARE @EndDate DATE = :end ; DECLARE @countryCode INT = :countryCode; ");

    /**
     * Loads the edited travel's dates and country into variables for selectDateConflictId and
     * dateConflictId; if no Travels row has that ID they stay NULL, the inner ID list is empty,
     * and NOT IN then keeps every travel.
     */
    private final StringBuilder declareId = new StringBuilder("DECLARE @STARTDATES DATE; " +
            "DECLARE @ENDDATES DATE; DECLARE @COUNTRYCODES VARCHAR(10);" +
            "DECLARE @id INT SET @id = :id SELECT @STARTDATES = STARTDATE, @ENDDATES = ENDDATE, " +
            "@COUNTRYCODES = COUNTRYCODE FROM Travels WHERE ID = @id;");

    /**
     * Lets the batch run on a connection where an earlier batch left #TempTable behind, since
     * CREATE TABLE would fail on an existing table.
     */
    private final StringBuilder dropTempTable = new StringBuilder("IF OBJECT_ID(N'tempdb..#TempTable') IS NOT NULL "
            + " BEGIN DROP TABLE #TempTable;  END ");

    /**
     * The IDENTITY ID records insertion order, and every result is ordered by it, so rows come
     * back in the order the numbers were given.
     */
    private final StringBuilder createTempTable = new StringBuilder("CREATE TABLE #TempTable" +
            "(ID INT PRIMARY KEY IDENTITY (1,1), " +
            "TelNumber NVARCHAR(50));");

    /**
     * Finished by clauseTelNumber or clauseTravelsTelNumber, which supply the value tuples.
     */
    private final StringBuilder insertTempTable = new StringBuilder("INSERT INTO #TempTable (TelNumber) VALUES ");

    /**
     * Start of getGsmInfoList's outer CASE; the format check is its first branch, so a badly
     * formatted number gets that message even when no GSM line matches it.
     */
    private final StringBuilder selectDescription = new StringBuilder(
            "SELECT DISTINCT GSMNO AS TELNUMBER, CASE WHEN FORMATNUMBER = 0 THEN '");

    private final StringBuilder selectDescription1 = new StringBuilder("' WHEN GSMNO IS NULL THEN '");

    /**
     * The FCT_Line message from the user's bundle follows this, so it matches the LINETYPES label.
     */
    private final StringBuilder selectDescriptionFtc = new StringBuilder("'  WHEN LINETYPES = '");

    /**
     * Any overlap counts: for a request 10 to 20, a travel 5 to 12 matches on ENDDATE, 15 to 25 on
     * STARTDATE, and 1 to 30 on the enclosing test.
     */
    private final StringBuilder selectDateConflict = new StringBuilder("  WHEN EXISTS (SELECT * FROM Travels t " +
            "WHERE A.GSMNO = GSMNO AND " +
            "(STARTDATE BETWEEN @StartDate AND @EndDate " +
            "OR ENDDATE BETWEEN @StartDate AND @EndDate " +
            "OR (STARTDATE <= @StartDate AND ENDDATE >= @EndDate))) THEN '");

    /**
     * Same overlap test, but travels with the edited travel's dates and country are left out, so
     * editing a travel does not conflict with itself.
     */
    private final StringBuilder selectDateConflictId = new StringBuilder("  WHEN EXISTS (SELECT * FROM Travels t " +
            "WHERE A.GSMNO = GSMNO AND ID NOT IN (SELECT ID FROM Travels " +
            "WHERE STARTDATE = @STARTDATES  AND ENDDATE = @ENDDATES AND COUNTRYCODE = @COUNTRYCODES) AND " +
            "(STARTDATE BETWEEN @StartDate AND @EndDate " +
            "OR ENDDATE BETWEEN @StartDate AND @EndDate " +
            "OR (STARTDATE <= @StartDate AND ENDDATE >= @EndDate))) THEN '");

    /**
     * After the travelling message, a line without a user (USERID 0 or NULL) gets its company and
     * line type, e.g. COMPANYNAME "X" and LINETYPES "Voice" give "X(Voice), " followed by the not
     * allocated message.
     */
    private final StringBuilder selectDescriptionContinue = new StringBuilder(" ' + " +
            "CASE WHEN USERID = 0 OR USERID IS NULL THEN CASE WHEN LINETYPES IS NOT NULL THEN " +
            "COMPANYNAME + '(' + LINETYPES + '), ");

    /**
     * Closes the conflict branch and opens the ELSE used when no earlier branch matched, repeating
     * the unallocated text; the ordinary description is line type, user info and organization.
     */
    private final StringBuilder selectDescriptionContinue1 =
            new StringBuilder("'  END ELSE CASE  WHEN LINETYPES IS NOT NULL THEN '(' + LINETYPES + ') '  " +
                    "ELSE '' END + USERINFO + ORGANIZATION END ELSE " +
                    "CASE WHEN USERID = 0 OR USERID IS NULL THEN " +
                    "CASE WHEN LINETYPES IS NOT NULL THEN COMPANYNAME + '(' + LINETYPES + '), ");

    /**
     * Non-date branch of getGsmInfoList for lines without a user; its first quote closes the FCT
     * message literal.
     */
    private final StringBuilder selectDescription3 = new StringBuilder("' WHEN USERID = 0 OR USERID IS NULL THEN " +
            "CASE WHEN LINETYPES IS NOT NULL THEN " +
            " COMPANYNAME + '(' + LINETYPES + '), ");

    /**
     * Used when LINETYPES is NULL, giving COMPANYNAME + ', ' + the following message.
     */
    private final StringBuilder selectDescription5 = new StringBuilder("' ELSE COMPANYNAME + ', ");


    /**
     * Closes the non-date CASE and opens the double parenthesis that queryEnd closes.
     */
    private final StringBuilder selectDescription8 = new StringBuilder("'  END ELSE CASE  " +
            "WHEN LINETYPES IS NOT NULL THEN '(' + LINETYPES + ') '  " +
            "ELSE '' END + USERINFO + ORGANIZATION END AS DESCRIPTION, ID FROM (( ");

    /**
     * Like selectDescription8 with one more END, for the extra nested CASE the date branch opens.
     */
    private final StringBuilder selectDescription9 = new StringBuilder("'  END ELSE CASE  " +
            "WHEN LINETYPES IS NOT NULL THEN '(' + LINETYPES + ') '  " +
            "ELSE '' END + USERINFO + ORGANIZATION END END AS DESCRIPTION, ID FROM (( ");

    /**
     * LINETYPE 1 to 5 map to localized labels; the CASE has no ELSE, so any other value gives a
     * NULL LINETYPES.
     */
    private final StringBuilder lineType1 = new StringBuilder(" CASE WHEN LINETYPE = 1 THEN '");

    private final StringBuilder lineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");

    private final StringBuilder lineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");

    private final StringBuilder lineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");

    private final StringBuilder lineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");

    /**
     * FORMATNUMBER is 1 only for 10 characters starting with a digit: "5321234567" gives 1,
     * "+905321234567" gives 0.
     */
    private final StringBuilder closeLineTypes = new StringBuilder("' END AS LINETYPES, tmp.ID AS ID," +
            "GSMNO,  " +
            "CASE WHEN (LEN(tmp.TelNumber) <> 10 OR tmp.TelNumber NOT LIKE '[0-9]%') THEN 0 ELSE 1 END AS FORMATNUMBER, ");

    /**
     * Used by getGsmInfo, whose queryStart1 supplies ID and FORMATNUMBER itself.
     */
    private final StringBuilder closeLineTypes2 = new StringBuilder("' END AS LINETYPES, ");

    /**
     * ORGANIZATION removes the "company," prefix from the department, e.g. site "S", department
     * "X,D", company "X" give "S/D"; USERINFO gives "F (T) " for first name F and title T, or "F -
     * " without a title.
     */
    private final StringBuilder queryStart = new StringBuilder("LTRIM(RTRIM(SITENAME)) + '/' + " +
            "LTRIM(RTRIM(REPLACE(DEPARTMENTNAME, COMPANYNAME + ',', '')))  AS ORGANIZATION,  " +
            "COALESCE(u.FIRSTNAME + CASE WHEN TITLE IS NULL OR TITLE = '' " +
            "THEN ' - ' ELSE  ' (' + TITLE + ') ' END, u.FIRSTNAME)  AS USERINFO,COMPANYNAME, AL.USERID " +
            " FROM #TempTable tmp  LEFT JOIN  AllGSMLines AL on AL.GSMNO = tmp.Telnumber " +
            "  LEFT JOIN Users u ON  AL.USERID = u.USERID LEFT JOIN Sites s ON u.DEFAULTSITEID = s.SITEID " +
            " LEFT JOIN Company co ON AL.COMPANYID = co.COMPANYID " +
            " LEFT JOIN Department d ON u.DEFAULTDEPARTMENTID = d.DEPARTMENTID ");

    /**
     * Non-date CASE of getGsmInfo: unknown number first, then format, then unallocated, then the
     * ordinary description.
     */
    private final StringBuilder selectDescriptions = new StringBuilder("SELECT DISTINCT " +
            "CASE WHEN GSMNO IS NULL THEN '");

    /**
     * Date CASE of getGsmInfo; the travel checks come before the unknown number and format checks.
     */
    private final StringBuilder selectDistinctCase = new StringBuilder(" SELECT DISTINCT CASE ");

    /**
     * Matches when a travel to the same country already covers the whole range, e.g. an existing 1
     * to 30 for a request 10 to 20.
     */
    private final StringBuilder repeatedRequest = new StringBuilder(
            " WHEN EXISTS(SELECT * FROM Travels t WHERE A.GSMNO = GSMNO " +
                    "  AND (COUNTRYCODE=@countryCode AND STARTDATE <= @StartDate AND ENDDATE >= @EndDate)) THEN '");

    private final StringBuilder hasTravelOnTheStartDateOrIsEditable = new StringBuilder(
            "' WHEN EXISTS(SELECT * FROM Travels t WHERE t.GSMNO = A.GSMNO " +
                    "    AND ENDDATE = @StartDate AND COUNTRYCODE != @countryCode) " +
                    "         AND NOT EXISTS (SELECT * FROM Travels t WHERE t.GSMNO = A.GSMNO " +
                    "        AND (STARTDATE BETWEEN @StartDate AND DATEADD(DD, DATEDIFF(DD, @StartDate, @EndDate), @StartDate) " +
                    "        OR ENDDATE BETWEEN @StartDate AND DATEADD(DD, DATEDIFF(DD, @StartDate, @EndDate), @StartDate)) " +
                    "        EXCEPT SELECT * FROM Travels t WHERE t.GSMNO = A.GSMNO AND ENDDATE = @StartDate AND COUNTRYCODE != @countryCode) " +
                    "THEN     CASE WHEN LINETYPES IS NOT NULL THEN '(' + LINETYPES + ') ' ELSE '' END +     " +
                    "USERINFO + ORGANIZATION " +
                    "WHEN EXISTS(SELECT * FROM Travels t WHERE t.GSMNO = A.GSMNO  " +
                    "   AND ((@StartDate BETWEEN STARTDATE AND ENDDATE AND @EndDate NOT BETWEEN STARTDATE AND ENDDATE) " +
                    "OR (@EndDate BETWEEN STARTDATE AND ENDDATE AND @StartDate NOT BETWEEN STARTDATE AND ENDDATE))" +
                    "     AND COUNTRYCODE = @countryCode) " +
                    " AND NOT EXISTS(SELECT * " +
                    " FROM Travels t " +
                    " WHERE t.GSMNO = A.GSMNO  " +
                    "  AND ((@StartDate BETWEEN STARTDATE AND ENDDATE AND" +
                    "          @EndDate NOT BETWEEN STARTDATE AND ENDDATE) OR" +
                    "         (@EndDate BETWEEN STARTDATE AND ENDDATE AND" +
                    "          @StartDate NOT BETWEEN STARTDATE AND ENDDATE)) " +
                    "   AND COUNTRYCODE != @countryCode) THEN  " +
                    "    CASE WHEN LINETYPES IS NOT NULL THEN '(' + LINETYPES + ') ' ELSE '' END +  " +
                    "    USERINFO + ORGANIZATION ");

    /**
     * getGsmInfo's copy of selectDateConflictId, used when a travel ID is given.
     */
    private final StringBuilder dateConflictId = new StringBuilder(" WHEN EXISTS (SELECT * FROM Travels T " +
            "WHERE A.GSMNO = GSMNO AND ID NOT IN (SELECT ID FROM Travels " +
            "WHERE STARTDATE = @STARTDATES  AND ENDDATE = " +
            "@ENDDATES AND COUNTRYCODE = @COUNTRYCODES) AND  (STARTDATE BETWEEN @StartDate AND @EndDate " +
            "  OR ENDDATE BETWEEN @StartDate AND @EndDate OR (STARTDATE <= @StartDate AND ENDDATE >= @EndDate))) " +
            "THEN '");
    /**
     * getGsmInfo's copy of selectDateConflict, used when no travel ID is given.
     */
    private final StringBuilder dateConflict = new StringBuilder(" WHEN EXISTS (SELECT * FROM Travels t " +
            "WHERE A.GSMNO = GSMNO AND (STARTDATE BETWEEN @StartDate AND @EndDate " +
            "  OR ENDDATE BETWEEN @StartDate AND @EndDate OR (STARTDATE <= @StartDate AND " +
            "ENDDATE >= @EndDate))) THEN '");

    /**
     * Reached only when no earlier date branch matched; a NULL GSMNO means no AllGSMLines row
     * matched the number.
     */
    private final StringBuilder unknownGsmNumber = new StringBuilder(" WHEN GSMNO IS NULL THEN '");

    /**
     * Closes the USERID CASE opened by dateConflict3; lines with a user get the ordinary
     * description.
     */
    private final StringBuilder dateConflict2 = new StringBuilder("' ELSE CASE  " +
            "WHEN LINETYPES IS NOT NULL THEN '(' + LINETYPES + ') '  " +
            "ELSE '' END + USERINFO + ORGANIZATION END ");

    /**
     * Inside the final ELSE, a badly formatted number gets the format message and anything else
     * falls to selectVoice2.
     */
    private final StringBuilder formatedNumber = new StringBuilder("' ELSE  " +
            "CASE WHEN FORMATNUMBER = 0 THEN '");

    /**
     * A line without a user gets " (" + LINETYPES + ") " and the not allocated message after the
     * travelling message.
     */
    private final StringBuilder dateConflict3 = new StringBuilder(" ' + CASE WHEN USERID = 0 " +
            "OR USERID IS NULL THEN ' (' + LINETYPES + ') ' + '");

    /**
     * Its opening quote closes the unknown number literal.
     */
    private final StringBuilder formatNumber = new StringBuilder("' WHEN FORMATNUMBER = 0 THEN ' ");

    /**
     * Non-date getGsmInfo branch for lines without a user.
     */
    private final StringBuilder notAllocateNumber = new StringBuilder("' WHEN USERID = 0 " +
            "OR USERID IS NULL THEN ' (' + LINETYPES + ') ' + '");

    /**
     * The inner END closes the line type test only; selectVoice closes the outer CASE.
     */
    private final StringBuilder selectDescriptions3 = new StringBuilder("' ELSE CASE  " +
            "WHEN LINETYPES IS NOT NULL THEN '(' + LINETYPES + ') '  " +
            "ELSE '' END + USERINFO + ORGANIZATION ");

    /**
     * Missing department or site IDs become 0, and the derived table opens for the line type CASE.
     */
    private final StringBuilder selectVoice = new StringBuilder(" END AS DESCRIPTION,ID, " +
            "COMPANYID,ISNULL(DEPARTMENTID,0) AS DEPARTMENTID,ISNULL(SITEID,0) AS SITEID FROM (SELECT ");

    /**
     * Date version of selectVoice, with the extra END for the nested CASE opened by
     * formatedNumber.
     */
    private final StringBuilder selectVoice2 = new StringBuilder("' ELSE  CASE  " +
            "WHEN LINETYPES IS NOT NULL THEN '(' + LINETYPES + ') '  " +
            "ELSE '' END + USERINFO + ORGANIZATION END END AS " +
            "DESCRIPTION,ID, COMPANYID,ISNULL(DEPARTMENTID,0) AS DEPARTMENTID,ISNULL(SITEID,0) AS SITEID FROM (SELECT ");

    /**
     * Joins each temp row to its GSM line, user, site, company and department by LEFT JOIN, so
     * numbers without a match keep a row with NULL columns.
     */
    private final StringBuilder queryStart1 = new StringBuilder("tmp.ID AS ID, " +
            "LTRIM(RTRIM(SITENAME)) + '/' + LTRIM(RTRIM(REPLACE(DEPARTMENTNAME, COMPANYNAME + ',', '')))  AS ORGANIZATION,  " +
            "COALESCE(u.FIRSTNAME + CASE WHEN TITLE IS NULL OR TITLE = '' " +
            "THEN ' - ' ELSE  ' (' + TITLE + ') ' END, u.FIRSTNAME)  AS " +
            "USERINFO, CASE WHEN (LEN(tmp.TelNumber) <> 10 OR tmp.TelNumber " +
            "NOT LIKE '[0-9]%') THEN 0 ELSE 1 END AS FORMATNUMBER,  u.USERID AS USERID,u.STATUS AS STATUS, co.COMPANYID as COMPANYID," +
            "s.SITEID AS SITEID,d.DEPARTMENTID AS DEPARTMENTID,GSMNO  FROM #TempTable " +
            "tmp  LEFT JOIN AllGSMLines AL ON tmp.TelNumber = AL.GSMNO  " +
            "LEFT JOIN Users u ON AL.USERID = u.USERID  LEFT JOIN Sites s " +
            "ON u.DEFAULTSITEID = s.SITEID  LEFT JOIN Company co ON AL.COMPANYID = co.COMPANYID  " +
            "LEFT JOIN Department d ON u.DEFAULTDEPARTMENTID = d.DEPARTMENTID ");

    /**
     * Rows are kept only for users with STATUS 1, for no matched user, or for lines with USERID 0;
     * the outer filter drops rows whose DESCRIPTION came out NULL.
     */
    private final StringBuilder queryEnd1 = new StringBuilder(" WHERE   (U .STATUS = 1 or U.USERID IS NULL OR AL.USERID = 0 ) ) A ) B WHERE DESCRIPTION IS NOT NULL ORDER BY ID ");

    /**
     * Groups by the selected columns so each number yields one row per distinct combination, then
     * closes getGsmInfoList's derived tables.
     */
    private final StringBuilder queryEnd = new StringBuilder(" WHERE (U .STATUS = 1 or U.USERID IS NULL OR AL.USERID = 0) GROUP BY SITENAME, DEPARTMENTNAME, COMPANYNAME," +
            " FIRSTNAME, TITLE, AL.USERID, GSMNO, LINETYPE, tmp.ID,tmp.Telnumber)) A ORDER BY ID ");

    /**
     * UNION merges the user's default site and department with any Userextension rows and removes
     * duplicate triples; in both parts the company comes from the site.
     */
    private final StringBuilder organizationQuery = new StringBuilder("SELECT c.COMPANYID, SITEID, DEPARTMENTID FROM Users u " +
            "LEFT JOIN Sites s ON s.SITEID=u.DEFAULTSITEID " +
            "LEFT JOIN Department d ON d.DEPARTMENTID=u.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Company c ON s.COMPANYID=c.COMPANYID " +
            "WHERE USERID=:userId " +
            " UNION " +
            " SELECT c.COMPANYID, s.SITEID, d.DEPARTMENTID " +
            " FROM Userextension ue LEFT JOIN Sites s ON s.SITEID=ue.SITEID " +
            "LEFT JOIN Department d ON d.DEPARTMENTID=ue.DEPARTMENTID " +
            "LEFT JOIN Company c ON s.COMPANYID=c.COMPANYID " +
            "WHERE USERID=:userId ");

    /**
     * Description CASE of getDescriptionByUser: format first, then no matching user number,
     * otherwise the line type label in parentheses.
     */
    private final StringBuilder onlyUserQueryOuter = new StringBuilder("SELECT DISTINCT TELNUMBER, CASE WHEN FORMATNUMBER = 0 THEN'");

    private final StringBuilder telNumberHasNot = new StringBuilder("' WHEN TELNUMBER IS NULL THEN '");

    /**
     * The label between '(' and ')' is the Voice message.
     */
    private final StringBuilder telNumberHas = new StringBuilder("' ELSE '(' + '");

    /**
     * TELNUMBER is filled only when the matching Telnumbers row belongs to :userId and has TYPE 1
     * and TMPTYPE 11; a number matched by several Telnumbers rows can therefore yield several
     * descriptions.
     */
    private final StringBuilder telNumberHasEnd = new StringBuilder("' + ')' " +
            "END AS DESCRIPTION, ID FROM " +
            "(SELECT tmp.ID AS ID, CASE WHEN (LEN(tmp.TelNumber) <> 10 OR tmp.TelNumber NOT LIKE '[0-9]%') THEN 0 ELSE 1 END AS FORMATNUMBER, " +
            "CASE WHEN U.USERID = :userId AND tn.TYPE = 1 AND tn.TMPTYPE = 11 THEN CONCAT(AREACODE, TELNO) END AS TELNUMBER " +
            "FROM #TempTable tmp LEFT JOIN Telnumbers tn ON concat(areacode, telno) = tmp.Telnumber " +
            "OR concat(areacode, telno) IS NULL LEFT JOIN Users u ON tn.USERID = u.USERID " +
            "GROUP BY  AREACODE, TELNO, tmp.ID,U.USERID,TYPE,TMPTYPE,tmp.Telnumber) A ORDER BY ID ");

    /**
     * Lists the GSM numbers assigned to :userId.
     */
    private final StringBuilder onlyUserNumber = new StringBuilder("SELECT GSMNO AS TELNUMBER FROM " +
            "AllGSMLines WHERE USERID = :userId ");

    /**
     * Returns a description plus company, department and site IDs for each number in input order;
     * dates in the request switch on the travel checks.
     */
    @Override
    public List<OrganizationGsm> getGsmInfo(OrganizationGsm request, Integer writePermission) {

        // The current user decides the message language.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        StringBuilder query = new StringBuilder();

        // Both dates are needed; with only one set, the query is built without travel checks.
        boolean isDate = Objects.nonNull(request.getStart()) && Objects.nonNull(request.getEnd());

        // declareId is added only with dates, since only the date fragments use its variables.
        if (isDate) {
            query.append(declareDateRequest)
                    .append(Objects.nonNull(request.getTravelId()) ? declareId : "");
        }

        // Loose numbers are used only when the phone number list is null; an empty but non-null
        // list still goes to clauseTelNumber and leaves the table empty.
        query.append(dropTempTable)
                .append(createTempTable)
                .append(insertTempTable)
                .append(Objects.isNull(request.getPhoneNumbers()) && Objects.nonNull(request.getNumbers()) ? clauseTravelsTelNumber(request) : clauseTelNumber(request));

        // Outer wrapper closed by queryEnd1, which filters NULL descriptions.
        query.append("SELECT * FROM( ");

        // Each message fragment ends with an open quote and the next constant begins with the
        // closing quote, so a message can be moved only together with its surrounding fragments.
        if (isDate) {
            query.append(selectDistinctCase)
                    .append(repeatedRequest)
                    .append(bundle.getString("gsm_already_made_this_travel_request"))
                    .append(hasTravelOnTheStartDateOrIsEditable)
                    .append(Objects.nonNull(request.getTravelId()) ? dateConflictId : dateConflict)
                    .append(bundle.getString("travelling_this_date"))
                    .append(dateConflict3)
                    .append(bundle.getString("not_allocated_to_a_user"))
                    .append(dateConflict2)
                    .append(unknownGsmNumber)
                    .append(bundle.getString("unknown_GSM_number"))
                    .append(formatedNumber)
                    .append(bundle.getString("incorrect_number_format"));
                    } else {
            // Priority: unknown GSM number, then wrong format, then no user, else the ordinary
            // description.
            query.append(selectDescriptions)
                    .append(bundle.getString("unknown_GSM_number"))
                    .append(formatNumber)
                    .append(bundle.getString("incorrect_number_format"))
                    .append(notAllocateNumber)
                    .append(bundle.getString("not_allocated_to_a_user"))
                    .append(selectDescriptions3);
        }

        // Builds the inner derived table that every CASE above reads LINETYPES, FORMATNUMBER and
        // user columns from.
        query.append(isDate ? selectVoice2 : selectVoice)
                .append(lineType1)
                .append(bundle.getString("Voice"))
                .append(lineType2)
                .append(bundle.getString("Data_Line"))
                .append(lineType3)
                .append(bundle.getString("M2M"))
                .append(lineType4)
                .append(bundle.getString("Pos_Line"))
                .append(lineType5)
                .append(bundle.getString("FCT_Line"))
                .append(closeLineTypes2)
                .append(queryStart1)
                .append(queryEnd1);

        getLogger().debug("QUERY:: " + query);

        // All four values are bound even when the SQL has no matching placeholder, e.g. :id
        // without a travel ID.
        mapParams.addValue("start", request.getStart());
        mapParams.addValue("end", request.getEnd());
        mapParams.addValue("id", request.getTravelId());
        mapParams.addValue("countryCode", request.getCountryCode());

        getLogger().debug(getParameterString(mapParams));

        // getInt returns 0 for SQL NULL, so a number without a company gives companyId 0.
        return jdbcTemplateNamed.query(query.toString(), mapParams, (resultSet, rowNum) -> OrganizationGsm.builder()
                .description(resultSet.getString("DESCRIPTION"))
                .companyId(resultSet.getInt("COMPANYID"))
                .departmentId(resultSet.getInt("DEPARTMENTID"))
                .siteId(resultSet.getInt("SITEID"))
                .build());
    }

    /**
     * Returns only descriptions, checking format, unknown number and FCT lines before the travel
     * and allocation texts.
     */
    @Override
    public List<OrganizationGsm> getGsmInfoList(OrganizationGsm request) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        StringBuilder query = new StringBuilder();

        boolean isDate = Objects.nonNull(request.getStart()) && Objects.nonNull(request.getEnd());


        if (isDate) {
            query.append(declareDateRequest).append(Objects.nonNull(request.getTravelId()) ? declareId : "");
        }

        // Always uses the phone number list, so request.getNumbers() is ignored here.
        query.append(dropTempTable)
                .append(createTempTable)
                .append(insertTempTable)
                .append(clauseTelNumber(request))
                .append(selectDescription)
                .append(bundle.getString("incorrect_number_format"))
                .append(selectDescription1)
                .append(bundle.getString("unknown_GSM_number"))
                .append(selectDescriptionFtc)
                .append(bundle.getString("FCT_Line"))
                .append("' THEN '")
                .append(bundle.getString("You_cannot_make_a_request_for_FCT"));

        // The leading quote closes the FCT message literal before the date branches.
        if (isDate) {
            query.append("'")
                    .append(repeatedRequest)
                    .append(bundle.getString("gsm_already_made_this_travel_request"))
                    .append(hasTravelOnTheStartDateOrIsEditable)
                    .append(Objects.nonNull(request.getTravelId()) ? selectDateConflictId : selectDateConflict)
                    .append(bundle.getString("travelling_this_date"))
                    .append(selectDescriptionContinue)
                    .append(bundle.getString("not_allocated_to_a_user"))
                    .append(selectDescription5)
                    .append(bundle.getString("not_allocated_to_a_user"))
                    .append(selectDescriptionContinue1)
                    .append(bundle.getString("not_allocated_to_a_user"))
                    .append(selectDescription5)
                    .append(bundle.getString("not_allocated_to_a_user"));
        } else {
            // Without dates, numbers with no user get the company text and others the ordinary
            // description.
            query.append(selectDescription3)
                    .append(bundle.getString("not_allocated_to_a_user"))
                    .append(selectDescription5)
                    .append(bundle.getString("not_allocated_to_a_user"));
        }

        // The date branch opened one more CASE, so it needs the variant with two ENDs.
        query.append(isDate ? selectDescription9 : selectDescription8);
        query.append(select);

        query.append(lineType1)
                .append(bundle.getString("Voice"))
                .append(lineType2)
                .append(bundle.getString("Data_Line"))
                .append(lineType3)
                .append(bundle.getString("M2M"))
                .append(lineType4)
                .append(bundle.getString("Pos_Line"))
                .append(lineType5)
                .append(bundle.getString("FCT_Line"))
                .append(closeLineTypes);
        // queryEnd groups rows and closes both derived tables, ordering by temp table ID.
        query.append(queryStart)
                .append(queryEnd);

        getLogger().debug("QUERY:: " + query);

        getLogger().debug(getParameterString(mapParams));

        mapParams.addValue("start", request.getStart());
        mapParams.addValue("end", request.getEnd());
        mapParams.addValue("id", request.getTravelId());
        mapParams.addValue("countryCode", request.getCountryCode());

        // Only DESCRIPTION is read; getGsmInfoList does not return the ID columns.
        return jdbcTemplateNamed.query(query.toString(), mapParams, (resultSet, rowNum) -> OrganizationGsm.builder()
                .description(resultSet.getString("DESCRIPTION"))
                .build());
    }

    /**
     * The request is not used; the lookup relies only on the current user's ID.
     */
    @Override
    public List<OrganizationGsm> getOrganizationByUser(OrganizationGsm request) {

        User user = ContextManager.get().getUser();

        StringBuilder query = new StringBuilder();

        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        mapParams.addValue("userId", user.getUserId());

        query.append(organizationQuery);

        getLogger().debug("QUERY:: " + query);

        getLogger().debug(getParameterString(mapParams));

        // NULL IDs from the LEFT JOINs become 0 through getInt.
        return jdbcTemplateNamed.query(query.toString(), mapParams, ((resultSet, rowNum) -> OrganizationGsm.builder()
                .companyId(resultSet.getInt("COMPANYID"))
                .departmentId(resultSet.getInt("DEPARTMENTID"))
                .siteId(resultSet.getInt("SITEID"))
                .build()));
    }

    /**
     * Describes each given number by whether it is a number of the current user of the required
     * type.
     */
    @Override
    public List<OrganizationGsm> getDescriptionByUser(OrganizationGsm request) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        StringBuilder query = new StringBuilder();

        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        mapParams.addValue("userId", user.getUserId());

        // No DECLARE is added because this query uses no date variables.
        query.append(dropTempTable)
                .append(createTempTable)
                .append(insertTempTable)
                .append(clauseTelNumber(request))
                .append(onlyUserQueryOuter)
                .append(bundle.getString("incorrect_number_format"))
                .append(telNumberHasNot)
                .append(bundle.getString("You_cannot_make_a_request_for_this_number"))
                .append(telNumberHas)
                .append(bundle.getString("Voice"))
                .append(telNumberHasEnd);

        getLogger().debug("QUERY:: " + query);

        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplateNamed.query(query.toString(), mapParams,
                (resultSet, rowNum) -> OrganizationGsm.builder().description(resultSet.getString("DESCRIPTION")).build());
    }

    /**
     * The request is not used; returns the current user's GSM numbers as telNumber values.
     */
    @Override
    public List<OrganizationGsm> getNumberByUser(OrganizationGsm request) {

        User user = ContextManager.get().getUser();

        StringBuilder query = new StringBuilder();

        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        mapParams.addValue("userId", user.getUserId());

        query.append(onlyUserNumber);

        getLogger().debug("QUERY:: " + query);

        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplateNamed.query(query.toString(), mapParams,
                ((resultSet, rowNum) -> OrganizationGsm.builder().telNumber(resultSet.getString("TELNUMBER")).build()));
    }

    /**
     * Turns area code plus number into "(digits)" tuples for the INSERT VALUES list; e.g. area
     * code "532" and number "1234567" give "(5321234567)".
     */
    private StringBuilder clauseTelNumber(OrganizationGsm request) {
        List<PhoneNumber> phoneNumbers = new ArrayList<>();


        StringBuilder condition = new StringBuilder();
        // A null or empty list leaves phoneNumbers empty and leads to the empty-table clause
        // below.
        if (!CollectionUtils.isEmpty(request.getPhoneNumbers())) {
            phoneNumbers =
                    request.getPhoneNumbers()
                            .stream()
                            .filter(number -> number.getTelNo()
                                    .matches("^(!.*![0-9]{1,10}\\*|.*!(\\d{1,10})\\*.*|.*\\*(\\d{1,10})\\*?.*|.*\\*?.[\\d?+].*|.*\\*|.*\\??.[\\d?+]?\\*.*$|^[0-9]*$)"))
                            .filter(number->number.getAreaCode().matches("^(!.*![0-9]{1,10}\\*|.*!(\\d{1,10})\\*.*|.*\\*(\\d{1,10})\\*?.*|.*\\*?.[\\d?+].*|.*\\*|.*\\??.[\\d?+]?\\*.*$|^[0-9]*$)"))
                            // the numbers are written straight into the SQL, so only plain numbers are kept
                            .filter(number -> number.getAreaCode().concat(number.getTelNo()).matches("\\+?[0-9]+"))
                            .collect(Collectors.toList());
        }
        // A comma goes before every tuple but the first, so one number gives "(n)" and two give
        // "(a),(b)".
        for (int i = 0; i < phoneNumbers.size(); i++) {
            if (i > 0) condition.append(",");
            condition.append("(")
                    .append(phoneNumbers.get(i).getAreaCode().concat(phoneNumbers.get(i).getTelNo()))
                    .append(")");
        }
        // When nothing is left, a NULL row is inserted so the INSERT still parses and is deleted
        // at once; the temp table is empty and the query returns no rows.
        if (condition.length() == 0) condition.append("(NULL); DELETE FROM #TempTable; ");

        return condition;
    }

    /**
     * Used only when the phone number list is null and the loose number list is set.
     */
    private StringBuilder clauseTravelsTelNumber(OrganizationGsm request) {

        // the numbers are written straight into the SQL, so only plain numbers (or NULL) are kept
        List<String> numbers = request.getNumbers()
                .stream()
                .filter(number -> Objects.isNull(number) || number.matches("\\+?[0-9]+"))
                .collect(Collectors.toList());

        StringBuilder condition = new StringBuilder();
        // A null entry is appended as the text null, so ["5321234567", null] becomes
        // "(5321234567),(null)" and the second row holds SQL NULL.
        for (int i = 0; i < numbers.size(); i++) {
            if (i > 0) condition.append(",");
            condition.append("(")
                    .append(numbers.get(i))
                    .append(")");
        }
        // Same empty-table clause as in clauseTelNumber.
        if (condition.length() == 0) condition.append("(NULL); DELETE FROM #TempTable; ");
        return condition;
    }

    /**
     * Turns user wildcards into LIKE wildcards after trimming: "  53*? " becomes "53%_", and null
     * becomes an empty string.
     */
    protected static String replaceParams(String value) {
        String newValue = "";
        if (Objects.nonNull(value)) {
            newValue = (value.trim()).replace("*", "%").replace("?", "_");
        }
        return newValue;
    }

    /**
     * The template is injected through the constructor.
     */
    public SettingsGsmInfoRepository(
            final NamedParameterJdbcTemplate jdbcTemplateNamed) {
        this.jdbcTemplateNamed = jdbcTemplateNamed;
    }
}
