/*
 * Builds and runs one SQL Server query that ranks call details for the person bar chart and splits
 * their counts, durations and costs into time buckets. getPersonCosts derives the date shape,
 * queryBuilder picks by direction which call tables take part (outgoing, incoming, and internal
 * calls joined on their starter or end user), and each table builder writes a top-five ranking
 * block followed by per-table detail selects united with UNION ALL. combineCallTableColumns, the
 * four time distributors and the row mappers in getPersonCosts must all choose the same branch so
 * bucket columns line up everywhere. The SQL fragments are instance fields that are only appended
 * or copied through toString, never edited, so one repository instance serves every call.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IPersonBarBreakdownReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class PersonBarBreakdownReportRepository implements IPersonBarBreakdownReportRepository, LoggerSupport {
    /**
     * Supplies minDfiff, whose result plus one is compared against the relative-range thresholds
     * in every branch test.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Read once per query for the BusyCauseCodes property, whose text replaces every :busyCode
     * placeholder in all union branches.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * Receives the finished query in queryBuilder and returns the builder that is then logged and
     * executed.
     */
    private ReportUtility utility;
    /**
     * Direction codes matched by the switch in queryBuilder; any other direction value takes the
     * default branch, which combines incoming and outgoing calls.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Whitelist for the order key, which is pasted verbatim into three ORDER BY clauses. Each
     * entry is a column alias produced both by the per-table Start templates and by the aggregate
     * in combineStart, so the same key resolves in the per-table TOP 5, in the regrouped A query
     * and over B. A new key needs that alias in all of those selects as well.
     */
    private static final Set<String> ORDER_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "detail", "count", "duration", "cost", "answeredcount", "unansweredcount", "notansweredcount",
            "shortansweredcount", "isfault", "bcount", "missedcount", "answeredinduration", "unansweredinduration", "userid")));
    /**
     * Executes the finished SQL with no bind parameters, so every value, including the order key
     * and busy codes, is already in the text.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Separator between branches; UNION ALL keeps duplicate rows, so a detail present in two
     * tables contributes both rows to the later sums.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Groups each ranking select by user before the detail group-by text from CallListUtil is
     * appended, so the TOP 5 ranks user and detail pairs over the whole date range without any
     * time bucket.
     */
    private final StringBuilder subQueryGroupBy = new StringBuilder(" GROUP BY u.USERID ");
    /**
     * ) U closes the last ranked table subquery and ) A closes the SELECT * FROM ( opened in
     * combineStart; A is then regrouped by detail and user so one pair's figures from several
     * tables are summed before the second TOP 5.
     */
    private final StringBuilder subSubQueryOrder = new StringBuilder( ") U ) A GROUP BY A.DETAIL, A.userid " );
    /**
     * Closes the TOP 5 select that combineStart opens after SELECT DETAIL FROM (; the ORDER BY
     * written just before it makes that TOP 5 pick the largest pairs by the key.
     */
    private final StringBuilder subQueryOrder  = new StringBuilder( " ) B " );
    /**
     * SQL Server rejects ORDER BY inside a subquery unless TOP, OFFSET or FOR XML is present, so
     * OFFSET 0 ROWS lets the ordering over B stand without dropping rows. The next parenthesis
     * ends the IN list, and any detail outside those five is relabelled 'Other'.
     */
    private final StringBuilder subQueryAfterOrder = new StringBuilder( " OFFSET 0 ROWS ) THEN DETAIL ELSE 'Other' END) AS DETAIL, ");
    /**
     * Ranking select for outgoing calls, preceded by SELECT TOP 5 in the builders. :detail becomes
     * the detail column expression from CallListUtil and :busyCode the busy cause-code list. Rows
     * with ANSWERCODE 10 feed answeredcount and all other codes feed unansweredcount;
     * notansweredcount further needs differing start and end times. The busy text must fit inside
     * IN ( ), so a property value of 1,2 yields IN (1,2).
     */
    private final StringBuilder outgoingStart = new StringBuilder( " :detail AS DETAIL, COUNT(*) "
            + "                                                             AS COUNT, SUM(oc.DURATION) "
            + "                                                     AS duration, SUM(oc.COST) "
            + "                                                         AS cost, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) "
            + "                  AS answeredcount, SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END) "
            + "                 AS unansweredcount, SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) "
            + "                 AS shortansweredcount, SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) "
            + "                      AS isfault, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  "
            + "                                                  AS missedcount, SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) "
            + "                                                  AS answeredinduration, SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) "
            + "                  AS unansweredinduration, u.USERID "
            + "                                                    AS userid FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Users u ON oc.USERID = u.USERID " );

    /**
     * Same columns in the same order as outgoingStart over Incomingcalls; UNION ALL pairs columns
     * by position, so a column added here must be added at the same place in the other three Start
     * templates.
     */
    private final StringBuilder incomingStart = new StringBuilder( " :detail AS DETAIL, COUNT(*) "
            + "                                                             AS COUNT, SUM(ic.DURATION) "
            + "                                             AS duration, SUM(ic.COST) "
            + "                                                     AS cost, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) "
            + "                  AS answeredcount, SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END) "
            + "                  AS unansweredcount, SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) "
            + "                  AS shortansweredcount, SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) "
            + "                      AS isfault, SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
            + "                                                  AS missedcount, SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) "
            + "                                                  AS answeredinduration, SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) "
            + "                  AS unansweredinduration, u.USERID "
            + "                                                    AS userid FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Users u ON ic.USERID = u.USERID " );

    /**
     * Internal calls ranked by the user who started them, through STARTERUSERID. missedcount
     * carries an explicit IS NULL test because NOT IN against a NULL cause code yields unknown,
     * which CASE treats as false and would drop from the count.
     */
    private final StringBuilder internalStarterStart = new StringBuilder( " :detail AS DETAIL, COUNT(*) "
            + "                                                                AS COUNT, SUM(ints.DURATION) "
            + "                                                     AS duration, SUM(ints.COST) "
            + "                                                         AS cost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) "
            + "                  AS answeredcount, SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END) "
            + "                 AS unansweredcount, SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) "
            + "                 AS shortansweredcount, SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) "
            + "                      AS isfault, SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
            + "                                                    AS missedcount, SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) "
            + "                                                    AS answeredinduration, SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) "
            + "                  AS unansweredinduration, u.USERID "
            + "                                                      AS userid FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users u ON ints.STARTERUSERID = u.USERID " );

    /**
     * The same Internalcalls rows ranked by their end user through ENDUSERID; when both internal
     * templates take part, one internal call is counted once under each side's user.
     */
    private final StringBuilder internalEndStart = new StringBuilder( " :detail AS DETAIL, COUNT(*) "
            + "                                                                AS COUNT, SUM(inte.DURATION) "
            + "                                                     AS duration, SUM(inte.COST) "
            + "                                                         AS cost, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) "
            + "                  AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END) "
            + "                 AS unansweredcount, SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) "
            + "                 AS shortansweredcount, SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) "
            + "                      AS isfault, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
            + "                                                    AS missedcount, SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) "
            + "                                                    AS answeredinduration, SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) "
            + "                  AS unansweredinduration, u.USERID "
            + "                                                      AS userid FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Users u ON inte.ENDUSERID = u.USERID " );

    /**
     * Detail select for outgoing calls that fills c with bucketed rows; it ends at YEAR with no
     * FROM, and the time distributor appends the bucket columns, FROM, join, WHERE and GROUP BY.
     * answeredinduration sums end minus start in seconds less DURATION for answered rows: a call
     * from 10:00:00 to 10:05:00 with DURATION 240 adds 300 - 240 = 60.
     */
    private final StringBuilder outgoingSelect = new StringBuilder( " SELECT :detail AS DETAIL, u.USERID AS userid, "
            + "count(*) AS COUNT, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) "
            + "                                  AS answeredcount, SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END) "
            + "                                 AS unansweredcount, SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) "
            + "AS notansweredcount, SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) "
            + "                                 AS shortansweredcount, SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) "
            + "                                      AS isfault, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) "
            + "                AS bcount, SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 "
            + "                AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS answeredinduration, "
            + "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) "
            + "- oc.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, oc.STARTDATETIME) AS YEAR ");

    /**
     * Column list matching outgoingSelect position for position, since in the combined modes its
     * rows follow outgoingSelect's rows after UNION ALL.
     */
    private final StringBuilder incomingSelect = new StringBuilder( " SELECT :detail AS DETAIL, u.USERID AS userid, "
            + "count(*) AS COUNT, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) "
            + "                                  AS answeredcount, SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END) "
            + "                                 AS unansweredcount, SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) "
            + "AS notansweredcount, SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) "
            + "                                 AS shortansweredcount, SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) "
            + "                                      AS isfault, SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) "
            + "                AS bcount, SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 "
            + "                AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS answeredinduration, "
            + "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) "
            + "- ic.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, ic.STARTDATETIME) AS YEAR ");

    /**
     * Bucketed internal-call rows attributed to the starting user; in the combined modes they are
     * united after the outgoing rows and, where present, the incoming rows.
     */
    private final StringBuilder internalStarterSelect = new StringBuilder( " SELECT :detail AS DETAIL, u.USERID AS userid, "
            + "count(*) AS COUNT, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) "
            + "                                  AS answeredcount, SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END) "
            + "                                 AS unansweredcount, SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) "
            + "AS notansweredcount, SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) "
            + "                                 AS shortansweredcount, SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) "
            + "                                      AS isfault, SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) "
            + "                AS bcount, SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 "
            + "                AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS answeredinduration, "
            + "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) "
            + "- ints.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, ints.STARTDATETIME) AS YEAR ");

    /**
     * Bucketed internal-call rows attributed to the end user, united after the incoming rows and,
     * in the widest mode, as the last branch of c.
     */
    private final StringBuilder internalEndSelect = new StringBuilder( " SELECT :detail AS DETAIL, u.USERID AS userid, "
            + "count(*) AS COUNT, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) "
            + "                                  AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END) "
            + "                                 AS unansweredcount, SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) "
            + "AS notansweredcount, SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) "
            + "                                 AS shortansweredcount, SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) "
            + "                                      AS isfault, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) "
            + "                AS bcount, SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 "
            + "                AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS answeredinduration, "
            + "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) "
            + "- inte.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, inte.STARTDATETIME) AS YEAR ");

    /**
     * Opens the outer query and, inside CASE WHEN DETAIL IN ( ... ), three nested levels: SELECT
     * DETAIL over B, a TOP 5 that re-aggregates A by detail and user, and SELECT * FROM ( around
     * the per-table ranked subqueries. The table builders close them later with ) U ) A, ) B and
     * the OFFSET clause. DISTINCT collapses the identical rows that the window sums in
     * combineSelect leave behind.
     */
    private final StringBuilder combineStart = new StringBuilder( "SELECT DISTINCT  (CASE WHEN DETAIL IN (SELECT DETAIL FROM (SELECT TOP 5 DETAIL, SUM(A.count) "
            + "          AS COUNT, SUM(A.duration)        AS duration, SUM(A.cost)  "
            + "          AS cost, SUM(answeredcount) "
            + "      AS answeredcount, SUM(unansweredcount)      AS unansweredcount, SUM(notansweredcount)      AS notansweredcount, SUM(shortansweredcount) "
            + "      AS shortansweredcount, SUM(isfault)                 AS isfault, SUM(bcount)                AS bcount, SUM(missedcount)          AS missedcount, "
            + "SUM(answeredinduration)   AS answeredinduration, SUM(unansweredinduration) AS unansweredinduration, A.userid            AS userid FROM ( SELECT * FROM ( " );

    /**
     * Window sums over c, one per figure, with :partition replaced by the bucket columns picked in
     * combineCallTableColumns. Each row keeps its own bucket yet carries the total for its detail
     * and bucket: if an outgoing and an incoming row for one detail in the same month have COUNT 3
     * and 4, both show 7 and DISTINCT keeps one. The text ends at YEAR; any bucket column appended
     * after it must exist in c.
     */
    private final StringBuilder combineSelect = new StringBuilder( " SUM(COUNT) OVER (PARTITION BY DETAIL,:partition) "
            + "           COUNT, SUM(duration) OVER (PARTITION BY DETAIL,:partition)             "
            + "duration, SUM(cost) OVER (PARTITION BY DETAIL,:partition)                 cost, SUM(answeredcount) OVER (PARTITION BY DETAIL,:partition) "
            + "      answeredcount, SUM(unansweredcount) OVER (PARTITION BY DETAIL,:partition)      unansweredcount, SUM(notansweredcount) OVER (PARTITION BY DETAIL,:partition) "
            + "    notansweredcount, SUM(shortansweredcount) OVER (PARTITION BY DETAIL,:partition)   shortansweredcount, SUM(isfault) OVER (PARTITION BY DETAIL,:partition) "
            + "                isfault, SUM(bcount) OVER (PARTITION BY DETAIL,:partition)               bcount, SUM(missedcount) OVER (PARTITION BY DETAIL,:partition) "
            + "         missedcount, SUM(answeredinduration) OVER (PARTITION BY DETAIL,:partition)   answeredinduration, SUM(unansweredinduration) OVER (PARTITION BY DETAIL,:partition) "
            + "unansweredinduration, YEAR ");

    /**
     * Opens the derived table c that the detail selects fill and closeCombineSelect ends.
     */
    private final StringBuilder from = new StringBuilder( " FROM ( " );

    /**
     * Ends c; queryBuilder then places the value filter from CallListUtil between c and the final
     * ORDER BY.
     */
    private final StringBuilder closeCombineSelect = new StringBuilder(" ) c ");

    /**
     * Groups the outgoing detail select by year and user; the detail group-by and the bucket
     * fragments follow, and each bucket fragment begins with a comma so it extends this list.
     */
    private final StringBuilder outgoingGroupBy = new StringBuilder( " GROUP BY DATEPART(yy, oc.STARTDATETIME) ,oc.USERID,u.USERID,u.FIRSTNAME " );

    /**
     * Incoming counterpart of outgoingGroupBy, keyed on ic.USERID.
     */
    private final StringBuilder incomingGroupBy = new StringBuilder( " GROUP BY DATEPART(yy, ic.STARTDATETIME) ,ic.USERID,u.USERID,u.FIRSTNAME " );

    /**
     * Internal starter counterpart, keyed on STARTERUSERID, the same column the join uses.
     */
    private final StringBuilder internalStarterGroupBy = new StringBuilder( " GROUP BY DATEPART(yy, ints.STARTDATETIME) ,ints.STARTERUSERID,u.USERID,u.FIRSTNAME " );

    /**
     * Internal end counterpart, keyed on ENDUSERID, the same column the join uses.
     */
    private final StringBuilder internalEndGroupBy = new StringBuilder( " GROUP BY DATEPART(yy, inte.STARTDATETIME) ,inte.ENDUSERID,u.USERID,u.FIRSTNAME " );

    /**
     * Appended only in the weekday branch, next to month and day; every bucket column a select
     * fragment adds needs its GROUP BY counterpart, or SQL Server rejects a column that is neither
     * grouped nor aggregated.
     */
    private final StringBuilder outgoingDayOfWeekGroupBy = new StringBuilder( ", DATEPART(dw, oc.STARTDATETIME)" );

    private final StringBuilder incomingDayOfWeekGroupBy = new StringBuilder( ", DATEPART(dw, ic.STARTDATETIME)" );

    private final StringBuilder internalStarterDayOfWeekGroupBy = new StringBuilder( ", DATEPART(dw, ints.STARTDATETIME)" );

    private final StringBuilder internalEndDayOfWeekGroupBy = new StringBuilder( ", DATEPART(dw, inte.STARTDATETIME)" );

    /**
     * Exposes the weekday as DAYOFWEEK, which the weekday partition and the mapper read; the
     * number DATEPART(dw) returns follows the session's DATEFIRST setting.
     */
    private final StringBuilder outgoingSelectDayOfWeek = new StringBuilder( " ,DATEPART(dw, oc.STARTDATETIME) AS DAYOFWEEK " );

    private final StringBuilder incomingSelectDayOfWeek = new StringBuilder( ", DATEPART(dw, ic.STARTDATETIME) AS DAYOFWEEK " );

    private final StringBuilder internalStarterSelectDayOfWeek = new StringBuilder( " ,DATEPART(dw, ints.STARTDATETIME) AS DAYOFWEEK " );

    private final StringBuilder internalEndSelectDayOfWeek = new StringBuilder( " ,DATEPART(dw, inte.STARTDATETIME) AS DAYOFWEEK " );

    /**
     * Outer reference to c's DAYOFWEEK column, appended by combineCallTableColumns only in the
     * weekday branch.
     */
    private final StringBuilder dayOfWeek = new StringBuilder( " ,DAYOFWEEK " );

    /**
     * Month grouping, used by every time distributor branch except the year-only one.
     */
    private final StringBuilder outgoingMonthGroupBy = new StringBuilder( ", DATEPART(mm, oc.STARTDATETIME)" );

    private final StringBuilder incomingMonthGroupBy = new StringBuilder( ", DATEPART(mm, ic.STARTDATETIME)" );

    private final StringBuilder internalStarterMonthGroupBy = new StringBuilder( ", DATEPART(mm, ints.STARTDATETIME)" );

    private final StringBuilder internalEndMonthGroupBy = new StringBuilder( ", DATEPART(mm, inte.STARTDATETIME)" );

    /**
     * Adds MONTH to the outgoing detail rows in the hour, month, weekday and day branches; only
     * the year-only branch leaves it out.
     */
    private final StringBuilder outgoingSelectMonth = new StringBuilder( " ,DATEPART(mm, oc.STARTDATETIME) AS MONTH " );

    private final StringBuilder incomingSelectMonth = new StringBuilder( ", DATEPART(mm, ic.STARTDATETIME) AS MONTH " );

    private final StringBuilder internalStarterSelectMonth = new StringBuilder( " ,DATEPART(mm, ints.STARTDATETIME) AS MONTH " );

    private final StringBuilder internalEndSelectMonth = new StringBuilder( " ,DATEPART(mm, inte.STARTDATETIME) AS MONTH " );

    /**
     * c's MONTH as read by the outer select; the mappers read it with getShort.
     */
    private final StringBuilder month = new StringBuilder( " ,MONTH " );

    /**
     * Day-of-month grouping, used by the hour, weekday and day branches.
     */
    private final StringBuilder outgoingDayGroupBy = new StringBuilder( ", DATEPART(dd, oc.STARTDATETIME)" );

    private final StringBuilder incomingDayGroupBy = new StringBuilder( ", DATEPART(dd, ic.STARTDATETIME)" );

    private final StringBuilder internalStarterDayGroupBy = new StringBuilder( ", DATEPART(dd, ints.STARTDATETIME)" );

    private final StringBuilder internalEndDayGroupBy = new StringBuilder( ", DATEPART(dd, inte.STARTDATETIME)" );

    /**
     * Adds DAY to the outgoing detail rows in the hour, weekday and day branches.
     */
    private final StringBuilder outgoingSelectDay = new StringBuilder( " ,DATEPART(dd, oc.STARTDATETIME) AS DAY " );

    private final StringBuilder incomingSelectDay = new StringBuilder( ", DATEPART(dd, ic.STARTDATETIME) AS DAY " );

    private final StringBuilder internalStarterSelectDay = new StringBuilder( " ,DATEPART(dd, ints.STARTDATETIME) AS DAY " );

    private final StringBuilder internalEndSelectDay = new StringBuilder( " ,DATEPART(dd, inte.STARTDATETIME) AS DAY " );

    /**
     * c's DAY as read by the outer select in the hour, weekday and day branches.
     */
    private final StringBuilder day = new StringBuilder( " ,DAY " );

    /**
     * Hour grouping, used only in the hour branch.
     */
    private final StringBuilder incomingHourGroupBy = new StringBuilder( ", DATEPART(hh, ic.STARTDATETIME)" );

    private final StringBuilder outgoingHourGroupBy = new StringBuilder( " ,DATEPART(hh, oc.STARTDATETIME) " );

    private final StringBuilder internalStarterHourGroupBy = new StringBuilder( ", DATEPART(hh, ints.STARTDATETIME)" );

    private final StringBuilder internalEndHourGroupBy = new StringBuilder( ", DATEPART(hh, inte.STARTDATETIME)" );

    /**
     * Exposes the hour as the lowercase alias hours, the name the partition text in
     * combineCallTableColumns and the hour mapper both use.
     */
    private final StringBuilder outgoingSelectHour = new StringBuilder( " ,DATEPART(hh, oc.STARTDATETIME) AS hours " );

    private final StringBuilder incomingSelectHour = new StringBuilder( ", DATEPART(hh, ic.STARTDATETIME) AS hours " );

    private final StringBuilder internalStarterSelectHour = new StringBuilder( " ,DATEPART(hh, ints.STARTDATETIME) AS hours " );

    private final StringBuilder internalEndSelectHour = new StringBuilder( " ,DATEPART(hh, inte.STARTDATETIME) AS hours " );

    /**
     * c's hours column, appended only in the hour branch.
     */
    private final StringBuilder hour = new StringBuilder( " ,hours " );

    /**
     * FROM clause of the incoming detail select; it repeats the join in incomingStart so ranking
     * and bucketing attribute a call to the same user.
     */
    private final StringBuilder incomingFrom = new StringBuilder( " FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Users u ON ic.USERID = u.USERID " );

    /**
     * FROM clause of the outgoing detail select, matching the join in outgoingStart.
     */
    private final StringBuilder outgoingFrom = new StringBuilder( " FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Users u ON oc.USERID = u.USERID " );

    /**
     * FROM clause of the internal starter detail select, matching internalStarterStart's join on
     * STARTERUSERID.
     */
    private final StringBuilder internalStarterFrom = new StringBuilder( " FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users u ON ints.STARTERUSERID = u.USERID " );

    /**
     * FROM clause of the internal end detail select, matching internalEndStart's join on
     * ENDUSERID.
     */
    private final StringBuilder internalEndFrom = new StringBuilder( " FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Users u ON inte.ENDUSERID = u.USERID " );

    /**
     * Sorts by the first two output columns, the relabelled DETAIL and the summed COUNT, both
     * ascending.
     */
    private final StringBuilder orderBy = new StringBuilder( " ORDER BY 1 ASC, 2 ASC " );

    /**
     * Spring passes the four collaborators through this constructor; they are stored as given.
     */
    public PersonBarBreakdownReportRepository(final DateTimeUtility dateTimeUtility, final IPropertiesRepository propertiesRepository, final ReportUtility utility, final JdbcTemplate jdbcTemplate){
        this.dateTimeUtility = dateTimeUtility;
        this.propertiesRepository = propertiesRepository;
        this.utility = utility;
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Reads the current user's locale for the label bundle, derives minDiff for relative date
     * types, builds the query, and maps each row with the mapper for the chosen date shape. All
     * mappers set the same figures and differ only in the bucket columns they read (MONTH, DAY,
     * hours, DAYOFWEEK); reading a column label the query did not select makes JDBC throw an
     * SQLException.
     */
    @Override
    public List<BarChartReportEntity> getPersonCosts(final CallListReportNuxtRequest request, final String orderKey) {
        // The user from ContextManager supplies the locale string for the messages bundle that
        // labels without_call_note rows.
        final User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minDiff stays 0 for fixed date types; every relative test below is guarded by
        // isRelativeType, so 0 never selects a relative branch.
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            // The plus one is applied before any threshold test. Traced through the branches: 1441
            // or less takes the hour shape, 50000 the month shape, 526000 passes both the month
            // and year tests but the month test comes first, and 2000 passes none and falls to the
            // final day shape.
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        }
        // Built from the same request and minDiff, so the query's bucket columns match the mapper
        // branch chosen below.
        StringBuilder query = queryBuilder(request, orderKey, minDiff, isRelativeType);
        // The grouping granularity follows the date type or, for relative ranges, the span in minutes
        if(request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)){
            // Hour-bucketed rows: MONTH, DAY and hours are read on top of YEAR. getInt, getShort
            // and getLong return 0 for SQL NULL, so an empty figure becomes 0 rather than an
            // error.
            return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> BarChartReportEntity.builder()
                    .type(resultSet.getString("DETAIL").equalsIgnoreCase("without_call_note")?bundle.getString("without_call_note"):resultSet.getString("DETAIL"))
                    .count(resultSet.getInt("COUNT"))
                    .cost(resultSet.getString("cost"))
                    .duration(resultSet.getLong("duration"))
                    .answeredCount(resultSet.getInt("answeredcount"))
                    .unansweredCount(resultSet.getInt("unansweredcount"))
                    .notAnsweredCount(resultSet.getInt("notansweredcount"))
                    .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                    .faultCount(resultSet.getInt("isfault"))
                    .busyCount(resultSet.getInt("bcount"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .answeredDuration(resultSet.getLong("answeredinduration"))
                    .unansweredDuration(resultSet.getLong("unansweredinduration"))
                    .year(resultSet.getInt("YEAR"))
                    .month(resultSet.getShort("MONTH"))
                    .day(resultSet.getShort("DAY"))
                    .hour(resultSet.getShort("hours"))
                    .build());
        } else if(request.getDateType() == 3 || request.getDateType() == 4){
            // Weekday rows for date types 3 and 4: the query also selects MONTH and DAY here, but
            // only YEAR and the adjusted weekday are mapped.
            return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> BarChartReportEntity.builder()
                    .type(resultSet.getString("DETAIL").equalsIgnoreCase("without_call_note")?bundle.getString("without_call_note"):resultSet.getString("DETAIL"))
                    .count(resultSet.getInt("COUNT"))
                    .duration(resultSet.getLong("duration"))
                    .answeredCount(resultSet.getInt("answeredcount"))
                    .unansweredCount(resultSet.getInt("unansweredcount"))
                    .notAnsweredCount(resultSet.getInt("notansweredcount"))
                    .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                    .faultCount(resultSet.getInt("isfault"))
                    .busyCount(resultSet.getInt("bcount"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .answeredDuration(resultSet.getLong("answeredinduration"))
                    .unansweredDuration(resultSet.getLong("unansweredinduration"))
                    .cost(resultSet.getString("cost"))
                    .year(resultSet.getInt("YEAR"))
                    // DATEPART(dw) yields 1 for Sunday; move Sunday to the end of the week
                    .dayOfWeek((short) (resultSet.getShort("DAYOFWEEK") == 1 ? 7 : resultSet.getShort("DAYOFWEEK") -1))
                    .build());
        } else if(request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)){
            // Month-bucketed rows: only YEAR and MONTH are mapped, matching the MONTH,YEAR
            // partition.
            return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> BarChartReportEntity.builder()
                    .type(resultSet.getString("DETAIL").equalsIgnoreCase("without_call_note")?bundle.getString("without_call_note"):resultSet.getString("DETAIL"))
                    .count(resultSet.getInt("COUNT"))
                    .duration(resultSet.getLong("duration"))
                    .answeredCount(resultSet.getInt("answeredcount"))
                    .unansweredCount(resultSet.getInt("unansweredcount"))
                    .notAnsweredCount(resultSet.getInt("notansweredcount"))
                    .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                    .faultCount(resultSet.getInt("isfault"))
                    .busyCount(resultSet.getInt("bcount"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .answeredDuration(resultSet.getLong("answeredinduration"))
                    .unansweredDuration(resultSet.getLong("unansweredinduration"))
                    .cost(resultSet.getString("cost"))
                    .year(resultSet.getInt("YEAR"))
                    .month(resultSet.getShort("MONTH"))
                    .build());
        } else if(request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)){
            // Year-only rows: the query selects no bucket below YEAR, so none is read.
            return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> BarChartReportEntity.builder()
                    .type(resultSet.getString("DETAIL").equalsIgnoreCase("without_call_note")?bundle.getString("without_call_note"):resultSet.getString("DETAIL"))
                    .count(resultSet.getInt("COUNT"))
                    .duration(resultSet.getLong("duration"))
                    .answeredCount(resultSet.getInt("answeredcount"))
                    .unansweredCount(resultSet.getInt("unansweredcount"))
                    .notAnsweredCount(resultSet.getInt("notansweredcount"))
                    .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                    .faultCount(resultSet.getInt("isfault"))
                    .busyCount(resultSet.getInt("bcount"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .answeredDuration(resultSet.getLong("answeredinduration"))
                    .unansweredDuration(resultSet.getLong("unansweredinduration"))
                    .cost(resultSet.getString("cost"))
                    .year(resultSet.getInt("YEAR"))
                    .build());
        } else {
            // Remaining cases, including fixed date types not tested above and relative spans
            // between the hour and month thresholds, map YEAR, MONTH and DAY.
            return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> BarChartReportEntity.builder()
                    .type(resultSet.getString("DETAIL").equalsIgnoreCase("without_call_note")?bundle.getString("without_call_note"):resultSet.getString("DETAIL"))
                    .count(resultSet.getInt("COUNT"))
                    .duration(resultSet.getLong("duration"))
                    .answeredCount(resultSet.getInt("answeredcount"))
                    .unansweredCount(resultSet.getInt("unansweredcount"))
                    .notAnsweredCount(resultSet.getInt("notansweredcount"))
                    .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                    .faultCount(resultSet.getInt("isfault"))
                    .busyCount(resultSet.getInt("bcount"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .answeredDuration(resultSet.getLong("answeredinduration"))
                    .unansweredDuration(resultSet.getLong("unansweredinduration"))
                    .cost(resultSet.getString("cost"))
                    .year(resultSet.getInt("YEAR"))
                    .month(resultSet.getShort("MONTH"))
                    .day(resultSet.getShort("DAY"))
                    .build());
        }
    }

    /**
     * Throws IllegalArgumentException for a null key or one outside ORDER_KEYS after trimming and
     * lowercasing. The builders append the key as given, not the normalised form, so a value like
     * ' Count ' passes and reaches the SQL with its spaces and capital letter.
     */
    private static void checkOrderKey(final String orderKey) {
        if (orderKey == null || !ORDER_KEYS.contains(orderKey.trim().toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Unsupported order key: " + orderKey);
        }
    }

    /**
     * Checks the key before anything else, so an unsupported one fails before the property lookup
     * or any SQL is built. It then gets the per-table WHERE fragments, decides whether internal
     * calls join, reads the busy codes and assembles by direction. Each case runs the same order:
     * combineStart, the table builder, ) c with the value filter, the final ORDER BY, :busyCode
     * substitution over the whole text, then archive conversion.
     */
    private StringBuilder queryBuilder(final CallListReportNuxtRequest request, final String orderKey, final Long minDiff, final boolean isRelativeType) {
        checkOrderKey(orderKey);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        // Internal tables join only when the request asks for them and ReportHelper also allows
        // them for this entry.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // One property value serves every :busyCode placeholder, in the ranking selects and the
        // detail selects alike.
        String busyCode = propertiesRepository.findByKey("BusyCauseCodes").getValue();
        StringBuilder query = new StringBuilder();
        // default is written first, yet Java still sends directions 1 and 2 to their cases; any
        // other value, such as 0 or 3, builds the incoming plus outgoing query.
        switch(request.getDirection()){
            default:
                query.append(combineStart);
                if(includeInternal){
                    incomingOutgoingInternalQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                } else {
                    incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                // The filter follows ) c, so it belongs to the outermost select over the united
                // rows.
                query.append(closeCombineSelect).append(CallListUtil.callDetailsGraphsPersonValueFilterWhereClause(request));
                query.append(orderBy);
                // Substitution runs after every fragment is appended, so it reaches the :busyCode
                // copies inside each union branch at once.
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                // The utility returns the builder used from here on; its result is what gets
                // logged and executed.
                query = utility.turnQueryIntoArchive(query, request);
                break;
            // Outgoing direction: internal calls are added through their starting user.
            case PersonBarBreakdownReportRepository.OUTGOING:
                query.append(combineStart);
                if(includeInternal) {
                    internalStarterOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                } else {
                    outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                query.append(closeCombineSelect).append(CallListUtil.callDetailsGraphsPersonValueFilterWhereClause(request));
                query.append(orderBy);
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                query = utility.turnQueryIntoArchive(query, request);
                break;
            // Incoming direction: internal calls are added through their end user.
            case PersonBarBreakdownReportRepository.INCOMING:
                query.append(combineStart);
                if(includeInternal){
                    internalEndIncomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                } else {
                    incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                query.append(closeCombineSelect).append(CallListUtil.callDetailsGraphsPersonValueFilterWhereClause(request));
                query.append(orderBy);
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                query = utility.turnQueryIntoArchive(query, request);
                break;
        }
        query = new StringBuilder(query.toString());
        // Logs the final SQL at debug level, with busy codes and order key already in the text.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Chooses the window partition and the bucket columns read from c. Each column named here must
     * exist in every detail select, and the matching time distributor branch provides it. For
     * example, the hourly branch partitions by DETAIL,YEAR,MONTH,DAY,hours and reads MONTH, DAY and hours. The
     * year branch adds nothing after YEAR.
     */
    private void combineCallTableColumns(final CallListReportNuxtRequest request, final Long minDiff, final boolean isRelativeType, final StringBuilder query) {
        // The branch tests must stay in step with getPersonCosts and the four time distributors; a
        // relative minDiff of 526000 lands in the month branch here too, since that test precedes
        // the year-only one.
        if(request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)){
            query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY,hours")).append(month).append(day).append(hour);
        } else if(request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)){
            // Month shape: sums per detail, month and year, reading MONTH only.
            query.append(combineSelect.toString().replace(":partition", "MONTH,YEAR")).append(month);
        } else if(request.getDateType() == 3 || request.getDateType() == 4){
            // Weekday shape: the partition holds DETAIL and DAYOFWEEK alone, so each weekday's
            // sums span every year, month and day in c, while MONTH and DAY still appear as output
            // columns.
            query.append(combineSelect.toString().replace(":partition", "DAYOFWEEK")).append(month).append(day).append(dayOfWeek);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)){
            // Year-only shape: appending the empty string adds nothing, leaving YEAR as the last
            // column.
            query.append(combineSelect.toString().replace(":partition", "YEAR")).append("");
        } else {
            query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY")).append(month).append(day);
        }
    }

    /**
     * Writes the single outgoing ranking subquery, then the closing sequence shared by every
     * builder path: ) U ) A, the A-level ORDER BY, ) B, its ORDER BY with the OFFSET clause and
     * CASE end, the window columns, FROM ( and the outgoing detail select with its bucket tail.
     * The key goes into three ORDER BY clauses: the per-table TOP 5, the A-level TOP 5 and the
     * ordering over B.
     */
    private void outgoingQueryBuilder(final CallListReportNuxtRequest request, final String orderKey, final Long minDiff, final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(outgoingStart.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                .append(clauses.getOutgoing())
                .append(subQueryGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
        // Lets TOP 5 pick the five largest user and detail pairs by the key instead of arbitrary
        // rows.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subSubQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
        // Window columns come before FROM ( because they belong to the outer select over c.
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        query.append(from).append(outgoingSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")));
        // Completes the outgoing detail select; the text still lacks ) c, which queryBuilder
        // appends.
        outgoingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Mirror of outgoingQueryBuilder for Incomingcalls, used alone for the incoming direction and,
     * through internalEndIncomingQueryBuilder, after the internal end ranking.
     */
    private void incomingQueryBuilder(final CallListReportNuxtRequest request, final String orderKey, final Long minDiff, final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(incomingStart.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                .append(clauses.getIncoming())
                .append(subQueryGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subSubQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        query.append(from).append(incomingSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")));
        incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Writes the internal starter ranking first, closes it as U and opens another SELECT * FROM (
     * for outgoingQueryBuilder, whose closing sequence ends the whole ranking block. Because
     * outgoingQueryBuilder also starts c with the outgoing detail select, the internal starter
     * detail select is appended afterwards as a further UNION ALL branch of c.
     */
    private void internalStarterOutgoingQueryBuilder(final CallListReportNuxtRequest request, final String orderKey, final Long minDiff, final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(internalStarterStart.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                .append(clauses.getInternalStarter())
                .append(subQueryGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        // Each ranked branch is wrapped as SELECT * FROM ( ... ) U because SQL Server does not
        // accept ORDER BY directly in a UNION ALL operand; the wrapper lets every branch keep its
        // own TOP 5 ordering.
        query.append(" ) U ").append(union).append(" SELECT * FROM ( ");
        outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        query.append(union).append(internalStarterSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")));
        // Uses the same branch tests as outgoingTimeDistributor, so both branches of c carry the
        // same bucket columns in the same order.
        internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Same layout as internalStarterOutgoingQueryBuilder with the internal end and incoming
     * tables: ranking order is internal end then incoming, detail order is incoming then internal
     * end.
     */
    private void internalEndIncomingQueryBuilder(final CallListReportNuxtRequest request, final String orderKey, final Long minDiff, final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(internalEndStart.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                .append(clauses.getInternalEnd())
                .append(subQueryGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(" ) U ").append(union).append(" SELECT * FROM ( ");
        incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        query.append(union).append(internalEndSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")));
        internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Ranks incoming then outgoing pairs, ends the ranking block after the outgoing one, and fills
     * c with outgoing then incoming detail rows. The incoming ranking text repeats
     * incomingQueryBuilder's, so a change to one must be copied to the other.
     */
    private void incomingOutgoingQueryBuilder(final CallListReportNuxtRequest request, final String orderKey, final Long minDiff, final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(incomingStart.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                .append(clauses.getIncoming())
                .append(subQueryGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(" ) U ").append(union).append(" SELECT * FROM ( ");
        query.append("SELECT TOP 5 ");
        query.append(outgoingStart.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                .append(clauses.getOutgoing())
                .append(subQueryGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        // Only the last ranked branch is followed by the closing sequence; every earlier branch
        // ends at ) U.
        query.append(subSubQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        query.append(from).append(outgoingSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")));
        outgoingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
        // The incoming detail select follows the outgoing one, so its columns must align by
        // position with outgoingSelect plus the same bucket tail.
        query.append(union).append(incomingSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")));
        incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Widest case: four ranked branches in the order internal starter, internal end, incoming,
     * outgoing, then four detail branches in c in the order outgoing, incoming, internal starter,
     * internal end. The last two ranking branches and the closing sequence come from
     * incomingOutgoingQueryBuilder, reached through the SELECT * FROM ( left open after each ) U
     * here.
     */
    private void incomingOutgoingInternalQueryBuilder(final CallListReportNuxtRequest request, final String orderKey, final Long minDiff, final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(internalStarterStart.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                .append(clauses.getInternalStarter())
                .append(subQueryGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(" ) U ").append(union).append(" SELECT * FROM ( ");
        query.append("SELECT TOP 5 ");
        query.append(internalEndStart.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                .append(clauses.getInternalEnd())
                .append(subQueryGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(" ) U ").append(union).append(" SELECT * FROM ( ");
        incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        // Appended after the nested builder returns, so both internal branches land at the end of
        // c, still before queryBuilder's ) c.
        query.append(union).append(internalStarterSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")));
        internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
        query.append(union).append(internalEndSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")));
        internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Appends the bucket columns, FROM, detail join, outgoing WHERE and GROUP BY for the outgoing
     * detail select. Each branch pairs every selected bucket column with the same DATEPART in
     * GROUP BY; dropping one side leaves a column that is neither grouped nor aggregated, which
     * SQL Server rejects.
     */
    private void outgoingTimeDistributor(final CallListReportNuxtRequest request, final Long minDiff, final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        // Hour shape: month, day and hour in both the select and the grouping.
        if(request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)){
            query.append(outgoingSelectMonth).append(outgoingSelectDay).append(outgoingSelectHour)
                    .append(outgoingFrom).append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing())
                    .append(outgoingGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING")).append(outgoingMonthGroupBy).append(outgoingDayGroupBy).append(outgoingHourGroupBy);
        } else if(request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)){
            // Month shape: month only.
            query.append(outgoingSelectMonth).append(outgoingFrom).
                    append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing()).append(outgoingGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING")).append(outgoingMonthGroupBy);
        } else if(request.getDateType() == 3 || request.getDateType() == 4){
            // Weekday shape: month, day and weekday.
            query.append(outgoingSelectMonth).append(outgoingSelectDay).append(outgoingSelectDayOfWeek).
                    append(outgoingFrom).append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing()).append(outgoingGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING")).append(outgoingMonthGroupBy).append(outgoingDayGroupBy).append(outgoingDayOfWeekGroupBy);
        } else if(request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)){
            // Year-only shape: no bucket columns, so grouping stays at year, user and detail.
            query.append(outgoingFrom).
                    append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing()).append(outgoingGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
        } else {
            // Day shape, the fallback: month and day.
            query.append(outgoingSelectMonth).append(outgoingSelectDay).append(outgoingFrom).
                    append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing()).append(outgoingGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING")).append(outgoingMonthGroupBy).append(outgoingDayGroupBy);
        }
    }

    /**
     * Same five shapes as outgoingTimeDistributor with the incoming aliases, table and WHERE
     * fragment; the branch tests must stay identical so the union branches of c line up.
     */
    private void incomingTimeDistributor(final CallListReportNuxtRequest request, final Long minDiff, final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        if(request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)){
            query.append(incomingSelectMonth).append(incomingSelectDay).append(incomingSelectHour)
                    .append(incomingFrom).append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming())
                    .append(incomingGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING")).append(incomingMonthGroupBy).append(incomingDayGroupBy).append(incomingHourGroupBy);
        } else if(request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)){
            query.append(incomingSelectMonth).append(incomingFrom).
                    append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming()).append(incomingGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING")).append(incomingMonthGroupBy);
        } else if(request.getDateType() == 3 || request.getDateType() == 4){
            query.append(incomingSelectMonth).append(incomingSelectDay).append(incomingSelectDayOfWeek).
                    append(incomingFrom).append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming()).append(incomingGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING")).append(incomingMonthGroupBy).append(incomingDayGroupBy).append(incomingDayOfWeekGroupBy);
        } else if(request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)){
            query.append(incomingFrom).
                    append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming()).append(incomingGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
        } else {
            query.append(incomingSelectMonth).append(incomingSelectDay).append(incomingFrom).
                    append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming()).append(incomingGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING")).append(incomingMonthGroupBy).append(incomingDayGroupBy);
        }
    }

    /**
     * Same five shapes for internal calls joined on the starting user, with the internal starter
     * WHERE fragment from the clauses object.
     */
    private void internalStarterTimeDistributor(final CallListReportNuxtRequest request, final Long minDiff, final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        if(request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)){
            query.append(internalStarterSelectMonth).append(internalStarterSelectDay).append(internalStarterSelectHour)
                    .append(internalStarterFrom).append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL")).append(internalStarterMonthGroupBy).append(internalStarterDayGroupBy).append(internalStarterHourGroupBy);
        } else if(request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)){
            query.append(internalStarterSelectMonth).append(internalStarterFrom).
                    append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter()).append(internalStarterGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL")).append(internalStarterMonthGroupBy);
        } else if(request.getDateType() == 3 || request.getDateType() == 4){
            query.append(internalStarterSelectMonth).append(internalStarterSelectDay).append(internalStarterSelectDayOfWeek).
                    append(internalStarterFrom).append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter()).append(internalStarterGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL")).append(internalStarterMonthGroupBy).append(internalStarterDayGroupBy).append(internalStarterDayOfWeekGroupBy);
        } else if(request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)){
            query.append(internalStarterFrom).
                    append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter()).append(internalStarterGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
        } else {
            query.append(internalStarterSelectMonth).append(internalStarterSelectDay).append(internalStarterFrom).
                    append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter()).append(internalStarterGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL")).append(internalStarterMonthGroupBy).append(internalStarterDayGroupBy);
        }
    }

    /**
     * Same five shapes for internal calls joined on the end user, with the internal end WHERE
     * fragment from the clauses object.
     */
    private void internalEndTimeDistributor(final CallListReportNuxtRequest request, final Long minDiff, final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        if(request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)){
            query.append(internalEndSelectMonth).append(internalEndSelectDay).append(internalEndSelectHour)
                    .append(internalEndFrom).append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd())
                    .append(internalEndGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL")).append(internalEndMonthGroupBy).append(internalEndDayGroupBy).append(internalEndHourGroupBy);
        } else if(request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)){
            query.append(internalEndSelectMonth).append(internalEndFrom).
                    append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd()).append(internalEndGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL")).append(internalEndMonthGroupBy);
        } else if(request.getDateType() == 3 || request.getDateType() == 4){
            query.append(internalEndSelectMonth).append(internalEndSelectDay).append(internalEndSelectDayOfWeek).
                    append(internalEndFrom).append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd()).append(internalEndGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL")).append(internalEndMonthGroupBy).append(internalEndDayGroupBy).append(internalEndDayOfWeekGroupBy);
        } else if(request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)){
            query.append(internalEndFrom).
                    append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd()).append(internalEndGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
        } else {
            query.append(internalEndSelectMonth).append(internalEndSelectDay).append(internalEndFrom).
                    append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd()).append(internalEndGroupBy).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL")).append(internalEndMonthGroupBy).append(internalEndDayGroupBy);
        }
    }
}
