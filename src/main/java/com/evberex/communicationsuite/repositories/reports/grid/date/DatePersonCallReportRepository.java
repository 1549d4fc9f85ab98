/*
 * Builds and runs one SQL Server query that reports, per user and per calendar period, call
 * counts, durations, costs and ratios over a requested date range. getCallList binds the
 * parameters and maps each row, while reportDirectionQueryDelegator stitches the SQL together from
 * the constant fragments held in the fields. arranger supplies the parts that vary with the length
 * of the range: weekday, month or year columns and the matching GROUP BY and ORDER BY. The chosen
 * direction decides which call tables are joined into a UNION ALL: outgoing, incoming and
 * optionally internal calls. The fragment fields are only read, and every call appends them into a
 * new local builder.
 */
package com.evberex.communicationsuite.repositories.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.grid.date.DatePersonCallReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.IDatePersonCallReportRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring picks this up as a repository bean; its dependencies arrive through the single
 * constructor at the end of the class.
 */
@Repository
public class DatePersonCallReportRepository implements IDatePersonCallReportRepository, LoggerSupport {

    /**
     * Set once in the constructor; it runs the assembled SQL with named parameters such as
     * :startDate, :endDate and :busyCode.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;
    private DateTimeUtility dateTimeUtility;
    private DateReportUtility dateReportUtility;
    /**
     * Direction codes compared against request.getDirection() in the switch of
     * reportDirectionQueryDelegator.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Reused fragments that are appended by content into each new query builder; the fields
     * themselves are never modified.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Outer SELECT over the unioned "pers" rows: it re-sums each branch's counters and derives the
     * ratios, and each CASE returns 0 when the divisor sum is 0. Example: answeredcount 3 and
     * callCount 4 give answeredcallratio 0.7500; duration 300, callCount 5 and unansweredCalls 2
     * give avgduration 300/3 = 100.0000. The :startDate and :endDate parameters feed the
     * department function, and the text ends with "FROM(" so that a branch SELECT must follow.
     */
    private final StringBuilder queryBegin = new StringBuilder(
            " pers.firstname AS username, pers.date AS date, pers.departmentid AS userid,"
                    + " ISNULL(pers.title,'-') AS title, pers.departmentcode AS employeerecordno,"
                    + " pers.deptId AS departmentId, dbo.users_departments_with_time_with_user_id(pers.departmentid, :startDate, :endDate)"
                    + " AS department, pers.siteId AS siteId, pers.site AS site, SUM(pers.unansweredCalls) AS unansweredCalls,"
                    + " SUM(pers.callCount) AS callCount, SUM(pers.duration) AS duration, SUM(pers.answeredcount)   AS answeredcount, "
                    + " SUM(pers.isfault)         AS faultcount, "
                    + " SUM(pers.bcount)          AS busycount, "
                    + " SUM(pers.scount)          AS shortdurationcount, "
                    + " SUM(pers.usermissedcount) AS usermissedcount, "
                    + " CASE WHEN SUM(callCount) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(callCount) AS float) AS DECIMAL(19, 4)) END   AS answeredcallratio, "
                    + " CASE WHEN SUM(callCount) = 0 THEN 0 ELSE CAST(CAST(SUM(isfault) AS float) / CAST(SUM(callCount) AS float) AS DECIMAL(19, 4)) END         AS faultratio, "
                    + " CASE WHEN SUM(callCount) = 0 THEN 0 ELSE CAST(CAST(SUM(bcount) AS float) / CAST(SUM(callCount) AS float) AS DECIMAL(19, 4)) END          AS busyratio, "
                    + " CASE WHEN SUM(callCount) = 0 THEN 0 ELSE CAST(CAST(SUM(scount) AS float) / CAST(SUM(callCount) AS float) AS DECIMAL(19, 4)) END          AS shortdurationratio, "
                    + " CASE WHEN SUM(callCount) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(callCount) AS float) AS DECIMAL(19, 4)) END AS usermissedcallratio,"
                    + " CASE WHEN SUM(ISNULL(pers.callCount, 0))=0 THEN 0 ELSE CAST(SUM(ISNULL(pers.unansweredCalls, 0))/SUM(ISNULL(CAST(pers.callCount AS DECIMAL(19,4)), 0)) AS DECIMAL(19,4)) END AS missedcallratio, "
                    + " CASE WHEN SUM(ISNULL(pers.callCount, 0))=0 THEN 0 ELSE CAST(SUM(ISNULL(pers.cost, 0))/SUM(ISNULL(CAST(pers.callCount AS DECIMAL(19,4)), 0)) AS DECIMAL(19,4)) END AS avgcost, "
                    + " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(pers.answer10callsum) AS float) / CAST(SUM(answeredcount) AS float)  END   AS answer10callsum,"
                    + " CASE WHEN SUM(unansweredCalls) = 0 THEN 0 ELSE CAST(SUM(UNANSWEREDDURATION) AS float) / CAST(SUM(unansweredCalls) AS float) END AS avgunansweredduration, "
                    + " CASE WHEN SUM(ISNULL(pers.callCount-pers.unansweredCalls, 0))=0 THEN 0 ELSE CAST(SUM(ISNULL(pers.duration, 0))/SUM(ISNULL(CAST(pers.callCount-pers.unansweredCalls AS DECIMAL(19,4)), 0)) AS DECIMAL(19,4)) END AS avgduration, "
                    + " SUM(pers.cost) AS cost FROM(");
    /**
     * Incoming branch body: every Dim_Date row is paired with every user (ON 1=1), then narrowed
     * to the users returned by the DISTINCT USERID subquery. That subquery's WHERE is left open
     * for the caller to finish and close. COUNT(ic.ID) counts only matched calls, so a date with
     * no call under the later LEFT JOIN still yields a row with callCount 0. Each counter is a SUM
     * of a CASE that returns 1 or 0. With :busyCode bound to null, the IN test is never true, so
     * bcount stays 0.
     */
    private final StringBuilder incomingBaseQuery = new StringBuilder(" CONCAT(usr.FIRSTNAME,usr.LASTNAME)" +
            " AS firstname, usr.TITLE" +
            " AS title, s.SITENAME AS site, usr.DEFAULTDEPARTMENTID AS deptId, usr.DEFAULTSITEID AS siteId, COUNT(ic.ID) AS callCount," +
            " SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unansweredCalls, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
            +
            " SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, " +
            " SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            " SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS answer10callsum,"
            +
            " SUM(CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END) AS UNANSWEREDDURATION, "
            +
            " SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND ((CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) = 0 OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
            +
            " AS usermissedcount, " +
            " SUM(ISNULL(ic.DURATION,0)) AS duration, SUM(ISNULL(ic.COST,0)) AS cost, usr.USERID AS departmentid, usr.EMPLOYEERECORDNUMBER"
            + " AS departmentcode FROM Dim_Date d JOIN Users usr ON 1=1 LEFT JOIN Sites s ON usr.DEFAULTSITEID= s.SITEID JOIN"
            + " (SELECT DISTINCT USERID FROM Incomingcalls ic1 WHERE ");
    /**
     * Same column set as the incoming body but over Outgoingcalls aliased oc, and it yields
     * identically named columns so the branches can be joined with UNION ALL.
     */
    private final StringBuilder outgoingBaseQuery = new StringBuilder(" CONCAT(usr.FIRSTNAME,usr.LASTNAME)" +
            " AS firstname, usr.TITLE" +
            " AS title, s.SITENAME AS site, usr.DEFAULTDEPARTMENTID AS deptId, usr.DEFAULTSITEID AS siteId, COUNT(OC.ID) AS callCount,"
            +
            " SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unansweredCalls, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
            +
            " SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, " +
            " SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            " SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS answer10callsum,"
            +
            " SUM(CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END) AS UNANSWEREDDURATION, "
            +
            " SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND ((CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) = 0 OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
            +
            " AS usermissedcount, " +
            " SUM(ISNULL(oc.DURATION,0)) AS duration, SUM(ISNULL(oc.COST,0)) AS cost, usr.USERID AS departmentid, usr.EMPLOYEERECORDNUMBER"
            + " AS departmentcode FROM Dim_Date d JOIN Users usr ON 1=1 LEFT JOIN Sites s ON usr.DEFAULTSITEID= s.SITEID JOIN"
            + " (SELECT DISTINCT USERID FROM Outgoingcalls oc1 WHERE");
    /**
     * Internal-call body seen from the calling party: users are matched on STARTERUSERID, and
     * calls are read through the ints alias.
     */
    private final StringBuilder starterInternalBaseQuery = new StringBuilder(" CONCAT(usr.FIRSTNAME,usr.LASTNAME)" +
            " AS firstname, usr.TITLE" +
            " AS title, s.SITENAME AS site, usr.DEFAULTDEPARTMENTID AS deptId, usr.DEFAULTSITEID AS siteId, COUNT(ints.ID) AS callCount,"
            +
            " SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unansweredCalls, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
            +
            " SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, " +
            " SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            " SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS answer10callsum,"
            +
            " SUM(CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END) AS UNANSWEREDDURATION, "
            +
            " SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND ((CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) = 0 OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
            +
            " AS usermissedcount, " +
            " SUM(ISNULL(ints.DURATION,0)) AS duration, SUM(ISNULL(ints.COST,0)) AS cost, usr.USERID AS departmentid, usr.EMPLOYEERECORDNUMBER"
            + " AS departmentcode FROM Dim_Date d JOIN Users usr ON 1=1 LEFT JOIN Sites s ON usr.DEFAULTSITEID= s.SITEID JOIN"
            + " (SELECT DISTINCT STARTERUSERID FROM Internalcalls ints1 WHERE");
    /**
     * Internal-call body seen from the receiving party: users are matched on ENDUSERID, and calls
     * are read through the inte alias.
     */
    private final StringBuilder endInternalBaseQuery = new StringBuilder(" CONCAT(usr.FIRSTNAME,usr.LASTNAME)" +
            " AS firstname, usr.TITLE" +
            " AS title, s.SITENAME AS site, usr.DEFAULTDEPARTMENTID AS deptId, usr.DEFAULTSITEID AS siteId, COUNT(inte.ID) AS callCount,"
            +
            " SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unansweredCalls, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
            +
            " SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, " +
            " SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            " SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS answer10callsum,"
            +
            " SUM(CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END) AS UNANSWEREDDURATION, "
            +
            " SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND ((CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) = 0 OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
            +
            " AS usermissedcount, " +
            " SUM(ISNULL(inte.DURATION,0)) AS duration, SUM(ISNULL(inte.COST,0)) AS cost, usr.USERID AS departmentid, usr.EMPLOYEERECORDNUMBER"
            + " AS departmentcode FROM Dim_Date d JOIN Users usr ON 1=1 LEFT JOIN Sites s ON usr.DEFAULTSITEID= s.SITEID JOIN"
            + " (SELECT DISTINCT ENDUSERID FROM Internalcalls inte1 WHERE");
    /**
     * These join fragments stop right after "<": the caller must append the upper date bound
     * (getArrangedDateAddString with part 2) and the user condition, or the ON clause is left
     * incomplete.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(
            " LEFT JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");
    private final StringBuilder incomingJoinQuery = new StringBuilder(
            " LEFT JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");
    private final StringBuilder internalStarterJoinQuery = new StringBuilder(
            " LEFT JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");
    private final StringBuilder internalEndJoinQuery = new StringBuilder(
            " LEFT JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");
    /**
     * Opens each branch's GROUP BY; arranger inserts the period columns between this and
     * innerGroupByMidle.
     */
    private final StringBuilder innerGroupByStart = new StringBuilder(" GROUP BY usr.FIRSTNAME, ");
    private final StringBuilder innerGroupByMidle = new StringBuilder(
            " usr.USERID, usr.EMPLOYEERECORDNUMBER, usr.DEFAULTDEPARTMENTID, usr.DEFAULTSITEID, s.SITENAME, usr.TITLE, usr.USERID, usr.LASTNAME ORDER BY firstname ASC ");
    /**
     * Finishes the outer grouping and closes the derived table that the "SELECT * FROM (" in
     * reportDirectionQueryDelegator opened, naming it person.
     */
    private final StringBuilder innerGroupByEnd = new StringBuilder(
            " pers.departmentid, pers.departmentcode, pers.deptId, pers.site, pers.siteId, pers.title)person ");
    /**
     * Final ordering: by user name first, then by the period columns that arranger adds in
     * outerGroupBy mode.
     */
    private final StringBuilder outherGroupBy = new StringBuilder(" ORDER BY person.username, ");
    /**
     * Closes the UNION ALL as derived table pers and starts its GROUP BY; used only through
     * arranger's finalize mode.
     */
    private final StringBuilder queryEnd = new StringBuilder(") pers GROUP BY pers.firstname,");

    /**
     * Runs the report query and maps each row into a DatePersonCallReportEntity; the column labels
     * read here must match the aliases in queryBegin and in arranger's begin mode.
     */
    @Override
    public List<DatePersonCallReportEntity> getCallList(CallListReportRequest request) {
        StringBuilder query = reportDirectionQueryDelegator(request);
        // Binds every named parameter that the fixed fragments use; startDate and endDate are
        // passed on as the request's raw strings.
        MapSqlParameterSource mapParam = new MapSqlParameterSource();
        mapParam.addValue("startDate", request.getDateStart());
        mapParam.addValue("endDate", request.getDateEnd());
        List<Long> busyCodes = parseBusyCodes(request.getBusyArrayStr());
        // An empty code list is bound as null instead of an empty list, so "IN (:busyCode)" still
        // expands to valid SQL and simply matches nothing.
        mapParam.addValue("busyCode", busyCodes.isEmpty() ? null : busyCodes);

        // Only the text before the first space of each bound is compared. This repeats the dayDiff
        // call in reportDirectionQueryDelegator so that WeekDayName is read only when arranger has
        // selected it, which is when 1 <= dateDifference < 32.
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
        // When getCompanyNameTrim is set, the department keeps only the text after its first
        // comma, trimmed, so "A, Sales" becomes "Sales". Text with no comma gives indexOf -1 + 1 =
        // 0 and stays whole. A null employeerecordno is shown as "-".
        return jdbcTemplate.query(query.toString(), mapParam,
                (resultSet, rowNum) -> DatePersonCallReportEntity.builder()
                        .name(resultSet.getString("username"))
                        .month(resultSet.getString("MonthName"))
                        .weekDayName(dateDifference < 32 && dateDifference >= 1 ? resultSet.getString("WeekDayName")
                                : null)
                        .year(resultSet.getString("Year"))
                        .date(resultSet.getInt("date"))
                        .userId(resultSet.getInt("userid"))
                        .employeeRecordNo(resultSet.getString("employeerecordno") == null ? "-"
                                : resultSet.getString("employeerecordno"))
                        .title(resultSet.getString("title"))
                        .site(resultSet.getString("site"))
                        .department(request.getCompanyNameTrim() ? resultSet.getString("department")
                                .substring(resultSet.getString("department").indexOf(",") + 1).trim()
                                : resultSet.getString("department"))
                        .callCount(resultSet.getLong("callCount"))
                        .unansweredCall(resultSet.getLong("unansweredCalls"))
                        .duration(resultSet.getLong("duration"))
                        .cost(resultSet.getDouble("cost"))
                        .departmentId(resultSet.getInt("departmentId"))
                        .siteId(resultSet.getInt("siteId"))
                        .avgCost(resultSet.getFloat("avgcost"))
                        .avgDuration(resultSet.getFloat("avgduration"))
                        .answer10CallSum(resultSet.getDouble("answer10callsum"))
                        .missedCallRatio(resultSet.getFloat("missedcallratio"))
                        .answeredCall(resultSet.getLong("answeredcount"))
                        .answeredRatio(resultSet.getFloat("answeredcallratio"))
                        .userUnansweredCall(resultSet.getLong("usermissedcount"))
                        .userMissedCallRatio(resultSet.getFloat("usermissedcallratio"))
                        .faultCount(resultSet.getLong("faultcount"))
                        .faultRatio(resultSet.getFloat("faultratio"))
                        .busyCount(resultSet.getLong("busycount"))
                        .busyRatio(resultSet.getFloat("busyratio"))
                        .shortDurationCount(resultSet.getLong("shortdurationcount"))
                        .shortDurationRatio(resultSet.getFloat("shortdurationratio"))
                        .avgUnansweredDuration(resultSet.getFloat("avgunansweredduration"))
                        .build());
    }

    /**
     * Assembles the SQL in a fixed order. First comes the getWithData text, then "SELECT * FROM (
     * SELECT TOP n" with the period columns and queryBegin. Next come one or more branch SELECTs
     * joined by UNION ALL, then the finalize part that closes pers and person, and last the ORDER
     * BY. Swapping Dim_Date for Dim_Date_Hour is the only change made after assembly.
     */
    private StringBuilder reportDirectionQueryDelegator(CallListReportRequest request) {
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        // timeRange is used only for the TOP calculation; dateDifference also picks the period
        // granularity in arranger and the datePart expression.
        Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
        // datePart is placed in every branch's SELECT, and with its "AS date" removed it also goes
        // into each branch's GROUP BY.
        String datePart = dateReportUtility.getDatePartString(dateDifference);
        // The same TOP n is repeated on the outer select and on every branch select, and n depends
        // on paging (length, start) as well as on the range.
        StringBuilder topQuery = new StringBuilder("TOP ").append(dateReportUtility.getTopNumber(
                request.getLength(), request.getStart(), dateDifference,
                timeRange));
        // Internal calls are added only when the request asks for them and ReportHelper also
        // allows them for this entry.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // Holds one filter text per call source, written against the aliases ic, oc, ints and
        // inte. Each text is used twice: rewritten for the DISTINCT subqueries below, and as-is
        // inside the LEFT JOIN conditions.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Subquery filters use aliased tables (ic1, oc1, ints1, inte1)
        String incomingWhereClause = dateReportUtility
                .getWhereClauseWithoutDate(clauses.getIncoming().toString())
                .replaceAll("\\bic\\.", "ic1.");
        String outgoingWhereClause = dateReportUtility
                .getWhereClauseWithoutDate(clauses.getOutgoing().toString())
                .replaceAll("\\boc\\.", "oc1.");
        String internalStartWhereClause = dateReportUtility
                .getWhereClauseWithoutDate(clauses.getInternalStarter().toString())
                .replaceAll("\\bints\\.", "ints1.");
        String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString())
                .replaceAll("\\binte\\.", "inte1.");
        // Whatever getWithData returns is placed ahead of the outer SELECT, so it is the first
        // text in the statement.
        query.append(clauses.getWithData())
                .append(select).append("* FROM (").append(select).append(topQuery)
                .append(arranger(dateDifference, "begin", datePart, ""))
                .append(queryBegin);
        // Each case opens with "SELECT TOP n" and a datePart. queryBegin's trailing "FROM("
        // requires at least one branch before finalize closes the pers table.
        switch (request.getDirection()) {
            case ALL:
                // An outgoing branch applies the filter twice. In the subquery, with its leading
                // WHERE turned into AND after the part-1 date text, it limits which users appear
                // at all. In the LEFT JOIN ON clause it limits which calls are counted, while date
                // rows with no matching calls remain. String.replace swaps every occurrence of
                // "WHERE", not just the first.
                query.append(select).append(topQuery).append(datePart)
                        .append(arranger(dateDifference, "inner", datePart, ""))
                        .append(outgoingBaseQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(outgoingWhereClause.trim().startsWith("WHERE")
                                ? outgoingWhereClause.replace("WHERE", " AND ")
                                : outgoingWhereClause)
                        .append(") ocp ON usr.USERID = ocp.USERID")
                        .append(outgoingJoinQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(
                                " AND usr.USERID = oc.USERID")
                        .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                        .append(arranger(dateDifference, "innerGroupBy", datePart, "oc"))
                        .append(union)
                        .append(select).append(topQuery).append(datePart)
                        .append(arranger(dateDifference, "inner", datePart, ""))
                        .append(incomingBaseQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(incomingWhereClause.trim().startsWith("WHERE")
                                ? incomingWhereClause.replace("WHERE", " AND ")
                                : incomingWhereClause)
                        .append(") icp ON usr.USERID = icp.USERID")
                        .append(incomingJoinQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND usr.USERID = ic.USERID")
                        .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                        .append(arranger(dateDifference, "innerGroupBy", datePart, "ic"));
                // With internal calls, ALL adds both parties: once as caller through STARTERUSERID
                // and once as receiver through ENDUSERID.
                if (includeInternal) {
                    query.append(union)
                            .append(select).append(topQuery).append(datePart)
                            .append(arranger(dateDifference, "inner", datePart, ""))
                            .append(starterInternalBaseQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(internalStartWhereClause.trim().startsWith("WHERE")
                                    ? internalStartWhereClause.replace("WHERE", " AND ")
                                    : internalStartWhereClause)
                            .append(") intsp ON usr.USERID = intsp.STARTERUSERID")
                            .append(internalStarterJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(
                                    " AND usr.USERID = ints.STARTERUSERID")
                            .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(
                                    Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false)
                                            : "")
                            .append(arranger(dateDifference, "innerGroupBy", datePart, "ints"))
                            .append(union)
                            .append(select).append(topQuery).append(datePart)
                            .append(arranger(dateDifference, "inner", datePart, ""))
                            .append(endInternalBaseQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(internalEndWhereClause.trim().startsWith("WHERE")
                                    ? internalEndWhereClause.replace("WHERE", " AND ")
                                    : internalEndWhereClause)
                            .append(") intep ON usr.USERID = intep.ENDUSERID")
                            .append(internalEndJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(
                                    " AND usr.USERID = inte.ENDUSERID")
                            .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false)
                                    : "")
                            .append(arranger(dateDifference, "innerGroupBy", datePart, "inte"));
                }
                // Closes the union as pers, groups it by user and period, and closes the person
                // derived table; it is appended once after every branch.
                query.append(arranger(dateDifference, "finalize", datePart, ""));
                break;
            // OUTGOING pairs outgoing calls with internal calls that the user started, so an
            // internal call counts here for its caller only.
            case OUTGOING:
                query.append(select).append(topQuery).append(datePart)
                        .append(arranger(dateDifference, "inner", datePart, ""))
                        .append(outgoingBaseQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(outgoingWhereClause.trim().startsWith("WHERE")
                                ? outgoingWhereClause.replace("WHERE", " AND ")
                                : outgoingWhereClause)
                        .append(") ocp ON usr.USERID = ocp.USERID")
                        .append(outgoingJoinQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(
                                " AND usr.USERID = oc.USERID")
                        .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                        .append(arranger(dateDifference, "innerGroupBy", datePart, "oc"));
                // Only the starter side of internal calls is added for outgoing; the receiver side
                // belongs to the INCOMING case.
                if (includeInternal) {
                    query.append(union)
                            .append(select).append(topQuery).append(datePart)
                            .append(arranger(dateDifference, "inner", datePart, ""))
                            .append(starterInternalBaseQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(internalStartWhereClause.trim().startsWith("WHERE")
                                    ? internalStartWhereClause.replace("WHERE", " AND ")
                                    : internalStartWhereClause)
                            .append(") intsp ON usr.USERID = intsp.STARTERUSERID")
                            .append(internalStarterJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(
                                    " AND usr.USERID = ints.STARTERUSERID")
                            .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(
                                    Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false)
                                            : "")
                            .append(arranger(dateDifference, "innerGroupBy", datePart, "ints"));
                }
                query.append(arranger(dateDifference, "finalize", datePart, ""));
                break;
            // INCOMING pairs incoming calls with internal calls that the user received, matched on
            // ENDUSERID.
            case INCOMING:
                query.append(select).append(topQuery).append(datePart)
                        .append(arranger(dateDifference, "inner", datePart, ""))
                        .append(incomingBaseQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(incomingWhereClause.trim().startsWith("WHERE")
                                ? incomingWhereClause.replace("WHERE", " AND ")
                                : incomingWhereClause)
                        .append(") icp ON usr.USERID = icp.USERID")
                        .append(incomingJoinQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND usr.USERID = ic.USERID")
                        .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                        .append(arranger(dateDifference, "innerGroupBy", datePart, "ic"));
                // Only the receiving side of internal calls is added, mirroring the starter-only
                // addition in the OUTGOING case.
                if (includeInternal) {
                    query.append(union)
                            .append(select).append(topQuery).append(datePart)
                            .append(arranger(dateDifference, "inner", datePart, ""))
                            .append(endInternalBaseQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(internalEndWhereClause.trim().startsWith("WHERE")
                                    ? internalEndWhereClause.replace("WHERE", " AND ")
                                    : internalEndWhereClause)
                            .append(") intep ON usr.USERID = intep.ENDUSERID")
                            .append(internalEndJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(
                                    " AND usr.USERID = inte.ENDUSERID")
                            .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false)
                                    : "")
                            .append(arranger(dateDifference, "innerGroupBy", datePart, "inte"));
                }
                query.append(arranger(dateDifference, "finalize", datePart, ""));
                break;
            default:
                query = new StringBuilder();
                break;
        }
        // Resolves to "ORDER BY person.username, Year asc, Month" for ranges of 1 to 366 days, and
        // to "ORDER BY person.username, date ASC" otherwise.
        query.append(outherGroupBy).append(arranger(dateDifference, "outerGroupBy", datePart, ""));
        // Ranges shorter than a day are reported per hour
        if (dateDifference < 1) {
            // This is a plain text replace, so every Dim_Date in the statement is switched,
            // including in each union branch and in any text that getWithData supplied.
            String tableChange = query.toString().replace("Dim_Date", "Dim_Date_Hour");
            // Overwrites the builder's contents in place, so the caller receives the same
            // StringBuilder object holding the hourly table name.
            query.replace(0, query.length(), tableChange);
        }
        // Logs the full SQL with parameters still as placeholders; the bound values are not part
        // of this text.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Turns a comma-separated code string into numbers for :busyCode; null input gives an empty
     * list. Example: "'5', 7,," gives [5, 7]. A part that is not numeric makes Long.valueOf throw
     * NumberFormatException, which ends the report call.
     */
    private List<Long> parseBusyCodes(String busyCodes) {
        List<Long> codes = new ArrayList<>();
        if (busyCodes == null) {
            return codes;
        }
        for (String code : busyCodes.split(",")) {
            // Strips quotes and whitespace so that both quoted and unquoted lists parse the same
            // way.
            String value = code.trim().replace("'", "");
            // Skips empty parts, such as those produced by trailing or doubled commas.
            if (!value.isEmpty()) {
                codes.add(Long.valueOf(value));
            }
        }
        return codes;
    }

    /**
     * Returns the SQL piece for one assembly step, chosen by mode name. A dateDifference of 1 to
     * 31 adds weekday and month columns, 32 to 366 adds month columns, and anything else,
     * including 0 or negative, keeps only the year. Unknown modes return an empty string.
     */
    private String arranger(Integer dateDifference, String query, String datePart, String table) {
        StringBuilder arrangedQueryPart = new StringBuilder();
        switch (query) {
            // Column list for the outer select. Outside 1 to 366 it fills MonthName with a literal
            // '-' so the row mapper can still read that column. Example: 10 gives weekday columns,
            // 100 drops them, and 400 gives "'-' AS MonthName, Year".
            case "begin":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32) {
                        return " MonthName, Month, Year, WeekDayName, ";
                    }
                    return " MonthName, Month, Year, ";
                } else {
                    return " '-' AS MonthName, Year, ";
                }
            // Period columns taken from Dim_Date (d) in each branch select; the aliases must match
            // the names that the begin and finalize lists refer to.
            case "inner":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32) {
                        return " d.MonthName AS MonthName, d.Month AS Month, d.Year AS Year,d.WeekDayName AS WeekDayName, ";
                    }
                    return " d.MonthName AS MonthName, d.Month AS Month, d.Year AS Year, ";
                } else {
                    return " d.Year AS Year, ";
                }
            // The branch GROUP BY lists the same period columns as the inner mode, plus the
            // datePart expression with its "AS date" alias removed, since an alias is not accepted
            // inside GROUP BY.
            case "innerGroupBy":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32) {
                        return arrangedQueryPart.append(innerGroupByStart)
                                .append(" Month, MonthName, date, Year,WeekDayName, ")
                                .append(datePart.replace("AS date", "")).append(innerGroupByMidle).toString();
                    }
                    return arrangedQueryPart.append(innerGroupByStart)
                            .append(" Month, MonthName, date, Year, ").append(datePart.replace("AS date", ""))
                            .append(innerGroupByMidle).toString();
                }
                return arrangedQueryPart.append(innerGroupByStart).append(" Year, ")
                        .append(datePart.replace("AS date", "")).append(innerGroupByMidle).toString();
            // Groups the outer pers rows by user and period. Each year-only or month-only list
            // must match what begin selected, or SQL Server rejects a column that is neither
            // grouped nor aggregated.
            case "finalize":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32) {
                        return arrangedQueryPart.append(queryEnd)
                                .append(" Month, date, MonthName, Year,WeekDayName, ").append(innerGroupByEnd).toString();
                    }
                    return arrangedQueryPart.append(queryEnd).append(" Month, date, MonthName, Year, ")
                            .append(innerGroupByEnd).toString();
                }
                return arrangedQueryPart.append(queryEnd).append(" Year, ").append("date, ")
                        .append(innerGroupByEnd).toString();
            // The ordering after person.username, chosen by the same 1 to 366 day test as the
            // other modes.
            case "outerGroupBy":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return " Year asc, Month";
                }
                return " date ASC";
            default:
                return "";
        }
    }

    /**
     * Maps a call-table alias to its extension column with a trailing comma, ready to be spliced
     * into a column list. Internal calls use STARTEREXT or ENDEXT depending on the party, and any
     * other alias gives an empty string.
     */
    private String getExtensionString(String table) {
        switch (table) {
            case "oc":
                return "oc.EXT,";
            case "ic":
                return "ic.EXT,";
            case "ints":
                return "ints.STARTEREXT,";
            case "inte":
                return "inte.ENDEXT,";
            default:
                return "";
        }
    }

    /**
     * Constructor injection: the three collaborators are assigned once here, and nothing else in
     * the class reassigns them.
     */
    public DatePersonCallReportRepository(final NamedParameterJdbcTemplate jdbcTemplate,
            final DateTimeUtility dateTimeUtility,
            final DateReportUtility dateReportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
    }
}
