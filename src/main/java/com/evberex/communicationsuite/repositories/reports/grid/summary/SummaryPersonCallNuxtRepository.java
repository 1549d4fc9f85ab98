/*
 * Builds and runs the SQL Server queries behind a per-person call summary report. The report has
 * three outputs: a paged list with one row per user, a breakdown grid that splits each user's
 * calls by a chosen detail, and one row of report-wide totals. Each public method passes the
 * request to a private builder. The builder joins the constant SQL fragments held in the fields
 * with where clauses from CallListFilterSelectorNuxt, custom column formulas and value filters,
 * and JdbcTemplate runs the result. The builders branch on request direction and on whether
 * internal calls are included. All three finish the same way: the :hidecallcount placeholder
 * becomes 0 or 1, then the text goes through ReportUtility.turnQueryIntoArchive.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryPersonCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose single instance serves every request, so all per-request state lives in
 * local builders inside the methods. The shown code only reads the StringBuilder fragment fields
 * and never appends to them.
 */
@Repository
public class SummaryPersonCallNuxtRepository implements ISummaryPersonCallNuxtRepository, LoggerSupport {

    /**
     * Values of request.getDirection() that the switch in each builder recognises. Any other value
     * falls to the default branch, which throws away the query text built so far.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Set once by the constructor. jdbcTemplate runs the SQL, dateTimeUtility gives the day span
     * of the breakdown range, dateReportUtility strips dates from where clauses and produces the
     * date pieces of the month and quarter joins, and utility applies the archive rewrite as the
     * last step.
     */
    private JdbcTemplate jdbcTemplate;
    private DateTimeUtility dateTimeUtility;
    private DateReportUtility dateReportUtility;
    private ReportUtility utility;

    /**
     * Keyword fragments carry their own leading and trailing spaces, so they can be glued to
     * anything without extra separators. StringBuilder.append copies their content each time,
     * which lets one fragment appear many times in a single query.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    /**
     * UNION ALL rather than UNION matters here, because the outer sums need every source row. If
     * user 5 had two outgoing and two incoming legs with equal duration and cost, UNION would keep
     * only one of the two identical rows and the sum would be halved.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
    /**
     * Outermost select of the totals query. tmp holds one row per user, so COUNT(*) becomes
     * rcount, the number of users, while the SUMs add every user's legs, duration and cost. The
     * custom grand-total expressions are appended directly after this select list.
     */
    private final StringBuilder countStart = new StringBuilder(
            "SELECT COUNT(*) AS rcount, SUM(tmp.LEGCOUNT) AS LEGCOUNT, SUM(tmp.DURATION) AS DURATION, SUM(tmp.COST) AS COST ");
    /**
     * Middle layer of the totals query: it collapses the unioned per-source rows in tmp2 into one
     * row per userid. Example: tmp2 rows (5,3), (5,2) and (9,4) become (5,5) and (9,4), giving
     * rcount 2 and LEGCOUNT 9.
     */
    private final StringBuilder countThen = new StringBuilder(
            " SELECT tmp2.userid, SUM(tmp2.LEGCOUNT) AS LEGCOUNT, SUM(tmp2.DURATION) AS DURATION, SUM(tmp2.COST) AS COST ");
    /**
     * Per-source aggregates for the totals query, each yielding userid, leg count, duration and
     * cost. The builder appends the source's where clause and a GROUP BY on the user column.
     * Internal calls are read twice, by starting user and by ending user, so one internal call
     * adds a leg to both people.
     */
    private final StringBuilder countOutgoing = new StringBuilder(
            "SELECT oc.USERID AS userid, COUNT(*) AS LEGCOUNT, SUM(oc.DURATION) AS DURATION, SUM(oc.COST) AS COST FROM Outgoingcalls oc WITH (NOLOCK)");
    private final StringBuilder countIncoming = new StringBuilder(
            "SELECT ic.USERID AS userid, COUNT(*) AS LEGCOUNT, SUM(ic.DURATION) AS DURATION, SUM(ic.COST) AS COST FROM Incomingcalls ic WITH (NOLOCK)");
    private final StringBuilder countInts = new StringBuilder(
            "SELECT ints.STARTERUSERID AS userid, COUNT(*) AS LEGCOUNT, SUM(ints.DURATION) AS DURATION, SUM(ints.COST) AS COST FROM Internalcalls ints WITH (NOLOCK)");
    private final StringBuilder countInte = new StringBuilder(
            "SELECT inte.ENDUSERID AS userid, COUNT(*) AS LEGCOUNT, SUM(inte.DURATION) AS DURATION, SUM(inte.COST) AS COST FROM Internalcalls inte WITH (NOLOCK)");
    /**
     * Zero-valued row for each user in Users, unioned in when all extensions or all personnel are
     * asked for. This makes people without any matching call still count as rows in rcount.
     */
    private final StringBuilder countUserForNonContact = new StringBuilder(
            "SELECT u.USERID AS userid, 0 AS LEGCOUNT, 0 AS DURATION, 0 AS COST FROM  Users u ");
    /**
     * countEnd names the union tmp2, and countEnd2 ends the per-user grouping and names that layer
     * tmp. Value filters are appended after tmp, so they act on per-user totals.
     */
    private final StringBuilder countEnd = new StringBuilder(") tmp2 ");
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.userid) tmp");

    /**
     * Outer select list of the list query. It sums the per-source rows of usr into one row per
     * user and turns a null last name, title or employee number into an empty string. The column
     * aliases here are the names the getCallList mapper and setOrderAndSort read, so a rename must
     * be made in all three places.
     */
    private final StringBuilder queryStart = new StringBuilder(
            " ISNULL(usr.LASTNAME, '') AS lastname, SUM(usr.legcount) AS LEGCOUNT, SUM(usr.DURATION) AS DURATION, SUM(usr.COST) AS COST, usr.userid AS userid, usr.defaultdepartmentid AS departmentcode, usr.defaultsiteid AS sites, usr.firstname AS firstname, ISNULL(usr.usertitle, '') AS usertitle, ISNULL(usr.employeerecordnumber, '') AS employeerecordnumber ");
    /**
     * Per-source selects for the list query, each inner-joined to Users, so only calls with a
     * matching user row are counted. The builder groups each one by user fields plus extension. A
     * user with 3 calls on one extension and 2 on another therefore gives rows of 3 and 2, which
     * queryStart adds to LEGCOUNT 5.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(
            "  COUNT(*) AS LEGCOUNT, SUM(oc.DURATION) AS DURATION, SUM(oc.COST) AS COST, oc.USERID AS userid, us.FIRSTNAME AS firstname, us.DEFAULTSITEID AS defaultsiteid, us.LASTNAME AS lastname, us.DEFAULTDEPARTMENTID AS defaultdepartmentid, us.TITLE AS usertitle, us.EMPLOYEERECORDNUMBER AS employeerecordnumber FROM Outgoingcalls oc WITH (NOLOCK) INNER JOIN Users us ON oc.USERID = us.USERID ");
    private final StringBuilder incomingQuery = new StringBuilder(
            " COUNT(*) AS LEGCOUNT, SUM(ic.DURATION) AS DURATION, SUM(ic.COST) AS COST, ic.USERID AS userid, us.FIRSTNAME AS firstname, us.DEFAULTSITEID AS defaultsiteid, us.LASTNAME AS lastname, us.DEFAULTDEPARTMENTID AS defaultdepartmentid, us.TITLE AS usertitle, us.EMPLOYEERECORDNUMBER AS employeerecordnumber FROM Incomingcalls ic WITH (NOLOCK) INNER JOIN Users us ON ic.USERID = us.USERID ");
    /**
     * Internal calls credited to the starting user; the next fragment credits the same table to
     * the ending user.
     */
    private final StringBuilder intsQuery = new StringBuilder(
            " COUNT(ints.ID) AS LEGCOUNT, SUM(ints.DURATION) AS DURATION, SUM(ints.COST) AS COST, ints.STARTERUSERID AS userid, us.FIRSTNAME AS firstname, us.DEFAULTSITEID AS defaultsiteid, us.LASTNAME AS lastname, us.DEFAULTDEPARTMENTID AS defaultdepartmentid, us.TITLE AS usertitle, us.EMPLOYEERECORDNUMBER AS employeerecordnumber FROM Internalcalls ints WITH (NOLOCK) INNER JOIN Users us ON ints.STARTERUSERID = us.USERID ");
    private final StringBuilder inteQuery = new StringBuilder(
            " COUNT(inte.ID) AS LEGCOUNT, SUM(inte.DURATION) AS DURATION, SUM(inte.COST) AS COST, inte.ENDUSERID AS userid, us.FIRSTNAME AS firstname, us.DEFAULTSITEID AS defaultsiteid, us.LASTNAME AS lastname, us.DEFAULTDEPARTMENTID AS defaultdepartmentid, us.TITLE AS usertitle, us.EMPLOYEERECORDNUMBER AS employeerecordnumber FROM Internalcalls inte WITH (NOLOCK) INNER JOIN Users us ON inte.ENDUSERID = us.USERID ");
    /**
     * Zero-valued rows for the list query. They add nothing to the outer sums, but they let users
     * with no matching calls appear with 0 legs, duration and cost.
     */
    private final StringBuilder userForNonContact = new StringBuilder(
            "  0 AS LEGCOUNT, 0 AS DURATION, 0 AS COST, u.USERID AS userid, u.FIRSTNAME AS firstname, u.DEFAULTSITEID AS defaultsiteid, u.LASTNAME AS lastname, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, u.TITLE AS usertitle, u.EMPLOYEERECORDNUMBER AS employeerecordnumber FROM Users u ");

    /**
     * Closes the union as usr and groups by every non-aggregated column of queryStart, as SQL
     * requires for that select list. Grouping by userid collapses all sources and extensions of a
     * user into a single row.
     */
    private final StringBuilder queryEnd = new StringBuilder(
            ") usr GROUP BY usr.userid, usr.firstname, usr.defaultdepartmentid, usr.lastname,  usr.usertitle, usr.EMPLOYEERECORDNUMBER,usr.defaultsiteid ");
    /**
     * person names the aggregated derived table, so the value filters and ORDER BY that follow can
     * refer to its columns. queryEnd3 ends with 'person.', so the column chosen by setOrderAndSort
     * is appended straight after it.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" ) person ");
    private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY person.");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    /**
     * Outermost layer of the detail query. The empty OVER () windows span every row before paging.
     * So RCOUNT is the highest dense rank, which is the number of users since each user gets one
     * rank. The GRANDTOTAL columns add the detail values of all users, not just those on the page
     * kept by the final WHERE.
     */
    private final StringBuilder startCountQuery = new StringBuilder(
            " SELECT * FROM (SELECT *, MAX(DENSERANK) OVER ()       RCOUNT, SUM(LEGCOUNTDETAIL) OVER ()  GRANDTOTALLEGCOUNT, SUM(DURATIONDETAIL) OVER ()  GRANDTOTALDURATION, SUM(COSTDETAIL) OVER ()      GRANDTOTALCOST ");
    private final StringBuilder startQuery = new StringBuilder(
            " FROM (SELECT USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, TITLE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL, SUM(LEGCOUNTDETAIL)                                    LEGCOUNTDETAIL, SUM(DURATIONDETAIL)                                    DURATIONDETAIL, SUM(COSTDETAIL)                                        COSTDETAIL, LEGCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Same layer without relabelling, used for days, months, quarters and hours so that every
     * period keeps its own row. The GROUP BY chosen later must then also leave DETAIL as it is.
     */
    private final StringBuilder startQueryWithoutDiger = new StringBuilder(
            " FROM (SELECT USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, TITLE,  DETAIL, SUM(LEGCOUNTDETAIL)                                    LEGCOUNTDETAIL, SUM(DURATIONDETAIL)                                    DURATIONDETAIL, SUM(COSTDETAIL)                                        COSTDETAIL, LEGCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Opens the DENSE_RANK window. sortDenseRank writes its ORDER BY, and the year or midQuery
     * fragment closes it.
     */
    private final StringBuilder denseRank = new StringBuilder(", DENSE_RANK() OVER (");
    private final StringBuilder year = new StringBuilder(
            " ) DENSERANK,YEAR FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY USERID)                AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY USERID ORDER BY USERID) AS ROWNO ");
    /**
     * Innermost aggregation for month and quarter breakdowns. Windows over USERID, DETAIL and YEAR
     * give per-period totals, and windows over USERID give per-user totals. DISTINCT then reduces
     * the repeated window results to one row per user, period and year.
     */
    private final StringBuilder midSumYear = new StringBuilder(
            " FROM (SELECT DISTINCT USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, TITLE, DETAIL, YEAR, SUM(LEGCOUNT) OVER (PARTITION BY USERID, DETAIL, YEAR)  LEGCOUNTDETAIL,  SUM(DURATION) OVER (PARTITION BY USERID, DETAIL,YEAR)  DURATIONDETAIL, SUM(COST) OVER (PARTITION BY USERID, DETAIL,YEAR)      COSTDETAIL, SUM(LEGCOUNT) OVER (PARTITION BY USERID)          LEGCOUNT, SUM(DURATION) OVER (PARTITION BY USERID)          DURATION, SUM(COST) OVER (PARTITION BY USERID)              COST FROM (  ");
    /**
     * YEAR taken from the Dim_Date row at the front of each month or quarter source branch.
     * midSumYear partitions by it and the year fragment passes it up.
     */
    private final StringBuilder yearQuery = new StringBuilder(" d.YEAR  AS YEAR,");
    /**
     * Non-year counterpart of the year fragment: it closes the rank and applies the same ROWNO,
     * RROWNO and DISTINCTCOUNT steps without carrying YEAR.
     */
    private final StringBuilder midQuery = new StringBuilder(
            " ) DENSERANK FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY USERID)                AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY USERID ORDER BY USERID) AS ROWNO ");
    /**
     * Non-year counterpart of midSumYear, partitioning detail totals by USERID and DETAIL only.
     */
    private final StringBuilder midSum = new StringBuilder(
            " FROM (SELECT DISTINCT USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, TITLE, DETAIL, SUM(LEGCOUNT) OVER (PARTITION BY USERID, DETAIL)  LEGCOUNTDETAIL, SUM(DURATION) OVER (PARTITION BY USERID, DETAIL)  DURATIONDETAIL, SUM(COST) OVER (PARTITION BY USERID, DETAIL)      COSTDETAIL, SUM(LEGCOUNT) OVER (PARTITION BY USERID)          LEGCOUNT, SUM(DURATION) OVER (PARTITION BY USERID)          DURATION, SUM(COST) OVER (PARTITION BY USERID)              COST FROM (  ");

    /**
     * Per-call rows for breakdowns other than months and quarters: each call contributes LEGCOUNT
     * 1 with its own duration and cost. :detail is replaced by the column expression from
     * CallListUtil.getRowDetailColumnName, which becomes DETAIL. The left join keeps calls whose
     * user has no Users row, leaving USERID and the name null.
     */
    private final StringBuilder incomingBaseDetail = new StringBuilder(
            " us.FIRSTNAME AS FIRSTNAME, us.EMPLOYEERECORDNUMBER, us.TITLE,  :detail AS DETAIL, 1            AS LEGCOUNT, DURATION     AS DURATION, COST         AS COST, us.USERID AS USERID FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Users us ON ic.USERID = us.USERID");
    private final StringBuilder outgoingBaseDetail = new StringBuilder(
            " us.FIRSTNAME AS FIRSTNAME, us.EMPLOYEERECORDNUMBER, us.TITLE,  :detail AS DETAIL, 1            AS LEGCOUNT, DURATION     AS DURATION, COST         AS COST, us.USERID AS USERID FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Users us ON oc.USERID = us.USERID");
    private final StringBuilder starterInternalBaseDetail = new StringBuilder(
            " us.FIRSTNAME AS FIRSTNAME, us.EMPLOYEERECORDNUMBER, us.TITLE,  :detail AS DETAIL, 1            AS LEGCOUNT, DURATION     AS DURATION, COST         AS COST, us.USERID AS USERID FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users us ON ints.STARTERUSERID = us.USERID");
    private final StringBuilder endInternalBaseDetail = new StringBuilder(
            " us.FIRSTNAME AS FIRSTNAME, us.EMPLOYEERECORDNUMBER, us.TITLE,  :detail AS DETAIL, 1            AS LEGCOUNT, DURATION     AS DURATION, COST         AS COST, us.USERID AS USERID FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Users us ON inte.ENDUSERID = us.USERID");

    /**
     * Month and quarter rows come from Dim_Date crossed with every user (ON 1=1). An inner join
     * then narrows this to users who have at least one call passing the subquery filter the
     * builder completes. Every period yields a row even when it has no calls: COUNT of the call ID
     * skips the null ID that the later left join produces, giving 0, and ISNULL turns the null
     * sums into 0.
     */
    private final StringBuilder incomingBaseDetailMonth = new StringBuilder(
            " usr.FIRSTNAME AS FIRSTNAME, usr.EMPLOYEERECORDNUMBER, usr.TITLE,  :detail AS DETAIL,  COUNT(ic.ID)            AS LEGCOUNT, ISNULL(SUM(DURATION),0)     AS DURATION, ISNULL(SUM(COST),0)         AS COST, usr.USERID AS USERID  FROM Dim_Date d JOIN Users usr ON 1=1 JOIN (SELECT DISTINCT USERID FROM Incomingcalls ic1 WHERE");
    private final StringBuilder outgoingBaseDetailMonth = new StringBuilder(
            " usr.FIRSTNAME AS FIRSTNAME, usr.EMPLOYEERECORDNUMBER, usr.TITLE,  :detail AS DETAIL,  COUNT(oc.ID)             AS LEGCOUNT, ISNULL(SUM(DURATION),0)     AS DURATION, ISNULL(SUM(COST),0)         AS COST, usr.USERID AS USERID  FROM Dim_Date d JOIN Users usr ON 1=1 JOIN (SELECT DISTINCT USERID FROM Outgoingcalls oc1 WHERE");
    private final StringBuilder starterInternalBaseDetailMonth = new StringBuilder(
            " usr.FIRSTNAME AS FIRSTNAME, usr.EMPLOYEERECORDNUMBER, usr.TITLE,  :detail AS DETAIL,  COUNT(ints.ID)            AS LEGCOUNT, ISNULL(SUM(DURATION),0)     AS DURATION, ISNULL(SUM(COST),0)         AS COST, usr.USERID AS USERID  FROM Dim_Date d JOIN Users usr ON 1=1 JOIN (SELECT DISTINCT STARTERUSERID FROM Internalcalls ints1 WHERE");
    private final StringBuilder endInternalBaseDetailMonth = new StringBuilder(
            " usr.FIRSTNAME AS FIRSTNAME, usr.EMPLOYEERECORDNUMBER, usr.TITLE,  :detail AS DETAIL,  COUNT(inte.ID)            AS LEGCOUNT, ISNULL(SUM(DURATION),0)     AS DURATION, ISNULL(SUM(COST),0)         AS COST, usr.USERID AS USERID  FROM Dim_Date d JOIN Users usr ON 1=1 JOIN (SELECT DISTINCT ENDUSERID FROM Internalcalls inte1 WHERE");

    /**
     * Closing parentheses and aliases for the detail query. closeBase ends the source union (A).
     * closeCustomColumns is used only when custom formulas opened an extra layer, keeping the
     * parentheses opened after the rank balanced.
     */
    private final StringBuilder closeBase = new StringBuilder(" ) A ");
    private final StringBuilder closeCustomColumns = new StringBuilder(" ) AB ");
    private final StringBuilder closeBaseMid = new StringBuilder(" ) B) C) D ");

    /**
     * GROUP BY for the folding layer. It repeats the CASE from startQuery, so all overflow rows of
     * a user fall into one 'DIGER' group. LEGCOUNT, DURATION, COST and DISTINCTCOUNT are already
     * per-user values, so grouping on them does not split a user.
     */
    private final StringBuilder closeQuery = new StringBuilder(
            " GROUP BY USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, TITLE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END, LEGCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Pairs with startQueryWithoutDiger for days and hours, grouping on DETAIL unchanged.
     */
    private final StringBuilder closeQueryWithoutDiger = new StringBuilder(
            " GROUP BY USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, TITLE, DETAIL, LEGCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Used for months and quarters. It adds YEAR, so the same month in two different years stays
     * in separate rows.
     */
    private final StringBuilder closeQueryYear = new StringBuilder(
            " GROUP BY USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, TITLE, DETAIL,YEAR, LEGCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Closes the folding and ranking layer as E and the grand-total layer as F. The builder then
     * adds the DENSERANK page filter to the outermost select.
     */
    private final StringBuilder closeAll = new StringBuilder(" ) E) F ");

    /**
     * Left joins that attach calls to each Dim_Date row. The builder appends the period's upper
     * bound from getArrangedDateAddString, so a call belongs to a bucket when it starts at or
     * after d.[Date] and before that bound.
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
     * Groups month rows by Year and datepart(MM) of d.[Date], so days of the same month and year
     * form one group, together with the user fields and the source's duration and cost columns.
     */
    private final StringBuilder incomingGroupBy = new StringBuilder(
            "GROUP BY usr.FIRSTNAME, Year, datepart(MM, D.[Date]), usr.USERID,  usr.EMPLOYEERECORDNUMBER, usr.DEFAULTDEPARTMENTID, usr.DEFAULTSITEID, usr.TITLE,ic.DURATION,ic.COST,   usr.USERID, usr.LASTNAME");
    private final StringBuilder outgoingGroupBy = new StringBuilder(
            "GROUP BY usr.FIRSTNAME,  Year, datepart(MM, D.[Date]), usr.USERID,  usr.EMPLOYEERECORDNUMBER, usr.DEFAULTDEPARTMENTID, usr.DEFAULTSITEID, usr.TITLE,oc.DURATION,oc.COST,   usr.USERID, usr.LASTNAME");
    private final StringBuilder internalStarterGroupBy = new StringBuilder(
            "GROUP BY usr.FIRSTNAME,  Year, datepart(MM, D.[Date]), usr.USERID,  usr.EMPLOYEERECORDNUMBER, usr.DEFAULTDEPARTMENTID, usr.DEFAULTSITEID, usr.TITLE,ints.DURATION,ints.COST,   usr.USERID, usr.LASTNAME");
    private final StringBuilder internalEndGroupBy = new StringBuilder(
            "GROUP BY usr.FIRSTNAME,  Year, datepart(MM, D.[Date]), usr.USERID,  usr.EMPLOYEERECORDNUMBER, usr.DEFAULTDEPARTMENTID, usr.DEFAULTSITEID, usr.TITLE,inte.DURATION,inte.COST,   usr.USERID, usr.LASTNAME");

    /**
     * Quarter versions use datepart(QQ), which returns 1 to 4. The second and third month of a
     * year therefore both land in quarter 1 of that Year.
     */
    private final StringBuilder incomingGroupByQ = new StringBuilder(
            "GROUP BY usr.FIRSTNAME, Year, datepart(QQ, D.[Date]), usr.USERID,  usr.EMPLOYEERECORDNUMBER, usr.DEFAULTDEPARTMENTID, usr.DEFAULTSITEID, usr.TITLE,ic.DURATION,ic.COST,   usr.USERID, usr.LASTNAME");
    private final StringBuilder outgoingGroupByQ = new StringBuilder(
            "GROUP BY usr.FIRSTNAME,  Year, datepart(QQ, D.[Date]), usr.USERID,  usr.EMPLOYEERECORDNUMBER, usr.DEFAULTDEPARTMENTID, usr.DEFAULTSITEID, usr.TITLE,oc.DURATION,oc.COST,   usr.USERID, usr.LASTNAME");
    private final StringBuilder internalStarterGroupByQ = new StringBuilder(
            "GROUP BY usr.FIRSTNAME,  Year, datepart(QQ, D.[Date]), usr.USERID,  usr.EMPLOYEERECORDNUMBER, usr.DEFAULTDEPARTMENTID, usr.DEFAULTSITEID, usr.TITLE,ints.DURATION,ints.COST,   usr.USERID, usr.LASTNAME");
    private final StringBuilder internalEndGroupByQ = new StringBuilder(
            "GROUP BY usr.FIRSTNAME,  Year, datepart(QQ, D.[Date]), usr.USERID,  usr.EMPLOYEERECORDNUMBER, usr.DEFAULTDEPARTMENTID, usr.DEFAULTSITEID, usr.TITLE,inte.DURATION,inte.COST,   usr.USERID, usr.LASTNAME");

    public SummaryPersonCallNuxtRepository(final JdbcTemplate jdbcTemplate, final DateTimeUtility dateTimeUtility,
            final DateReportUtility dateReportUtility, final ReportUtility utility) {
        this.jdbcTemplate = jdbcTemplate;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
        this.utility = utility;
    }

    /**
     * Runs the paged per-user list and maps each row. The mapper reads columns by the aliases set
     * in queryStart and by the custom placeholder names.
     */
    @Override
    public List<SummaryPersonCallNuxtEntity> getCallList(CallListReportNuxtRequest request) {
        final StringBuilder query = reportDirectionQueryDelegator(request);
        getLogger().debug("QUERY:: " + query);
        return this.jdbcTemplate.query(
                query.toString(),
                (resultSet, rowNum) -> {
                    String name = resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME");
                    // getLong returns 0 for SQL NULL, so getObject is checked first to keep a
                    // missing user id as null rather than 0.
                    Long value = resultSet.getObject("USERID") == null ? null : resultSet.getLong("USERID");
                    // The entity has only five optional slots, so the count is capped. Seven
                    // definitions give 5, two give 2 and leave optional3 to optional5 null. With
                    // no definitions it is 0, and the definition list is not touched.
                    int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 :
                            Math.min(request.getCustomColumnDefinitions().size(), 5);
                    // A fresh ReportModel per row collects the custom column values. The flags
                    // passed here (false, false) differ from those used by the detail (true,
                    // false) and totals (false, true) calls, and only getOptionalValueCollector is
                    // read below.
                    ReportModel tmp = new ReportModel();
                    CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, false,false);
                    // Duration goes through setDurationOfReports using the request's duration type
                    // and decimal count. Cost is turned into text with String.valueOf and then
                    // formatted; getDouble reads a null COST as 0.0.
                    return SummaryPersonCallNuxtEntity.builder()
                            .nameSurname(ActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildActionableDataValue("organization",
                                            "user",
                                            name,
                                            value))
                                    .build())
                            .userId(value.intValue())
                            .title(resultSet.getString("usertitle"))
                            .employeeRecordNo(resultSet.getString("employeerecordnumber"))
                            .legCount(resultSet.getLong("LEGCOUNT"))
                            .duration(DateTimeUtility.setDurationOfReports(resultSet.getLong("DURATION"),request.getDurationType(),request.getDigitsAfterFloatPoint()))
                            .cost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("COST")),
                                    request.getDigitsAfterFloatPoint()))
                            .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                            .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                            .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                            .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                            .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                            .departmentId(resultSet.getInt("departmentcode"))
                            .siteId(resultSet.getInt("sites"))
                            .build();
                }
        );
    }

    /**
     * Runs the breakdown grid. Each result row is one user and detail pair that also repeats the
     * user's totals, the report-wide grand totals, RCOUNT and the user's dense rank.
     */
    @Override
    public List<SummaryPersonCallNuxtEntity> getCallDetail(CallListReportNuxtRequest request) {
        final StringBuilder query = reportDetailQueryDelegator(request);
        // getDetail must be non-null here. Months and quarters are the only breakdowns whose SQL
        // carries a YEAR column, which decides below whether YEAR is read at all.
        final boolean isMonthBreakdown = request.getDetail().equals("months");
        final boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        return jdbcTemplate.query(query.toString(),(resultSet, rowNum) -> {
            String name = resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME");
            // Calls without a Users row arrive through the left join with USERID null, and the
            // userId set from it becomes 0.
            Long value = resultSet.getObject("USERID") == null ? null : resultSet.getLong("USERID");
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 :
                    Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            // Flags true and false fill the detail, per-user and grand-total collectors, and all
            // three are read below.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet,true,false);
            // Raw DURATION and DURATIONDETAIL are kept beside their formatted strings. rCount is
            // the number of users across all pages, distinctCount is how many detail rows the user
            // had before folding, and denseRank is the user's position that paging uses.
            return SummaryPersonCallNuxtEntity.builder()
                    .nameSurname(ActionableData.builder()
                            .text(name)
                            .values(ReportUtility.buildActionableDataValue("organization",
                                    "user",
                                    name,
                                    value))
                            .build())
                    .userId(value == null ? 0 : value.intValue())
                    .title(resultSet.getString("TITLE"))
                    .employeeRecordNo(resultSet.getString("EMPLOYEERECORDNUMBER"))
                    .year((isMonthBreakdown||isQuarterBreakdown)? resultSet.getInt("YEAR"):null)
                    .legCount(resultSet.getLong("LEGCOUNT"))
                    .duration(DateTimeUtility.setDurationOfReports(resultSet.getLong("DURATION"),request.getDurationType(),request.getDigitsAfterFloatPoint()))
                    .durationL( resultSet.getLong("DURATION"))
                    .cost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("COST")),
                            request.getDigitsAfterFloatPoint()))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .userId(resultSet.getInt("USERID"))
                    .detail(resultSet.getString("DETAIL"))
                    .legCountDetail(resultSet.getLong("LEGCOUNTDETAIL"))
                    .durationDetail(DateTimeUtility.setDurationOfReports(resultSet.getLong("DURATIONDETAIL"),request.getDurationType(),request.getDigitsAfterFloatPoint()))
                    .durationLDetail(resultSet.getLong("DURATIONDETAIL"))
                    .costDetail(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("COSTDETAIL")),
                            request.getDigitsAfterFloatPoint()))
                    .optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                    .optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                    .optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                    .optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                    .optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)
                    .legCountGrandTotal(resultSet.getLong("GRANDTOTALLEGCOUNT"))
                    .durationGrandTotal(DateTimeUtility.setDurationOfReports(resultSet.getLong("GRANDTOTALDURATION"),request.getDurationType(),request.getDigitsAfterFloatPoint()))
                    .costGrandTotal(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCOST")),
                            request.getDigitsAfterFloatPoint()))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .pieChartStr("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>")
                    .rCount(resultSet.getLong("RCOUNT"))
                    .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                    .denseRank(resultSet.getInt("DENSERANK"))
                    .build();
        });
    }

    /**
     * Runs the totals query and maps its single row. queryForObject needs exactly one row. The
     * outer select is an aggregate with no GROUP BY of its own, so an empty result still returns
     * one row, with COUNT 0 and null sums that getLong and getDouble read as 0.
     */
    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest request) {
        final StringBuilder query = reportCountDirectionQueryDelegator(request);
        return this.jdbcTemplate.queryForObject(query.toString(),(resultSet, rowNum) -> {
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 :
                    Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            // Flags false and true; only the grand-total collector is read below.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet,false,true);
            return CountsOfReports.builder()
                    .legCount(resultSet.getLong("LEGCOUNT"))
                    .duration(resultSet.getLong("DURATION"))
                    .cost(resultSet.getDouble("COST"))
                    .rCount(resultSet.getLong("rcount"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .build();
        });
    }

    /**
     * Builds the list query in this shape: the optional WITH block, then SELECT * FROM (SELECT
     * per-user sums and custom formulas FROM (union of per-source selects) usr GROUP BY user)
     * person. Value filters follow, then ORDER BY person.<column> with OFFSET/FETCH paging.
     */
    private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request) {
        // Sort keys are field names with an optional leading '-' for descending. '-cost' becomes
        // 'cost' here, and setOrderAndSort checks the original string for the minus. A null sort
        // stays null.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort())) {
            if (request.getSort().startsWith("-")) {
                tempSort = request.getSort().substring(1);
            }
        }
        int topNumber = Objects.nonNull(request.getTop()) ? request.getTop() : (request.getPerPage() * request.getPage());
        StringBuilder fetch = new StringBuilder("TOP ").append(request.getPerPage() + request.getPage());
        // Internal calls are added only when the request asks for them and
        // ReportHelper.includeInternalForEntry also agrees.
        final boolean includeInternal = (request.isShowInternalCalls()) && ReportHelper.includeInternalForEntry(request);
        // Each source fragment is appended between its FROM and its GROUP BY, so it must be empty
        // or a complete WHERE clause. The non-contact clauses filter only the Users-only union
        // part.
        final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        final CallReportWhereClauses clausesForNonContact = CallListFilterSelectorNuxt.createWhereClauseForNonContact(request);
        final StringBuilder valueFilters = CallListUtil.callListPersonValueFilterWhereClause(request, false);

        // 1 when the where clauses report hidden call counts; it replaces every :hidecallcount
        // placeholder at the end.
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }
        StringBuilder query = new StringBuilder();
        String offset = String.valueOf((request.getPage() - 1) * request.getPerPage());

        // Each definition adds ', <formula> <placeholder>' to the select list. A placeholder
        // optional1 thus yields a column named optional1, which the row mapper and setOrderAndSort
        // refer to.
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // The WITH block must come before the SELECT that uses it, so it opens the query.
        query.append(clauses.getWithData());
        // Opens SELECT * FROM ( SELECT, the wrapping layer that lets value filters and ORDER BY
        // address the aggregated columns through the person alias.
        query.append(select).append(all).append(from).append(select);
        query.append(queryStart).append(customColumnFormulasAndNames).append(from);

        switch (request.getDirection()) {
            // All directions union outgoing and incoming, each grouped by user fields and
            // extension, so queryStart can add them together.
            case ALL:
                query.append(select);
                query.append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append("oc.USERID,us.FIRSTNAME,us.DEFAULTSITEID,us.DEFAULTDEPARTMENTID,us.TITLE,us.EMPLOYEERECORDNUMBER,us.LASTNAME,oc.EXT ")
                        .append(union)
                        .append(select);
                query.append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(groupBy).append("ic.USERID,us.FIRSTNAME,us.DEFAULTSITEID,us.DEFAULTDEPARTMENTID,us.TITLE,us.EMPLOYEERECORDNUMBER,us.LASTNAME,ic.EXT ");
                // Internal calls enter twice, once credited to the starting user and once to the
                // ending user. A call between users 3 and 8 thus adds one leg to each of them.
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery)
                            .append(clauses.getInternalStarter())
                            .append(groupBy).append("ints.STARTERUSERID,us.FIRSTNAME,us.DEFAULTSITEID,us.DEFAULTDEPARTMENTID,us.TITLE,us.EMPLOYEERECORDNUMBER,us.LASTNAME,ints.STARTEREXT")
                            .append(union).append(select);
                    query.append(inteQuery)
                            .append(clauses.getInternalEnd())
                            .append(groupBy).append("inte.ENDUSERID,us.FIRSTNAME,us.DEFAULTSITEID,us.DEFAULTDEPARTMENTID,us.TITLE,us.EMPLOYEERECORDNUMBER,us.LASTNAME,inte.ENDEXT");
                }
                // Any non-null value of either flag, including false, adds the zero rows, so users
                // with no calls appear with 0.
                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(" SELECT ");
                    query.append(userForNonContact);
                    query.append(clausesForNonContact.getUser());
                }
                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            // The outgoing direction takes only the starting side of internal calls.
            case OUTGOING:
                query.append(select);
                query.append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(groupBy).append("oc.USERID,us.FIRSTNAME,us.DEFAULTSITEID,us.DEFAULTDEPARTMENTID,us.TITLE,us.EMPLOYEERECORDNUMBER,us.LASTNAME,oc.EXT");
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery)
                            .append(clauses.getInternalStarter())
                            .append(groupBy).append("ints.STARTERUSERID,us.FIRSTNAME,us.DEFAULTSITEID,us.DEFAULTDEPARTMENTID,us.TITLE,us.EMPLOYEERECORDNUMBER,us.LASTNAME,ints.STARTEREXT");
                }
                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(" SELECT ");
                    query.append(userForNonContact);
                    query.append(clausesForNonContact.getUser());
                }
                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            // The incoming direction takes only the receiving side of internal calls.
            case INCOMING:
                query.append(select);
                query.append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(groupBy).append("ic.USERID,us.FIRSTNAME,us.DEFAULTSITEID,us.DEFAULTDEPARTMENTID,us.TITLE,us.EMPLOYEERECORDNUMBER,us.LASTNAME,ic.EXT");
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(inteQuery)
                            .append(clauses.getInternalEnd())
                            .append(groupBy).append("inte.ENDUSERID,us.FIRSTNAME,us.DEFAULTSITEID,us.DEFAULTDEPARTMENTID,us.TITLE,us.EMPLOYEERECORDNUMBER,us.LASTNAME,inte.ENDEXT");
                }
                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(" SELECT ");
                    query.append(userForNonContact);
                    query.append(clausesForNonContact.getUser());
                }
                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            // An unknown direction discards the WITH block and select prefix built above; only the
            // filter, ORDER BY and paging tail below are appended.
            default:
                query = new StringBuilder();
        }
        long count = ReportHelper.delegateSizeOfReports(Long.valueOf(request.getPerPage()), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && ((request.getPerPage() * request.getPage()) > request.getTop());
        // Appended after the person alias, so these filters act on the aggregated per-user rows.
        query.append(valueFilters);
        // T-SQL accepts OFFSET ... FETCH only after an ORDER BY, and setOrderAndSort always
        // returns a column because it falls back to firstname. ReportHelper works out the offset
        // and fetch size from the request's page, page size and top.
        query.append(queryEnd3)
                .append(setOrderAndSort(request,tempSort))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS ")
                .append("FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
        // Replaced after assembly because the placeholder can sit in any of the where fragments.
        // When hideCallCount is true, every ':hidecallcount' becomes 1.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        // The archive rewrite runs last so it sees the final SQL text.
        query = utility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERYMAIN :: " + query.toString());
        return query;

    }


    /**
     * Builds the breakdown query. A is the union of source rows. B (or AB, with a custom formula
     * layer B) holds the DISTINCT per-user and per-detail window sums. C numbers each user's rows,
     * D clamps them to RROWNO and counts them, E folds the overflow and ranks users, and F adds
     * RCOUNT and the grand totals. The outermost select keeps the dense ranks of the requested
     * page and sorts them.
     */
    private StringBuilder reportDetailQueryDelegator(CallListReportNuxtRequest request) {
        // Unlike the list builder, this one requires a non-null sort; a leading '-' is stripped to
        // get the field name.
        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();
        // The range comes from dateStart and dateEnd, or otherwise from the first entry of
        // dateRanges. Values are split on spaces: the first part goes to dayDiff, and the whole
        // arrays go to getArrangedDateAddString.
        String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ");
        String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : request.getDateRanges().get(0).getEndDate().split(" ");
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
        final boolean includeInternal = (request.isShowInternalCalls()) && ReportHelper.includeInternalForEntry(request);

        final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        final StringBuilder valueFilters = CallListUtil.callListPersonValueFilterWhereClause(request, false);

        // A null hide flag counts as not hidden and gives 0.
        int isHide = Boolean.TRUE.equals(clauses.getHideCallCount()) ? 1 : 0;
        final boolean isMonthBreakdown = request.getDetail().equals("months");
        final boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        final boolean isHoursBreakdown = request.getDetail().equals("hours");
        StringBuilder query = new StringBuilder();
        // The month and quarter subqueries read the call tables as ic1, oc1, ints1 and inte1, so
        // each shared filter has its date condition removed and its alias prefix renamed: 'ic.EXT
        // = 12' becomes 'ic1.EXT = 12'. The \b word boundary leaves names that merely end in the
        // alias, such as 'basic.', unchanged.
        final String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString()).replaceAll("\\bic\\.", "ic1.");
        final String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString()).replaceAll("\\boc\\.", "oc1.");
        final String internalStartWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString()).replaceAll("\\bints\\.", "ints1.");
        final String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString()).replaceAll("\\binte\\.", "inte1.");

        //CUSTOM COLUMNS
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Each definition feeds five lists used at different layers. Two go into the custom
        // formula layer: a detail formula named <placeholder>DETAIL and a per-user formula named
        // <placeholder>. The folding layer gets the plain placeholder name for its select and
        // GROUP BY, plus a summed <placeholder>DETAIL. The outer layer gets a grand-total
        // expression named GRANDTOTAL<placeholder>.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ").append(customColumnDefinition.getColumnDetailFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customGrandTotalColumnNames.append(", ");
                // For total type 1, the grand total sums the detail values across every row, or
                // gives 0 when there are none. Placeholder optional2 yields 'ISNULL
                // (SUM(optional2DETAIL) OVER () , 0)  GRANDTOTALoptional2'. Other types use the
                // definition's own grand-total formula.
                if (Objects.nonNull(customColumnDefinition.getCustomTotalType()) &&
                        customColumnDefinition.getCustomTotalType().equals(1))
                    customGrandTotalColumnNames.append("ISNULL (SUM(").append(customColumnDefinition.getColumnPlaceholderName())
                            .append("DETAIL").append(") OVER () ").append(", 0) ");
                else
                    customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // @limit is 20 for callType and callDir breakdowns; otherwise it is the request's row
        // value, or 5 when that is null. Where folding applies, a limit of 5 shows up to 4
        // separate details per user plus one 'DIGER' row. Days, months, quarters and hours take
        // the select without folding.
        query.append(declareLimit).append((!request.getDetail().equals("callType") && !request.getDetail().equals("callDir")) ? Objects.nonNull(request.getRow()) ? request.getRow() : 5 : 20).append("; ")
                .append(clauses.getWithData())
                .append(startCountQuery)
                .append(request.isHasCustomColumnDefinitions() ? customGrandTotalColumnNames : "")
                .append((request.getDetail().equals("days") || isMonthBreakdown || isQuarterBreakdown || isHoursBreakdown) ? startQueryWithoutDiger : startQuery)
                .append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                .append(denseRank);
        // Writes the rank ordering inside the just-opened OVER ( before the year or midQuery
        // fragment closes it.
        sortDenseRank(request, query, tempSort);
        // When custom columns exist, an extra FROM ( SELECT * layer holding their formulas is
        // opened between the row numbering and the DISTINCT sums. closeCustomColumns closes it
        // later.
        query.append((isMonthBreakdown || isQuarterBreakdown) ? year : midQuery)
                .append(request.isHasCustomColumnDefinitions() ? from : "")
                .append(request.isHasCustomColumnDefinitions() ? select : "")
                .append(request.isHasCustomColumnDefinitions() ? all : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndDetailNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndNames : "")
                .append((isMonthBreakdown || isQuarterBreakdown) ? midSumYear : midSum);

        switch (request.getDirection()) {
            case ALL:
                query.append(select);
                // Month and quarter source rows are built in this order: YEAR with the
                // Dim_Date/Users select; the first date piece plus the date-free filter, whose
                // leading WHERE becomes AND because the subquery already has WHERE; the left join
                // of calls bounded by the second date piece and tied to the user; the full source
                // clause with WHERE turned into AND, so it joins the ON condition; the third date
                // piece; and the month or quarter GROUP BY.
                if ((isMonthBreakdown || isQuarterBreakdown)) {
                    query.append(yearQuery).
                            append(outgoingBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING"))).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                    start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause).append(") ocp ON usr.USERID = ocp.USERID")
                            .append(outgoingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2,
                                    start, end)).append(" AND usr.USERID = oc.USERID").append(clauses.getOutgoing().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3,
                                    start, end)).append((isQuarterBreakdown ? outgoingGroupByQ : outgoingGroupBy));
                } else {
                    // Other breakdowns read the call table directly. CallListUtil supplies the
                    // join text for this detail and source, and the source's where clause follows
                    // it.
                    query.append(outgoingBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                            .append(clauses.getOutgoing());
                }
                query.append(union);
                query.append(select);
                if ((isMonthBreakdown || isQuarterBreakdown)) {
                    query.append(yearQuery).
                            append(incomingBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING"))).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                    start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause).append(") icp ON usr.USERID = icp.USERID")
                            .append(incomingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2,
                                    start, end)).append(" AND usr.USERID = ic.USERID").append(clauses.getIncoming().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3,
                                    start, end)).append((isQuarterBreakdown ? incomingGroupByQ : incomingGroupBy));
                } else {
                    query.append(incomingBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming());
                }
                // As in the list query, internal calls are unioned once for the starting user and
                // once for the ending user.
                if (includeInternal) {
                    query.append(union);
                    query.append(select);
                    if ((isMonthBreakdown || isQuarterBreakdown)) {
                        query.append(yearQuery).
                                append(starterInternalBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL"))).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                        start, end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause).append(") intsp ON usr.USERID = intsp.STARTERUSERID")
                                .append(internalStarterJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2,
                                        start, end)).append(" AND usr.USERID = ints.STARTERUSERID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3,
                                        start, end)).append((isQuarterBreakdown ? internalStarterGroupByQ : internalStarterGroupBy));
                    } else {
                        query.append(starterInternalBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL"))).append(
                                        CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                .append(clauses.getInternalStarter());
                    }
                    query.append(union);
                    query.append(select);
                    if ((isMonthBreakdown || isQuarterBreakdown)) {
                        query.append(yearQuery).
                                append(endInternalBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL"))).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                        start, end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause).append(") intep ON usr.USERID = intep.ENDUSERID")
                                .append(internalEndJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2,
                                        start, end)).append(" AND usr.USERID = inte.ENDUSERID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3,
                                        start, end)).append((isQuarterBreakdown ? internalEndGroupByQ : internalEndGroupBy));
                    } else {
                        query.append(endInternalBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                .append(clauses.getInternalEnd());
                    }
                }
                break;
            // The outgoing direction uses outgoing calls plus the starting side of internal calls.
            case OUTGOING:
                query.append(select);
                if ((isMonthBreakdown || isQuarterBreakdown)) {
                    query.append(yearQuery).
                            append(outgoingBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING"))).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                    start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause).append(") ocp ON usr.USERID = ocp.USERID")
                            .append(outgoingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2,
                                    start, end)).append(" AND usr.USERID = oc.USERID").append(clauses.getOutgoing().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3,
                                    start, end)).append((isQuarterBreakdown ? outgoingGroupByQ : outgoingGroupBy));
                } else {
                    query.append(outgoingBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                            .append(clauses.getOutgoing());
                }
                if (includeInternal) {
                    query.append(union);
                    query.append(select);
                    if ((isMonthBreakdown || isQuarterBreakdown)) {
                        query.append(yearQuery).
                                append(starterInternalBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL"))).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                        start, end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause).append(") intsp ON usr.USERID = intsp.STARTERUSERID")
                                .append(internalStarterJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2,
                                        start, end)).append(" AND usr.USERID = ints.STARTERUSERID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3,
                                        start, end)).append((isQuarterBreakdown ? internalStarterGroupByQ : internalStarterGroupBy));
                    } else {
                        query.append(starterInternalBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL"))).append(
                                        CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                .append(clauses.getInternalStarter());
                    }
                }
                break;
            // The incoming direction uses incoming calls plus the receiving side of internal
            // calls.
            case INCOMING:
                query.append(select);
                if ((isMonthBreakdown || isQuarterBreakdown)) {
                    query.append(yearQuery).
                            append(incomingBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING"))).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                    start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause).append(") icp ON usr.USERID = icp.USERID")
                            .append(incomingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2,
                                    start, end)).append(" AND usr.USERID = ic.USERID").append(clauses.getIncoming().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3,
                                    start, end)).append((isQuarterBreakdown ? incomingGroupByQ : incomingGroupBy));
                } else {
                    query.append(incomingBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming());
                }
                if (includeInternal) {
                    query.append(union);
                    query.append(select);
                    if ((isMonthBreakdown || isQuarterBreakdown)) {
                        query.append(yearQuery).
                                append(endInternalBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL"))).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                        start, end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause).append(") intep ON usr.USERID = intep.ENDUSERID")
                                .append(internalEndJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2,
                                        start, end)).append(" AND usr.USERID = inte.ENDUSERID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3,
                                        start, end)).append((isQuarterBreakdown ? internalEndGroupByQ : internalEndGroupBy));
                    } else {
                        query.append(endInternalBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                .append(clauses.getInternalEnd());
                    }
                }
                break;
            // An unknown direction clears everything built so far, while the closing fragments
            // below are still appended.
            default:
                query = new StringBuilder();
        }
        // Closers must mirror the openings: A, then AB when custom formulas opened their layer,
        // then B, C and D. Value filters land after D, so they restrict the numbered rows before
        // folding. The GROUP BY must match the select chosen earlier: the non-folding one for days
        // and hours, the YEAR one for months and quarters, and the folding one otherwise.
        query.append(closeBase)
                .append(request.isHasCustomColumnDefinitions() ? closeCustomColumns : "")
                .append(closeBaseMid)
                .append(valueFilters)
                .append((request.getDetail().equals("days") || isHoursBreakdown) ? closeQueryWithoutDiger : (isMonthBreakdown || isQuarterBreakdown) ? closeQueryYear : closeQuery)
                .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                .append(closeAll);
        // Pages count users, not rows. DENSERANK gives each user one number, and the filter keeps
        // ranks (page-1)*count+1 to page*count. With count and perPage both 10 and page 3, that is
        // 21 to 30. If top is 25, then 30 > 25 and the upper bound becomes 25.
        long count = ReportHelper.delegateSizeOfReports(Long.valueOf(request.getPerPage()), request.getTop());
        boolean existTop = Objects.nonNull(request.getTop()) && ((request.getPerPage() * request.getPage()) > request.getTop());
        query.append(" WHERE DENSERANK BETWEEN ").append(((long) (request.getPage() - 1)) * count + 1L).append(" AND ").append(existTop ? request.getTop() : count * request.getPage());
        // Sorting is appended after the page filter, so it orders only the kept rows.
        sortDetails(request, query, tempSort);
        // Month-range breakdowns end the ORDER BY with YEAR, so the same month in different years
        // stays in sequence.
        if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
            query.append(", YEAR ");
        }
        // Same placeholder substitution and archive rewrite as in the list query; the debug guard
        // skips building the log string when debug logging is off.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        query = utility.turnQueryIntoArchive(query, request);
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("QUERY:: " + query);
        }
        return query;
    }

    /**
     * Builds the totals query: the WITH block; the outer aggregate over tmp; the per-user grouping
     * over tmp2; and inside it the union of per-source aggregates chosen by direction. countEnd,
     * countEnd2 and value filters built with the totals flag set to true close it.
     */
    private StringBuilder reportCountDirectionQueryDelegator(CallListReportNuxtRequest request) {
        final boolean includeInternal = (request.isShowInternalCalls()) && ReportHelper.includeInternalForEntry(request);
        final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        final CallReportWhereClauses clausesForNonContact = CallListFilterSelectorNuxt.createWhereClauseForNonContact(request);
        // The true flag asks CallListUtil for the totals variant of the value filters, which are
        // applied to the per-user rows in tmp.
        final StringBuilder valueFilters = CallListUtil.callListPersonValueFilterWhereClause(request, true);
        StringBuilder countQuery = new StringBuilder();

        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        //CUSTOM COLUMNS
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }


        // The custom grand-total expressions sit in the outer aggregate and the per-user custom
        // formulas in the tmp2 grouping, matching where the list query places them.
        countQuery.append(clauses.getWithData())
                .append(countStart)
                .append(customGrandTotalColumnNames)
                .append(from)
                .append(countThen)
                .append(customColumnFormulasAndNames)
                .append(from);
        switch (request.getDirection()) {
            case ALL:
                // All directions union outgoing and incoming aggregates; tmp2 later merges a user
                // appearing in both.
                countQuery.append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy).append("oc.USERID")
                        .append(union)
                        .append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(groupBy).append("ic.USERID");
                // Both sides of internal calls, as in the list query, so each participant gets the
                // leg.
                if (includeInternal) {
                    countQuery.append(union).append(countInts)
                            .append(clauses.getInternalStarter())
                            .append(groupBy).append("ints.STARTERUSERID")
                            .append(union).append(countInte)
                            .append(clauses.getInternalEnd())
                            .append(groupBy).append("inte.ENDUSERID")
                    ;
                }
                // Any non-null value of either flag adds zero rows, which raises rcount by users
                // without calls but leaves the sums unchanged.
                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    countQuery.append(union);
                    countQuery.append(countUserForNonContact);
                    countQuery.append(clausesForNonContact.getUser());
                }
                countQuery.append(countEnd).append(countEnd2)
                        .append(valueFilters);
                break;
            // The outgoing direction adds only the starting side of internal calls; the incoming
            // direction below adds only the ending side.
            case OUTGOING:
                countQuery.append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy).append("oc.USERID");
                if (includeInternal) {
                    countQuery.append(union).append(countInts)
                            .append(clauses.getInternalStarter())
                            .append(groupBy).append("ints.STARTERUSERID");
                }
                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    countQuery.append(union);
                    countQuery.append(countUserForNonContact);
                    countQuery.append(clausesForNonContact.getUser());
                }
                countQuery.append(countEnd).append(countEnd2)
                        .append(valueFilters);
                break;
            case INCOMING:
                countQuery.append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(groupBy).append("ic.USERID");
                if (includeInternal) {
                    countQuery.append(union).append(countInte)
                            .append(clauses.getInternalEnd())
                            .append(groupBy).append("inte.ENDUSERID");
                }
                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    countQuery.append(union);
                    countQuery.append(countUserForNonContact);
                    countQuery.append(clausesForNonContact.getUser());
                }
                countQuery.append(countEnd).append(countEnd2)
                        .append(valueFilters);
                break;
            // An unknown direction leaves an empty query before the placeholder and archive steps.
            default:
                countQuery = new StringBuilder();
        }
        // Replaced after assembly because the placeholder may appear in any source clause.
        countQuery = new StringBuilder(countQuery.toString().replace(":hidecallcount", "" + isHide));
        countQuery = utility.turnQueryIntoArchive(countQuery, request);
        getLogger().debug("QUERYCOUNT:: " + countQuery.toString());
        return countQuery;
    }

    /**
     * Turns the sort key into the column written after 'ORDER BY person.'; a leading '-' on the
     * original sort means DESC, so '-legCount' gives 'LEGCOUNT DESC'. Null or unknown keys fall
     * back to firstname ascending, and so do optional keys without a matching custom placeholder,
     * so the ORDER BY that OFFSET needs is never empty.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String tempSort) {
        StringBuilder orderKey = new StringBuilder();
        switch (Objects.requireNonNullElse(tempSort, "")) {
            case "nameSurname":
                orderKey.append("firstname ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "employeeRecordNo":
                orderKey.append("employeerecordnumber ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "title":
                orderKey.append("usertitle ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "legCount":
                orderKey.append("LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "duration":
                orderKey.append("DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "cost":
                orderKey.append("COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            default:
                // An optionalN key is used only if some definition has that exact placeholder
                // name; otherwise the sort would name a column the query never selected.
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        orderKey.append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional2".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey.append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional3".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey.append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional4".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey.append("optional4").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional5".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey.append("optional5").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else {
                        orderKey.append("firstname ASC");
                    }
                } else orderKey.append("firstname ").append("asc");
        }
        return orderKey;
    }

    /**
     * Writes the ORDER BY of the DENSE_RANK window, and the switch needs a non-null sort. USERID
     * is always the last key, so users who tie on the sort column still get different ranks.
     * Sorting Ann (id 4), Ann (id 9) and Bob (id 3) by name gives ranks 1, 2 and 3; without USERID
     * both Anns would share rank 1 and count as one user when paging.
     */
    private void sortDenseRank(CallListReportNuxtRequest request, StringBuilder query, String tempSort) {
        switch (tempSort) {
            case "nameSurname":
                query.append(" ORDER BY FIRSTNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", USERID ");
                break;
            case "title":
                query.append(" ORDER BY TITLE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", USERID ");
                break;
            case "employeeRecordNo":
                query.append(" ORDER BY EMPLOYEERECORDNUMBER ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", USERID ");
                break;
            case "legCount":
                query.append(" ORDER BY LEGCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", USERID ");
                break;
            case "duration":
                query.append(" ORDER BY DURATION ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", USERID ");
                break;
            case "cost":
                query.append(" ORDER BY COST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", USERID ");
                break;
            default:
                // Optional keys are honoured only when a definition with that placeholder exists.
                // Otherwise ranking falls back to FIRSTNAME and USERID, with no direction, so the
                // default ascending order applies.
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        query.append(" ORDER BY ").append("optional1").append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", USERID ");
                    } else if ("optional2".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        query.append(" ORDER BY ").append("optional2").append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", USERID ");
                    } else if ("optional3".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        query.append(" ORDER BY ").append("optional3").append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", USERID ");
                    } else if ("optional4".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        query.append(" ORDER BY ").append("optional4").append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", USERID ");
                    } else if ("optional5".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        query.append(" ORDER BY ").append("optional5").append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", USERID ");
                    } else {
                        query.append(" ORDER BY FIRSTNAME ")
                                .append(", USERID ");
                    }
                } else query.append(" ORDER BY FIRSTNAME ")
                        .append(", USERID ");
        }
    }

    /**
     * Orders the final rows, which still hold several detail rows per user, starting with the same
     * key used for ranking. For name, title and employee number, quarter-range breakdowns add YEAR
     * and DETAIL, and call-type and number-range breakdowns add DETAIL. USERID is the last key in
     * these branches.
     */
    private void sortDetails(CallListReportNuxtRequest request, StringBuilder query, String tempSort) {
        switch (tempSort) {
            case "nameSurname":
                query.append(" ORDER BY FIRSTNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(", YEAR,DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail)) ||
                        CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                                .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                query.append(", USERID ");
                break;
            case "title":
                query.append(" ORDER BY TITLE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(", YEAR,DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail)) ||
                        CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                                .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                query.append(", USERID ");
                break;
            case "employeeRecordNo":
                query.append(" ORDER BY EMPLOYEERECORDNUMBER ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(", YEAR,DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail)) ||
                        CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                                .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                query.append(", USERID ");
                break;
            // For legCount, duration and cost, quarter ranges get no YEAR key here; only call-type
            // and number-range breakdowns add DETAIL before USERID.
            case "legCount":
                query.append(" ORDER BY LEGCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail)) ||
                        CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                                .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                query.append(", USERID ");
                break;
            case "duration":
                query.append(" ORDER BY DURATION ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail)) ||
                        CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                                .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                query.append(", USERID ");
                break;
            case "cost":
                query.append(" ORDER BY COST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail)) ||
                        CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                                .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                query.append(", USERID ");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        query.append(" ORDER BY ").append("optional1").append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    } else if ("optional2".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        query.append(" ORDER BY ").append("optional2").append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    } else if ("optional3".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        query.append(" ORDER BY ").append("optional3").append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    } else if ("optional4".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        query.append(" ORDER BY ").append("optional4").append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    } else if ("optional5".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        query.append(" ORDER BY ").append("optional5").append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    } else {
                        query.append(" ORDER BY FIRSTNAME ");
                    }
                    // With custom columns, breakdowns outside the number, month, call-type and
                    // call-direction lists order a user's rows by COSTDETAIL, in the same
                    // direction as the sort. Call-type and number-range breakdowns order by DETAIL
                    // instead.
                    if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                            .noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                            CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                                    .noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                            CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                                    .noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                            CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
                                    .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                    ) {
                        query.append(", COSTDETAIL ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    } else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                            .anyMatch(subDetail -> request.getDetail().equals(subDetail)) ||
                            CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                                    .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(" ,DETAIL ");
                    }
                    query.append(", USERID ");
                } else {
                    // Without custom columns, the fallback orders by FIRSTNAME plus the same
                    // YEAR/DETAIL or DETAIL keys as the name branch, and appends no USERID.
                    query.append(" ORDER BY FIRSTNAME ");
                    if (CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
                            .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(", YEAR,DETAIL ");
                    } else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                            .anyMatch(subDetail -> request.getDetail().equals(subDetail)) ||
                            CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                                    .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(" ,DETAIL ");
                    }
                }
        }
    }

}
