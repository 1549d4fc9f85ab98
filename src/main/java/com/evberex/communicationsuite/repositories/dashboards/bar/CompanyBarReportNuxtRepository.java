/*
 * Builds and runs one SQL Server query that returns call totals per company and time bucket, where
 * every company outside the five ranked highest by the chosen column is given company id -1.
 * queryBuilder assembles the text from StringBuilder fragments held in fields. First comes a
 * common table expression that counts distinct answered users per company. Then a ranking block
 * picks the top five companies, and window sums run over a union of per-bucket selects from the
 * call tables chosen by direction and the internal-call setting. The date type, and for relative
 * date types the value of minDfiff plus one, picks the bucket columns in combineCallTableColumns,
 * in the four time distributors and in the row mappers of getCompanyCosts, so those conditions
 * must agree. Busy cause codes from the properties repository are written into the text before it
 * goes to ReportUtility and then runs through JdbcTemplate without bind parameters.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring repository bean and built through the constructor at the end of the
 * class. With the default singleton scope one instance serves every call, so per-call state lives
 * only in local variables and the fragment fields are never changed.
 */
@Repository
public class CompanyBarReportNuxtRepository implements ICompanyBarReportNuxtRepository, LoggerSupport {
    /**
     * Supplies minDfiff, which is used only for relative date types to get the span that picks the
     * buckets.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Read on every query build for the BusyCauseCodes property.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * Its turnQueryIntoArchive receives the finished text last, after the busy codes are written
     * in.
     */
    private ReportUtility utility;

    /**
     * Values of request.getDirection() matched in the switch in queryBuilder. Any other value
     * takes the default branch, which combines incoming and outgoing calls.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Allowed values for orderKey, in lower case. Each entry is an alias produced by the ranking
     * fragments and by combineStart, and the ORDER BY clauses refer to it. The check lower-cases
     * the key, so a key such as Cost passes and is then written into ORDER BY exactly as given.
     */
    private static final Set<String> ORDER_COLUMNS = new HashSet<>(Arrays.asList(
        "companyname", "companycode", "uniquepersonnelcount", "count", "callcount", "duration", "cost",
        "answeredcount", "unansweredcount", "notansweredcount", "shortansweredcount", "isfault", "bcount",
        "missedcount", "answeredinduration", "unansweredinduration", "companyid"));

    /**
     * Runs the built SQL. Every call passes an empty argument array, so the text must be complete
     * with no placeholders left.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * UNION ALL keeps duplicate rows. In the unique-personnel expression COUNT(DISTINCT) removes
     * them. In derived table c the rows of both directions must survive so that the window sums
     * can add them.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    /**
     * Opens the common table expression uniquePersonnalCountByOrg with its own WITH and is used
     * when the with-data clause is empty. Inner rows keep USERID only when ANSWERCODE is 10 and
     * NULL otherwise, and COUNT(DISTINCT) skips NULLs. Example: user 7 with two answered calls and
     * user 9 with only unanswered calls in company 12 give a count of 1.
     */
    private final StringBuilder uniquePersonnalCount = new StringBuilder(" WITH uniquePersonnalCountByOrg AS " +
        " (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, COMPANYID " +
        "FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID,COMPANYID FROM ");

    /**
     * The same expression, led by a comma instead of WITH, so it follows the text from
     * clauses.getWithData() as one more entry in the list that text begins. Pairing the wrong
     * variant would give two WITH keywords or a dangling comma.
     */
    private final StringBuilder uniquePersonnalCountWithData = new StringBuilder(" ,uniquePersonnalCountByOrg AS " +
        " (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, COMPANYID " +
        "FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID,COMPANYID FROM ");

    /**
     * These table aliases match those in the ranking and per-bucket fragments, so a single
     * where-clause text per call table from CallReportWhereClauses can follow each of them.
     * Because that text also follows joins that name Company both company and c, it can only work
     * if it avoids both company aliases.
     */
    private final StringBuilder uniquePersonnalIncoming = new StringBuilder(" Incomingcalls ic ");
    private final StringBuilder uniquePersonnalOutgoing = new StringBuilder(" Outgoingcalls oc ");
    /**
     * Both internal aliases read Internalcalls: ints feeds the starting side and inte feeds the
     * ending side, so one internal call can count for the starter's company and for the end
     * company.
     */
    private final StringBuilder uniquePersonnalInternalEnd = new StringBuilder(" Internalcalls inte ");
    private final StringBuilder uniquePersonnalInternalStart = new StringBuilder(" Internalcalls ints ");

    /**
     * Groups incoming or outgoing rows before the count. The internal union branches in
     * queryBuilder carry their own GROUP BY text because their columns are the STARTER and END
     * ones.
     */
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY COMPANYID,USERID, ANSWERCODE ");
    /**
     * Closes derived table B, regroups by COMPANYID alone and ends the common table expression.
     * combineStart follows directly, so the main SELECT begins right after this parenthesis.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B group by COMPANYID) ");

    /**
     * Shared by all four ranking selects, each of which joins Company under the alias company.
     * Grouping by name, code and id gives one row per company per call table.
     */
    private final StringBuilder subQueryGroupBy = new StringBuilder(" GROUP BY company.COMPANYNAME,company.COMPANYCODE, company.COMPANYID ");
    /**
     * Closes the union of per-table top-five lists as comp and merges rows for the same company. A
     * company that appears in both the incoming and outgoing lists has its SUM columns added
     * before the next ORDER BY, which the builders append right after this fragment.
     */
    private final StringBuilder subSubQueryOrder = new StringBuilder(") comp GROUP BY comp.companyname,comp.COMPANYCODE, comp.companyid ");
    /**
     * Closes the overall top-five list as com. The IN test in combineStart reads only its
     * companyid column.
     */
    private final StringBuilder subQueryOrder = new StringBuilder(" )com ");

    /**
     * SQL Server accepts ORDER BY inside a subquery only with TOP, OFFSET or FOR XML, and OFFSET 0
     * ROWS meets that rule without dropping rows. The CASE then yields companyid for companies in
     * the top five and -1 for all others, which keep their names. The trailing comma lets the
     * combineSelect columns follow.
     */
    private final StringBuilder subQueryAfterOrder = new StringBuilder(" OFFSET 0 ROWS ) THEN companyid ELSE -1 END) AS companyid,");

    /**
     * Body of the per-company ranking select for outgoing calls. The builder writes SELECT TOP 5
     * before it and the outgoing where clause, subQueryGroupBy and an ORDER BY on orderKey after
     * it. missedcount counts answer codes 20 to 29 that are not faults and whose cause code is
     * outside the busy list. The explicit IS NULL test is needed because NOT IN yields unknown for
     * a NULL cause code, which would drop that call. The two induration sums add elapsed seconds
     * minus DURATION: 90 seconds elapsed with DURATION 60 adds 30.
     */
    private final StringBuilder outgoingStart = new StringBuilder(" company.COMPANYNAME  AS companyname, " +
        "company.COMPANYCODE AS COMPANYCODE," +
        "COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT, " +
        "COUNT(*)                                                              AS COUNT, " +
        "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END)                       AS callCount, " +
        "SUM(oc.DURATION)                                                      AS duration, " +
        "SUM(oc.COST)                                                          AS cost, " +
        "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
        "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, " +
        "SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
        "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, " +
        "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
        "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
        "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 " +
        "AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
        "OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                   AS missedcount, " +
        "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END)                                                   AS answeredinduration, " +
        "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END)                                                   AS unansweredinduration, " +
        "company.COMPANYID                                                     AS companyid " +
        "FROM Outgoingcalls oc WITH (NOLOCK) " +
        "LEFT JOIN Company company ON oc.COMPANYID = company.COMPANYID ");

    /**
     * Incoming counterpart of outgoingStart with alias ic. Its column list and column order must
     * stay equal to the other three ranking fragments, because UNION ALL matches columns by
     * position.
     */
    private final StringBuilder incomingStart = new StringBuilder(" company.COMPANYNAME    AS companyname," +
        " company.COMPANYCODE AS COMPANYCODE," +
        " COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT, " +
        "COUNT(*)                                                              AS COUNT, " +
        "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END)                       AS callCount, " +
        "SUM(ic.DURATION)                                                      AS duration, " +
        "SUM(ic.COST)                                                          AS cost, " +
        "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
        "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, " +
        "SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
        "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, " +
        "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
        "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
        "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 " +
        "AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
        "OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                   AS missedcount, " +
        "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END)                                                   AS answeredinduration, " +
        "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END)                                                   AS unansweredinduration, " +
        "company.COMPANYID                                                     AS companyid " +
        "FROM Incomingcalls ic WITH (NOLOCK) " +
        "LEFT JOIN Company company ON ic.COMPANYID = company.COMPANYID ");

    /**
     * Internal-call ranking select credited to the starting company through STARTERCOMPANYID,
     * counting distinct STARTERUSERID. callCount is fixed at 0 through SUM(CAST(0 AS int)), so the
     * column still exists for the union and adds nothing when comp sums per company.
     */
    private final StringBuilder internalStarterStart = new StringBuilder(" company.COMPANYNAME    AS companyname," +
        " company.COMPANYCODE AS COMPANYCODE," +
        " COUNT(DISTINCT STARTERUSERID) AS                                             UNIQUEPERSONNELCOUNT, " +
        "COUNT(*)                                                                AS COUNT, " +
        "SUM(CAST(0 AS int))                                                     AS callCount, " +
        "SUM(ints.DURATION)                                                      AS duration, " +
        "SUM(ints.COST)                                                          AS cost, " +
        "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
        "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, " +
        "SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
        "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, " +
        "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
        "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
        "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 " +
        "AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
        "OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                     AS missedcount, " +
        "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END)                                                     AS answeredinduration, " +
        "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END)                                                     AS unansweredinduration, " +
        "company.COMPANYID                                                       AS companyid " +
        "FROM Internalcalls ints WITH (NOLOCK) " +
        "LEFT JOIN Company company ON ints.STARTERCOMPANYID = company.COMPANYID ");

    /**
     * Like internalStarterStart but joined on ENDCOMPANYID and counting ENDUSERID. When both
     * fragments are used, one internal call counts once for the starting company and once for the
     * end company.
     */
    private final StringBuilder internalEndStart = new StringBuilder(" company.COMPANYNAME     AS companyname," +
        " company.COMPANYCODE AS COMPANYCODE," +
        " COUNT(DISTINCT ENDUSERID) AS                                             UNIQUEPERSONNELCOUNT, " +
        "COUNT(*)                                                                AS COUNT, " +
        "SUM(CAST(0 AS int))                                                     AS callCount, " +
        "SUM(inte.DURATION)                                                      AS duration, " +
        "SUM(inte.COST)                                                          AS cost, " +
        "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
        "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, " +
        "SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
        "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, " +
        "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
        "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
        "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 " +
        "AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
        "OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                     AS missedcount, " +
        "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END)                                                     AS answeredinduration, " +
        "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END)                                                     AS unansweredinduration, " +
        "company.COMPANYID                                                       AS companyid " +
        "FROM Internalcalls inte WITH (NOLOCK) " +
        "LEFT JOIN Company company ON inte.ENDCOMPANYID = company.COMPANYID ");

    /**
     * Per-bucket select over outgoing calls, used inside derived table c. Unlike outgoingStart it
     * joins Company as c, places companyid fourth and ends with YEAR without a trailing comma. The
     * time distributor then appends comma-led bucket columns, FROM, the where clause and GROUP BY.
     */
    private final StringBuilder outgoingSelect = new StringBuilder(" SELECT c.COMPANYNAME AS companyname, c.COMPANYCODE AS COMPANYCODE," +
        " COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT, " +
        "c.COMPANYID AS companyid, " +
        "count(*) AS COUNT, " +
        "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, " +
        "SUM(oc.DURATION) AS duration, " +
        "SUM(oc.COST) AS cost, " +
        "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
        "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
        "SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
        "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
        "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
        "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
        "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 " +
        "AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
        "OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))" +
        "THEN 1 ELSE 0 END) AS missedcount, " +
        "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS answeredinduration, " +
        "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS unansweredinduration, " +
        "DATEPART(yy, oc.STARTDATETIME) AS YEAR ");

    /**
     * Incoming counterpart with alias ic. Keep its column order identical to the other three
     * select fragments, because the branches of c are joined by position.
     */
    private final StringBuilder incomingSelect = new StringBuilder(" SELECT c.COMPANYNAME AS companyname,c.COMPANYCODE AS COMPANYCODE," +
        " COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT, " +
        "c.COMPANYID AS companyid, " +
        "count(*) AS COUNT, " +
        "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, " +
        "SUM(ic.DURATION) AS duration, " +
        "SUM(ic.COST) AS cost, " +
        "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
        "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
        "SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
        "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
        "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
        "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
        "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 " +
        "AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
        "OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))" +
        "THEN 1 ELSE 0 END) AS missedcount, " +
        "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS answeredinduration, " +
        "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS unansweredinduration, " +
        "DATEPART(yy, ic.STARTDATETIME) AS YEAR ");

    /**
     * Starting-side internal select. callCount is a constant 0 and unique users are counted on
     * STARTERUSERID.
     */
    private final StringBuilder internalStarterSelect = new StringBuilder(" SELECT c.COMPANYNAME AS companyname,c.COMPANYCODE AS COMPANYCODE," +
        " COUNT(DISTINCT STARTERUSERID) AS                                             UNIQUEPERSONNELCOUNT, " +
        "c.COMPANYID AS companyid, " +
        "count(*) AS COUNT, " +
        "SUM(CAST( 0 AS int)) AS callCount, " +
        "SUM(ints.DURATION) AS duration, " +
        "SUM(ints.COST) AS cost, " +
        "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
        "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
        "SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
        "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
        "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
        "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
        "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 " +
        "AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
        "OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))" +
        "THEN 1 ELSE 0 END) AS missedcount, " +
        "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS answeredinduration, " +
        "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS unansweredinduration, " +
        "DATEPART(yy, ints.STARTDATETIME) AS YEAR ");

    /**
     * Ending-side internal select, counting ENDUSERID. internalEndFrom joins it to Company on
     * ENDCOMPANYID.
     */
    private final StringBuilder internalEndSelect = new StringBuilder(" SELECT c.COMPANYNAME AS companyname,c.COMPANYCODE AS COMPANYCODE," +
        " COUNT(DISTINCT ENDUSERID) AS                                             UNIQUEPERSONNELCOUNT, " +
        "c.COMPANYID AS companyid, " +
        "count(*) AS COUNT, " +
        "SUM(CAST( 0 AS int)) AS callCount, " +
        "SUM(inte.DURATION) AS duration, " +
        "SUM(inte.COST) AS cost, " +
        "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
        "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
        "SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
        "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
        "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
        "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
        "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 " +
        "AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
        "OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))" +
        "THEN 1 ELSE 0 END) AS missedcount, " +
        "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS answeredinduration, " +
        "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS unansweredinduration, " +
        "DATEPART(yy, inte.STARTDATETIME) AS YEAR ");

    /**
     * Start of the outer query and of the top-five ranking block. It opens three levels: the IN
     * subquery; the derived table com, which sums per-company totals across call tables and keeps
     * TOP 5; and the derived table comp, which the builders fill with per-table TOP 5 selects. The
     * ORDER BY that makes TOP 5 keep the largest values is appended by each builder and is not
     * held here.
     */
    private final StringBuilder combineStart = new StringBuilder("SELECT DISTINCT companyname,COMPANYCODE, (CASE WHEN companyid IN " +
        "(SELECT com.companyid FROM (SELECT TOP 5 comp.companyname          AS companyname, " +
        "SUM(comp.count)           AS COUNT, " +
        "SUM(comp.callCount)       AS callCount, " +
        "SUM(comp.duration)        AS duration, " +
        "SUM(comp.cost)            AS cost, " +
        "SUM(answeredcount)        AS answeredcount, " +
        "SUM(unansweredcount)      AS unansweredcount, " +
        "SUM(notansweredcount)      AS notansweredcount, " +
        "SUM(shortansweredcount)   AS shortansweredcount, " +
        "SUM(isfault)              AS isfault, " +
        "SUM(bcount)               AS bcount, " +
        "SUM(missedcount)          AS missedcount, " +
        "SUM(answeredinduration)   AS answeredinduration, " +
        "SUM(unansweredinduration) AS unansweredinduration, " +
        "SUM(UNIQUEPERSONNELCOUNT) AS UNIQUEPERSONNELCOUNT, " +
        "comp.companyid            AS companyid, " +
        "comp.COMPANYCODE AS COMPANYCODE " +
        "FROM ( ");

    /**
     * Window sums that add every row of c sharing a company name and bucket. :partition is
     * replaced on a copy made by toString().replace, so this field keeps the placeholder for later
     * calls. Rows from different call tables in the same bucket get identical sums, and SELECT
     * DISTINCT then folds them into one. Example: outgoing COUNT 4 and incoming COUNT 6 for one
     * company on one day give two rows with COUNT 10, then one row.
     * UNIQUEPERSONCOUNTBYORGANIZATION comes from the join without being summed.
     */
    private final StringBuilder combineSelect = new StringBuilder(" SUM(COUNT) OVER (PARTITION BY companyname, :partition) COUNT, " +
        "SUM(callCount) OVER (PARTITION BY companyname, :partition)            callCount, " +
        "SUM(duration) OVER (PARTITION BY companyname, :partition)             duration, " +
        "SUM(cost) OVER (PARTITION BY companyname, :partition)                 cost, " +
        "SUM(answeredcount) OVER (PARTITION BY companyname, :partition)        answeredcount, " +
        "SUM(unansweredcount) OVER (PARTITION BY companyname, :partition)      unansweredcount, " +
        "UNIQUEPERSONCOUNTBYORGANIZATION, SUM(notansweredcount) OVER (PARTITION BY companyname, :partition)      notansweredcount, " +
        "SUM(shortansweredcount) OVER (PARTITION BY companyname, :partition)   shortansweredcount, " +
        "SUM(isfault) OVER (PARTITION BY companyname, :partition)              isfault, " +
        "SUM(bcount) OVER (PARTITION BY companyname, :partition)               bcount, " +
        "SUM(missedcount) OVER (PARTITION BY companyname, :partition)          missedcount, " +
        "SUM(answeredinduration) OVER (PARTITION BY companyname, :partition)   answeredinduration, " +
        "SUM(unansweredinduration) OVER (PARTITION BY companyname, :partition) unansweredinduration, " +
        "YEAR ");

    /**
     * Opens derived table c, which holds the union of per-bucket selects. closeCombineSelect
     * closes it.
     */
    private final StringBuilder from = new StringBuilder(" FROM ( ");

    /**
     * Closes c and joins the unique-personnel expression by company id. The LEFT JOIN keeps rows
     * with no match, and getLong reads their NULL count as 0. The value filter from CallListUtil
     * is appended straight after, so it applies to the outer query.
     */
    private final StringBuilder closeCombineSelect = new StringBuilder(" ) c LEFT JOIN uniquePersonnalCountByOrg UC on UC.COMPANYID= c.companyid ");

    /**
     * Each call table groups by year, by its own company id column and by the joined Company
     * columns. The MONTH, DAY, DAYOFWEEK and hours group-by fragments extend this list, and every
     * DATEPART column that is selected must also appear here.
     */
    private final StringBuilder outgoingGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, oc.STARTDATETIME) ,oc.COMPANYID,c.COMPANYID,c.COMPANYNAME,c.COMPANYCODE ");
    private final StringBuilder incomingGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, ic.STARTDATETIME) ,ic.COMPANYID,c.COMPANYID,c.COMPANYNAME,c.COMPANYCODE ");
    private final StringBuilder internalStarterGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, ints.STARTDATETIME) ," +
        "ints.STARTERCOMPANYID,c.COMPANYID,c.COMPANYNAME,c.COMPANYCODE ");
    private final StringBuilder internalEndGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, inte.STARTDATETIME) ,inte.ENDCOMPANYID,c.COMPANYID,c.COMPANYNAME,c.COMPANYCODE ");

    /**
     * Day-of-week group-by entries, appended only in the branch for date types 3 and 4.
     */
    private final StringBuilder outgoingDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, oc.STARTDATETIME)");
    private final StringBuilder incomingDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, ic.STARTDATETIME)");
    private final StringBuilder internalStarterDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, ints.STARTDATETIME)");
    private final StringBuilder internalEndDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, inte.STARTDATETIME)");

    /**
     * Select columns aliased DAYOFWEEK. SQL Server's DATEPART(dw) returns 1 to 7 according to the
     * session's first-day setting, and getCompanyCosts remaps that number.
     */
    private final StringBuilder outgoingSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, oc.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder incomingSelectDayOfWeek = new StringBuilder(", DATEPART(dw, ic.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder internalStarterSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, ints.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder internalEndSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, inte.STARTDATETIME) AS DAYOFWEEK ");

    /**
     * Bucket name listed after the window sums in the outer select. It must match the DAYOFWEEK
     * alias selected in the same branch.
     */
    private final StringBuilder dayOfWeek = new StringBuilder(" ,DAYOFWEEK ");

    /**
     * Month group-by entries, used in the hourly, monthly, day-of-week and daily branches.
     */
    private final StringBuilder outgoingMonthGroupBy = new StringBuilder(", DATEPART(mm, oc.STARTDATETIME)");
    private final StringBuilder incomingMonthGroupBy = new StringBuilder(", DATEPART(mm, ic.STARTDATETIME)");
    private final StringBuilder internalStarterMonthGroupBy = new StringBuilder(", DATEPART(mm, ints.STARTDATETIME)");
    private final StringBuilder internalEndMonthGroupBy = new StringBuilder(", DATEPART(mm, inte.STARTDATETIME)");

    /**
     * Month select columns aliased MONTH, which the hourly, monthly and daily mappers read with
     * getShort.
     */
    private final StringBuilder outgoingSelectMonth = new StringBuilder(" ,DATEPART(mm, oc.STARTDATETIME) AS MONTH ");
    private final StringBuilder incomingSelectMonth = new StringBuilder(", DATEPART(mm, ic.STARTDATETIME) AS MONTH ");
    private final StringBuilder internalStarterSelectMonth = new StringBuilder(" ,DATEPART(mm, ints.STARTDATETIME) AS MONTH ");
    private final StringBuilder internalEndSelectMonth = new StringBuilder(" ,DATEPART(mm, inte.STARTDATETIME) AS MONTH ");

    /**
     * Outer bucket name. c exposes MONTH only when the distributor of the same branch selected it.
     */
    private final StringBuilder month = new StringBuilder(" ,MONTH ");

    /**
     * Day-of-month group-by entries for the hourly, day-of-week and daily branches.
     */
    private final StringBuilder outgoingDayGroupBy = new StringBuilder(", DATEPART(dd, oc.STARTDATETIME)");
    private final StringBuilder incomingDayGroupBy = new StringBuilder(", DATEPART(dd, ic.STARTDATETIME)");
    private final StringBuilder internalStarterDayGroupBy = new StringBuilder(", DATEPART(dd, ints.STARTDATETIME)");
    private final StringBuilder internalEndDayGroupBy = new StringBuilder(", DATEPART(dd, inte.STARTDATETIME)");

    /**
     * Aliased DAY, which the hourly and daily mappers read.
     */
    private final StringBuilder outgoingSelectDay = new StringBuilder(" ,DATEPART(dd, oc.STARTDATETIME) AS DAY ");
    private final StringBuilder incomingSelectDay = new StringBuilder(", DATEPART(dd, ic.STARTDATETIME) AS DAY ");
    private final StringBuilder internalStarterSelectDay = new StringBuilder(" ,DATEPART(dd, ints.STARTDATETIME) AS DAY ");
    private final StringBuilder internalEndSelectDay = new StringBuilder(" ,DATEPART(dd, inte.STARTDATETIME) AS DAY ");

    /**
     * Outer bucket name that matches the DAY alias.
     */
    private final StringBuilder day = new StringBuilder(" ,DAY ");

    /**
     * Hour group-by entries, used only in the hourly branch.
     */
    private final StringBuilder incomingHourGroupBy = new StringBuilder(", DATEPART(hh, ic.STARTDATETIME)");
    private final StringBuilder outgoingHourGroupBy = new StringBuilder(" ,DATEPART(hh, oc.STARTDATETIME) ");
    private final StringBuilder internalStarterHourGroupBy = new StringBuilder(", DATEPART(hh, ints.STARTDATETIME)");
    private final StringBuilder internalEndHourGroupBy = new StringBuilder(", DATEPART(hh, inte.STARTDATETIME)");

    /**
     * Aliased hours in lower case, which is the label the hourly mapper reads.
     */
    private final StringBuilder outgoingSelectHour = new StringBuilder(" ,DATEPART(hh, oc.STARTDATETIME) AS hours ");
    private final StringBuilder incomingSelectHour = new StringBuilder(", DATEPART(hh, ic.STARTDATETIME) AS hours ");
    private final StringBuilder internalStarterSelectHour = new StringBuilder(" ,DATEPART(hh, ints.STARTDATETIME) AS hours ");
    private final StringBuilder internalEndSelectHour = new StringBuilder(" ,DATEPART(hh, inte.STARTDATETIME) AS hours ");

    /**
     * Outer bucket name that matches the hours alias.
     */
    private final StringBuilder hour = new StringBuilder(" ,hours ");

    /**
     * FROM clauses for the per-bucket selects. They join Company as c to match the c columns in
     * the select fragments, and internal calls join on the starting or ending company id.
     */
    private final StringBuilder incomingFrom = new StringBuilder(" FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Company c ON ic.COMPANYID = c.COMPANYID ");
    private final StringBuilder outgoingFrom = new StringBuilder(" FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Company c ON oc.COMPANYID = c.COMPANYID ");
    private final StringBuilder internalStarterFrom = new StringBuilder(" FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Company c ON ints.STARTERCOMPANYID = c.COMPANYID ");
    private final StringBuilder internalEndFrom = new StringBuilder(" FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Company c ON inte.ENDCOMPANYID = c.COMPANYID ");

    /**
     * Orders by the outer select's first two columns, companyname then COMPANYCODE. Rows within
     * one company have no guaranteed order.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY 1 ASC, 2 ASC ");

    /**
     * Returns one entity per company and time bucket. It computes the span for relative date
     * types, builds the query, then runs it with a row mapper whose bucket fields match what the
     * chosen branch selects: YEAR, MONTH, DAY and hours; DAYOFWEEK; YEAR and MONTH; YEAR alone; or
     * YEAR, MONTH and DAY. These conditions must track those in combineCallTableColumns and the
     * time distributors, because reading a column the query lacks makes the ResultSet throw.
     */
    @Override
    public List<BarChartReportEntity> getCompanyCosts(CallListReportNuxtRequest request, String orderKey) {
        // For relative date types the span, not the type number alone, picks the buckets.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Stays 0 for other date types. Every use of minDiff is guarded by isRelativeType, so this
        // 0 never picks a bucket.
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            // Span from minDfiff plus one. For a relative type other than the numbers tested
            // explicitly: up to 1441 gives hourly buckets, 1442 to 44641 falls to the daily
            // branch, 44642 to 527041 gives monthly buckets, and above 527041 gives yearly
            // buckets. Values from 525600 to 527041 pass both the monthly and the yearly test, but
            // the monthly test comes first.
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }
        // Built before the branch so the same text serves every mapper. queryBuilder rejects an
        // unsupported orderKey with IllegalArgumentException before any SQL runs.
        StringBuilder query = queryBuilder(request, orderKey, minDiff, isRelativeType);
        // Hourly branch: date types 1 and 2, or a relative span of at most 1441. Only this mapper
        // reads hours.
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            // No bind values are passed, because orderKey and the busy codes are already written
            // into the SQL text.
            return jdbcTemplate.query(query.toString(), new Object[0], (resultSet, rowNum) -> {
                // A NULL COMPANYNAME, which the LEFT JOIN to Company can produce, leaves name
                // null.
                String name = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
                // getShowUnitCode is a boxed Boolean, and the nonNull check keeps a null from
                // being unboxed. An empty or null COMPANYCODE leaves the name unchanged.
                if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("COMPANYCODE"))) {
                    // Appends the code in parentheses, so name Sales with code S01 becomes Sales
                    // (S01). A null name stays null.
                    name = name != null ? name.concat(" (").concat(resultSet.getString("COMPANYCODE")).concat(")") : null;
                }
                // cost is read as the driver's string form of the summed value. getInt and getLong
                // return 0 for NULL columns. companyId is -1 for companies outside the top five.
                return BarChartReportEntity.builder()
                    .companyId(resultSet.getInt("companyid"))
                    .companyName(name)
                    .count(resultSet.getInt("COUNT"))
                    .callCount(resultSet.getInt("callCount"))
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
                    .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .year(resultSet.getInt("YEAR"))
                    .month(resultSet.getShort("MONTH"))
                    .day(resultSet.getShort("DAY"))
                    .hour(resultSet.getShort("hours"))
                    .build();
            });
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Day-of-week branch for date types 3 and 4. It reads DAYOFWEEK but not MONTH or DAY,
            // although the query selects them too.
            return jdbcTemplate.query(query.toString(), new Object[0], (resultSet, rowNum) -> {
                String name = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
                if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("COMPANYCODE"))) {
                    name = name != null ? name.concat(" (").concat(resultSet.getString("COMPANYCODE")).concat(")") : null;
                }
                return BarChartReportEntity.builder()
                    .companyId(resultSet.getInt("companyid"))
                    .companyName(name)
                    .count(resultSet.getInt("COUNT"))
                    .callCount(resultSet.getInt("callCount"))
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
                    .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .cost(resultSet.getString("cost"))
                    .year(resultSet.getInt("YEAR"))
                    // Day 1 becomes 7, every other day moves down by one
                    .dayOfWeek((short) (resultSet.getShort("DAYOFWEEK") == 1 ? 7 : (resultSet.getShort("DAYOFWEEK") - 1)))
                    .build();
            });
        } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)) {
            // Monthly branch: date type 7, or a relative span above 44641 and up to 527041. It
            // reads YEAR and MONTH.
            return jdbcTemplate.query(query.toString(), new Object[0], (resultSet, rowNum) -> {
                String name = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
                if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("COMPANYCODE"))) {
                    name = name != null ? name.concat(" (").concat(resultSet.getString("COMPANYCODE")).concat(")") : null;
                }
                return BarChartReportEntity.builder()
                    .companyId(resultSet.getInt("companyid"))
                    .companyName(name)
                    .count(resultSet.getInt("COUNT"))
                    .callCount(resultSet.getInt("callCount"))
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
                    .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .cost(resultSet.getString("cost"))
                    .year(resultSet.getInt("YEAR"))
                    .month(resultSet.getShort("MONTH"))
                    .build();
            });
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Yearly branch: date type 8, or a relative span of at least 525600. Spans up to
            // 527041 have already matched the monthly branch, and only YEAR is read.
            return jdbcTemplate.query(query.toString(), new Object[0], (resultSet, rowNum) -> {
                String name = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
                if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("COMPANYCODE"))) {
                    name = name != null ? name.concat(" (").concat(resultSet.getString("COMPANYCODE")).concat(")") : null;
                }
                return BarChartReportEntity.builder()
                    .companyId(resultSet.getInt("companyid"))
                    .companyName(name)
                    .count(resultSet.getInt("COUNT"))
                    .callCount(resultSet.getInt("callCount"))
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
                    .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .cost(resultSet.getString("cost"))
                    .year(resultSet.getInt("YEAR"))
                    .build();
            });
        } else {
            // Daily fallback for every other case, including relative spans from 1442 to 44641. It
            // reads YEAR, MONTH and DAY.
            return jdbcTemplate.query(query.toString(), new Object[0], (resultSet, rowNum) -> {
                String name = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
                if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("COMPANYCODE"))) {
                    name = name != null ? name.concat(" (").concat(resultSet.getString("COMPANYCODE")).concat(")") : null;
                }
                return BarChartReportEntity.builder()
                    .companyId(resultSet.getInt("companyid"))
                    .companyName(name)
                    .count(resultSet.getInt("COUNT"))
                    .callCount(resultSet.getInt("callCount"))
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
                    .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .cost(resultSet.getString("cost"))
                    .year(resultSet.getInt("YEAR"))
                    .month(resultSet.getShort("MONTH"))
                    .day(resultSet.getShort("DAY"))
                    .build();
            });
        }
    }

    private static void checkOrderColumn(String orderKey) {
        if (orderKey == null || !ORDER_COLUMNS.contains(orderKey.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Unsupported order column: " + orderKey);
        }
    }

    /**
     * Builds the full SQL for one request in a new StringBuilder. Each direction branch follows
     * the same order: the unique-personnel expression over the matching call tables, combineStart,
     * a direction-specific builder that fills the ranking block and the union inside c,
     * closeCombineSelect with the value filter, the final ORDER BY, busy-code substitution, and
     * the archive conversion. The order of the appends is what nests the parentheses, so the steps
     * cannot be reordered.
     */
    private StringBuilder queryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType) {
        // Runs first, so an unsupported key fails before the where clauses are built or the
        // properties repository is read.
        checkOrderColumn(orderKey);
        // One where-clause text per call table. The same text is reused by the unique-personnel
        // expression, the ranking block and the bucket selects, so all three see the same calls.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        // Internal calls are added only when the request asks for them and ReportHelper also
        // allows them for this entry.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // Read on every build. The value replaces each :busyCode marker as raw text inside IN ( ),
        // so it must be a list the database can parse there.
        String busyCode = propertiesRepository.findByKey("BusyCauseCodes").getValue();
        StringBuilder query = new StringBuilder();
        // Direction 1 uses outgoing calls, direction 2 incoming calls, and any other value both.
        // Each option can also include internal calls.
        switch (request.getDirection()) {
            case OUTGOING: {
                // When the with-data text exists it opens the WITH list and the comma-led variant
                // follows it. Otherwise the variant with its own WITH is used.
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                // Outgoing calls feed the unique-personnel expression through the same outgoing
                // where clause that the report body uses.
                query.append(uniquePersonnalOutgoing)
                    .append(clauses.getOutgoing())
                    .append(uniquePersonnalCountGroupBy);
                // Internal calls count on their starting side here, as in
                // internalStarterOutgoingQueryBuilder. UNION ALL takes column names from the first
                // branch, so STARTERUSERID and STARTERCOMPANYID arrive as USERID and COMPANYID for
                // the outer count.
                if (includeInternal) {
                    query.append(union)
                        .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERCOMPANYID FROM ")
                        .append(uniquePersonnalInternalStart)
                        .append(clauses.getInternalStarter())
                        .append("GROUP BY STARTERUSERID, STARTERCOMPANYID,ANSWERCODE ");
                }
                // Closes the expression and opens the outer select and ranking block, which the
                // builder below completes.
                query.append(uniquePersonnalCountFinal)
                    .append(combineStart);
                // The internal variant adds starting-side rows to both the ranking union and the
                // bucket union, and delegates to outgoingQueryBuilder for the outgoing parts.
                if (includeInternal) {
                    internalStarterOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                } else {
                    outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                // Closes c only after the builder has appended every union branch. The value
                // filter then applies to the combined rows.
                query.append(closeCombineSelect)
                    .append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));
                query.append(orderBy);
                // The marker is replaced after all fragments are appended, so every :busyCode in
                // the ranking and bucket selects is covered. A marker appended after this point
                // would reach the database unreplaced.
                query = new StringBuilder(query.toString().replace(":busyCode",busyCode));
                // Receives the query with the busy codes already written in, and its result
                // replaces query.
                query = utility.turnQueryIntoArchive(query, request);
                break;
            }
            // Mirrors the outgoing branch with incoming calls. For internal calls it uses the
            // ending side, ENDUSERID and ENDCOMPANYID, which the union renames to USERID and
            // COMPANYID.
            case INCOMING: {
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                query.append(uniquePersonnalIncoming)
                    .append(clauses.getIncoming())
                    .append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    query.append(union)
                        .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDCOMPANYID FROM ")
                        .append(uniquePersonnalInternalEnd)
                        .append(clauses.getInternalEnd())
                        .append("GROUP BY ENDUSERID, ENDCOMPANYID,ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal)
                    .append(combineStart);
                if (includeInternal) {
                    internalEndIncomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                } else {
                    incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                query.append(closeCombineSelect)
                    .append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));
                query.append(orderBy);
                query = new StringBuilder(query.toString().replace(":busyCode",busyCode));
                query = utility.turnQueryIntoArchive(query, request);
                break;
            }
            // Combines incoming and outgoing calls, plus both internal sides when includeInternal
            // is true.
            default: {
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                // Incoming rows come first, so their USERID and COMPANYID names label the whole
                // union. A user who answers calls in both directions for one company still counts
                // once: user 7 with 3 answered incoming and 2 answered outgoing calls in company
                // 12 adds 1.
                query.append(uniquePersonnalIncoming)
                    .append(clauses.getIncoming())
                    .append(uniquePersonnalCountGroupBy)
                    .append(union)
                    .append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, COMPANYID FROM ")
                    .append(uniquePersonnalOutgoing)
                    .append(clauses.getOutgoing())
                    .append(uniquePersonnalCountGroupBy);
                // Both internal sides are added, so a user is counted for the starting company
                // and, separately, for the end company.
                if (includeInternal) {
                    query.append(union)
                        .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERCOMPANYID FROM ")
                        .append(uniquePersonnalInternalStart)
                        .append(clauses.getInternalStarter())
                        .append("GROUP BY STARTERUSERID, STARTERCOMPANYID,ANSWERCODE ");
                    query.append(union)
                        .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDCOMPANYID FROM ")
                        .append(uniquePersonnalInternalEnd)
                        .append(clauses.getInternalEnd())
                        .append("GROUP BY ENDUSERID, ENDCOMPANYID,ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal)
                    .append(combineStart);
                if (includeInternal) {
                    // With internal calls, up to four per-table top-five lists (20 rows) feed comp
                    // before it is cut back to five companies.
                    incomingOutgoingInternalQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                } else {
                    incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                query.append(closeCombineSelect)
                    .append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));
                query.append(orderBy);
                query = new StringBuilder(query.toString().replace(":busyCode",busyCode));
                query = utility.turnQueryIntoArchive(query, request);
                break;
            }
        }
        // Logged at debug level after the archive conversion, so the text shown is the text that
        // runs.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Appends the window-sum columns with :partition filled in, followed by the bucket names that
     * derived table c exposes. Partitions are companyname plus YEAR, MONTH, DAY and hours, MONTH
     * and YEAR, DAYOFWEEK, YEAR, or YEAR, MONTH and DAY, depending on the branch. The names must
     * match the aliases the time
     * distributors select in the same branch.
     */
    private void combineCallTableColumns(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType, StringBuilder query) {
        // Hourly branch: partitions by year, month, day and hour, and lists MONTH, DAY and hours
        // after YEAR to match the columns the time distributors add.
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY,hours"))
                .append(month)
                .append(day)
                .append(hour);
        } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)) {
            // Monthly branch. It is tested before the day-of-week branch, both here and in the
            // time distributors.
            query.append(combineSelect.toString().replace(":partition", "MONTH,YEAR"))
                .append(month);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Day-of-week branch: partitions only by companyname and DAYOFWEEK, so each sum adds
            // every row of c with that weekday across years, months and days. MONTH and DAY are
            // still listed, so rows that differ in them are not folded by DISTINCT and can carry
            // the same weekday totals.
            query.append(combineSelect.toString().replace(":partition", "DAYOFWEEK"))
                .append(month)
                .append(day)
                .append(dayOfWeek);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Yearly branch: partitions by YEAR, which combineSelect already lists, so no extra
            // bucket name is appended.
            query.append(combineSelect.toString().replace(":partition", "YEAR"))
                .append("");
        } else {
            // Daily fallback: partitions by year, month and day.
            query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY"))
                .append(month)
                .append(day);
        }
    }

    /**
     * Completes the ranking block and the bucket union for outgoing calls. It writes the outgoing
     * TOP 5 select, closes comp, ranks the merged rows again, closes com and the CASE, adds the
     * window-sum columns, opens c and writes the outgoing per-bucket select. Callers that first
     * write their own comp branches get those branches into the same union.
     */
    private void outgoingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType,
                                      CallReportWhereClauses clauses, StringBuilder query) {
        // The prefix is needed because outgoingStart has no SELECT keyword.
        query.append("SELECT TOP 5 ");
        query.append(outgoingStart)
            .append(clauses.getOutgoing())
            .append(subQueryGroupBy);
        // This ORDER BY decides which five outgoing companies become candidates. With orderKey
        // cost, for example, they are the five with the highest summed cost.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        // Closes comp. Anything another builder appended before this call is part of the same
        // union.
        query.append(subSubQueryOrder);
        // Ranks the per-company sums again by the same key, so the final five are the largest
        // among all candidates.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subQueryOrder);
        // Orders the com list by the key and closes the CASE through subQueryAfterOrder.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
        // The window-sum columns and bucket names must come before FROM ( so that they belong to
        // the outer select list.
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        // Opens c and starts its first branch.
        query.append(from)
            .append(outgoingSelect);
        // Adds the bucket columns, FROM, the outgoing where clause and GROUP BY. Callers may
        // append more UNION ALL branches after this returns, before closeCombineSelect.
        outgoingTimeDistributor(request,minDiff,isRelativeType,clauses,query);
    }

    /**
     * Same structure as outgoingQueryBuilder over incoming calls, using the ic fragments and the
     * incoming where clause.
     */
    private void incomingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType,
                                      CallReportWhereClauses clauses, StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(incomingStart)
            .append(clauses.getIncoming())
            .append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subSubQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        query.append(from)
            .append(incomingSelect);
        incomingTimeDistributor(request,minDiff,isRelativeType,clauses,query);
    }

    /**
     * Outgoing report with internal calls on the starting side. The internal TOP 5 select is
     * written first and joined by UNION ALL to the one that outgoingQueryBuilder opens, so both
     * sit inside comp. After that call c is still open, so the internal per-bucket select becomes
     * a further union branch there.
     */
    private void internalStarterOutgoingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType,
                                                     CallReportWhereClauses clauses, StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(internalStarterStart)
            .append(clauses.getInternalStarter())
            .append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        // The union keyword must come before outgoingQueryBuilder, whose first output is the next
        // SELECT TOP 5.
        query.append(union);
        outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        // Appended after outgoingQueryBuilder returns and leaves c open, so this branch joins the
        // per-bucket union and not the ranking union.
        query.append(union)
            .append(internalStarterSelect);
        internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Incoming counterpart: internal calls on the ending side are combined with incoming calls in
     * both unions, in the same order as internalStarterOutgoingQueryBuilder.
     */
    private void internalEndIncomingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType,
                                                 CallReportWhereClauses clauses, StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(internalEndStart)
            .append(clauses.getInternalEnd())
            .append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(union);
        incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        query.append(union)
            .append(internalEndSelect);
        internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Both directions. The incoming and outgoing top-five lists are joined inside comp, so comp
     * holds up to ten rows before it regroups per company, and c holds outgoing rows followed by
     * incoming rows. The outgoing steps are written here directly, with the incoming select placed
     * before them inside comp.
     */
    private void incomingOutgoingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType,
                                              CallReportWhereClauses clauses, StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(incomingStart)
            .append(clauses.getIncoming())
            .append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        // Joins the incoming top-five list to the outgoing one inside comp.
        query.append(union);
        query.append("SELECT TOP 5 ");
        query.append(outgoingStart)
            .append(clauses.getOutgoing())
            .append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        // From here the text matches outgoingQueryBuilder: close comp, rank again, then close com
        // and the CASE.
        query.append(subSubQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        query.append(from)
            .append(outgoingSelect);
        outgoingTimeDistributor(request,minDiff,isRelativeType,clauses,query);
        // Incoming per-bucket rows join c after the outgoing ones, and combineSelect adds both for
        // the same company and bucket.
        query.append(union)
            .append(incomingSelect);
        incomingTimeDistributor(request,minDiff,isRelativeType,clauses,query);
    }

    /**
     * Both directions plus both internal sides. The starting-side and ending-side TOP 5 selects
     * come first. incomingOutgoingQueryBuilder then adds the incoming and outgoing selects and
     * closes comp, and the two internal per-bucket selects are appended after it while c is still
     * open.
     */
    private void incomingOutgoingInternalQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType,
                                                      CallReportWhereClauses clauses, StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(internalStarterStart)
            .append(clauses.getInternalStarter())
            .append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(union);
        query.append("SELECT TOP 5 ");
        query.append(internalEndStart)
            .append(clauses.getInternalEnd())
            .append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(union);
        // Must follow the union keyword just written. It continues the comp union with the
        // incoming and outgoing selects.
        incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        // Starting-side internal rows enter the bucket union, credited to the starting company.
        query.append(union)
            .append(internalStarterSelect);
        internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
        // Ending-side internal rows follow, credited to the end company.
        query.append(union)
            .append(internalEndSelect);
        internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Finishes one outgoing per-bucket select. It adds the DATEPART columns for the chosen bucket,
     * then FROM, the outgoing where clause, the base GROUP BY and the matching DATEPART group-by
     * entries. The column order must equal that of the other distributors, because their selects
     * are joined by UNION ALL.
     */
    private void outgoingTimeDistributor(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType,
                                         CallReportWhereClauses clauses, StringBuilder query) {
        // Hourly: month, day and hour columns, in that order.
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            query.append(outgoingSelectMonth)
                .append(outgoingSelectDay)
                .append(outgoingSelectHour)
                .append(outgoingFrom)
                .append(clauses.getOutgoing())
                .append(outgoingGroupBy)
                .append(outgoingMonthGroupBy)
                .append(outgoingDayGroupBy)
                .append(outgoingHourGroupBy);
        } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)) {
            // Monthly: month only.
            query.append(outgoingSelectMonth)
                .append(outgoingFrom)
                .append(clauses.getOutgoing())
                .append(outgoingGroupBy)
                .append(outgoingMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Day of week: month, day and DAYOFWEEK.
            query.append(outgoingSelectMonth)
                .append(outgoingSelectDay)
                .append(outgoingSelectDayOfWeek)
                .append(outgoingFrom)
                .append(clauses.getOutgoing())
                .append(outgoingGroupBy)
                .append(outgoingMonthGroupBy)
                .append(outgoingDayGroupBy)
                .append(outgoingDayOfWeekGroupBy);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Yearly: outgoingSelect already ends with YEAR, so only FROM, the where clause and
            // the base GROUP BY are added.
            query.append(outgoingFrom)
                .append(clauses.getOutgoing())
                .append(outgoingGroupBy);
        } else {
            // Daily fallback: month and day.
            query.append(outgoingSelectMonth)
                .append(outgoingSelectDay)
                .append(outgoingFrom)
                .append(clauses.getOutgoing())
                .append(outgoingGroupBy)
                .append(outgoingMonthGroupBy)
                .append(outgoingDayGroupBy);
        }
    }

    /**
     * Incoming copy of outgoingTimeDistributor using the ic fragments. Its branch order and column
     * order must stay the same as in the other three distributors.
     */
    private void incomingTimeDistributor(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType,
                                         CallReportWhereClauses clauses, StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            query.append(incomingSelectMonth)
                .append(incomingSelectDay)
                .append(incomingSelectHour)
                .append(incomingFrom)
                .append(clauses.getIncoming())
                .append(incomingGroupBy)
                .append(incomingMonthGroupBy)
                .append(incomingDayGroupBy)
                .append(incomingHourGroupBy);
        } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)) {
            query.append(incomingSelectMonth)
                .append(incomingFrom)
                .append(clauses.getIncoming())
                .append(incomingGroupBy)
                .append(incomingMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            query.append(incomingSelectMonth)
                .append(incomingSelectDay)
                .append(incomingSelectDayOfWeek)
                .append(incomingFrom)
                .append(clauses.getIncoming())
                .append(incomingGroupBy)
                .append(incomingMonthGroupBy)
                .append(incomingDayGroupBy)
                .append(incomingDayOfWeekGroupBy);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            query.append(incomingFrom)
                .append(clauses.getIncoming())
                .append(incomingGroupBy);
        } else {
            query.append(incomingSelectMonth)
                .append(incomingSelectDay)
                .append(incomingFrom)
                .append(clauses.getIncoming())
                .append(incomingGroupBy)
                .append(incomingMonthGroupBy)
                .append(incomingDayGroupBy);
        }
    }

    /**
     * Starting-side internal copy, using ints and clauses.getInternalStarter().
     */
    private void internalStarterTimeDistributor(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType,
                                                CallReportWhereClauses clauses, StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            query.append(internalStarterSelectMonth)
                .append(internalStarterSelectDay)
                .append(internalStarterSelectHour)
                .append(internalStarterFrom)
                .append(clauses.getInternalStarter())
                .append(internalStarterGroupBy)
                .append(internalStarterMonthGroupBy)
                .append(internalStarterDayGroupBy)
                .append(internalStarterHourGroupBy);
        } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)) {
            query.append(internalStarterSelectMonth)
                .append(internalStarterFrom)
                .append(clauses.getInternalStarter())
                .append(internalStarterGroupBy)
                .append(internalStarterMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            query.append(internalStarterSelectMonth)
                .append(internalStarterSelectDay)
                .append(internalStarterSelectDayOfWeek)
                .append(internalStarterFrom)
                .append(clauses.getInternalStarter())
                .append(internalStarterGroupBy)
                .append(internalStarterMonthGroupBy)
                .append(internalStarterDayGroupBy)
                .append(internalStarterDayOfWeekGroupBy);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            query.append(internalStarterFrom)
                .append(clauses.getInternalStarter())
                .append(internalStarterGroupBy);
        } else {
            query.append(internalStarterSelectMonth)
                .append(internalStarterSelectDay)
                .append(internalStarterFrom)
                .append(clauses.getInternalStarter())
                .append(internalStarterGroupBy)
                .append(internalStarterMonthGroupBy)
                .append(internalStarterDayGroupBy);
        }
    }

    /**
     * Ending-side internal copy, using inte and clauses.getInternalEnd().
     */
    private void internalEndTimeDistributor(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType,
                                            CallReportWhereClauses clauses, StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            query.append(internalEndSelectMonth)
                .append(internalEndSelectDay)
                .append(internalEndSelectHour)
                .append(internalEndFrom)
                .append(clauses.getInternalEnd())
                .append(internalEndGroupBy)
                .append(internalEndMonthGroupBy)
                .append(internalEndDayGroupBy)
                .append(internalEndHourGroupBy);
        } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)) {
            query.append(internalEndSelectMonth)
                .append(internalEndFrom)
                .append(clauses.getInternalEnd())
                .append(internalEndGroupBy)
                .append(internalEndMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            query.append(internalEndSelectMonth)
                .append(internalEndSelectDay)
                .append(internalEndSelectDayOfWeek)
                .append(internalEndFrom)
                .append(clauses.getInternalEnd())
                .append(internalEndGroupBy)
                .append(internalEndMonthGroupBy)
                .append(internalEndDayGroupBy)
                .append(internalEndDayOfWeekGroupBy);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            query.append(internalEndFrom)
                .append(clauses.getInternalEnd())
                .append(internalEndGroupBy);
        } else {
            query.append(internalEndSelectMonth)
                .append(internalEndSelectDay)
                .append(internalEndFrom)
                .append(clauses.getInternalEnd())
                .append(internalEndGroupBy)
                .append(internalEndMonthGroupBy)
                .append(internalEndDayGroupBy);
        }
    }

    /**
     * Spring injects the four collaborators here. These fields are assigned only in this
     * constructor.
     */
    public CompanyBarReportNuxtRepository(final DateTimeUtility dateTimeUtility, final IPropertiesRepository propertiesRepository,
                                          final ReportUtility utility, final JdbcTemplate jdbcTemplate)  {
        this.dateTimeUtility = dateTimeUtility;
        this.propertiesRepository = propertiesRepository;
        this.utility = utility;
        this.jdbcTemplate = jdbcTemplate;
    }
}
