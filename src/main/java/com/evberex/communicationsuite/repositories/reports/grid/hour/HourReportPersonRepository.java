/*
 * Builds SQL Server queries that turn call records into a per-user grid of 24 hour-of-day columns,
 * runs them through JdbcTemplate and maps each row to an HourReportEntity. getHourList picks one
 * of five builders from the request's display type. Each builder joins the fixed SQL fragments
 * held in the final fields with per-leg filter text from FilterSelector, hour and total columns
 * from HourReportHelper, a value filter from getValueFilterIfExists and an ORDER BY from
 * orderByClauseForListReport. Incoming, outgoing and optionally internal call legs are unioned and
 * then pivoted on the hour: duration modes split each call across the clock hours it spans, while
 * count modes count calls by their start hour. The plain delegators return one paged query,
 * whereas the direction and answer-status builders first store that page in a session temp table
 * and then append breakdown rows for the same users, each tagged with a subBranch number.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hour;

import com.evberex.communicationsuite.models.entities.reports.grid.hour.HourReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hour.IHourReportPersonRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.HourReportHelper;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * A Spring repository bean used as one shared instance, so per-request data lives only in locals.
 * The StringBuilder fragment fields below are only ever appended into other builders and never
 * changed, so each request starts from the same SQL text; editing a field in place would leak into
 * all later queries. getLogger comes from LoggerSupport.
 */
@Repository
public class HourReportPersonRepository implements IHourReportPersonRepository, LoggerSupport {

    /**
     * Executes the finished SQL text as it is: paging numbers and value-filter bounds are
     * concatenated into the string, and no bind parameters are passed to query.
     */
    private JdbcTemplate        jdbcTemplate;
    /**
     * Supplies the hour column expressions and the matching total columns that each builder
     * splices into the pivot's SELECT list; getColumnNames expects each entry to contain an 'as '
     * followed by its name.
     */
    private HourReportHelper    hourReportHelper;

    private final StringBuilder select               = new StringBuilder(" SELECT ");
    /**
     * Joins the per-table legs inside one pivot source; ALL keeps rows that happen to be
     * identical, so each call or hour slot counts once for every leg it appears in.
     */
    private final StringBuilder union                = new StringBuilder(" UNION ALL ");
    /**
     * Prefix for the positional or named clause from orderByClauseForListReport; the positions
     * refer to the outer SELECT, where column 1 is subBranch and column 2 is FIRSTNAME.
     */
    private final StringBuilder orderBy              = new StringBuilder(" ORDER BY ");
    /**
     * Common table expression yielding n = 0 to 23, the offsets that the duration legs' CROSS
     * APPLY uses to step through the hours a call spans. A CTE is visible only to the single
     * statement right after it, so it must sit directly before the statement whose text says
     * 'numbers n'. The duration delegator puts it at the very start, while the direction-duration
     * builder places it after the temp-table drop and swaps in an inline table for its later
     * statement.
     */
    private final StringBuilder startN               = new StringBuilder("WITH numbers (n) "
            + "AS ( SELECT 0 UNION ALL SELECT 1 UNION ALL SELECT 2 UNION ALL SELECT 3 "
            + "UNION ALL SELECT 4 UNION ALL SELECT 5 UNION ALL SELECT 6 UNION ALL "
            + "SELECT 7 UNION ALL SELECT 8 UNION ALL SELECT 9 UNION ALL SELECT 10 UNION ALL "
            + "SELECT 11 UNION ALL SELECT 12 UNION ALL SELECT 13 UNION ALL "
            + "SELECT 14 UNION ALL SELECT 15 UNION ALL SELECT 16 UNION ALL "
            + "SELECT 17 UNION ALL SELECT 18 UNION ALL SELECT 19 UNION ALL "
            + "SELECT 20 UNION ALL SELECT 21 UNION ALL SELECT 22 UNION ALL "
            + "SELECT 23) ");

    /**
     * Outer projection for duration mode, reading the split rows: hour is the hour of day of each
     * slot's clipped start and Duration is its length in seconds. Its trailing 'FROM (' is closed
     * by ' ) t2' in endQueryDuration, so the two must be used as a pair. Slots from different days
     * that share an hour of day fall into the same pivot column.
     */
    private final StringBuilder queryBeginDuration   = new StringBuilder(" FIRSTNAME, TITLE, "
            + "EMPLOYEERECORDNUMBER, USERID,  DATEPART(HOUR, start_final) AS hour,  "
            + "DATEDIFF(SECOND, start_final, end_final) Duration FROM (" + " ");

    /**
     * Outer projection for count mode: one row per call, whose H is the hour of day of the call's
     * start because the count legs alias STARTDATETIME as H. A call lasting from 10:50 to 11:10
     * therefore counts only in hour 10. It is paired with endQueryCount in the same way.
     */
    private final StringBuilder queryBeginCount      = new StringBuilder(" FIRSTNAME, TITLE, "
            + "EMPLOYEERECORDNUMBER, USERID, DATEPART(HOUR, h) H FROM (" + " ");

    /**
     * Splits each outgoing call into one row per clock hour it touches. CROSS APPLY keeps n from 0
     * up to DATEDIFF(HOUR, start, end); start_from_numbers is the start truncated to the hour plus
     * n hours, end_from_numbers is one hour later, and the CASE expressions clip the call to that
     * slot. A call from 10:50 to 11:10 gives n = 0 (slot 10:00 to 11:00, clipped to 10:50 to
     * 11:00, 600 s) and n = 1 (slot 11:00 to 12:00, clipped to 11:00 to 11:10, 600 s). Because n
     * stops at 23, at most 24 slots are produced per call.
     */
    private final StringBuilder outgoingBaseQueryDuration = new StringBuilder(" SELECT "
            + "FIRSTNAME, co.USERID, TITLE, EMPLOYEERECORDNUMBER, STARTDATETIME, ENDDATETIME, "
            + "CASE WHEN oc.STARTDATETIME > n.start_from_numbers THEN oc.STARTDATETIME ELSE "
            + "n.start_from_numbers END start_final, CASE WHEN oc.ENDDATETIME > n.end_from_numbers "
            + "THEN n.end_from_numbers ELSE oc.ENDDATETIME END         end_final FROM "
            + "Outgoingcalls oc JOIN USERS co ON oc.USERID = co.USERID CROSS APPLY ( "
            + "SELECT dateadd(hour, n.n + datediff(hour, 0, oc.STARTDATETIME), 0)     "
            + "start_from_numbers, dateadd(hour, 1 + n.n + datediff(hour, 0, oc.STARTDATETIME), 0) "
            + "end_from_numbers FROM numbers n WHERE DATEDIFF(HOUR, oc.STARTDATETIME, "
            + "oc.ENDDATETIME) >= n.n ) n ");

    /**
     * Count leg for outgoing calls: one row per call, credited to the user in its USERID column,
     * with no hour splitting.
     */
    private final StringBuilder outgoingBaseQueryCount = new StringBuilder(" SELECT "
            + "co.FIRSTNAME AS FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, co.USERID, "
            + "STARTDATETIME AS H  FROM Outgoingcalls oc  JOIN USERS co ON oc.USERID = co.USERID ");

    /**
     * Same hour-slot splitting as the outgoing duration leg, applied to Incomingcalls and credited
     * to the user in its USERID column.
     */
    private final StringBuilder incomingBaseQueryDuration = new StringBuilder(" SELECT "
            + "FIRSTNAME, co.USERID, TITLE, EMPLOYEERECORDNUMBER, STARTDATETIME, ENDDATETIME, "
            + "CASE WHEN ic.STARTDATETIME > n.start_from_numbers THEN ic.STARTDATETIME ELSE "
            + "n.start_from_numbers END start_final, CASE WHEN ic.ENDDATETIME > n.end_from_numbers "
            + "THEN n.end_from_numbers ELSE ic.ENDDATETIME END         end_final FROM "
            + "Incomingcalls ic JOIN USERS co ON ic.USERID = co.USERID CROSS APPLY (SELECT "
            + "dateadd(hour, n.n + datediff(hour, 0, ic.STARTDATETIME), 0)     start_from_numbers, "
            + "dateadd(hour, 1 + n.n + datediff(hour, 0, ic.STARTDATETIME), 0) end_from_numbers "
            + "FROM numbers n WHERE DATEDIFF(HOUR, ic.STARTDATETIME, ic.ENDDATETIME) >= n.n ) n ");

    /**
     * Count leg for incoming calls: one row per call, with its start time as H.
     */
    private final StringBuilder incomingBaseQueryCount = new StringBuilder(" SELECT "
            + "co.FIRSTNAME AS FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, co.USERID, "
            + "STARTDATETIME AS H FROM Incomingcalls ic  JOIN USERS co ON ic.USERID = co.USERID ");

    /**
     * Duration leg for internal calls credited to the user in STARTERUSERID, using the same CROSS
     * APPLY slot logic as the outgoing leg; directions 1 and 0 use it when internal calls are
     * included.
     */
    private final StringBuilder starterInternalBaseQueryDuration = new StringBuilder(" SELECT "
            + "FIRSTNAME, co.USERID, TITLE, EMPLOYEERECORDNUMBER,  STARTDATETIME, ENDDATETIME, "
            + "CASE WHEN ints.STARTDATETIME > n.start_from_numbers THEN ints.STARTDATETIME ELSE "
            + "n.start_from_numbers END start_final, CASE WHEN ints.ENDDATETIME > n.end_from_numbers "
            + "THEN n.end_from_numbers ELSE ints.ENDDATETIME END         end_final FROM "
            + "Internalcalls ints JOIN USERS co ON ints.STARTERUSERID = co.USERID CROSS APPLY ( "
            + "SELECT dateadd(hour, n.n + datediff(hour, 0, ints.STARTDATETIME), 0)     "
            + "start_from_numbers , dateadd(hour, 1 + n.n + datediff(hour, 0, ints.STARTDATETIME), 0) "
            + "end_from_numbers FROM numbers n WHERE DATEDIFF(HOUR, ints.STARTDATETIME, "
            + "ints.ENDDATETIME) >= n.n ) n");

    /**
     * Count leg for internal calls credited to STARTERUSERID.
     */
    private final StringBuilder starterInternalBaseQueryCount = new StringBuilder(" SELECT "
            + "co.FIRSTNAME AS FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, co.USERID, "
            + "STARTDATETIME AS H FROM Internalcalls ints   JOIN USERS co ON ints.STARTERUSERID = co.USERID ");

    /**
     * Duration leg for internal calls credited to the user in ENDUSERID, used by directions 2 and
     * 0 when internal calls are included; together with the starter leg, an internal call can
     * appear once for each of its two users.
     */
    private final StringBuilder endInternalBaseQueryDuration = new StringBuilder("  SELECT "
            + "FIRSTNAME, co.USERID, TITLE, EMPLOYEERECORDNUMBER,  STARTDATETIME, ENDDATETIME, "
            + "CASE WHEN inte.STARTDATETIME > n.start_from_numbers THEN inte.STARTDATETIME ELSE "
            + "n.start_from_numbers END start_final, CASE WHEN inte.ENDDATETIME > n.end_from_numbers "
            + "THEN n.end_from_numbers ELSE inte.ENDDATETIME END         end_final FROM "
            + "Internalcalls inte JOIN USERS co ON inte.ENDUSERID = co.USERID CROSS APPLY ( "
            + "SELECT dateadd(hour, n.n + datediff(hour, 0, inte.STARTDATETIME), 0)     "
            + "start_from_numbers, dateadd(hour, 1 + n.n + datediff(hour, 0, inte.STARTDATETIME), 0)"
            + " end_from_numbers FROM numbers n WHERE DATEDIFF(HOUR, inte.STARTDATETIME, "
            + "inte.ENDDATETIME) >= n.n ) n ");

    /**
     * Count leg for internal calls credited to ENDUSERID.
     */
    private final StringBuilder endInternalBaseQueryCount = new StringBuilder("  SELECT "
            + "co.FIRSTNAME AS FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, co.USERID, STARTDATETIME AS H "
            + "FROM Internalcalls inte  JOIN USERS co ON inte.ENDUSERID = co.USERID ");

    /**
     * Closes the split-row source and pivots SUM(Duration) by hour into columns [0] to [23]. PIVOT
     * groups by every remaining column, giving one row per distinct FIRSTNAME, TITLE,
     * EMPLOYEERECORDNUMBER and USERID, and an hour with no slots yields NULL. The final ') as res
     * ' closes the subquery that the builders open just before the hour column list.
     */
    private final StringBuilder endQueryDuration     = new StringBuilder(" ) t2 ) a "
            + "PIVOT (SUM(Duration) for hour IN ([0],[1],[2],[3],[4],[5],[6],[7],[8],[9],[10],"
            + "[11],[12],[13],[14],[15],[16],[17],[18],[19],[20],[21],[22],[23] )) AS p ) as res ");

    /**
     * Count counterpart of endQueryDuration: COUNT(H) per hour column, which gives 0 rather than
     * NULL for an hour with no calls.
     */
    private final StringBuilder endQueryCount        = new StringBuilder(" ) t2 ) a PIVOT ( COUNT(H) "
            + "FOR H IN ([0],[1],[2],[3],[4],[5],[6],[7],[8],[9],[10],[11],[12],[13],[14],[15],"
            + "[16],[17],[18],[19],[20],[21],[22],[23]) ) PVT ) as res ");

    /**
     * Picks a query builder from displayType, runs the resulting SQL and maps each row.
     * displayType is compared with equalsIgnoreCase, so it must not be null; any value not matched
     * below, including an unknown one, falls through to the plain duration query.
     */
    @Override
    public List<HourReportEntity> getHourList(
            final CallListReportRequest request) {
        /*
         * It will look for the displayType value(i.e, count, average, duration etc.) of the hour
         * report grid and according to that it will call the repective function.
         */
        final StringBuilder query;
        // count and average_count receive identical SQL; the query itself does no averaging.
        if (request.getDisplayType().equalsIgnoreCase("count")
                || request.getDisplayType().equalsIgnoreCase("average_count")) {
            query = this.reportDirectionQueryCountDelegator(request);
        } else if (request.getDisplayType().equalsIgnoreCase("answer_status")
                || request.getDisplayType().equalsIgnoreCase("answer_status_ratio")
                || request.getDisplayType().equalsIgnoreCase("answer_status_ratio_cr")) {
            // The three answer-status types share one query with six breakdown branches; the two
            // ratio types differ only in that getValueFilterIfExists drops value filters for them.
            query = this.reportDirectionQueryAnswerCodeDelegator(request);
        } else if (request.getDisplayType().equalsIgnoreCase("direction_count")) {
            // Paged totals plus per-leg count rows for the same users.
            query = this.reportDirectionQueryDirectionCountBuilder(request);
        } else if (request.getDisplayType().equalsIgnoreCase("direction_duration")) {
            // Paged totals plus per-leg duration rows for the same users.
            query = this.reportDirectionQueryDirectionDurationBuilder(request);
        } else {
            // Duration and any other display type get a single paged query without breakdown rows.
            query = this.reportDirectionQueryDurationDelegator(request);
        }
        // Runs the built SQL with no bind parameters and maps each returned row in the query's
        // ORDER BY order. rType receives subBranch: 0 for page rows, and 1 upward for the
        // breakdown rows that the direction and answer-status builders add after them.
        return jdbcTemplate.query(query.toString(), ((rs, rowNum) -> {
            // Result columns are subBranch (1), FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID and
            // rCount (6), then the hour columns from position 7, then totals read as sum1, sum2
            // and so on. With k hour and k total columns there are 6 + 2k columns, so (count + 1)
            // / 2 in integer arithmetic is 3 + k, and columnJ with sumColumnJ is read only while 3
            // + k > 3 + J. For k = 2: 10 columns, (10 + 1) / 2 = 5, so column0 and column1 are
            // read and column2 onward stay null. getDouble returns 0 for SQL NULL, so an empty SUM
            // cell becomes 0.0.
            return HourReportEntity.builder().rType(rs.getLong("subBranch"))
                    .organizationName(rs.getString("FIRSTNAME"))
                    .organizationId(rs.getInt("USERID"))
                    .rCount(rs.getLong("rCount"))
                    .column0( (rs.getMetaData().getColumnCount()+1)/2>3 ? rs.getDouble(7) : null)
                    .sumColumn0((rs.getMetaData().getColumnCount()+1)/2>3 ? rs.getDouble("sum1") : null)
                    .column1((rs.getMetaData().getColumnCount()+1)/2>4 ? rs.getDouble(8) : null)
                    .sumColumn1((rs.getMetaData().getColumnCount()+1)/2>4 ? rs.getDouble("sum2") : null)
                    .column2((rs.getMetaData().getColumnCount()+1)/2>5 ? rs.getDouble(9) : null)
                    .sumColumn2((rs.getMetaData().getColumnCount()+1)/2>5 ? rs.getDouble("sum3") : null)
                    .column3((rs.getMetaData().getColumnCount()+1)/2>6 ? rs.getDouble(10) : null)
                    .sumColumn3((rs.getMetaData().getColumnCount()+1)/2>6 ? rs.getDouble("sum4") : null)
                    .column4((rs.getMetaData().getColumnCount()+1)/2>7 ? rs.getDouble(11) : null)
                    .sumColumn4((rs.getMetaData().getColumnCount()+1)/2>7 ? rs.getDouble("sum5") : null)
                    .column5((rs.getMetaData().getColumnCount()+1)/2>8 ? rs.getDouble(12) : null)
                    .sumColumn5((rs.getMetaData().getColumnCount()+1)/2>8 ? rs.getDouble("sum6") : null)
                    .column6((rs.getMetaData().getColumnCount()+1)/2>9 ? rs.getDouble(13) : null)
                    .sumColumn6((rs.getMetaData().getColumnCount()+1)/2>9 ? rs.getDouble("sum7") : null)
                    .column7((rs.getMetaData().getColumnCount()+1)/2>10 ? rs.getDouble(14) : null)
                    .sumColumn7((rs.getMetaData().getColumnCount()+1)/2>10 ? rs.getDouble("sum8") : null)
                    .column8((rs.getMetaData().getColumnCount()+1)/2>11 ? rs.getDouble(15) : null)
                    .sumColumn8((rs.getMetaData().getColumnCount()+1)/2>11 ? rs.getDouble("sum9") : null)
                    .column9((rs.getMetaData().getColumnCount()+1)/2>12 ? rs.getDouble(16) : null)
                    .sumColumn9((rs.getMetaData().getColumnCount()+1)/2>12 ? rs.getDouble("sum10") : null)
                    .column10((rs.getMetaData().getColumnCount()+1)/2>13 ? rs.getDouble(17) : null)
                    .sumColumn10((rs.getMetaData().getColumnCount()+1)/2>13 ? rs.getDouble("sum11") : null)
                    .column11((rs.getMetaData().getColumnCount()+1)/2>14 ? rs.getDouble(18) : null)
                    .sumColumn11((rs.getMetaData().getColumnCount()+1)/2>14 ? rs.getDouble("sum12") : null)
                    .column12((rs.getMetaData().getColumnCount()+1)/2>15 ? rs.getDouble(19) : null)
                    .sumColumn12((rs.getMetaData().getColumnCount()+1)/2>15 ? rs.getDouble("sum13") : null)
                    .column13((rs.getMetaData().getColumnCount()+1)/2>16 ? rs.getDouble(20) : null)
                    .sumColumn13((rs.getMetaData().getColumnCount()+1)/2>16 ? rs.getDouble("sum14") : null)
                    .column14((rs.getMetaData().getColumnCount()+1)/2>17 ? rs.getDouble(21) : null)
                    .sumColumn14((rs.getMetaData().getColumnCount()+1)/2>17 ? rs.getDouble("sum15") : null)
                    .column15((rs.getMetaData().getColumnCount()+1)/2>18 ? rs.getDouble(22) : null)
                    .sumColumn15((rs.getMetaData().getColumnCount()+1)/2>18 ? rs.getDouble("sum16") : null)
                    .column16((rs.getMetaData().getColumnCount()+1)/2>19 ? rs.getDouble(23) : null)
                    .sumColumn16((rs.getMetaData().getColumnCount()+1)/2>19 ? rs.getDouble("sum17") : null)
                    .column17((rs.getMetaData().getColumnCount()+1)/2>20 ? rs.getDouble(24) : null)
                    .sumColumn17((rs.getMetaData().getColumnCount()+1)/2>20 ? rs.getDouble("sum18") : null)
                    .column18((rs.getMetaData().getColumnCount()+1)/2>21 ? rs.getDouble(25) : null)
                    .sumColumn18((rs.getMetaData().getColumnCount()+1)/2>21 ? rs.getDouble("sum19") : null)
                    .column19((rs.getMetaData().getColumnCount()+1)/2>22 ? rs.getDouble(26) : null)
                    .sumColumn19((rs.getMetaData().getColumnCount()+1)/2>22 ? rs.getDouble("sum20") : null)
                    .column20((rs.getMetaData().getColumnCount()+1)/2>23 ? rs.getDouble(27) : null)
                    .sumColumn20((rs.getMetaData().getColumnCount()+1)/2>23 ? rs.getDouble("sum21") : null)
                    .column21((rs.getMetaData().getColumnCount()+1)/2>24 ? rs.getDouble(28) : null)
                    .sumColumn21((rs.getMetaData().getColumnCount()+1)/2>24 ? rs.getDouble("sum22") : null)
                    .column22((rs.getMetaData().getColumnCount()+1)/2>25 ? rs.getDouble(29) : null)
                    .sumColumn22((rs.getMetaData().getColumnCount()+1)/2>25 ? rs.getDouble("sum23") : null)
                    .column23((rs.getMetaData().getColumnCount()+1)/2>26 ? rs.getDouble(30) : null)
                    .sumColumn23((rs.getMetaData().getColumnCount()+1)/2>26 ? rs.getDouble("sum24") : null)
                    .title(rs.getObject("TITLE")==null ? null :rs.getString("TITLE"))
                    .recordNo(rs.getObject("EMPLOYEERECORDNUMBER")==null ? null : rs.getString("EMPLOYEERECORDNUMBER"))
                    .build();
        }) );
    }

    /**
     * Builds a batch for direction_duration. It drops any leftover temp table, stores the paged
     * per-user duration totals in a new one, returns those rows followed by per-leg duration rows
     * restricted to the same users, and then drops the table. Direction 2 gives branch 1 incoming
     * and branch 2 ENDUSERID internal. Direction 1 gives branch 1 outgoing and branch 2
     * STARTERUSERID internal. Direction 0 gives branch 1 incoming and branch 2 outgoing, or, with
     * internal calls, branch 1 incoming, 2 ENDUSERID internal, 3 outgoing and 4 STARTERUSERID
     * internal.
     */
    private StringBuilder reportDirectionQueryDirectionDurationBuilder(
            final CallListReportRequest request  ){
        // Internal calls are added only when the request asks for them and
        // ReportHelper.includeInternalForEntry also returns true; otherwise the internal legs and
        // branches are left out entirely.
        final boolean includeInternal = request.isShowInternalCalls()
                && ReportHelper.includeInternalForEntry(request);
        // Per-leg filter text (incoming, outgoing, internal starter, internal end), appended right
        // after each base query's join so that each leg carries its own conditions.
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        final StringBuilder subQuery = new StringBuilder();
        // Hour column expressions for the pivot's SELECT list, built from the request's hour list
        // and special-hours flag.
        final ArrayList<String> columns = hourReportHelper.getTableColumns(request.getHourList(),
                request.isSpecialHours() ,
                false);
        // Strips the brackets from List.toString to get a comma-separated SQL list: entries a and
        // b give '[a, b]' and then 'a, b'. An empty list yields an empty string.
        final String column = columns.toString().substring(1, columns.toString().length() - 1);
        // Total columns come from a second getTableColumns call with the last flag true, unlike
        // the hour columns above, which pass false; they follow the hour columns in the outer
        // SELECT.
        final ArrayList<String> totalColumns = hourReportHelper.getTotalColumns(hourReportHelper.getTableColumns(request.getHourList(),
                request.isSpecialHours() ,
             true));
        final String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);

        // Inline derived table with the same values 0 to 23 as the numbers CTE. The breakdown
        // branches run in the statement after SELECT INTO, where the CTE is out of scope, so their
        // 'numbers n' text is replaced by this.
        StringBuilder numbers = new StringBuilder("");
        numbers.append("(SELECT            0 as n         UNION ALL         SELECT            1          UNION ALL         SELECT            2          UNION ALL         SELECT            3          UNION ALL         SELECT            4          UNION ALL         SELECT            5          UNION ALL         SELECT            6          UNION ALL         SELECT            7          UNION ALL         SELECT            8          UNION ALL         SELECT            9          UNION ALL         SELECT            10          UNION ALL         SELECT            11          UNION ALL         SELECT            12          UNION ALL         SELECT            13          UNION ALL         SELECT            14          UNION ALL         SELECT            15          UNION ALL         SELECT            16          UNION ALL         SELECT            17          UNION ALL         SELECT            18          UNION ALL         SELECT            19          UNION ALL         SELECT            20          UNION ALL         SELECT            21          UNION ALL         SELECT            22          UNION ALL         SELECT            23) n");

        // Shared value filter appended after each pivot's ') X', so it filters the pivoted hour
        // columns in both the paged totals and each breakdown branch. It starts with a
        // single-space 'WHERE (', which keeps it out of the two-space 'WHERE  (' rewrite done
        // later.
        final String valueFilterWhereClause = getValueFilterIfExists(request, columns);

        // Each part below pairs a duration base query with its own filter text. These four parts
        // feed only the breakdown branches; the paged query later concatenates the fields and
        // clauses directly.
        final StringBuilder incomingPart = new StringBuilder("");
        incomingPart
                .append(this.incomingBaseQueryDuration)
                .append(clauses.getIncoming());

        final StringBuilder outgoingPart = new StringBuilder("");
        outgoingPart
                .append(this.outgoingBaseQueryDuration)
                .append(clauses.getOutgoing());

        final StringBuilder startInternalPart = new StringBuilder("");
        startInternalPart
                .append(this.starterInternalBaseQueryDuration)
                .append(clauses.getInternalStarter());

        final StringBuilder endInternalPart = new StringBuilder("");
        endInternalPart
                .append(this.endInternalBaseQueryDuration)
                .append(clauses.getInternalEnd());

        // One builder per possible breakdown branch; those not needed for the chosen direction
        // stay empty.
        StringBuilder subInc = new StringBuilder("");
        StringBuilder subIncInt = new StringBuilder("");
        StringBuilder subOut = new StringBuilder("");
        StringBuilder subOutInt = new StringBuilder("");

        // Direction 2: incoming calls, plus internal calls credited through ENDUSERID.
        if (request.getDirection().equals(Integer.valueOf(2))) {
            // Each branch repeats the paged query's SELECT shape (subBranch, the four identity
            // columns and the count column, hour columns, totals), because UNION ALL with the temp
            // table needs the same column count and order. ':subBranch' is a placeholder filled in
            // per branch further down.
            subInc.append("SELECT ").append(" :subBranch as subBranch , *,")
                    .append(totalColumn)
                    .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rCount ,")
                    .append(column).append(" FROM (select ").append(" * from ( SELECT ")
                    .append(queryBeginDuration).append(incomingPart);
            subInc.append(this.endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal ) {
                // This count column is aliased rDuration, but UNION ALL takes its column names
                // from the first SELECT, which reads the temp table, so the mapper still finds it
                // as rCount.
                subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,")
                        .append(totalColumn)
                        .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rDuration ,")
                        .append(column).append(" FROM (select ").append(" * from ( SELECT ")
                        .append(queryBeginDuration).append(endInternalPart);
                subIncInt.append(this.endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            }

        } else if (request.getDirection().equals(Integer.valueOf(1))) {
            // Direction 1: outgoing calls, plus internal calls credited through STARTERUSERID.
            subOut.append("SELECT ").append(" :subBranch as subBranch , *,")
                    .append(totalColumn)
                    .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rDuration ,")
                    .append(column).append(" FROM (select * from")
                    .append(" ( SELECT ").append(queryBeginDuration).append(outgoingPart);
            subOut.append(this.endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal) {
                subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,")
                        .append(totalColumn)
                        .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rDuration ,")
                        .append(column).append(" FROM (select ").append(" * from ( SELECT ")
                        .append(queryBeginDuration).append(startInternalPart);
                subOutInt.append(this.endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            }

        } else if (request.getDirection().equals(Integer.valueOf(0))) {
            // Direction 0 builds all four legs; whether the internal ones are used depends on
            // includeInternal.
            subInc.append("SELECT ").append(" :subBranch as subBranch , *,")
                    .append(totalColumn)
                    .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rDuration ,")
                    .append(column).append(" FROM (select ").append(" * from ( SELECT ")
                    .append(queryBeginDuration).append(incomingPart);
            subInc.append(this.endQueryDuration).append(" ) X").append(valueFilterWhereClause);

            subOut.append("SELECT ").append(" :subBranch as subBranch , *,")
                    .append(totalColumn)
                    .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rDuration ,")
                    .append(column).append(" FROM (select * from ( SELECT ").append(queryBeginDuration)
                    .append(outgoingPart);
            subOut.append(this.endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal) {
                subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,")
                        .append(totalColumn)
                        .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rDuration ,")
                        .append(column).append(" FROM (select * from ( SELECT ").append(queryBeginDuration)
                        .append(endInternalPart);
                subIncInt.append(this.endQueryDuration).append(" ) X").append(valueFilterWhereClause);

                subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,")
                        .append(totalColumn)
                        .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rDuration ,")
                        .append(column).append(" FROM (select * from ( SELECT ")
                        .append(queryBeginDuration).append(startInternalPart);
                subOutInt.append(this.endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            }

        }

        // Paged totals query, one row per user with subBranch 0. The legs for the chosen direction
        // are unioned into a single pivot source, so each user's hour columns add up across all of
        // those legs.
        query.append("SELECT ").append(" 0 as subBranch, *, ").append(totalColumn)
                .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rCount ,")
                .append(column).append(" FROM (select ").append(" * from ( SELECT ")
                .append(queryBeginDuration);
        // Direction 0 takes incoming and outgoing (plus both internal legs), 1 takes outgoing
        // (plus starter internal) and 2 takes incoming (plus end internal).
        switch (request.getDirection().intValue()) {
        case 0:
            // Leg order inside the union does not affect the sums, since PIVOT groups by user
            // regardless of which leg a row came from.
            query.append(incomingBaseQueryDuration).append(clauses.getIncoming()).append(union)
                    .append(outgoingBaseQueryDuration).append(clauses.getOutgoing());
            if (includeInternal) {
                query.append(union).append(starterInternalBaseQueryDuration)
                        .append(clauses.getInternalStarter()).append(union)
                        .append(endInternalBaseQueryDuration).append(clauses.getInternalEnd());
            }
            // OFFSET and FETCH page the per-user rows using the request's start and length. T-SQL
            // needs the ORDER BY for OFFSET to be valid, and this page is what the temp table
            // captures.
            query.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause)
                    .append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");
            break;

        case 1:
            query.append(outgoingBaseQueryDuration).append(clauses.getOutgoing());
            if (includeInternal) {
                query.append(union).append(starterInternalBaseQueryDuration)
                        .append(clauses.getInternalStarter());
            }
            query.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause)
                    .append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");
            break;

        case 2:
            query.append(incomingBaseQueryDuration).append(clauses.getIncoming());
            if (includeInternal) {
                query.append(union).append(endInternalBaseQueryDuration)
                        .append(clauses.getInternalEnd());
            }
            query.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause)
                    .append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");
            break;

        // Any other direction leaves the query empty, and the branch builders above also stay
        // empty.
        default:
            query = new StringBuilder();
            break;
        }


        // Statement pieces: union0 holds the drop-if-exists and the SELECT INTO, and union1 to
        // union4 hold the breakdown branches in branch-number order.
        StringBuilder union0 = new StringBuilder();
        StringBuilder union1 = new StringBuilder();
        StringBuilder union2 = new StringBuilder();
        StringBuilder union3 = new StringBuilder();
        StringBuilder union4 = new StringBuilder();

        // Each non-empty branch is wrapped as a derived table CS so it can follow UNION ALL; the
        // slot it lands in fixes its subBranch number.
        if(request.getDirection().equals(Integer.valueOf(2))){
            union1.append(" SELECT * FROM ( " + subInc + " )CS ");
            if (includeInternal ) {
                union2.append(" SELECT * FROM ( " + subIncInt + " )CS ");
            }
        }else if(request.getDirection().equals(Integer.valueOf(1))){
            union1.append(" SELECT * FROM ( "+subOut+" )CS ");
            if (includeInternal) {
                union2.append(" SELECT * FROM ( "+subOutInt+" )CS ");
            }
        }else if(request.getDirection().equals(Integer.valueOf(0))){
            if (includeInternal){
                union1.append(" SELECT * FROM ( "+subInc+" )CS ");
                union2.append(" SELECT * FROM ( "+subIncInt+" )CS ");
                union3.append(" SELECT * FROM ( "+subOut+" )CS ");
                union4.append(" SELECT * FROM ( "+subOutInt+" )CS ");
            }else {
                union1.append(" SELECT * FROM ( "+subInc+" )CS ");
                union2.append(" SELECT * FROM ( "+subOut+" )CS ");
            }
        }

        // Drops a leftover table of the same name, then ends that statement with ';', because
        // T-SQL requires the statement before a WITH clause to be terminated. The numbers CTE then
        // applies to the SELECT INTO that follows.
        union0.append(" IF OBJECT_ID(N'tempdb..#USERR:uniqueid') IS NOT NULL BEGIN " +
                "DROP TABLE #USERR:uniqueid " +
                "END " +
                " ;" + startN);

        // Materialises the paged totals into a session temp table; the later branches read its
        // USERID list, and the first rows of the result come back from it.
        union0.append("SELECT * INTO #USERR:uniqueid FROM( ");
        union0.append(query.toString());
        union0.append(")a");

        // String.replace changes every occurrence, so each leg's filter text containing the exact
        // two-space 'WHERE  (' gains a test limiting rows to users on the current page. Text
        // without that exact sequence gets no such restriction.
        union1 = new StringBuilder(union1.toString().replace("WHERE  (", "WHERE (co.USERID in (SELECT USERID FROM #USERR:uniqueid) AND "));
        union2 = new StringBuilder(union2.toString().replace("WHERE  (", "WHERE (co.USERID in (SELECT USERID FROM #USERR:uniqueid) AND "));
        union3 = new StringBuilder(union3.toString().replace("WHERE  (", "WHERE (co.USERID in (SELECT USERID FROM #USERR:uniqueid) AND "));
        union4 = new StringBuilder(union4.toString().replace("WHERE  (", "WHERE (co.USERID in (SELECT USERID FROM #USERR:uniqueid) AND "));

        // Swaps the CTE reference for the inline numbers table in each branch, because these
        // branches run after the statement the CTE belonged to; union0 keeps the CTE.
        union1 = new StringBuilder(union1.toString().replace("numbers n", numbers.toString()));
        union2 = new StringBuilder(union2.toString().replace("numbers n",  numbers.toString()));
        union3 = new StringBuilder(union3.toString().replace("numbers n",  numbers.toString()));
        union4 = new StringBuilder(union4.toString().replace("numbers n", numbers.toString()));

        // Gives each piece its own subBranch literal. This must happen per piece before
        // concatenation, because every piece uses the same ':subBranch' placeholder. union0's
        // paged query already has 0 written literally, so the replace changes nothing there.
        union0 = new StringBuilder(union0.toString().replace(":subBranch", " 0"));
        union1 = new StringBuilder(union1.toString().replace(":subBranch", " 1"));
        union2 = new StringBuilder(union2.toString().replace(":subBranch", " 2"));
        union3 = new StringBuilder(union3.toString().replace(":subBranch", " 3"));
        union4 = new StringBuilder(union4.toString().replace(":subBranch", " 4"));
        // Second statement: page rows from the temp table, then the branches, sorted by subBranch
        // first so totals come before breakdown rows, then by the list order; a DROP TABLE follows
        // as its own statement.
        StringBuilder generalQuery = new StringBuilder();
        if(request.getDirection().equals(Integer.valueOf(2)) || request.getDirection().equals(Integer.valueOf(1))){
            if(includeInternal){
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #USERR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union2.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                // Drops the temp table as the batch's last statement, after the SELECT has read
                // it.
                generalQuery.append(" DROP TABLE #USERR:uniqueid ");
                // Replaces every ':uniqueid' with the current millisecond clock value, including
                // those added by the WHERE rewrite, so the drop, create, reads and final drop all
                // name the same temp table. It must run after all pieces are assembled.
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            }else{
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #USERR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #USERR:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            }

        }else if(request.getDirection().equals(Integer.valueOf(0))){
            // Direction 0 joins two or four branches depending on includeInternal; the other
            // assembly steps match the direction 1 and 2 case.
            if(includeInternal){
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #USERR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union2.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union3.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union4.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #USERR:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            }else{
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #USERR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union2.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #USERR:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            }
        }



        // Logs the full SQL batch at debug level.
        getLogger().debug("QUERYH1:: " + generalQuery.toString());
        return generalQuery;
    }
    /**
     * Count-mode counterpart of the direction-duration builder, with the same temp-table page and
     * branch numbering. Here the legs count calls by start hour, so neither the numbers CTE nor
     * the inline numbers table is needed, and the statement before SELECT INTO gets no ';' or
     * WITH.
     */
    private StringBuilder reportDirectionQueryDirectionCountBuilder(
            final CallListReportRequest request) {
        final boolean includeInternal = request.isShowInternalCalls()
                && ReportHelper.includeInternalForEntry(request);
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        final StringBuilder subQuery = new StringBuilder();
        final ArrayList<String> columns = hourReportHelper.getTableColumns(request.getHourList(),
                request.isSpecialHours() ,
                false);
        final String column = columns.toString().substring(1, columns.toString().length() - 1);
        final ArrayList<String> totalColumns = hourReportHelper.getTotalColumns(hourReportHelper.getTableColumns(request.getHourList(),
                request.isSpecialHours() ,
                        true));
        final String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);
        final String valueFilterWhereClause = getValueFilterIfExists(request, columns);
        // Unlike the duration variant, the paged query starts with the ':subBranch' placeholder,
        // which the union0 replacement later turns into 0.
        query.append("SELECT ").append(" :subBranch as subBranch , *,")
                .append(totalColumn)
                .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rCount ,")
                .append(column).append(" FROM (select ").append(" * from ( SELECT ")
                .append(queryBeginCount);

        final StringBuilder incomingPart = new StringBuilder("");
        incomingPart
                .append(this.incomingBaseQueryCount)
                .append(clauses.getIncoming());

        final StringBuilder outgoingPart = new StringBuilder("");
        outgoingPart
                .append(this.outgoingBaseQueryCount)
                .append(clauses.getOutgoing());



        final StringBuilder startInternalPart = new StringBuilder("");
        startInternalPart
                .append(this.starterInternalBaseQueryCount)
                .append(clauses.getInternalStarter());

        final StringBuilder endInternalPart = new StringBuilder("");
        endInternalPart.append(this.endInternalBaseQueryCount).append(clauses.getInternalEnd());

        StringBuilder subInc = new StringBuilder("");
        StringBuilder subIncInt = new StringBuilder("");
        StringBuilder subOut = new StringBuilder("");
        StringBuilder subOutInt = new StringBuilder("");

        // Branch builders follow the same direction rules as the duration variant; here each
        // branch aliases its count column rCount.
        if (request.getDirection().equals(Integer.valueOf(2))) {
            subInc.append("SELECT ").append(" :subBranch as subBranch , *,")
                    .append(totalColumn)
                    .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rCount ,")
                    .append(column).append(" FROM (select ").append(" * from ( SELECT ")
                    .append(queryBeginCount).append(incomingPart);
            subInc.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal ) {
                subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,")
                        .append(totalColumn)
                        .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rCount ,")
                        .append(column).append(" FROM (select ").append(" * from ( SELECT ")
                        .append(queryBeginCount).append(endInternalPart);
                subIncInt.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);
            }

        } else if (request.getDirection().equals(Integer.valueOf(1))) {
            subOut.append("SELECT ").append(" :subBranch as subBranch , *,")
                    .append(totalColumn)
                    .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rCount ,")
                    .append(column).append(" FROM (select * from")
                    .append(" ( SELECT ").append(queryBeginCount).append(outgoingPart);
            subOut.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal) {
                subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,")
                        .append(totalColumn)
                        .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rCount ,")
                        .append(column).append(" FROM (select ").append(" * from ( SELECT ")
                        .append(queryBeginCount).append(startInternalPart);
                subOutInt.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);
            }

        } else if (request.getDirection().equals(Integer.valueOf(0))) {
            subInc.append("SELECT ").append(" :subBranch as subBranch , *,")
                    .append(totalColumn)
                    .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rCount ,")
                    .append(column).append(" FROM (select ").append(" * from ( SELECT ")
                    .append(queryBeginCount).append(incomingPart);
            subInc.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);

            subOut.append("SELECT ").append(" :subBranch as subBranch , *,")
                    .append(totalColumn)
                    .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rCount ,")
                    .append(column).append(" FROM (select * from ( SELECT ").append(queryBeginCount)
                    .append(outgoingPart);
            subOut.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal) {
                subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,")
                        .append(totalColumn)
                        .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rCount ,")
                        .append(column).append(" FROM (select * from ( SELECT ").append(queryBeginCount)
                        .append(endInternalPart);
                subIncInt.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);

                subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,")
                        .append(totalColumn)
                        .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rCount ,")
                        .append(column).append(" FROM (select * from ( SELECT ").append(queryBeginCount)
                        .append(startInternalPart);
                subOutInt.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);
            }

        }
        // Builds the paged query for the chosen direction; subQuery keeps a copy of the text taken
        // before ORDER BY and OFFSET are added.
        switch (request.getDirection().intValue()) {
        case 0:
            query.append(incomingBaseQueryCount).append(clauses.getIncoming()).append(union)
                    .append(outgoingBaseQueryCount).append(clauses.getOutgoing());
            if (includeInternal) {
                query.append(union).append(starterInternalBaseQueryCount)
                        .append(clauses.getInternalStarter()).append(union)
                        .append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
            }
            query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            subQuery.append(query.toString());
            query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");


            break;

        case 1:
            query.append(outgoingBaseQueryCount).append(clauses.getOutgoing());
            if (includeInternal) {
                query.append(union).append(starterInternalBaseQueryCount)
                        .append(clauses.getInternalStarter());
            }
            query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            subQuery.append(query.toString());
            query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");


            break;

        case 2:
            query.append(incomingBaseQueryCount).append(clauses.getIncoming());
            if (includeInternal) {
                query.append(union).append(endInternalBaseQueryCount)
                        .append(clauses.getInternalEnd());
            }
            query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            subQuery.append(query.toString());
            query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");

            break;

        default:
            query = new StringBuilder();
            break;
        }


        StringBuilder union0 = new StringBuilder();
        StringBuilder union1 = new StringBuilder();
        StringBuilder union2 = new StringBuilder();
        StringBuilder union3 = new StringBuilder();
        StringBuilder union4 = new StringBuilder();

        if(request.getDirection().equals(Integer.valueOf(2))){
            union1.append(" SELECT * FROM ( " + subInc + " )CS ");
            if (includeInternal ) {
                union2.append(" SELECT * FROM ( " + subIncInt + " )CS ");
            }
        }else if(request.getDirection().equals(Integer.valueOf(1))){
            union1.append(" SELECT * FROM ( "+subOut+" )CS ");
            if (includeInternal) {
                union2.append(" SELECT * FROM ( "+subOutInt+" )CS ");
            }
        }else if(request.getDirection().equals(Integer.valueOf(0))){
            if (includeInternal){
                union1.append(" SELECT * FROM ( "+subInc+" )CS ");
                union2.append(" SELECT * FROM ( "+subIncInt+" )CS ");
                union3.append(" SELECT * FROM ( "+subOut+" )CS ");
                union4.append(" SELECT * FROM ( "+subOutInt+" )CS ");
            }else {
                union1.append(" SELECT * FROM ( "+subInc+" )CS ");
                union2.append(" SELECT * FROM ( "+subOut+" )CS ");
            }
        }

        // No ';' or CTE follows the drop here, since the count legs do not reference numbers.
        union0.append(" IF OBJECT_ID(N'tempdb..#USERR:uniqueid') IS NOT NULL BEGIN " +
                "DROP TABLE #USERR:uniqueid " +
                "END ");


        union0.append("SELECT * INTO #USERR:uniqueid FROM( ");
        union0.append(query.toString());
        union0.append(")a");

        // Same two-space 'WHERE  (' rewrite as in the duration builder, limiting branch rows to
        // the users captured in the temp table.
        union1 = new StringBuilder(union1.toString().replace("WHERE  (", "WHERE (co.USERID in (SELECT USERID FROM #USERR:uniqueid) AND "));
        union2 = new StringBuilder(union2.toString().replace("WHERE  (", "WHERE (co.USERID in (SELECT USERID FROM #USERR:uniqueid) AND "));
        union3 = new StringBuilder(union3.toString().replace("WHERE  (", "WHERE (co.USERID in (SELECT USERID FROM #USERR:uniqueid) AND "));
        union4 = new StringBuilder(union4.toString().replace("WHERE  (", "WHERE (co.USERID in (SELECT USERID FROM #USERR:uniqueid) AND "));

        union0 = new StringBuilder(union0.toString().replace(":subBranch", " 0"));
        union1 = new StringBuilder(union1.toString().replace(":subBranch", " 1"));
        union2 = new StringBuilder(union2.toString().replace(":subBranch", " 2"));
        union3 = new StringBuilder(union3.toString().replace(":subBranch", " 3"));
        union4 = new StringBuilder(union4.toString().replace(":subBranch", " 4"));
        // Assembly matches the duration builder: temp-table rows first, then the branches for the
        // direction, ordered by subBranch and then by the list order, followed by DROP TABLE and
        // the ':uniqueid' substitution.
        StringBuilder generalQuery = new StringBuilder();
        if(request.getDirection().equals(Integer.valueOf(2)) || request.getDirection().equals(Integer.valueOf(1))){
            if(includeInternal){
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #USERR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union2.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #USERR:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            }else{
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #USERR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #USERR:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            }

        }else if(request.getDirection().equals(Integer.valueOf(0))){
            if(includeInternal){
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #USERR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union2.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union3.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union4.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #USERR:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            }else{
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #USERR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union2.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #USERR:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            }
        }



        getLogger().debug("QUERYH1:: " + generalQuery.toString());
        return generalQuery;
    }

    /**
     * Plain duration query: one paged statement of per-user hour sums, with no temp table and no
     * breakdown rows, and subBranch 0 on every row.
     */
    private StringBuilder reportDirectionQueryDurationDelegator(
            final CallListReportRequest request) {
        final boolean includeInternal = request.isShowInternalCalls()
                && ReportHelper.includeInternalForEntry(request);
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Hour columns are requested with both flags false, so the request's special-hours setting
        // is not passed here as it is in the other builders. The totals come from these same
        // columns rather than from a second getTableColumns call.
        final ArrayList<String> columns = hourReportHelper.getTableColumns(request.getHourList(),
                false,
                false);
        final String column = columns.toString().substring(1, columns.toString().length() - 1);
        final ArrayList<String> totalColumns = hourReportHelper.getTotalColumns(columns);
        final String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);
        final String valueFilterWhereClause = getValueFilterIfExists(request, columns);

        StringBuilder query = new StringBuilder();

        // The numbers CTE must lead the statement, because the duration legs' CROSS APPLY reads
        // 'numbers n'.
        query.append(startN);

        query.append("SELECT ").append(" 0 as subBranch, *, ").append(totalColumn)
                .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rCount ,")
                .append(column).append(" FROM (select ").append(" * from ( SELECT ")
                .append(queryBeginDuration);
        switch (request.getDirection().intValue()) {
        case 0:
            query.append(incomingBaseQueryDuration).append(clauses.getIncoming()).append(union)
                    .append(outgoingBaseQueryDuration).append(clauses.getOutgoing());
            if (includeInternal) {
                query.append(union).append(starterInternalBaseQueryDuration)
                        .append(clauses.getInternalStarter()).append(union)
                        .append(endInternalBaseQueryDuration).append(clauses.getInternalEnd());
            }
            query.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause)
                    .append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");
            break;

        case 1:
            query.append(outgoingBaseQueryDuration).append(clauses.getOutgoing());
            if (includeInternal) {
                query.append(union).append(starterInternalBaseQueryDuration)
                        .append(clauses.getInternalStarter());
            }
            query.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause)
                    .append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");
            break;

        case 2:
            query.append(incomingBaseQueryDuration).append(clauses.getIncoming());
            if (includeInternal) {
                query.append(union).append(endInternalBaseQueryDuration)
                        .append(clauses.getInternalEnd());
            }
            query.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause)
                    .append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");
            break;

        default:
            query = new StringBuilder();
            break;
        }
        // Logs the single paged statement at debug level.
        getLogger().debug("QUERYDURATION:: " + query.toString());
        return query;
    }
    /**
     * Plain count query, used for count and average_count: one paged statement counting calls per
     * user and start hour, with subBranch 0 and no breakdown rows.
     */
    private StringBuilder reportDirectionQueryCountDelegator(
            final CallListReportRequest request) {
        final boolean includeInternal = request.isShowInternalCalls()
                && ReportHelper.includeInternalForEntry(request);
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        final ArrayList<String> columns = hourReportHelper.getTableColumns(request.getHourList(),
                request.isSpecialHours() ,
                false);
        final String column = columns.toString().substring(1, columns.toString().length() - 1);
        final ArrayList<String> totalColumns = hourReportHelper.getTotalColumns(hourReportHelper.getTableColumns(request.getHourList(),
                request.isSpecialHours() ,
                        true));
        final String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);
        final String valueFilterWhereClause = getValueFilterIfExists(request, columns);
        // Same wrapping as the duration delegator, but with the count projection and the count
        // pivot tail.
        query.append("SELECT ").append(" 0 as subBranch ,*,").append(totalColumn)
                .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rCount ,")
                .append(column).append(" FROM (select ").append(" * from ( SELECT ")
                .append(queryBeginCount);
        switch (request.getDirection().intValue()) {
        case 0:
            query.append(incomingBaseQueryCount).append(clauses.getIncoming()).append(union)
                    .append(outgoingBaseQueryCount).append(clauses.getOutgoing());
            if (includeInternal) {
                query.append(union).append(starterInternalBaseQueryCount)
                        .append(clauses.getInternalStarter()).append(union)
                        .append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
            }
            query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause)
                    .append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");
            break;

        case 1:
            query.append(outgoingBaseQueryCount).append(clauses.getOutgoing());
            if (includeInternal) {
                query.append(union).append(starterInternalBaseQueryCount)
                        .append(clauses.getInternalStarter());
            }
            query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause)
                    .append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");
            break;

        case 2:
            query.append(incomingBaseQueryCount).append(clauses.getIncoming());
            if (includeInternal) {
                query.append(union).append(endInternalBaseQueryCount)
                        .append(clauses.getInternalEnd());
            }
            query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause)
                    .append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");
            break;

        default:
            query = new StringBuilder();
            break;
        }

        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Answer-status query: stores the paged per-user counts in a temp table, then adds six
     * branches tagged subBranch 1 to 6. Each branch reruns the unpaged count query for those users
     * under an extra answer condition. The conditions can overlap: a call with ANSWERCODE 25, a
     * cause code outside the busy list and ISFAULT 0 is counted in both branch 2 and branch 3.
     */
    private StringBuilder reportDirectionQueryAnswerCodeDelegator(
            final CallListReportRequest request) {
        final boolean includeInternal = request.isShowInternalCalls()
                && ReportHelper.includeInternalForEntry(request);
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        final StringBuilder subQuery = new StringBuilder();
        final ArrayList<String> columns = hourReportHelper.getTableColumns(request.getHourList(),
                request.isSpecialHours() ,
                false);
        final String column = columns.toString().substring(1, columns.toString().length() - 1);
        final ArrayList<String> totalColumns = hourReportHelper.getTotalColumns(hourReportHelper.getTableColumns(request.getHourList(),
                request.isSpecialHours() ,
                        true));
        final String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);
        final String valueFilterWhereClause = getValueFilterIfExists(request, columns);
        // Starts with the ':subBranch' placeholder, so the same text can serve as the page (0) and
        // as each branch (1 to 6).
        query.append("SELECT ").append(" :subBranch as subBranch , *,")
                .append(totalColumn)
                .append(" FROM ( SELECT FIRSTNAME,TITLE, EMPLOYEERECORDNUMBER,USERID,COUNT(*) over () as rCount ,")
                .append(column).append(" FROM (select ").append(" * from ( SELECT ")
                .append(queryBeginCount);
        switch (request.getDirection().intValue()) {
        case 0:
            query.append(incomingBaseQueryCount).append(clauses.getIncoming()).append(union)
                    .append(outgoingBaseQueryCount).append(clauses.getOutgoing());
            if (includeInternal) {
                query.append(union).append(starterInternalBaseQueryCount)
                        .append(clauses.getInternalStarter()).append(union)
                        .append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
            }
            query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            // subQuery copies the text before ORDER BY and OFFSET, so the branches are not paged;
            // only the temp-table test added below limits them to the page's users.
            subQuery.append(query.toString());
            query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");

            break;

        case 1:
            query.append(outgoingBaseQueryCount).append(clauses.getOutgoing());
            if (includeInternal) {
                query.append(union).append(starterInternalBaseQueryCount)
                        .append(clauses.getInternalStarter());
            }
            query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            subQuery.append(query.toString());
            query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");

            break;

        case 2:
            query.append(incomingBaseQueryCount).append(clauses.getIncoming());
            if (includeInternal) {
                query.append(union).append(endInternalBaseQueryCount)
                        .append(clauses.getInternalEnd());
            }
            query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            subQuery.append(query.toString());
            query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ")
                    .append(request.getStart()).append(" ROWS FETCH NEXT ")
                    .append(request.getLength()).append(" ROWS ONLY ");

            break;

        default:
            query = new StringBuilder();
            break;
        }


        StringBuilder union0 = new StringBuilder();
        StringBuilder union1 = new StringBuilder();
        StringBuilder union2 = new StringBuilder();
        StringBuilder union3 = new StringBuilder();
        StringBuilder union4 = new StringBuilder();
        StringBuilder union5 = new StringBuilder();
        StringBuilder union6 = new StringBuilder();

        // Drop-if-exists then SELECT INTO, as in the count builder; no CTE is needed.
        union0.append(" IF OBJECT_ID(N'tempdb..#USERR:uniqueid') IS NOT NULL BEGIN " +
                "DROP TABLE #USERR:uniqueid " +
                "END ");

        union0.append("SELECT * INTO #USERR:uniqueid FROM( ");
        union0.append(query.toString());
        union0.append(")a");

        // The six branches start as identical copies of the unpaged query; only the condition
        // injected into each one makes them differ.
        union1.append(" SELECT * FROM ( " + subQuery.toString() + " )CS ");
        union2.append(" SELECT * FROM ( " + subQuery.toString() + " )CS ");
        union3.append(" SELECT * FROM ( " + subQuery.toString() + " )CS ");
        union4.append(" SELECT * FROM ( " + subQuery.toString() + " )CS ");
        union5.append(" SELECT * FROM ( " + subQuery.toString() + " )CS ");
        union6.append(" SELECT * FROM ( " + subQuery.toString() + " )CS ");

        // Branch 1 adds ANSWERCODE = 10. As in the other five branches, the condition goes into
        // each leg whose filter text contains the two-space 'WHERE  ('.
        union1 = new StringBuilder(union1.toString().replace("WHERE  (", "WHERE (co.USERID in (SELECT USERID FROM #USERR:uniqueid) AND ANSWERCODE = 10 AND "));
        // Branch 2: ANSWERCODE of 20 or more.
        union2 = new StringBuilder(union2.toString().replace("WHERE  (", "WHERE (co.USERID in (SELECT USERID FROM #USERR:uniqueid) AND ANSWERCODE >= 20 AND "));
        // Branch 3: ANSWERCODE from 20 up to but not including 30, a CAUSECODE outside the
        // BusyCauseCodes list, and ISFAULT not equal to 1; under SQL null logic a NULL ISFAULT
        // also fails that test. The list is read from the Properties row with that PKEY, whose
        // PVALUE is split on ';' or ',' with STRING_SPLIT and trimmed, so 'a; b,c' yields a, b and
        // c.
        union3 = new StringBuilder(union3.toString().replace("WHERE  (", "WHERE (co.USERID in (SELECT USERID FROM #USERR:uniqueid) AND ANSWERCODE >= 20 AND ANSWERCODE < 30 AND CAUSECODE  not in (SELECT RTRIM(LTRIM(value)) FROM Properties   CROSS APPLY STRING_SPLIT(REPLACE(PVALUE,';',','), ',') x where PKEY= 'BusyCauseCodes')  AND ISFAULT != 1 AND "));
        // Branch 4: ANSWERCODE of 20 or more, with a CAUSECODE in the BusyCauseCodes list.
        union4 = new StringBuilder(union4.toString().replace("WHERE  (", "WHERE (co.USERID in (SELECT USERID FROM #USERR:uniqueid) AND ANSWERCODE >= 20 AND CAUSECODE  in (SELECT RTRIM(LTRIM(value)) FROM Properties   CROSS APPLY STRING_SPLIT(REPLACE(PVALUE,';',','), ',') x where PKEY= 'BusyCauseCodes') AND "));
        // Branch 5: ISFAULT = 1, with no answer-code test.
        union5 = new StringBuilder(union5.toString().replace("WHERE  (", "WHERE (co.USERID in (SELECT USERID FROM #USERR:uniqueid) AND ISFAULT = 1 AND "));
        // Branch 6: ANSWERCODE of 30 or more.
        union6 = new StringBuilder(union6.toString().replace("WHERE  (", "WHERE (co.USERID in (SELECT USERID FROM #USERR:uniqueid) AND ANSWERCODE >= 30 AND "));

        // Fixes the branch numbers that the mapper exposes as rType, one literal per piece.
        union0 = new StringBuilder(union0.toString().replace(":subBranch", " 0"));
        union1 = new StringBuilder(union1.toString().replace(":subBranch", " 1"));
        union2 = new StringBuilder(union2.toString().replace(":subBranch", " 2"));
        union3 = new StringBuilder(union3.toString().replace(":subBranch", " 3"));
        union4 = new StringBuilder(union4.toString().replace(":subBranch", " 4"));
        union5 = new StringBuilder(union5.toString().replace(":subBranch", " 5"));
        union6 = new StringBuilder(union6.toString().replace(":subBranch", " 6"));

        StringBuilder generalQuery = new StringBuilder();

        // One fixed layout regardless of direction: the temp-table page followed by all six
        // branches.
        generalQuery.append(union0.toString());
        generalQuery.append(" SELECT * FROM #USERR:uniqueid ");
        generalQuery.append(" UNION ALL ");
        generalQuery.append(union1.toString());
        generalQuery.append(" UNION ALL ");
        generalQuery.append(union2.toString());
        generalQuery.append(" UNION ALL ");
        generalQuery.append(union3.toString());
        generalQuery.append(" UNION ALL ");
        generalQuery.append(union4.toString());
        generalQuery.append(" UNION ALL ");
        generalQuery.append(union5.toString());
        generalQuery.append(" UNION ALL ");
        generalQuery.append(union6.toString());

        // Sorting by column 1 first puts the subBranch 0 page rows before the branch 1 to 6 rows;
        // the list order then applies within each branch.
        generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
        generalQuery.append(" DROP TABLE #USERR:uniqueid ");
        // Resolves every ':uniqueid', including those added by the branch conditions, to one
        // millisecond clock value, so each statement names the same temp table.
        generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));


        // Logs the full answer-status batch at debug level.
        getLogger().debug("QUERY:: " + generalQuery.toString());
        return generalQuery;
    }

    /**
     * Builds the ORDER BY body from the request's column index and sort keyword. Index 0 maps to
     * result column 2 (FIRSTNAME), and any index i above 0 maps to column i + 6, so index 1 is
     * column 7, the first hour column. A null index, or an index above list size + 1 when the hour
     * list is non-empty, falls back to ' 2 desc'. A keyword other than asc or desc, in any case,
     * falls back to ' FIRSTNAME desc'.
     */
    public static StringBuilder orderByClauseForListReport(final CallListReportRequest request)
    {
        final StringBuilder orderByBuild = new StringBuilder();
        final Integer orderColumnIndex = request.getOrderColumnIndex();
        final String orderSortKeyword = request.getOrderSortKeyword();
        // Upper bound for the index check: list size + 1, for example 4 for three hours. The value
        // 24 for an empty list goes unused, because the check below requires a non-empty list.
        int HourListColumnCount = CollectionUtils.isEmpty(request.getHourList()) ? 24 : request.getHourList().size() + 1;
        // With three hours, index 5 exceeds 4 and gives ' 2 desc', while index 4 passes and, with
        // 'asc', gives '10 asc', the first column after the three hour columns 7 to 9.
        if (Objects.isNull(orderColumnIndex) ||
        ( !CollectionUtils.isEmpty(request.getHourList())
                && orderColumnIndex != 0 && HourListColumnCount < orderColumnIndex )) {
        	orderByBuild.append(" 2 desc");
        } else if (Objects.nonNull(orderSortKeyword) &&
                (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {

            // orderColumnIndex was null-checked above, so unboxing it here cannot fail; index 0 is
            // handled separately so that it maps to column 2 rather than 6.
            if (orderColumnIndex != 0) {
                orderByBuild.append(orderColumnIndex + 6).append(" ").append(orderSortKeyword);
            } else {
                orderByBuild.append(orderColumnIndex.intValue() + 2).append(" ").append(orderSortKeyword);
            }


        } else {
            // An unrecognised or null sort keyword sorts by name, descending.
            orderByBuild.append(" FIRSTNAME desc");
        }
        return orderByBuild;
    }

    /**
     * Turns the request's value filters into a WHERE over the pivoted columns, each filter a
     * BETWEEN on the column named by its id, joined with AND. It returns an empty string when
     * there are no filters, or when displayType is exactly answer_status_ratio or
     * answer_status_ratio_cr; that check is case-sensitive, unlike the dispatch in getHourList.
     */
    public String getValueFilterIfExists(final CallListReportRequest request,
            final ArrayList<String> columns) {
        StringBuilder result = new StringBuilder(" WHERE ");
        // A null or empty filter list yields no WHERE at all, since CollectionUtils.isEmpty treats
        // both as empty.
        if (CollectionUtils.isEmpty(request.getValueFilters())) {
            return "";
        } else if (Objects.equals(request.getDisplayType(), "answer_status_ratio")
                || Objects.equals(request.getDisplayType(), "answer_status_ratio_cr")) {
            return "";

        }
        // Names are taken from the same column list the pivot SELECT uses, so the filter refers to
        // columns that exist in derived table X.
        List<String> columnNames = getColumnNames(columns);
        for (int i = 0; i < request.getValueFilters().size(); i++) {
            if (i > 0) {
                result.append(" AND ");
            }
            // Filter ids are 1-based positions in the column list, so id 1 picks the first column
            // name; an id of 0 or beyond the list size throws IndexOutOfBoundsException.
            int valueFilterIndex = request.getValueFilters().get(i).getId() - 1;
            // Example: id 2 with min 10 and max 60 gives '(<second name> BETWEEN 10 AND 60 ) ',
            // and each later filter is preceded by ' AND '.
            String filter = "(" + columnNames.get(valueFilterIndex) + " BETWEEN "
                    + numericLiteral(request.getValueFilters().get(i).getMin()) + " AND "
                    + numericLiteral(request.getValueFilters().get(i).getMax()) + " ) ";
            result.append(filter);
        }
        return result.toString();
    }

    /**
     * Renders a bound as a plain decimal literal, so only numeric text enters the SQL: ' 5 '
     * becomes 5 and 1E+3 becomes 1000, while non-numeric text makes BigDecimal throw
     * NumberFormatException. A null bound becomes the SQL word null, and BETWEEN with a null bound
     * is never true, so such a filter excludes every row.
     */
    private static String numericLiteral(final Object value) {
        if (value == null) {
            return "null";
        }
        return new BigDecimal(value.toString().trim()).toPlainString();
    }

    /**
     * Extracts each column's alias as the text after the first 'as ' in the entry, so 'expr as
     * name' gives 'name'; the search is case-sensitive, and entries are expected to contain it.
     */
    public List<String> getColumnNames(final ArrayList<String> columns) {
        List<String> result = new ArrayList<>();
        for (String column: columns) {
            int index = column.indexOf("as ");
            result.add(column.substring(index + 3));
        }
        return result;
    }

    /**
     * Constructor injection: Spring supplies the JdbcTemplate and HourReportHelper when it creates
     * the repository bean.
     */
    public HourReportPersonRepository(final JdbcTemplate jdbcTemplate,
            final HourReportHelper hourReportHelper) {
        this.jdbcTemplate = jdbcTemplate;
        this.hourReportHelper = hourReportHelper;

    }
}
