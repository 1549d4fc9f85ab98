/*
 * Builds one SQL Server statement that sums call measures per company and per request-chosen
 * detail, runs it, and maps every row to a BarChartReportEntity. Rows are bucketed by year and,
 * depending on the granularity, also by month, day, day of week or hour. getCompanyCosts picks the
 * granularity, and queryBuilder assembles the text from StringBuilder templates held in fields.
 * Per-direction helpers and time distributors append the outgoing, incoming and internal branches
 * joined by UNION ALL. Every granularity test must agree across all these methods, because the
 * mapper reads exactly the columns the builders add.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarBreakdownReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean, so by default one instance serves every request and the StringBuilder
 * template fields below are shared. The code only reads them, through append or
 * toString().replace, both of which copy their text. A call such as template.append(...) or
 * setLength on a field would change every later query built by this bean.
 */
@Repository
public class CompanyBarBreakdownReportRepository implements ICompanyBarBreakdownReportRepository, LoggerSupport {
    
    /**
     * Used only in getCompanyCosts. The value minDfiff returns for the request's start and end,
     * plus one, picks the granularity for relative date types.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Queried on every build for the BusyCauseCodes property. Its value is pasted verbatim in
     * place of each :busyCode placeholder.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * Supplies turnQueryIntoArchive. Its return value replaces the built text before that text is
     * logged and executed.
     */
    private ReportUtility utility;

    /**
     * Values of request.getDirection() handled by the switch in queryBuilder: 1 builds the
     * outgoing-only statement and 2 the incoming-only one. Any other value falls into the default
     * branch, which combines incoming and outgoing calls.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Whitelist for orderKey, which is pasted into the ORDER BY of every TOP 5 candidate select
     * and of the two top-five levels above them. Each entry is an alias produced both by the
     * *Start templates and by the aggregate list in combineStart, so every level can sort by it. A
     * new entry needs that alias at all levels, or the database rejects the ORDER BY.
     */
    private static final List<String> ORDER_COLUMNS = Arrays.asList("DETAIL", "UNIQUEPERSONNELCOUNT", "COUNT",
            "callCount", "duration", "cost", "answeredcount", "unansweredcount", "notansweredcount",
            "shortansweredcount", "isfault", "bcount", "missedcount", "answeredinduration",
            "unansweredinduration", "companyid");

    /**
     * Executes the finished text with an empty argument array, so JDBC binds no parameters and
     * every value is already inside the SQL.
     */
    private JdbcTemplate jdbcTemplate;



    /**
     * UNION ALL keeps identical rows from different branches instead of removing them. Every
     * branch joined with it must have the same number and order of columns, because columns are
     * paired by position.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Opens the CTE uniquePersonnalCountByOrg with WITH when the filter clauses supply no CTE text
     * of their own. The inner CASE turns the user id into NULL for any call whose ANSWERCODE is
     * not 10, and COUNT(DISTINCT) ignores NULLs. The CTE therefore counts, per company, the
     * distinct users with at least one code-10 call. Example: user A with one code-10 call and one
     * code-20 call in company 7 yields rows (A,7) and (NULL,7), so the count is 1.
     */
    private final StringBuilder uniquePersonnalCount = new StringBuilder(" WITH uniquePersonnalCountByOrg AS  " +
            "(SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, COMPANYID " +
            "FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID,COMPANYID FROM ");

    /**
     * Same CTE as uniquePersonnalCount but starting with a comma. It is used when
     * clauses.getWithData() is non-empty, so it chains onto the CTE list that text opens instead
     * of starting a second WITH. The result parses only if that text ends inside an open WITH
     * list.
     */
    private final StringBuilder uniquePersonnalCountWithData = new StringBuilder(" ,uniquePersonnalCountByOrg AS  " +
            "(SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, COMPANYID " +
            "FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID,COMPANYID FROM ");

    /**
     * FROM fragments for the CTE's sources. Their aliases ic, oc, inte and ints are the same
     * aliases the main templates use for those tables, and each is followed directly by that
     * table's where clause.
     */
    private final StringBuilder uniquePersonnalIncoming = new StringBuilder(" Incomingcalls ic ");

    private final StringBuilder uniquePersonnalOutgoing = new StringBuilder(" Outgoingcalls oc ");

    private final StringBuilder uniquePersonnalInternalEnd = new StringBuilder(" Internalcalls inte ");

    private final StringBuilder uniquePersonnalInternalStart = new StringBuilder(" Internalcalls ints ");

    /**
     * Reduces the CTE's source rows to one per company, user and answer code before the outer
     * distinct count runs. The counts do not change, but fewer rows reach COUNT(DISTINCT).
     */
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY COMPANYID,USERID, " +
            "ANSWERCODE ");

    /**
     * Closes derived table B, groups the distinct-user count by COMPANYID and ends the CTE
     * definition. combineStart must follow directly, because a CTE has to be followed by the
     * statement that uses it.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B group by COMPANYID) ");
                                  

    /**
     * Groups each TOP 5 candidate select by company. CallListUtil's detail-specific group-by is
     * appended right after it, so candidate rows are per company and detail.
     */
    private final StringBuilder subQueryGroupBy = new StringBuilder(" GROUP BY company.COMPANYID ");

    /**
     * Closes the candidate union as derived table comp and groups it by DETAIL and companyid. This
     * grouping matches the aggregate list in combineStart, so those SUMs are per detail and
     * company.
     */
    private final StringBuilder subSubQueryOrder = new StringBuilder(") comp " +
            "GROUP BY DETAIL,companyid ");

    /**
     * Closes the second top-five level as derived table com. The enclosing IN subquery takes only
     * DETAIL from it.
     */
    private final StringBuilder subQueryOrder = new StringBuilder(" )com ");

    /**
     * OFFSET 0 ROWS lets the preceding ORDER BY stand inside the IN subquery; SQL Server rejects
     * ORDER BY in a subquery without TOP, OFFSET or FOR XML. The rest ends the CASE. A DETAIL
     * found in the top-five list keeps its text. Any other value becomes 'Other', including NULL,
     * whose IN test is unknown.
     */
    private final StringBuilder subQueryAfterOrder = new StringBuilder(" OFFSET 0 ROWS " +
            ") THEN DETAIL ELSE 'Other' END) AS DETAIL,");

    /**
     * Outgoing candidate select for the top-five search, producing one row per company and detail.
     * Its column order must match incomingStart, internalStarterStart and internalEndStart,
     * because they are unioned by position. Example of the time sums: an answered call from
     * 10:00:00 to 10:02:30 with DURATION 120 adds 150 - 120 = 30 to answeredinduration.
     */
    private final StringBuilder outgoingStart = new StringBuilder(" :detail AS DETAIL, " +

            "COUNT(DISTINCT oc.USERID) AS  " +
            "                                           " +
            "UNIQUEPERSONNELCOUNT, " +

            "COUNT(*)                                " +
            "                                                " +
            "AS COUNT, " +

            "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END)              " +
            "         AS callCount, " +

            "SUM(oc.DURATION)                                               " +
            "                   AS duration, " +

            "SUM(oc.COST)                                                   " +
            "                   AS cost, " +

            "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)          " +
            "                  AS answeredcount, " +

            "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)         " +
            "                 AS unansweredcount, " +

            "SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +

            "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)         " +
            "                 AS shortansweredcount, " +

            "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)              " +
            "              AS isfault, " +

            "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +

            "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)               " +
            "                    AS missedcount, " +

            "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END)  " +
            "                 AS answeredinduration, " +

            "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END)  " +
            "AS unansweredinduration, company.COMPANYID " +
            "                                                 AS companyid " +
            "FROM Outgoingcalls oc WITH (NOLOCK)" +
            " LEFT JOIN Company company ON oc.COMPANYID = company.COMPANYID ");

    /**
     * Incoming counterpart of outgoingStart, with the same column list and order, reading
     * Incomingcalls through alias ic. A column added to one candidate template must be added to
     * all four at the same position.
     */
    private final StringBuilder incomingStart = new StringBuilder(" :detail AS DETAIL, " +
            "COUNT(DISTINCT ic.USERID) AS  " +
            "                                           " +
            "UNIQUEPERSONNELCOUNT, " +

            "COUNT(*)                                " +
            "                                                " +
            "AS COUNT, " +

            "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END)              " +
            "         AS callCount, " +

            "SUM(ic.DURATION)                                               " +
            "                   AS duration, " +

            "SUM(ic.COST)                                                   " +
            "                   AS cost, " +

            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)          " +
            "                  AS answeredcount, " +

            "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)         " +
            "                 AS unansweredcount, " +

            "SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +

            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)         " +
            "                 AS shortansweredcount, " +

            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)              " +
            "              AS isfault, " +

            "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +

            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)               " +
            "                    AS missedcount, " +

            "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END)  " +
            "                 AS answeredinduration, " +

            "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END)  " +
            "                 AS unansweredinduration, company.COMPANYID  " +
            "                                                 AS companyid " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN Company company ON ic.COMPANYID = company.COMPANYID ");

    /**
     * Candidate select for internal calls counted on the starting side. It joins Company on
     * STARTERCOMPANYID and counts distinct STARTERUSERID. callCount is SUM(CAST(0 AS int)), which
     * is always 0 and keeps the column count and type aligned with the external templates in the
     * union.
     */
    private final StringBuilder internalStarterStart = new StringBuilder("  :detail AS DETAIL, " +
            "COUNT(DISTINCT STARTERUSERID) AS  " +
            "                                           " +
            "UNIQUEPERSONNELCOUNT, " +

            "COUNT(*)                                " +
            "                                                " +
            "AS COUNT, " +

            "SUM(CAST(0 AS int))                                      " +
            "        AS callCount, " +

            "SUM(ints.DURATION)                                               " +
            "                   AS duration, " +

            "SUM(ints.COST)                                                   " +
            "                   AS cost, " +

            "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)          " +
            "                  AS answeredcount, " +

            "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)         " +
            "                 AS unansweredcount, " +

            "SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +

            "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)         " +
            "                 AS shortansweredcount, " +

            "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)              " +
            "              AS isfault, " +

            "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +

            "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                 " +
            "                  AS missedcount, " +

            "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END)  " +
            "                   AS answeredinduration, " +

            "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END)  " +
            "                   AS unansweredinduration, " +
            "company.COMPANYID  " +
            "                                                 AS companyid " +
            "FROM Internalcalls ints WITH (NOLOCK) " +
            "LEFT JOIN Company company ON ints.STARTERCOMPANYID = company.COMPANYID ");

    /**
     * Candidate select for internal calls counted on the receiving side. It joins Company on
     * ENDCOMPANYID and counts distinct ENDUSERID, with callCount likewise fixed to 0.
     */
    private final StringBuilder internalEndStart = new StringBuilder(" :detail AS DETAIL, " +
            "COUNT(DISTINCT ENDUSERID) AS  " +
            "                                           " +
            "UNIQUEPERSONNELCOUNT, " +

            "COUNT(*)                                " +
            "                                                " +
            "AS COUNT, " +

            "SUM(CAST(0 AS int))                                      " +
            "        AS callCount, " +

            "SUM(inte.DURATION)                                               " +
            "                   AS duration, " +

            "SUM(inte.COST)                                                   " +
            "                   AS cost, " +

            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)          " +
            "                  AS answeredcount, " +

            "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)         " +
            "                 AS unansweredcount, " +

            "SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +

            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)         " +
            "                 AS shortansweredcount, " +

            "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)              " +
            "              AS isfault, " +

            "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +

            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                 " +
            "                  AS missedcount, " +

            "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END)  " +
            "                   AS answeredinduration, " +

            "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END)  " +
            "                   AS unansweredinduration, " +
            "company.COMPANYID " +
            "                                                 AS companyid " +
            "FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN Company company ON inte.ENDCOMPANYID = company.COMPANYID ");

    /**
     * Middle layer of the main query: it repeats every column of the unioned data rows and adds
     * window totals named sum<column> per company and time bucket. sumOfColumns replaces
     * :partition with the same time columns that combineCallTableColumns uses, for example
     * YEAR,MONTH,DAY,hours in the hourly case. Window sums keep every row, each carrying its
     * company's totals. The trailing FROM ( is filled by the data selects.
     */
    private final StringBuilder sumOfColumns = new StringBuilder(

           " SELECT * ,SUM(COUNT) " +
            "OVER (PARTITION BY COMPANYID, :partition) sumCOUNT, " +

            "SUM(callCount) " +
            "OVER (PARTITION BY COMPANYID, :partition)            sumcallCount,  " +

            "SUM(duration) " +
            "OVER (PARTITION BY COMPANYID, :partition)             sumduration, " +

            "SUM(cost) " +
            "OVER (PARTITION BY COMPANYID, :partition)  sumcost, " +

            "SUM(answeredcount) " +
                    "OVER (PARTITION BY COMPANYID, :partition)        sumansweredcount, " +

            "SUM(unansweredcount) " +
                    "OVER (PARTITION BY COMPANYID, :partition)      sumunansweredcount, " +

            "SUM(notansweredcount) " +
                    "OVER (PARTITION BY COMPANYID, :partition)     sumnotansweredcount, " +

            "SUM(shortansweredcount) " +
                    "OVER (PARTITION BY COMPANYID, :partition)   sumshortansweredcount, " +

            "SUM(isfault) " +
                    "OVER (PARTITION BY COMPANYID, :partition)              sumisfault, " +

            "SUM(bcount) " +
                    "OVER (PARTITION BY COMPANYID, :partition) sumbcount, " +

            "SUM(missedcount) " +
                    "OVER (PARTITION BY COMPANYID, :partition)          summissedcount, " +

            "SUM(answeredinduration) " +
                    "OVER (PARTITION BY COMPANYID, :partition)   sumansweredinduration, " +

            "SUM(unansweredinduration) " +
                    "OVER (PARTITION BY COMPANYID, :partition) sumunansweredinduration " +

            "FROM ( "
    );

    /**
     * Outgoing data select per detail and company, always bucketed by the start year as YEAR. The
     * time distributor appends the finer time columns, FROM, where clause and GROUP BY. Here
     * companyid is the third column, unlike in the *Start templates. All four *Select templates
     * must keep this same order, because they are unioned by position.
     */
    private final StringBuilder outgoingSelect = new StringBuilder(
            " SELECT  :detail AS DETAIL, " +

                    "COUNT(DISTINCT oc.USERID) AS  " +
                    "                                           " +
                    "UNIQUEPERSONNELCOUNT, " +

                    "c.COMPANYID                                " +
                    "                                                          " +
                    " AS companyid," +

                    "count(*) AS COUNT, " +

                    "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, " +

                    "SUM(oc.DURATION) AS duration, " +

                    "SUM(oc.COST) AS cost, " +

                    "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)          " +
                    "                  AS answeredcount, " +

                    "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)         " +
                    "                 AS unansweredcount, " +

                    "SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +

                    "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)         " +
                    "                 AS shortansweredcount, " +

                    "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)              " +
                    "              AS isfault, " +

                    "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) " +
                    "                AS bcount, " +

                    "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))" +
                    "THEN 1 ELSE 0 END) AS missedcount, " +

                    "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) " +
                    " AS answeredinduration, " +

                    "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) " +
                    "AS unansweredinduration, " +

                    "DATEPART(yy, oc.STARTDATETIME) AS YEAR "
    );

    /**
     * Incoming data select with the same column order as outgoingSelect. It reads ic columns and
     * buckets by the year of ic.STARTDATETIME.
     */
    private final StringBuilder incomingSelect = new StringBuilder(
            " SELECT :detail AS DETAIL, " +

                    "COUNT(DISTINCT ic.USERID) AS  " +
                    "                                           " +
                    "UNIQUEPERSONNELCOUNT, " +

                    "c.COMPANYID AS companyid, " +

                    "count(*) AS COUNT, " +

                    "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, " +

                    "SUM(ic.DURATION) AS duration, " +

                    "SUM(ic.COST) AS cost, " +

                    "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)          " +
                    "                  AS answeredcount, " +

                    "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)         " +
                    "                 AS unansweredcount, " +

                    "SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +

                    "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)         " +
                    "                 AS shortansweredcount, " +

                    "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)              " +
                    "              AS isfault, " +

                    "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) " +
                    "                AS bcount, " +

                    "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))" +
                    "THEN 1 ELSE 0 END) AS missedcount, " +

                    "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) " +
                    "AS answeredinduration, " +

                    "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) " +
                    " AS unansweredinduration, " +

                    "DATEPART(yy, ic.STARTDATETIME) AS YEAR "
    );

    /**
     * Data select for internal calls on the starting side, joined to Company c by STARTERCOMPANYID
     * in internalStarterFrom. callCount is a constant zero so the union columns stay aligned.
     */
    private final StringBuilder internalStarterSelect = new StringBuilder(
            " SELECT :detail AS DETAIL, " +

                    "COUNT(DISTINCT STARTERUSERID) AS  " +
                    "                                           " +
                    "UNIQUEPERSONNELCOUNT, " +

                    "c.COMPANYID AS companyid, " +

                    "count(*) AS COUNT, " +

                    "SUM(CAST( 0 AS int)) AS callCount, " +

                    "SUM(ints.DURATION) AS duration, " +

                    "SUM(ints.COST) AS cost, " +

                    "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)          " +
                    "                  AS answeredcount, " +

                    "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)         " +
                    "                 AS unansweredcount, " +

                    "SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +

                    "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)         " +
                    "                 AS shortansweredcount, " +

                    "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)              " +
                    "              AS isfault, " +

                    "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) " +
                    "                AS bcount, " +

                    "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))" +
                    "THEN 1 ELSE 0 END) AS missedcount, " +

                    "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) " +
                    "AS answeredinduration, " +

                    "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) " +
                    "AS unansweredinduration, " +

                    "DATEPART(yy, ints.STARTDATETIME) AS YEAR "
    );

    /**
     * Data select for internal calls on the receiving side, joined to Company c by ENDCOMPANYID in
     * internalEndFrom, with callCount fixed to zero.
     */
    private final StringBuilder internalEndSelect = new StringBuilder(
            " SELECT :detail AS DETAIL, " +

                    "COUNT(DISTINCT ENDUSERID) AS  " +
                    "                                           " +
                    "UNIQUEPERSONNELCOUNT, " +

                    "c.COMPANYID AS companyid, " +

                    "count(*) AS COUNT, " +

                    "SUM(CAST( 0 AS int)) AS callCount, " +

                    "SUM(inte.DURATION) AS duration, " +

                    "SUM(inte.COST) AS cost, " +

                    "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)          " +
                    "                  AS answeredcount, " +

                    "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)         " +
                    "                 AS unansweredcount, " +

                    "SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +

                    "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)         " +
                    "                 AS shortansweredcount, " +

                    "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)              " +
                    "              AS isfault, " +

                    "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) " +
                    "                AS bcount, " +

                    "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))" +
                    "THEN 1 ELSE 0 END) AS missedcount, " +

                    "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) " +
                    "AS answeredinduration, " +

                    "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) " +
                    "AS unansweredinduration, " +

                    "DATEPART(yy, inte.STARTDATETIME) AS YEAR "
    );

    /**
     * Starts the outermost SELECT DISTINCT and its DETAIL relabelling. Inside the IN, the appended
     * TOP 5 candidate selects are wrapped as comp and summed per DETAIL and companyid. The TOP 5
     * of those sums, ordered by orderKey, supplies the DETAIL values that keep their name. The
     * aggregate aliases here repeat the ORDER_COLUMNS names so the middle ORDER BY can resolve
     * orderKey.
     */
    private final StringBuilder combineStart = new StringBuilder(

            "SELECT DISTINCT " +
            "(CASE WHEN DETAIL IN (SELECT DETAIL FROM (SELECT TOP 5 DETAIL, SUM(comp.count)           AS COUNT, SUM(comp.callCount)       AS callCount, SUM(comp.duration)        AS duration, SUM(comp.cost)            AS cost, SUM(answeredcount)        AS answeredcount, SUM(unansweredcount)      AS unansweredcount, SUM(notansweredcount)      AS notansweredcount, SUM(shortansweredcount)   AS shortansweredcount, SUM(isfault)              AS isfault, SUM(bcount)               AS bcount, SUM(missedcount)          AS missedcount, SUM(answeredinduration)   AS answeredinduration, SUM(unansweredinduration) AS unansweredinduration, SUM(UNIQUEPERSONNELCOUNT) AS UNIQUEPERSONNELCOUNT, comp.companyid            AS companyid FROM ( "

    );
    /**
     * Outer select list after DETAIL: each measure is summed over rows that share DETAIL and the
     * time bucket, with :partition replaced in combineCallTableColumns.
     * UNIQUEPERSONCOUNTBYORGANIZATION here is the windowed sum of UNIQUEPERSONNELCOUNT, and it is
     * the column getCompanyCosts reads under that name. The CTE column with the same name stays
     * inside derived table a. YEAR is always selected, and granularity columns are appended after
     * it.
     */
    private final StringBuilder combineSelect = new StringBuilder(

            " SUM(COUNT) " +
                    "OVER (PARTITION BY DETAIL,:partition) COUNT, " +

                    "SUM(callCount) " +
                    "OVER (PARTITION BY DETAIL, :partition)            callCount, " +

                    "SUM(duration) " +
                    "OVER (PARTITION BY DETAIL, :partition)             duration, " +

                    "SUM(cost) " +
                    "OVER (PARTITION BY DETAIL, :partition)                 cost, " +

                    "SUM(answeredcount) " +
                    "OVER (PARTITION BY DETAIL, :partition)        answeredcount, " +

                    "SUM(unansweredcount) " +
                    "OVER (PARTITION BY DETAIL, :partition)      unansweredcount, " +

                    "SUM(UNIQUEPERSONNELCOUNT) " +
                    "OVER (PARTITION BY DETAIL, :partition)    UNIQUEPERSONCOUNTBYORGANIZATION, " +

                    "SUM(notansweredcount) " +
                    "OVER (PARTITION BY DETAIL, :partition)      notansweredcount, " +

                    "SUM(shortansweredcount) " +
                    "OVER (PARTITION BY DETAIL, :partition)   shortansweredcount, " +

                    "SUM(isfault) " +
                    "OVER (PARTITION BY DETAIL, :partition)              isfault, " +

                    "SUM(bcount) " +
                    "OVER (PARTITION BY DETAIL, :partition)               bcount, " +

                    "SUM(missedcount) " +
                    "OVER (PARTITION BY DETAIL, :partition)          missedcount, " +

                    "SUM(answeredinduration) " +
                    "OVER (PARTITION BY DETAIL, :partition)   answeredinduration, " +

                    "SUM(unansweredinduration) " +
                    "OVER (PARTITION BY DETAIL, :partition) unansweredinduration, " +
            "YEAR "
    );
    /**
     * Opens the derived table that closeCombineSelect later closes and names a.
     */
    private final StringBuilder from = new StringBuilder(
            " FROM ( "
    );

    /**
     * Closes the unioned data selects as c and attaches each company's distinct-user count from
     * the CTE by companyid. It then closes derived table a. The CallListUtil filter text is
     * appended directly after a, before the final ORDER BY.
     */
    private final StringBuilder closeCombineSelect = new StringBuilder(
        " ) c LEFT JOIN uniquePersonnalCountByOrg UC on UC.COMPANYID= c.companyid) a  "
    );

    /**
     * Groups outgoing data rows by start year and company, which covers the YEAR and companyid
     * columns of outgoingSelect. The time distributor appends the detail group-by and the finer
     * time group-bys after it.
     */
    private final StringBuilder outgoingGroupBy = new StringBuilder(
            " GROUP BY DATEPART(yy, oc.STARTDATETIME) ,oc.COMPANYID,c.COMPANYID,c.COMPANYNAME "
    );

    /**
     * Incoming grouping by year of ic.STARTDATETIME and company, the counterpart of
     * outgoingGroupBy.
     */
    private final StringBuilder incomingGroupBy = new StringBuilder(
            " GROUP BY DATEPART(yy, ic.STARTDATETIME) ,ic.COMPANYID,c.COMPANYID,c.COMPANYNAME "
    );

    /**
     * Internal starting-side grouping, using STARTERCOMPANYID to match the join in
     * internalStarterFrom.
     */
    private final StringBuilder internalStarterGroupBy = new StringBuilder(
            " GROUP BY DATEPART(yy, ints.STARTDATETIME) ,ints.STARTERCOMPANYID,c.COMPANYID,c.COMPANYNAME "
    );

    /**
     * Internal receiving-side grouping, using ENDCOMPANYID to match the join in internalEndFrom.
     */
    private final StringBuilder internalEndGroupBy = new StringBuilder(
            " GROUP BY DATEPART(yy, inte.STARTDATETIME) ,inte.ENDCOMPANYID,c.COMPANYID,c.COMPANYNAME "
    );


    /**
     * Day-of-week group-by fragments, appended only together with the matching *SelectDayOfWeek
     * column. SQL Server requires every selected non-aggregated expression to be grouped.
     */
    private final StringBuilder outgoingDayOfWeekGroupBy = new StringBuilder(
            ", DATEPART(dw, oc.STARTDATETIME)"
    );

    private final StringBuilder incomingDayOfWeekGroupBy = new StringBuilder(
            ", DATEPART(dw, ic.STARTDATETIME)"
    );

    private final StringBuilder internalStarterDayOfWeekGroupBy = new StringBuilder(
            ", DATEPART(dw, ints.STARTDATETIME)"
    );

    private final StringBuilder internalEndDayOfWeekGroupBy = new StringBuilder(
            ", DATEPART(dw, inte.STARTDATETIME)"
    );

    /**
     * Day-of-week column for outgoing rows. DATEPART(dw) depends on the session's DATEFIRST
     * setting. getCompanyCosts turns a value of 1 into 7 and lowers the others by one.
     */
    private final StringBuilder outgoingSelectDayOfWeek = new StringBuilder(
            " ,DATEPART(dw, oc.STARTDATETIME) AS DAYOFWEEK "
    );

    private final StringBuilder incomingSelectDayOfWeek = new StringBuilder(
            ", DATEPART(dw, ic.STARTDATETIME) AS DAYOFWEEK "
    );

    private final StringBuilder internalStarterSelectDayOfWeek = new StringBuilder(
            " ,DATEPART(dw, ints.STARTDATETIME) AS DAYOFWEEK "
    );

    private final StringBuilder internalEndSelectDayOfWeek = new StringBuilder(
            " ,DATEPART(dw, inte.STARTDATETIME) AS DAYOFWEEK "
    );

    /**
     * Outer-select reference to DAYOFWEEK, appended by combineCallTableColumns for date types 3
     * and 4. In that case every data select must carry a DAYOFWEEK column, which the time
     * distributors add under the same condition.
     */
    private final StringBuilder dayOfWeek = new StringBuilder(
            " ,DAYOFWEEK "
    );


    /**
     * Month group-by fragments, each paired with the matching *SelectMonth column. They are
     * appended in the hourly, monthly, day-of-week and default cases, but not the yearly one.
     */
    private final StringBuilder outgoingMonthGroupBy = new StringBuilder(
            ", DATEPART(mm, oc.STARTDATETIME)"
    );

    private final StringBuilder incomingMonthGroupBy = new StringBuilder(
            ", DATEPART(mm, ic.STARTDATETIME)"
    );

    private final StringBuilder internalStarterMonthGroupBy = new StringBuilder(
            ", DATEPART(mm, ints.STARTDATETIME)"
    );

    private final StringBuilder internalEndMonthGroupBy = new StringBuilder(
            ", DATEPART(mm, inte.STARTDATETIME)"
    );

    /**
     * Month column for outgoing data rows, read back by getCompanyCosts as MONTH with getShort.
     */
    private final StringBuilder outgoingSelectMonth = new StringBuilder(
            " ,DATEPART(mm, oc.STARTDATETIME) AS MONTH "
    );

    private final StringBuilder incomingSelectMonth = new StringBuilder(
            ", DATEPART(mm, ic.STARTDATETIME) AS MONTH "
    );

    private final StringBuilder internalStarterSelectMonth = new StringBuilder(
            " ,DATEPART(mm, ints.STARTDATETIME) AS MONTH "
    );

    private final StringBuilder internalEndSelectMonth = new StringBuilder(
            " ,DATEPART(mm, inte.STARTDATETIME) AS MONTH "
    );

    /**
     * Outer-select reference to MONTH, added in every case except the yearly one.
     */
    private final StringBuilder month = new StringBuilder(
            " ,MONTH "
    );

    /**
     * Day-of-month group-by fragments, paired with the *SelectDay columns in the hourly,
     * day-of-week and default cases.
     */
    private final StringBuilder outgoingDayGroupBy = new StringBuilder(
            ", DATEPART(dd, oc.STARTDATETIME)"
    );

    private final StringBuilder incomingDayGroupBy = new StringBuilder(
            ", DATEPART(dd, ic.STARTDATETIME)"
    );

    private final StringBuilder internalStarterDayGroupBy = new StringBuilder(
            ", DATEPART(dd, ints.STARTDATETIME)"
    );

    private final StringBuilder internalEndDayGroupBy = new StringBuilder(
            ", DATEPART(dd, inte.STARTDATETIME)"
    );

    /**
     * Day-of-month column for outgoing rows, referred to as DAY in the outer select and the
     * mapper.
     */
    private final StringBuilder outgoingSelectDay = new StringBuilder(
            " ,DATEPART(dd, oc.STARTDATETIME) AS DAY "
    );

    private final StringBuilder incomingSelectDay = new StringBuilder(
            ", DATEPART(dd, ic.STARTDATETIME) AS DAY "
    );

    private final StringBuilder internalStarterSelectDay = new StringBuilder(
            " ,DATEPART(dd, ints.STARTDATETIME) AS DAY "
    );

    private final StringBuilder internalEndSelectDay = new StringBuilder(
            " ,DATEPART(dd, inte.STARTDATETIME) AS DAY "
    );

    /**
     * Outer-select reference to DAY for the hourly, day-of-week and default cases.
     */
    private final StringBuilder day = new StringBuilder(
            " ,DAY "
    );


    /**
     * Hour group-by fragments, used only in the hourly case together with the *SelectHour columns.
     */
    private final StringBuilder incomingHourGroupBy = new StringBuilder(
            ", DATEPART(hh, ic.STARTDATETIME)"
    );

    private final StringBuilder outgoingHourGroupBy = new StringBuilder(
            " ,DATEPART(hh, oc.STARTDATETIME) "
    );

    private final StringBuilder internalStarterHourGroupBy = new StringBuilder(
            ", DATEPART(hh, ints.STARTDATETIME)"
    );

    private final StringBuilder internalEndHourGroupBy = new StringBuilder(
            ", DATEPART(hh, inte.STARTDATETIME)"
    );

    /**
     * Hour column aliased hours. The outer select, the :partition lists and the mapper all use
     * that exact name.
     */
    private final StringBuilder outgoingSelectHour = new StringBuilder(
            " ,DATEPART(hh, oc.STARTDATETIME) AS hours "
    );

    private final StringBuilder incomingSelectHour = new StringBuilder(
            ", DATEPART(hh, ic.STARTDATETIME) AS hours "
    );

    private final StringBuilder internalStarterSelectHour = new StringBuilder(
            " ,DATEPART(hh, ints.STARTDATETIME) AS hours "
    );

    private final StringBuilder internalEndSelectHour = new StringBuilder(
            " ,DATEPART(hh, inte.STARTDATETIME) AS hours "
    );

    /**
     * Outer-select reference to hours, appended only in the hourly case.
     */
    private final StringBuilder hour = new StringBuilder(
            " ,hours "
    );

    /**
     * FROM fragments for the data selects, each joining Company as c with LEFT JOIN. Calls whose
     * company id has no Company row therefore still appear, with a NULL companyid. NOLOCK is the
     * SQL Server hint that reads the table without shared locks, at read-uncommitted isolation.
     */
    private final StringBuilder incomingFrom = new StringBuilder(
            " FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Company c ON ic.COMPANYID = c.COMPANYID "
    );

    private final StringBuilder outgoingFrom = new StringBuilder(
            " FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Company c ON oc.COMPANYID = c.COMPANYID "
    );

    private final StringBuilder internalStarterFrom = new StringBuilder(
            " FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Company c ON ints.STARTERCOMPANYID = c.COMPANYID "
    );

    private final StringBuilder internalEndFrom = new StringBuilder(
            " FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Company c ON inte.ENDCOMPANYID = c.COMPANYID  "
    );

    /**
     * Final sort by the first two output columns, DETAIL and then the windowed COUNT, both
     * ascending.
     */
    private final StringBuilder orderBy = new StringBuilder(
            " ORDER BY 1 ASC, 2 ASC "
    );


    /**
     * Builds the query, runs it and maps its rows. For a relative date type, minDiff is
     * minDfiff(start, end) + 1; other types keep 0, and every minDiff test is guarded by
     * isRelativeType. Branches: hourly for types 1 and 2 or minDiff up to 1441, day-of-week for 3
     * and 4, monthly for 7 or minDiff 44642 to 527041, yearly for 8 or minDiff above 527041, and
     * month plus day otherwise.
     */
    @Override
    public List<BarChartReportEntity> getCompanyCosts(CallListReportNuxtRequest request, String orderKey) {
        // The current user's locale, taken from ContextManager, selects the messages bundle. That
        // bundle localizes the without_call_note detail.
        User user = ContextManager.get().getUser();
        // ResourceBundle.getBundle falls back through the default locale to the base messages
        // bundle. getString throws MissingResourceException if the key is in none of them.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));



        // Relative date types measure their span through minDfiff; fixed types are told apart by
        // the dateType number alone.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            // Example: a minDfiff result of 1440 gives minDiff 1441, the largest value still
            // treated as hourly. A result of 1441 gives 1442, which falls to the month-plus-day
            // default.
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        }
        // The SQL is complete, with busy codes substituted, before a row mapper is chosen. The
        // builder and the mapper use the same dateType and minDiff, so the columns read are the
        // ones selected.
        StringBuilder query = queryBuilder(request, orderKey, minDiff, isRelativeType);


        // Hourly case: rows carry YEAR, MONTH, DAY and hours. The outer CASE built by queryBuilder
        // turns every DETAIL outside the top-five list, NULL included, into 'Other', so
        // equalsIgnoreCase is called on a non-null value. getInt, getLong and getShort return 0
        // for SQL NULL, and cost is read with getString, as the driver's text form of the sum.
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            // Reading a column the query did not select throws an SQLException, which JdbcTemplate
            // reports as a DataAccessException. Each mapper therefore reads only the time columns
            // its branch adds.
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (resultSet, rowNum) -> BarChartReportEntity.builder()
                            .type((resultSet.getString("DETAIL").equalsIgnoreCase("without_call_note")) ? bundle
                                    .getString("without_call_note"):resultSet.getString("DETAIL"))
                            .count(resultSet.getInt("COUNT")).callCount(resultSet.getInt("callCount"))
                            .duration(resultSet.getLong("duration"))
                            .answeredCount(resultSet.getInt("answeredcount"))
                            .unansweredCount(resultSet.getInt("unansweredcount"))
                            .notAnsweredCount(resultSet.getInt("notansweredcount"))
                            .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                            .faultCount(resultSet.getInt("isfault"))
                            .busyCount(resultSet.getInt("bcount")).missedCount(resultSet.getInt("missedcount"))
                            .answeredDuration(resultSet.getLong("answeredinduration"))
                            .unansweredDuration(resultSet.getLong("unansweredinduration"))
                            .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                            .cost(resultSet.getString("cost")).year(resultSet.getInt("YEAR"))
                            .month(resultSet.getShort("MONTH")).day(resultSet.getShort("DAY"))
                            .hour(resultSet.getShort("hours")).build());
        }
        else if (request.getDateType() == 3 || request.getDateType() == 4) {

            // Day-of-week case: MONTH and DAY are selected too, but only DAYOFWEEK is read.
            // Example of the renumbering: 1 becomes 7, 2 becomes 1 and 7 becomes 6, so the day
            // DATEPART reports as 2 comes first.
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (resultSet, rowNum) -> BarChartReportEntity.builder()
                            .type((resultSet.getString("DETAIL").equalsIgnoreCase("without_call_note")) ? bundle
                                    .getString("without_call_note"):resultSet.getString("DETAIL"))
                            .count(resultSet.getInt("COUNT")).callCount(resultSet.getInt("callCount"))
                            .duration(resultSet.getLong("duration"))
                            .answeredCount(resultSet.getInt("answeredcount"))
                            .unansweredCount(resultSet.getInt("unansweredcount"))
                            .notAnsweredCount(resultSet.getInt("notansweredcount"))
                            .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                            .faultCount(resultSet.getInt("isfault"))
                            .busyCount(resultSet.getInt("bcount")).missedCount(resultSet.getInt("missedcount"))
                            .answeredDuration(resultSet.getLong("answeredinduration"))
                            .unansweredDuration(resultSet.getLong("unansweredinduration"))
                            .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                            .cost(resultSet.getString("cost")).year(resultSet.getInt("YEAR"))
                            // DATEPART(dw) gives 1 for Sunday; move Sunday to 7 and shift the other days down by one
                            .dayOfWeek((short) (resultSet.getShort("DAYOFWEEK") == 1 ? (7) : (resultSet.getShort("DAYOFWEEK") - 1)))
                            .build());
        }
        else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)) {
        // Monthly case, for type 7 or a relative minDiff above 44641 up to 527041. Only YEAR and
        // MONTH are read.
        return jdbcTemplate.query(query.toString(), new Object[]{},
                    (resultSet, rowNum) -> BarChartReportEntity.builder()
                            .type((resultSet.getString("DETAIL").equalsIgnoreCase("without_call_note")) ? bundle
                                    .getString("without_call_note"):resultSet.getString("DETAIL"))
                            .count(resultSet.getInt("COUNT")).callCount(resultSet.getInt("callCount"))
                            .duration(resultSet.getLong("duration"))
                            .answeredCount(resultSet.getInt("answeredcount"))
                            .unansweredCount(resultSet.getInt("unansweredcount"))
                            .notAnsweredCount(resultSet.getInt("notansweredcount"))
                            .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                            .faultCount(resultSet.getInt("isfault"))
                            .busyCount(resultSet.getInt("bcount")).missedCount(resultSet.getInt("missedcount"))
                            .answeredDuration(resultSet.getLong("answeredinduration"))
                            .unansweredDuration(resultSet.getLong("unansweredinduration"))
                            .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                            .cost(resultSet.getString("cost")).year(resultSet.getInt("YEAR"))
                            .month(resultSet.getShort("MONTH"))
                            .build());

        }
        else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Yearly case, where YEAR is the only time column. A relative minDiff from 525600 to
            // 527041 never gets here, because the monthly branch matches it first; only values
            // above 527041 do.
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (resultSet, rowNum) -> BarChartReportEntity.builder()
                            .type((resultSet.getString("DETAIL").equalsIgnoreCase("without_call_note")) ? bundle
                                    .getString("without_call_note"):resultSet.getString("DETAIL"))
                            .count(resultSet.getInt("COUNT")).callCount(resultSet.getInt("callCount"))
                            .duration(resultSet.getLong("duration"))
                            .answeredCount(resultSet.getInt("answeredcount"))
                            .unansweredCount(resultSet.getInt("unansweredcount"))
                            .notAnsweredCount(resultSet.getInt("notansweredcount"))
                            .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                            .faultCount(resultSet.getInt("isfault"))
                            .busyCount(resultSet.getInt("bcount")).missedCount(resultSet.getInt("missedcount"))
                            .answeredDuration(resultSet.getLong("answeredinduration"))
                            .unansweredDuration(resultSet.getLong("unansweredinduration"))
                            .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                            .cost(resultSet.getString("cost")).year(resultSet.getInt("YEAR"))
                            .build());
        }
        else {
            // Default case for any other date type and for relative minDiff 1442 to 44641. Rows
            // are bucketed by YEAR, MONTH and DAY.
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (resultSet, rowNum) -> BarChartReportEntity.builder()
                            .type((resultSet.getString("DETAIL").equalsIgnoreCase("without_call_note")) ? bundle
                                    .getString("without_call_note"):resultSet.getString("DETAIL"))
                            .count(resultSet.getInt("COUNT")).callCount(resultSet.getInt("callCount"))
                            .duration(resultSet.getLong("duration"))
                            .answeredCount(resultSet.getInt("answeredcount"))
                            .unansweredCount(resultSet.getInt("unansweredcount"))
                            .notAnsweredCount(resultSet.getInt("notansweredcount"))
                            .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                            .faultCount(resultSet.getInt("isfault"))
                            .busyCount(resultSet.getInt("bcount")).missedCount(resultSet.getInt("missedcount"))
                            .answeredDuration(resultSet.getLong("answeredinduration"))
                            .unansweredDuration(resultSet.getLong("unansweredinduration"))
                            .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                            .cost(resultSet.getString("cost")).year(resultSet.getInt("YEAR"))
                            .month(resultSet.getShort("MONTH")).day(resultSet.getShort("DAY"))
                            .build());
        }
    }


    /**
     * Compares orderKey with ORDER_COLUMNS ignoring case and returns it unchanged. For example,
     * 'Duration' passes and is written into the SQL as Duration. Only names from that list reach
     * the ORDER BY text.
     */
    private static String orderColumn(String orderKey) {
        for (String column : ORDER_COLUMNS) {
            if (column.equalsIgnoreCase(orderKey)) {
                return orderKey;
            }
        }
        // A null or empty key matches no entry, so it also ends here. The exception is thrown
        // before any SQL is built or any property is read.
        throw new IllegalArgumentException("Unsupported order key: " + orderKey);
    }

    /**
     * Assembles the statement in order: the unique-user CTE for the direction, the outer select
     * with the top-five DETAIL test, and the candidate and data selects. Then come the join back
     * to the CTE, the value filter and the final sort. Afterwards it replaces :busyCode
     * everywhere, applies the archive transformation and returns a fresh StringBuilder. The
     * template fields are only read.
     */
    private StringBuilder queryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType) {
        // Validated first, so an unsupported key fails before the where clauses and the busy codes
        // are fetched.
        orderKey = orderColumn(orderKey);
        // The result carries separate filter text for outgoing, incoming, internal starter and
        // internal end calls, plus optional CTE text in getWithData. Each filter follows its own
        // table's FROM, so the CTE, the top-five candidates and the data selects are filtered
        // alike.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);


        // Internal calls are added only when the request shows them and ReportHelper allows them
        // for the request's entry; both must be true.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // The value replaces :busyCode verbatim inside IN (...) and is compared against CAUSECODE
        // cast to BIGINT. It must be a comma-separated list of numbers for the statement to parse.
        String busyCode = propertiesRepository.findByKey("BusyCauseCodes").getValue();

        StringBuilder query = new StringBuilder();


        // Every branch follows the same sequence; only the tables, the where clauses and the
        // helper that writes the selects differ.
        switch (request.getDirection()) {

            case OUTGOING:
                // Non-empty getWithData text is written first, followed by the comma-prefixed CTE,
                // so the unique-user CTE joins that text's WITH list.
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                // Outgoing calls are the first union branch, so their USERID and COMPANYID names
                // are the ones the CTE's outer select sees.
                query.append(uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);

                if (includeInternal) {
                    // Adds internal calls where the company is the starter. A UNION takes its
                    // column names from the first branch, so the CTE counts these starter values
                    // as USERID and COMPANYID.
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERCOMPANYID FROM ").append(uniquePersonnalInternalStart).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERCOMPANYID,ANSWERCODE ");
                }
                // Ends the CTE and opens the outer select. The helper called next continues the IN
                // subquery that combineStart leaves open.
                query.append(uniquePersonnalCountFinal).append(combineStart);
                if (includeInternal) {
                    // Both helpers append the same shape of text, from candidate selects to the
                    // last data select, and stop right before closeCombineSelect.
                    internalStarterOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                } else {
                    outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                // Closes derived tables c and a and appends CallListUtil's filter text after a.
                query.append(closeCombineSelect).append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));


                // The sort is appended before busy-code replacement, so every template text is
                // present when the replacement runs.
                query.append(orderBy);
                // Replacement runs on the finished text, so every :busyCode in the candidate and
                // data selects is covered. It runs before turnQueryIntoArchive, so that method
                // receives the substituted SQL.
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                query = utility.turnQueryIntoArchive(query, request);
                break;
            // Incoming direction, built like the outgoing one but on Incomingcalls and, when
            // internal calls are included, on the receiving side of internal calls.
            case INCOMING:

                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                query.append(uniquePersonnalIncoming).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    // Pairs incoming calls with internal calls where the company is on the
                    // receiving end. Under the first branch's names, ENDUSERID and ENDCOMPANYID
                    // again count as USERID and COMPANYID.
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDCOMPANYID FROM ").append(uniquePersonnalInternalEnd).append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ENDCOMPANYID,ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal).append(combineStart);
                if (includeInternal) {
                    // Prepends an internal-end candidate select and appends an internal-end data
                    // select around the incoming ones.
                    internalEndIncomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                } else {
                    incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                query.append(closeCombineSelect).append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));
                query.append(orderBy);
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                query = utility.turnQueryIntoArchive(query, request);
                break;
            // Any direction other than 1 or 2 combines incoming and outgoing calls, plus both
            // internal sides when internal calls are included.
            default:
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }


                // Incoming is the first union branch here, so its column names apply. A user with
                // code-10 calls in both incoming and outgoing for the same company is still
                // counted once, because COUNT(DISTINCT) spans the whole union.
                query.append(uniquePersonnalIncoming).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy).append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, COMPANYID FROM ").append(uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    // Adds both internal sides, starter then end, each counted under the first
                    // branch's column names.
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERCOMPANYID FROM ").append(uniquePersonnalInternalStart).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERCOMPANYID,ANSWERCODE ").append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDCOMPANYID FROM ").append(uniquePersonnalInternalEnd).append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ENDCOMPANYID,ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal).append(combineStart);
                if (includeInternal) {
                    // Writes candidate and data selects for incoming, outgoing and both internal
                    // sides.
                    incomingOutgoingInternalQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                } else {
                    incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                query.append(closeCombineSelect).append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));
                query.append(orderBy);
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                query = utility.turnQueryIntoArchive(query, request);
                break;
        }
        // Logs at debug level the exact text that is returned and executed, after busy-code
        // replacement and the archive transformation.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }


    /**
     * Appends the outer select's windowed measures and extra time columns for the chosen
     * granularity. Every data select must produce the :partition columns and the columns appended
     * here; the time distributors ensure this by testing the same conditions in the same order.
     * The order is hourly, monthly, day-of-week, yearly, then default.
     */
    private void combineCallTableColumns(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType,
                                         StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType
                && minDiff <= 1441)) {
            // Hourly: sums per DETAIL, YEAR, MONTH, DAY and hours, and the outer select lists
            // MONTH, DAY and hours after YEAR.
            query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY,hours")).append(month).append(day).append
                    (hour);
        }
        else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)) {
            // Monthly: partition MONTH,YEAR, with only MONTH added after YEAR.
            query.append(combineSelect.toString().replace(":partition", "MONTH,YEAR")).append(month);
        }
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Day-of-week: sums are per DETAIL and DAYOFWEEK only. MONTH, DAY and DAYOFWEEK are
            // all selected and take part in DISTINCT.
            query.append(combineSelect.toString().replace(":partition", "DAYOFWEEK")).append(month).append(day).append
                    (dayOfWeek);
        }
        else  if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Yearly: partition by YEAR alone, with no extra time column.
            query.append(combineSelect.toString().replace(":partition", "YEAR")).append("");
        }


        else {
            // Default: partition YEAR,MONTH,DAY, with MONTH and DAY added.
            query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY")).append(month).append(day);
        }
    }

    /**
     * Appends the middle window layer with per-company totals over the same time partition as
     * combineCallTableColumns. Both methods must keep identical conditions so the two layers
     * bucket rows the same way.
     */
    private void sumOfColumns(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType,
                              StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType
                && minDiff <= 1441)) {
            // Hourly: company totals per YEAR, MONTH, DAY and hours.
            query.append(sumOfColumns.toString().replace(":partition", "YEAR,MONTH,DAY,hours"));
        }
        else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)) {
            // Monthly: company totals per MONTH and YEAR.
            query.append(sumOfColumns.toString().replace(":partition", "MONTH,YEAR"));
        }
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Day-of-week: company totals span every month and day that share a DAYOFWEEK.
            query.append(sumOfColumns.toString().replace(":partition", "DAYOFWEEK"));
        }
        else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Yearly: company totals per YEAR.
            query.append(sumOfColumns.toString().replace(":partition", "YEAR")).append("");
        }
        else {
            // Default: company totals per YEAR, MONTH and DAY.
            query.append(sumOfColumns.toString().replace(":partition", "YEAR,MONTH,DAY"));
        }
    }

    /**
     * Outgoing-only path, and also the tail that the composite builders reuse. It writes the
     * outgoing candidate select and closes the three top-five levels. It then adds the outer
     * columns, the middle layer and the outgoing data select.
     */
    private void outgoingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType,
                                      CallReportWhereClauses clauses, StringBuilder query) {

        // TOP 5 here keeps at most five company-and-detail rows from this table before comp
        // regroups them.
        query.append("SELECT TOP 5 ");
        // :detail becomes the expression CallListUtil picks for the request's detail on outgoing
        // calls. The join it needs goes before the where clause, and its group-by goes after the
        // company grouping.
        query.append(outgoingStart.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                .append(clauses.getOutgoing()).append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));

        // Descending, so TOP 5 keeps the largest values of the order column.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subSubQueryOrder);
        // Orders the per-detail sums in comp so the second TOP 5 keeps the five largest.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subQueryOrder);
        // Together with the OFFSET 0 ROWS in subQueryAfterOrder, this closes the IN list. The CASE
        // then ends and the outer column list follows.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);

        // Order matters: the outer columns, then FROM (, then the middle SELECT * layer, whose own
        // FROM ( is filled by the data select below.
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        query.append(from);
        sumOfColumns(request, minDiff, isRelativeType, query);


        // Uses the same :detail expression as the candidate select, so DETAIL values in the data
        // rows can match the top-five list.
        query.append(outgoingSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")));
        // Completes the data select with the time columns, FROM, detail join, where clause and
        // GROUP BY for the current granularity.
        outgoingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Incoming-only counterpart of outgoingQueryBuilder, with the same text shape but ic
     * templates, the incoming where clause and the INCOMING detail helpers.
     */
    private void incomingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType,
                                      CallReportWhereClauses clauses, StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(incomingStart.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                .append(clauses.getIncoming()).append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
        // Same three ORDER BY levels as the outgoing path, each sorting by orderKey descending.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subSubQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);

        combineCallTableColumns(request, minDiff, isRelativeType, query);
        query.append(from);
        sumOfColumns(request, minDiff, isRelativeType, query);


        query.append(incomingSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")));
        incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Outgoing plus internal-starter path. It prepends an internal-starter candidate select and a
     * UNION ALL, then reuses outgoingQueryBuilder for the rest. Finally it adds the
     * internal-starter data select after the outgoing one.
     */
    private void internalStarterOutgoingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff,
                                                     boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(internalStarterStart.toString().replace(":detail",
                CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                .append(clauses.getInternalStarter()).append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        // The union opened here is continued by the SELECT TOP 5 that outgoingQueryBuilder writes
        // first.
        query.append(union);

        // Writes the outgoing candidate, closes the top-five levels and adds the outer columns,
        // middle layer and outgoing data select.
        outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        // Appended inside derived table c after the outgoing data select, so internal starter rows
        // are summed together with outgoing rows in both window layers.
        query.append(union).append(internalStarterSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")));
        internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Incoming plus internal-end path, built the same way around incomingQueryBuilder with the
     * ENDINTERNAL helpers.
     */
    private void internalEndIncomingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff,
                                                 boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(internalEndStart.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                .append(clauses.getInternalEnd()).append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));

        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        // Continued by the incoming candidate select that incomingQueryBuilder writes first.
        query.append(union);

        incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        // Internal-end data rows join the incoming ones inside derived table c.
        query.append(union).append(internalEndSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")));
        internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Path for both external directions, also reused by incomingOutgoingInternalQueryBuilder. It
     * writes an incoming candidate, UNION ALL, an outgoing candidate, and then the closing levels,
     * outer columns and middle layer. The data selects follow, outgoing first and then incoming.
     */
    private void incomingOutgoingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType,
                                              CallReportWhereClauses clauses, StringBuilder query) {

        query.append("SELECT TOP 5 ");
        query.append(incomingStart.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                .append(clauses.getIncoming()).append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        // Lets the top-five list draw candidates from both call tables.
        query.append(union);

        query.append("SELECT TOP 5 ");
        query.append(outgoingStart.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                .append(clauses.getOutgoing()).append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        // Closes the candidate union as comp; from here the closing sequence is the same as in
        // outgoingQueryBuilder.
        query.append(subSubQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);

        combineCallTableColumns(request, minDiff, isRelativeType, query);
        query.append(from);
        sumOfColumns(request, minDiff, isRelativeType, query);


        // First data branch inside derived table c; the incoming branch follows after a UNION ALL.
        query.append(outgoingSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")));

        outgoingTimeDistributor(request, minDiff, isRelativeType, clauses, query);

        // Incoming data rows follow the outgoing ones. Both templates share the same column order,
        // so union positions line up.
        query.append(union).append(incomingSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                "INCOMING")));
        incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Path for incoming, outgoing and both internal sides. Internal-starter and internal-end
     * candidate selects, each followed by UNION ALL, lead into incomingOutgoingQueryBuilder, whose
     * two candidates finish the union. Afterwards both internal data selects are unioned after the
     * external ones.
     */
    private void incomingOutgoingInternalQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff,
                                                      boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        query.append("SELECT TOP 5 ");
        query.append(internalStarterStart.toString().replace(":detail",
                CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                .append(clauses.getInternalStarter()).append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        // Continued by the internal-end candidate select written next.
        query.append(union);

        query.append("SELECT TOP 5 ");
        query.append(internalEndStart.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                .append(clauses.getInternalEnd()).append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        // Continued by the incoming candidate that incomingOutgoingQueryBuilder writes first.
        query.append(union);

        // Writes the incoming and outgoing candidates, closes the top-five levels and adds the
        // external data selects.
        incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);

        // Internal-starter data rows, then internal-end rows, extend derived table c after the
        // external rows.
        query.append(union).append(internalStarterSelect.toString().replace(":detail",
                CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")));
        internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);

        query.append(union).append(internalEndSelect.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")));
        internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Finishes an outgoing data select for the granularity combineCallTableColumns chose. It adds
     * time columns after YEAR, the FROM with the detail join and where clause, the
     * year-and-company GROUP BY, the detail group-by and the matching time group-bys. Each added
     * time column has its GROUP BY fragment, which SQL Server requires for non-aggregated columns.
     */
    private void outgoingTimeDistributor(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType,
                                         CallReportWhereClauses clauses, StringBuilder query) {
        // Hourly: MONTH, DAY and hours, matching the outer select and both partitions.
        if (request.getDateType() == 1 || request.getDateType() == 2 ||
                (isRelativeType && minDiff <= 1441)) {
            query.append(outgoingSelectMonth).append(outgoingSelectDay)
                    .append(outgoingSelectHour).append(outgoingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                    .append(clauses.getOutgoing()).append(outgoingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"))
                    .append(outgoingMonthGroupBy).append(outgoingDayGroupBy).append(outgoingHourGroupBy);
        }
        else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)) {
            // Monthly: MONTH only.
            query.append(outgoingSelectMonth)
                    .append(outgoingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                    .append(clauses.getOutgoing()).append(outgoingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"))
                    .append(outgoingMonthGroupBy);
        }
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Day-of-week: MONTH, DAY and DAYOFWEEK, matching the three columns
            // combineCallTableColumns lists for this case.
            query.append(outgoingSelectMonth).append(outgoingSelectDay)
                    .append(outgoingSelectDayOfWeek).append(outgoingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                    .append(clauses.getOutgoing()).append(outgoingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"))
                    .append(outgoingMonthGroupBy).append(outgoingDayGroupBy).append(outgoingDayOfWeekGroupBy);
        }
        else  if (request.getDateType() == 8 ||
                (isRelativeType && minDiff >= 525600)) {
            // Yearly: no extra time column; the YEAR from outgoingSelect and outgoingGroupBy is
            // enough.
            query
                    .append(outgoingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                    .append(clauses.getOutgoing()).append(outgoingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
        }
        else {
            // Default: MONTH and DAY.
            query.append(outgoingSelectMonth).append(outgoingSelectDay)
                    .append(outgoingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                    .append(clauses.getOutgoing()).append(outgoingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"))
                    .append(outgoingMonthGroupBy).append(outgoingDayGroupBy);
        }
    }

    /**
     * Incoming version of outgoingTimeDistributor, with the same conditions, order and columns,
     * but ic fragments and the incoming where clause.
     */
    private void incomingTimeDistributor(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType,
                                         CallReportWhereClauses clauses, StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2 ||
                (isRelativeType && minDiff <= 1441)) {
            query.append(incomingSelectMonth).append(incomingSelectDay)
                    .append(incomingSelectHour).append(incomingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                    .append(clauses.getIncoming()).append(incomingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"))
                    .append(incomingMonthGroupBy).append(incomingDayGroupBy).append(incomingHourGroupBy);
        }
        else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)) {
            query.append(incomingSelectMonth)
                    .append(incomingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                    .append(clauses.getIncoming()).append(incomingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"))
                    .append(incomingMonthGroupBy);
        }
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            query.append(incomingSelectMonth).append(incomingSelectDay)
                    .append(incomingSelectDayOfWeek).append(incomingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                    .append(clauses.getIncoming()).append(incomingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"))
                    .append(incomingMonthGroupBy).append(incomingDayGroupBy).append(incomingDayOfWeekGroupBy);
        }
        else  if (request.getDateType() == 8 ||
                (isRelativeType && minDiff >= 525600)) {
            query
                    .append(incomingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                    .append(clauses.getIncoming()).append(incomingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
        }


        else {
            query.append(incomingSelectMonth).append(incomingSelectDay)
                    .append(incomingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                    .append(clauses.getIncoming()).append(incomingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"))
                    .append(incomingMonthGroupBy).append(incomingDayGroupBy);
        }
    }

    /**
     * Internal starting-side version, using ints fragments, the starter where clause and the
     * STARTERINTERNAL detail helpers.
     */
    private void internalStarterTimeDistributor(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType,
                                                CallReportWhereClauses clauses, StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2 ||
                (isRelativeType && minDiff <= 1441)) {
            query.append(internalStarterSelectMonth).append(internalStarterSelectDay)
                    .append(internalStarterSelectHour).append(internalStarterFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                    .append(clauses.getInternalStarter()).append(internalStarterGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"))
                    .append(internalStarterMonthGroupBy).append(internalStarterDayGroupBy).append(internalStarterHourGroupBy);
        }
        else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)) {
            query.append(internalStarterSelectMonth)
                    .append(internalStarterFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                    .append(clauses.getInternalStarter()).append(internalStarterGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"))
                    .append(internalStarterMonthGroupBy);
        }
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            query.append(internalStarterSelectMonth).append(internalStarterSelectDay)
                    .append(internalStarterSelectDayOfWeek).append(internalStarterFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                    .append(clauses.getInternalStarter()).append(internalStarterGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"))
                    .append(internalStarterMonthGroupBy).append(internalStarterDayGroupBy).append(internalStarterDayOfWeekGroupBy);
        }
        else  if (request.getDateType() == 8 ||
                (isRelativeType && minDiff >= 525600)) {
            query
                    .append(internalStarterFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                    .append(clauses.getInternalStarter()).append(internalStarterGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
        }

        else {
            query.append(internalStarterSelectMonth).append(internalStarterSelectDay)
                    .append(internalStarterFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                    .append(clauses.getInternalStarter()).append(internalStarterGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"))
                    .append(internalStarterMonthGroupBy).append(internalStarterDayGroupBy);
        }
    }

    /**
     * Internal receiving-side version, using inte fragments, the end where clause and the
     * ENDINTERNAL detail helpers.
     */
    private void internalEndTimeDistributor(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType,
                                            CallReportWhereClauses clauses, StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2 ||
                (isRelativeType && minDiff <= 1441)) {
            query.append(internalEndSelectMonth).append(internalEndSelectDay)
                    .append(internalEndSelectHour).append(internalEndFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                    .append(clauses.getInternalEnd()).append(internalEndGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"))
                    .append(internalEndMonthGroupBy).append(internalEndDayGroupBy).append(internalEndHourGroupBy);
        }
        else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)) {
            query.append(internalEndSelectMonth)
                    .append(internalEndFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                    .append(clauses.getInternalEnd()).append(internalEndGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"))
                    .append(internalEndMonthGroupBy);
        }
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            query.append(internalEndSelectMonth).append(internalEndSelectDay)
                    .append(internalEndSelectDayOfWeek).append(internalEndFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                    .append(clauses.getInternalEnd()).append(internalEndGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"))
                    .append(internalEndMonthGroupBy).append(internalEndDayGroupBy).append(internalEndDayOfWeekGroupBy);
        }
        else  if (request.getDateType() == 8 ||
                (isRelativeType && minDiff >= 525600)) {
            query
                    .append(internalEndFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                    .append(clauses.getInternalEnd()).append(internalEndGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
        }

        else {
            query.append(internalEndSelectMonth).append(internalEndSelectDay)
                    .append(internalEndFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                    .append(clauses.getInternalEnd()).append(internalEndGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"))
                    .append(internalEndMonthGroupBy).append(internalEndDayGroupBy);
        }
    }

    /**
     * Constructor injection; as the only constructor, Spring uses it to supply all four
     * collaborators, which are assigned nowhere else.
     */
    public CompanyBarBreakdownReportRepository(
            final DateTimeUtility dateTimeUtility,
            final IPropertiesRepository propertiesRepository,
            final ReportUtility utility,
            final JdbcTemplate jdbcTemplate) {
        this.dateTimeUtility = dateTimeUtility;
        this.propertiesRepository = propertiesRepository;
        this.utility = utility;
        this.jdbcTemplate = jdbcTemplate;
    }
}
