/*
 * Builds and runs a SQL Server query that totals call records per company, ranks the companies by
 * a column the caller names, and returns one BarChartReportEntity per company and time bucket.
 * getCompanyCosts asks queryBuilder for the SQL text. queryBuilder opens a WITH block that counts
 * distinct answering users per company, then passes one shared StringBuilder to a direction
 * builder, which appends a top-five ranking subquery and detail selects whose time columns come
 * from the four time distributors. Every fragment is appended in a fixed order, and the row mapper
 * reads only the time columns that combineCallTableColumns and the distributors emit for the
 * request's date type, so all these branch tests must stay in step. Optional value filters add a
 * second CTE with a WHERE built by addFilterValuesToQuery; busy cause codes are spliced in as text
 * at the end, and the query runs with no bind parameters.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring keeps one instance of this repository, so every StringBuilder field below is shared by
 * all concurrent report requests. The shown code only copies these fields into a new builder or
 * reads them through toString and never appends to them. An append or setLength on a field would
 * change the SQL of every later request.
 */
@Repository
public class CompanyBarReportRepository implements ICompanyBarReportRepository, LoggerSupport{



    /**
     * Used only to compute minDiff from the request's start and end when the date type is
     * relative.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Queried on every query build for the BusyCauseCodes value that replaces each :busyCode
     * placeholder inside IN ( ). The stored value must therefore be text that is valid inside an
     * SQL IN list.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * turnQueryIntoArchive receives each finished query, and the builder it returns is the one
     * that gets logged and run.
     */
    private ReportUtility utility;
    /**
     * Matched against request.getDirection() in queryBuilder. OUTGOING ranks and details
     * Outgoingcalls, and adds internal calls on their starting side when they are allowed.
     */
    private static final int OUTGOING = 1;
        /**
         * INCOMING works the same way over Incomingcalls, with internal calls on their ending
         * side. Any direction other than these two reports both tables together.
         */
        private static final int INCOMING = 2;
        /**
         * Every query runs with an empty argument array, because busy codes, where clauses and
         * filter bounds are all written into the SQL text.
         */
        private JdbcTemplate jdbcTemplate;
        /**
         * UNION ALL keeps identical rows, unlike UNION. Two direction slices with the same totals
         * for one company must both reach the SUMs; otherwise one of them would drop out of the
         * company's totals.
         */
        private final StringBuilder union = new StringBuilder(" UNION ALL ");

        /* Unique Query Needs */
        private final StringBuilder uniquePersonnalCount = new StringBuilder(" WITH uniquePersonnalCountByOrg AS " +
                " (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, COMPANYID FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID,COMPANYID FROM ");

        /**
         * The two CTE openings differ only at the start. uniquePersonnalCount opens the WITH block
         * itself, while this one begins with a comma so it can follow CTE text from
         * clauses.getWithData(). The inner CASE turns the user of any row whose ANSWERCODE is not
         * 10 into NULL, and COUNT(DISTINCT) skips NULLs. For example, rows (u1,10), (u1,10) and
         * (u2,20) for one company give a count of 1.
         */
        private final StringBuilder uniquePersonnalCountWithData = new StringBuilder(" ,uniquePersonnalCountByOrg AS " +
                " (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, COMPANYID FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID,COMPANYID FROM ");

        /**
         * Table and alias pairs used by the distinct-user CTE. Each alias matches the one in the
         * start, detail and from fragments for that table, so the same where clause from
         * CallReportWhereClauses can follow any of them. Internalcalls uses ints for the starting
         * side and inte for the ending side.
         */
        private final StringBuilder uniquePersonnalIncoming = new StringBuilder( " Incomingcalls ic ");
        private final StringBuilder uniquePersonnalOutgoing = new StringBuilder( " Outgoingcalls oc ");
        private final StringBuilder uniquePersonnalInternalEnd = new StringBuilder( " Internalcalls inte ");
        private final StringBuilder uniquePersonnalInternalStart = new StringBuilder( " Internalcalls ints ");
        /**
         * ANSWERCODE is also grouped, so each user gets one row per code. A user with both
         * answered and unanswered calls yields two rows, one of them with a NULL user, and the
         * outer COUNT(DISTINCT) still counts that user once.
         */
        private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY COMPANYID,USERID, ANSWERCODE ");
        /**
         * Closes derived table B, groups it per COMPANYID and ends the CTE body. The text that
         * follows must be either a comma with another CTE or the main SELECT.
         */
        private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B group by COMPANYID) ");

        /* Query needs */
        private final StringBuilder subQueryGroupBy = new StringBuilder(" GROUP BY company.COMPANYNAME, company.COMPANYID ");
        /**
         * subQueryGroupBy ends each direction slice with one row per company. This fragment closes
         * the slices as derived table comp and sums them per company, so incoming COUNT 4 and
         * outgoing COUNT 10 for one company become one ranked row with COUNT 14. In the plain
         * form, the ORDER BY written next ranks these summed rows for the TOP 5 opened in
         * combineStart.
         */
        private final StringBuilder subSubQueryOrder = new StringBuilder(") comp GROUP BY comp.companyname, comp.companyid ");
        /**
         * Closes the ranked rows as derived table com. What follows is either the plain ORDER BY
         * with OFFSET or, when value filters are set, groupByValueFilter and its WHERE.
         */
        private final StringBuilder subQueryOrder = new StringBuilder(" )com ");
        /**
         * SQL Server rejects ORDER BY inside a subquery unless TOP or OFFSET is present, so OFFSET
         * 0 ROWS keeps every row while allowing the IN subquery to carry its ORDER BY. The CASE
         * then reports the real companyid for companies in the ranked list and -1 for all others,
         * which keep their own name.
         */
        private final StringBuilder subQueryAfterOrder = new StringBuilder(" OFFSET 0 ROWS ) THEN companyid ELSE -1 END) AS companyid,");
        /**
         * Ranking slice over outgoing calls, giving one row per company after subQueryGroupBy. It
         * follows SELECT or SELECT TOP 5 and is followed by the outgoing where clause. Its columns
         * are in the same order as the other three start fragments, which the UNION ALL between
         * slices relies on. The LEFT JOIN keeps calls whose COMPANYID has no Company row; those
         * calls group under a NULL name and id. Here companyid is last, whereas in the detail
         * fragments it is third.
         */
        private final StringBuilder outgoingStart = new StringBuilder(" company.COMPANYNAME                                                   AS companyname, " +
                                                                        "COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT, COUNT(*)                                                              AS COUNT, " +
                                                                        "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END)                       AS callCount, SUM(oc.DURATION)                                                      AS duration, " +
                                                                        "SUM(oc.COST)                                                          AS cost, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
                                                                        "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
                                                                        "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
                                                                        "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
                                                                        "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                   AS missedcount, " +
                                                                        "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END)                                                   AS answeredinduration, " +
                                                                        "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END)                                                   AS unansweredinduration, " +
                                                                        "company.COMPANYID                                                     AS companyid " +
                                                                        "FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Company company ON oc.COMPANYID = company.COMPANYID ");

        /**
         * Same measures for incoming calls. missedcount counts rows whose ANSWERCODE is from 20 up
         * to but not including 30, that are not faults, and whose CAUSECODE is not a busy code.
         * The explicit IS NULL is needed because NOT IN on a NULL value is never true. So a row
         * with code 25, ISFAULT 0 and no CAUSECODE counts as missed, while the same row with a
         * busy CAUSECODE counts in bcount instead. answeredinduration adds, for each answered row,
         * the seconds from start to end minus DURATION; a 120 second span with DURATION 90 adds
         * 30.
         */
        private final StringBuilder incomingStart = new StringBuilder(" company.COMPANYNAME                                                   AS companyname, " +
                                                                        "COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT, COUNT(*)                                                              AS COUNT, " +
                                                                        "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END)                       AS callCount, SUM(ic.DURATION)                                                      AS duration, " +
                                                                        "SUM(ic.COST)                                                          AS cost, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
                                                                        "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
                                                                        "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
                                                                        "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
                                                                        "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                   AS missedcount, " +
                                                                        "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END)                                                   AS answeredinduration, " +
                                                                        "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END)                                                   AS unansweredinduration, " +
                                                                        "company.COMPANYID                                                     AS companyid " +
                                                                        "FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Company company ON ic.COMPANYID = company.COMPANYID ");

        /**
         * Internal calls ranked for the company that started them, joined on STARTERCOMPANYID and
         * counting distinct STARTERUSERID. callCount is a constant zero: the column count still
         * matches the other slices, but internal rows add nothing to callCount. callCount
         * therefore stays the number of incoming and outgoing rows with COMPANY1ST = 1.
         */
        private final StringBuilder internalStarterStart = new StringBuilder(" company.COMPANYNAME                                                     AS companyname, " +
                                                                                "COUNT(DISTINCT STARTERUSERID) AS                                             UNIQUEPERSONNELCOUNT, COUNT(*)                                                                AS COUNT, " +
                                                                                "SUM(CAST(0 AS int))                                                     AS callCount, SUM(ints.DURATION)                                                      AS duration, " +
                                                                                "SUM(ints.COST)                                                          AS cost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
                                                                                "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
                                                                                "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
                                                                                "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
                                                                                "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                     AS missedcount, " +
                                                                                "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END)                                                     AS answeredinduration, " +
                                                                                "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END)                                                     AS unansweredinduration, " +
                                                                                "company.COMPANYID                                                       AS companyid " +
                                                                                "FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Company company ON ints.STARTERCOMPANYID = company.COMPANYID ");

        /**
         * The same measures for the receiving side of internal calls, joined on ENDCOMPANYID and
         * counting distinct ENDUSERID. When both sides are included, one internal call counts once
         * for its starting company and once for its ending company.
         */
        private final StringBuilder internalEndStart = new StringBuilder(" company.COMPANYNAME                                                     AS companyname, " +
                                                                            "COUNT(DISTINCT ENDUSERID) AS                                             UNIQUEPERSONNELCOUNT, COUNT(*)                                                                AS COUNT, " +
                                                                            "SUM(CAST(0 AS int))                                                     AS callCount, SUM(inte.DURATION)                                                      AS duration, " +
                                                                            "SUM(inte.COST)                                                          AS cost, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
                                                                            "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
                                                                            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
                                                                            "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
                                                                            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                     AS missedcount, " +
                                                                            "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END)                                                     AS answeredinduration, " +
                                                                            "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END)                                                     AS unansweredinduration, " +
                                                                            "company.COMPANYID                                                       AS companyid " +
                                                                            "FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Company company ON inte.ENDCOMPANYID = company.COMPANYID ");

        /* outgoing fields */
        private final StringBuilder outgoingSelect = new StringBuilder(" SELECT c.COMPANYNAME AS companyname, " +
                                                                        "COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT, c.COMPANYID AS companyid, count(*) AS COUNT, " +
                                                                        "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, " +
                                                                        "SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, " +
                                                                        "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
                                                                        "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
                                                                        "SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
                                                                        "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
                                                                        "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
                                                                        "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
                                                                        "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, " +
                                                                        "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS answeredinduration, " +
                                                                        "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS unansweredinduration, " +
                                                                        "DATEPART(yy, oc.STARTDATETIME) AS YEAR ");

        /**
         * Detail select for incoming calls, grouped per company and year, with companyid in third
         * place. All four detail fragments share this column order so their UNION ALL lines up.
         * The matching time distributor appends the bucket columns, the FROM, the where clause and
         * a GROUP BY that must list every non-aggregated column selected here.
         */
        private final StringBuilder incomingSelect = new StringBuilder(" SELECT c.COMPANYNAME AS companyname, " +
                                                                        "COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT, c.COMPANYID AS companyid, count(*) AS COUNT, " +
                                                                        "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, " +
                                                                        "SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, " +
                                                                        "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
                                                                        "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
                                                                        "SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
                                                                        "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
                                                                        "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
                                                                        "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
                                                                        "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, " +
                                                                        "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS answeredinduration, " +
                                                                        "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS unansweredinduration, " +
                                                                        "DATEPART(yy, ic.STARTDATETIME) AS YEAR ");

        /* internal fields */
        private final StringBuilder internalStarterSelect = new StringBuilder(" SELECT c.COMPANYNAME AS companyname, " +
                                                                                "COUNT(DISTINCT STARTERUSERID) AS                                             UNIQUEPERSONNELCOUNT, c.COMPANYID AS companyid, count(*) AS COUNT, " +
                                                                                "SUM(CAST( 0 AS int)) AS callCount, " +
                                                                                "SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, " +
                                                                                "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
                                                                                "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
                                                                                "SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
                                                                                "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
                                                                                "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
                                                                                "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
                                                                                "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, " +
                                                                                "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS answeredinduration, " +
                                                                                "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS unansweredinduration, " +
                                                                                "DATEPART(yy, ints.STARTDATETIME) AS YEAR ");

        /**
         * Detail rows for the receiving side of internal calls, joined on ENDCOMPANYID. Because
         * callCount is zero, these rows add to every window sum except callCount.
         */
        private final StringBuilder internalEndSelect = new StringBuilder(" SELECT c.COMPANYNAME AS companyname, " +
                                                                                "COUNT(DISTINCT ENDUSERID) AS                                             UNIQUEPERSONNELCOUNT, c.COMPANYID AS companyid, count(*) AS COUNT, " +
                                                                                "SUM(CAST( 0 AS int)) AS callCount, " +
                                                                                "SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, " +
                                                                                "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
                                                                                "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
                                                                                "SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
                                                                                "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
                                                                                "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
                                                                                "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
                                                                                "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, " +
                                                                                "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS answeredinduration, " +
                                                                                "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS unansweredinduration, " +
                                                                                "DATEPART(yy, inte.STARTDATETIME) AS YEAR ");


        /* combine groups */
        private final StringBuilder combineStart = new StringBuilder("SELECT DISTINCT companyname, (CASE WHEN companyid IN (SELECT com.companyid " +
                                                                        "FROM (SELECT TOP 5 comp.companyname          AS companyname, SUM(comp.count)           AS COUNT, SUM(comp.callCount)       AS callCount, SUM(comp.duration)        AS duration, " +
                                                                        "SUM(comp.cost)            AS cost, SUM(answeredcount)        AS answeredcount, SUM(unansweredcount)      AS unansweredcount, " +
                                                                        "SUM(notansweredcount)      AS notansweredcount, " +
                                                                        "SUM(shortansweredcount)   AS shortansweredcount, " +
                                                                        "SUM(isfault)              AS isfault, " +
                                                                        "SUM(bcount)               AS bcount, " +
                                                                        "SUM(missedcount)          AS missedcount, SUM(answeredinduration)   AS answeredinduration, SUM(unansweredinduration) AS unansweredinduration, " +
                                                                        "SUM(UNIQUEPERSONNELCOUNT) AS UNIQUEPERSONNELCOUNT, comp.companyid            AS companyid FROM ( ");

        /**
         * Value-filter form of the combine header; combineStart is the plain form. No TOP is
         * applied while ranking inside. Instead, OVER (PARTITION BY companyname) repeats each
         * company's totals under the *sum names that addFilterValuesToQuery tests, and TOP 5 is
         * taken only after that WHERE, so only companies passing every filter can rank.
         * queryBuilder writes ", addvaluefilter as (" before this text, which makes it a second
         * CTE after uniquePersonnalCountByOrg.
         */
        private final StringBuilder combineStartFilterValue = new StringBuilder("SELECT DISTINCT companyname, (CASE WHEN companyid IN (SELECT TOP 5 x.companyid " +
                                                                                    "FROM (SELECT  companyname, companyid, " +
                                                                                    " SUM(COUNT) OVER (PARTITION BY companyname)                countsum,  " +
                                                                                    "SUM(callCount) OVER (PARTITION BY companyname)               callcountsum,  " +
                                                                                    "SUM(answeredcount) OVER (PARTITION BY companyname)        answeredsum,  " +
                                                                                    " SUM(answeredinduration) OVER (PARTITION BY companyname)   answeredindurationsum,  " +
                                                                                    " SUM(unansweredcount) OVER (PARTITION BY companyname)      unansweredcountsum,  " +
                                                                                    " SUM(notansweredcount) OVER (PARTITION BY companyname)      notansweredcountsum,  " +
                                                                                    " SUM(UNIQUEPERSONCOUNTBYORGANIZATION) OVER (PARTITION BY companyname)      UNIQUEPERSONCOUNTBYORGANIZATION,  " +
                                                                                    " SUM(missedcount) OVER (PARTITION BY companyname)          missedcountsum,  " +
                                                                                    " SUM(unansweredinduration) OVER (PARTITION BY companyname) unansweredindurationsum,  " +
                                                                                    " SUM(shortansweredcount) OVER (PARTITION BY companyname)   shortansweredcountsum,  " +
                                                                                    " SUM(bcount) OVER (PARTITION BY companyname)               bcountsum,  " +
                                                                                    " SUM(isfault) OVER (PARTITION BY companyname)              isfaultsum,  " +
                                                                                    " SUM(duration) OVER (PARTITION BY companyname)             durationsum,  " +
                                                                                    " SUM(cost) OVER (PARTITION BY companyname)                 costsum " +
                                                                                    " FROM (SELECT comp.companyname          AS companyname, SUM(comp.count)           AS COUNT, SUM(comp.callCount)       AS callCount, " +
                                                                                    "SUM(comp.duration)        AS duration, SUM(comp.cost)            AS cost, SUM(answeredcount)        AS answeredcount, " +
                                                                                    "SUM(unansweredcount)      AS unansweredcount, SUM(notansweredcount)      AS notansweredcount, " +
                                                                                    "SUM(shortansweredcount)   AS shortansweredcount, SUM(isfault)              AS isfault, SUM(bcount)               AS bcount, " +
                                                                                    "SUM(missedcount)          AS missedcount, SUM(answeredinduration)   AS answeredinduration, SUM(UNIQUEPERSONNELCOUNT)   AS UNIQUEPERSONCOUNTBYORGANIZATION, SUM(unansweredinduration) AS unansweredinduration, comp.companyid            AS companyid FROM ( ");


        /**
         * Outer columns that add up the detail rows of all directions per company and time bucket.
         * combineCallTableColumns replaces :partition with the bucket columns; for example, MONTH
         * gives PARTITION BY companyname, MONTH. The sums repeat on every detail row of a
         * partition, so rows from different directions for one company, bucket and year become
         * identical, and the SELECT DISTINCT in the header keeps only one.
         * UNIQUEPERSONCOUNTBYORGANIZATION comes unchanged from the CTE join and is not summed.
         */
        private final StringBuilder combineSelect = new StringBuilder(" SUM(COUNT) OVER (PARTITION BY companyname, :partition) COUNT, SUM(callCount) OVER (PARTITION BY companyname, :partition)            callCount, " +
                                                                        "SUM(duration) OVER (PARTITION BY companyname, :partition)             duration, SUM(cost) OVER (PARTITION BY companyname, :partition)                 cost, " +
                                                                        "SUM(answeredcount) OVER (PARTITION BY companyname, :partition)        answeredcount, " +
                                                                        "SUM(unansweredcount) OVER (PARTITION BY companyname, :partition)      unansweredcount, " +
                                                                        "UNIQUEPERSONCOUNTBYORGANIZATION, " +
                                                                        "SUM(notansweredcount) OVER (PARTITION BY companyname, :partition)      notansweredcount, " +
                                                                        "SUM(shortansweredcount) OVER (PARTITION BY companyname, :partition)   shortansweredcount, " +
                                                                        "SUM(isfault) OVER (PARTITION BY companyname, :partition)              isfault, " +
                                                                        "SUM(bcount) OVER (PARTITION BY companyname, :partition)               bcount, " +
                                                                        "SUM(missedcount) OVER (PARTITION BY companyname, :partition)          missedcount, " +
                                                                        "SUM(answeredinduration) OVER (PARTITION BY companyname, :partition)   answeredinduration, " +
                                                                        "SUM(unansweredinduration) OVER (PARTITION BY companyname, :partition) unansweredinduration, YEAR " );

        /**
         * Added only when value filters are set. These are company-wide totals, partitioned by
         * companyname alone across all buckets, under the names that the outer WHERE on
         * addvaluefilter tests. The filter therefore applies again to the final rows, and a
         * company with countsum 40 over three months keeps all three rows or none.
         */
        private final StringBuilder combineSelectValueFilter = new StringBuilder(" ,SUM(COUNT) OVER (PARTITION BY companyname) countsum, " +
                                                                                    " SUM(callCount) OVER (PARTITION BY companyname)               callcountsum, " +
                                                                                    " SUM(answeredcount) OVER (PARTITION BY companyname)               answeredsum, " +
                                                                                    "  SUM(answeredinduration) OVER (PARTITION BY companyname)          answeredindurationsum,  " +
                                                                                    " SUM(unansweredcount) OVER (PARTITION BY companyname)             unansweredcountsum, " +
                                                                                    "  SUM(notansweredcount) OVER (PARTITION BY companyname)             notansweredcountsum, " +
                                                                                    "  SUM(missedcount) OVER (PARTITION BY companyname)                 missedcountsum, " +
                                                                                    "  SUM(unansweredinduration) OVER (PARTITION BY companyname)        unansweredindurationsum, " +
                                                                                    "  SUM(shortansweredcount) OVER (PARTITION BY companyname)          shortansweredcountsum, " +
                                                                                    " SUM(UNIQUEPERSONCOUNTBYORGANIZATION) OVER (PARTITION BY companyname)               UNIQUEPERSONCOUNTBYORGANIZATION, " +
                                                                                    "  SUM(bcount) OVER (PARTITION BY companyname)    bcountsum, " +
                                                                                    "  SUM(isfault) OVER (PARTITION BY companyname)   isfaultsum, " +
                                                                                    "  SUM(duration) OVER (PARTITION BY companyname)  durationsum, " +
                                                                                    "  SUM(cost) OVER (PARTITION BY companyname)                        costsum " );

        /**
         * Opens the derived table of detail rows, which closeCombineSelect closes as c. Everything
         * in between is detail selects joined by UNION ALL.
         */
        private final StringBuilder from = new StringBuilder(" FROM ( ");


        /**
         * Attaches the distinct-answering-user count per company. The join uses c.companyid, the
         * real id from the detail rows, not the -1 from the CASE. Companies missing from the CTE
         * get NULL through the LEFT JOIN, and the mapper's getLong reads that NULL as 0.
         */
        private final StringBuilder closeCombineSelect = new StringBuilder(" ) c LEFT JOIN uniquePersonnalCountByOrg UC on UC.COMPANYID= c.companyid ");

        /* group by fields */
        /* outgoing group by */
        private final StringBuilder outgoingGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, oc.STARTDATETIME) " +
                                                                        ",oc.COMPANYID,c.COMPANYID,c.COMPANYNAME ");
        /* incoming group by */
        private final StringBuilder incomingGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, ic.STARTDATETIME) " +
                                                                        ",ic.COMPANYID,c.COMPANYID,c.COMPANYNAME ");
        /* internal starter group by */
        private final StringBuilder internalStarterGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, ints.STARTDATETIME) " +
                                                                                    ",ints.STARTERCOMPANYID,c.COMPANYID,c.COMPANYNAME ");
        /* internal end group by */
        private final StringBuilder internalEndGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, inte.STARTDATETIME) " +
                                                                                ",inte.ENDCOMPANYID,c.COMPANYID,c.COMPANYNAME ");

        /* time distributor*/

        /* outgoing group by */
        private final StringBuilder outgoingDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, oc.STARTDATETIME)");
        /* incoming group by */
        private final StringBuilder incomingDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, ic.STARTDATETIME)");
        /* internal starter group by */
        private final StringBuilder internalStarterDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, ints.STARTDATETIME)");
        /* internal end group by */
        private final StringBuilder internalEndDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, inte.STARTDATETIME)");

        /* outgoing select */
        private final StringBuilder outgoingSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, oc.STARTDATETIME) AS DAYOFWEEK ");
        /* incoming select */
        private final StringBuilder incomingSelectDayOfWeek = new StringBuilder(", DATEPART(dw, ic.STARTDATETIME) AS DAYOFWEEK ");
        /* internal starter select */
        private final StringBuilder internalStarterSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, ints.STARTDATETIME) AS DAYOFWEEK ");
        /* internal end select */
        private final StringBuilder internalEndSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, inte.STARTDATETIME) AS DAYOFWEEK ");

        /* combined column */
        private final StringBuilder dayOfWeek = new StringBuilder(" ,DAYOFWEEK ");

        /* outgoing group by */
        private final StringBuilder outgoingMonthGroupBy = new StringBuilder(", DATEPART(mm, oc.STARTDATETIME)");
        /* incoming group by */
        private final StringBuilder incomingMonthGroupBy = new StringBuilder(", DATEPART(mm, ic.STARTDATETIME)");
        /* internal starter group by */
        private final StringBuilder internalStarterMonthGroupBy = new StringBuilder(", DATEPART(mm, ints.STARTDATETIME)");
        /* internal end group by */
        private final StringBuilder internalEndMonthGroupBy = new StringBuilder(", DATEPART(mm, inte.STARTDATETIME)");

        /* outgoing select */
        private final StringBuilder outgoingSelectMonth = new StringBuilder(" ,DATEPART(mm, oc.STARTDATETIME) AS MONTH ");
        /* incoming select */
        private final StringBuilder incomingSelectMonth = new StringBuilder(", DATEPART(mm, ic.STARTDATETIME) AS MONTH ");
        /* internal starter select */
        private final StringBuilder internalStarterSelectMonth = new StringBuilder(" ,DATEPART(mm, ints.STARTDATETIME) AS MONTH ");
        /* internal end select */
        private final StringBuilder internalEndSelectMonth = new StringBuilder(" ,DATEPART(mm, inte.STARTDATETIME) AS MONTH ");

        /* combined column */
        private final StringBuilder month = new StringBuilder(" ,MONTH ");

        /* outgoing group by */
        private final StringBuilder outgoingDayGroupBy = new StringBuilder(", DATEPART(dd, oc.STARTDATETIME)");
        /* incoming group by */
        private final StringBuilder incomingDayGroupBy = new StringBuilder(", DATEPART(dd, ic.STARTDATETIME)");
        /* internal starter group by */
        private final StringBuilder internalStarterDayGroupBy = new StringBuilder(", DATEPART(dd, ints.STARTDATETIME)");
        /* internal end group by */
        private final StringBuilder internalEndDayGroupBy = new StringBuilder(", DATEPART(dd, inte.STARTDATETIME)");

        /* outgoing select */
        private final StringBuilder outgoingSelectDay = new StringBuilder(" ,DATEPART(dd, oc.STARTDATETIME) AS DAY ");
        /* incoming select */
        private final StringBuilder incomingSelectDay = new StringBuilder(", DATEPART(dd, ic.STARTDATETIME) AS DAY ");
        /* internal starter select */
        private final StringBuilder internalStarterSelectDay = new StringBuilder(" ,DATEPART(dd, ints.STARTDATETIME) AS DAY ");
        /* internal end select */
        private final StringBuilder internalEndSelectDay = new StringBuilder(" ,DATEPART(dd, inte.STARTDATETIME) AS DAY ");

        /* combined column */
        private final StringBuilder day = new StringBuilder(" ,DAY ");

        /* incoming group by */
        private final StringBuilder incomingHourGroupBy = new StringBuilder(", DATEPART(hh, ic.STARTDATETIME)");
        /* outgoing group by */
        private final StringBuilder outgoingHourGroupBy = new StringBuilder(" ,DATEPART(hh, oc.STARTDATETIME) ");
        /* internal starter group by */
        private final StringBuilder internalStarterHourGroupBy = new StringBuilder(", DATEPART(hh, ints.STARTDATETIME)");
        /* internal end group by */
        private final StringBuilder internalEndHourGroupBy = new StringBuilder(", DATEPART(hh, inte.STARTDATETIME)");

        /* outgoing select */
        private final StringBuilder outgoingSelectHour = new StringBuilder(" ,DATEPART(hh, oc.STARTDATETIME) AS hours ");
        /* incoming select */
        private final StringBuilder incomingSelectHour = new StringBuilder(", DATEPART(hh, ic.STARTDATETIME) AS hours ");
        /* internal starter select */
        private final StringBuilder internalStarterSelectHour = new StringBuilder(" ,DATEPART(hh, ints.STARTDATETIME) AS hours ");
        /* internal end select */
        private final StringBuilder internalEndSelectHour = new StringBuilder(" ,DATEPART(hh, inte.STARTDATETIME) AS hours ");

        /* combined column */
        private final StringBuilder hour = new StringBuilder(" ,hours ");

        /* incoming from clause */
        private final StringBuilder incomingFrom = new StringBuilder(" FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Company c ON ic.COMPANYID = c.COMPANYID ");
        /* outgoing from clause */
        private final StringBuilder outgoingFrom = new StringBuilder(" FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Company c ON oc.COMPANYID = c.COMPANYID ");
        /* internal starter from clause */
        private final StringBuilder internalStarterFrom = new StringBuilder(" FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Company c ON ints.STARTERCOMPANYID = c.COMPANYID ");
        /* internal end from clause */
        private final StringBuilder internalEndFrom = new StringBuilder(" FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Company c ON inte.ENDCOMPANYID = c.COMPANYID ");

        /**
         * Used for both the plain final SELECT and SELECT * FROM addvaluefilter, because both
         * begin with companyname and the CASE companyid. Rows therefore sort by company name and
         * then by that id.
         */
        private final StringBuilder orderBy = new StringBuilder(" ORDER BY 1 ASC, 2 ASC ");

        private final StringBuilder callCountDepartmentStr = new StringBuilder("SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, ");
        /**
         * Groups the ranked rows of com on every column, which makes the window sums in
         * combineStartFilterValue one row per company, and closes the result as derived table x.
         * The filter WHERE and the ORDER BY for its TOP 5 must come right after this text.
         */
        private final StringBuilder groupByValueFilter = new StringBuilder("GROUP BY com.companyname, com.companyid, COUNT, callCount, answeredcount, " +
                                                                                "answeredinduration, unansweredcount, notansweredcount, missedcount, unansweredinduration" +
                                                                                ", shortansweredcount, bcount, isfault, duration, cost, UNIQUEPERSONCOUNTBYORGANIZATION ) x ");






        /**
         * Builds the query, runs it, and maps every row with one of five mappers chosen by the
         * date type. Each mapper reads exactly the time columns the query emits for that choice.
         * Asking for a column the SQL lacks, such as MONTH under date type 8, makes the ResultSet
         * throw for every row.
         */
        @Override
        public List<BarChartReportEntity> getCompanyCosts(CallListReportRequest request, String orderKey){

            // True for the relative date types. Only for these types do the minDiff ranges below
            // take part in choosing the bucket.
            boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
            // Stays 0 for fixed date types. Every range test on it is guarded by isRelativeType,
            // so a value of 0 never selects a branch.
            Long minDiff = 0L;

            if(Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())){
                // One is added next. A result of 1440 becomes 1441 and still selects the hourly
                // bucket, while 1441 becomes 1442 and falls through to the daily default.
                minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd());
                minDiff = minDiff + 1;
            }
            // The same request, minDiff and flag also drive the mapper choice below. This keeps
            // the columns the mapper reads equal to those the SQL selects.
            StringBuilder query = this.queryBuilder(request, orderKey, minDiff, isRelativeType);

            // Hourly bucket: date types 1 and 2, or a relative range with minDiff at most 1441.
            // Rows carry YEAR, MONTH, DAY and hours.
            if( request.getDateType() == 1 || request.getDateType() == 2
                    || (isRelativeType && (minDiff <= 1441))) {
                // No bind arguments are passed. cost is read as a string and durations as long
                // values. ResultSet getters return 0 for NULL numbers, so a company with no CTE
                // row gets a unique personnel count of 0.
                return this.jdbcTemplate.query(query.toString(),  new Object[] {},
                        (resultSet, rowNum) -> BarChartReportEntity.builder()
                                .companyId(resultSet.getInt("companyid"))
                                .companyName(resultSet.getString("companyname"))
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
                                .build());
            } else if (request.getDateType() == 3 || request.getDateType() == 4){
                // Date types 3 and 4 report by weekday. The query also emits MONTH and DAY, but
                // this mapper reads only YEAR and DAYOFWEEK as time fields.
                return this.jdbcTemplate.query(query.toString(),  new Object[] {},
                        (resultSet, rowNum) -> BarChartReportEntity.builder()
                                .companyId(resultSet.getInt("companyid"))
                                .companyName(resultSet.getString("companyname"))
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
                                // database week starts on Sunday (1); shift so Monday is 1 and Sunday is 7
                                .dayOfWeek((short) (resultSet.getShort("DAYOFWEEK") == 1 ? 7 : resultSet.getShort("DAYOFWEEK") - 1))
                                .build());
            } else if (request.getDateType() == 7 || (isRelativeType && (minDiff <= 527041) && (minDiff > 44641))){

                // Monthly bucket: date type 7, or a relative minDiff above 44641 and up to 527041.
                // This test runs before the yearly one, so a relative minDiff between 525600 and
                // 527041, such as 526000, is reported monthly.
                return this.jdbcTemplate.query(query.toString(),  new Object[] {},
                        (resultSet, rowNum) -> BarChartReportEntity.builder()
                                .companyId(resultSet.getInt("companyid"))
                                .companyName(resultSet.getString("companyname"))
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
                                .build());
            } else if (request.getDateType() == 8 || (isRelativeType && (minDiff >= 525600))){
                // Yearly bucket: date type 8, or a relative minDiff that reaches 525600 once the
                // monthly test has failed, which in practice means 527042 or more. Only YEAR
                // identifies the bucket.
                return this.jdbcTemplate.query(query.toString(),  new Object[] {},
                        (resultSet, rowNum) -> BarChartReportEntity.builder()
                                .companyId(resultSet.getInt("companyid"))
                                .companyName(resultSet.getString("companyname"))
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
                                .build());
            }
            // Daily fallback with YEAR, MONTH and DAY. It covers relative minDiff from 1442 to
            // 44641 and any date type not matched above.
            return this.jdbcTemplate.query(query.toString(),  new Object[] {},
                    (resultSet, rowNum) -> BarChartReportEntity.builder()
                            .companyId(resultSet.getInt("companyid"))
                            .companyName(resultSet.getString("companyname"))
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
                            .build());
        }


        /**
         * Assembles the whole SQL text for one request. Each case writes, in this order: the
         * optional CTE prefix from the where clauses, the distinct-user CTE over the same calls
         * the report covers, the combine header, the direction builder, the closing join, the
         * optional addvaluefilter tail, and ORDER BY. Only after that are busy codes spliced in
         * and the archive rewrite applied, so every :busyCode placeholder from any fragment is
         * replaced.
         */
        private StringBuilder queryBuilder(CallListReportRequest request, String orderKey, Long minDiff, boolean isRelativeType) {

            // create where clause for each query based on search filters
            CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

            // order key is a column name of the report
            orderKey = quoteIdentifier(orderKey);

            // initialize the query
            StringBuilder query;

            // Internal calls are included only when the request asks for them and ReportHelper
            // also allows them for this entry. The same flag drives both the CTE union and the
            // choice of builder, so the distinct-user count and the totals cover the same calls.
            boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

            // find Busy Code
            String busyCode = this.propertiesRepository.findByKey("BusyCauseCodes").getValue();

            // A new builder for each call. The field fragments are copied into it, never written
            // to.
            query = new StringBuilder();

            // Directions 1 and 2 report a single side. Any other value reports both sides, and
            // adds internal calls on both ends when includeInternal is set.
            switch (request.getDirection()) {
                case OUTGOING:

                        // When the filters produced CTE text, that text starts the WITH block and
                        // the distinct-user CTE joins it after a comma. Otherwise the
                        // distinct-user CTE opens the WITH block itself.
                        if(!clauses.getWithData().isEmpty()){
                            query.append(clauses.getWithData())
                                    .append(uniquePersonnalCountWithData);
                        }else{
                            query.append(uniquePersonnalCount);
                        }

                        // The distinct-user count reads Outgoingcalls with the same outgoing where
                        // clause that the ranking and detail selects use.
                        query.append(uniquePersonnalOutgoing)
                                .append(clauses.getOutgoing())
                                .append(uniquePersonnalCountGroupBy);

                        // Answering starters of internal calls are added to the distinct-user
                        // count. UNION ALL takes its column names from the first member, so
                        // STARTERUSERID and STARTERCOMPANYID are read as USERID and COMPANYID by
                        // the outer COUNT and GROUP BY.
                        if(includeInternal){
                            query.append(union)
                                    .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERCOMPANYID FROM ")
                                    .append(uniquePersonnalInternalStart)
                                    .append(clauses.getInternalStarter())
                                    .append("GROUP BY STARTERUSERID, STARTERCOMPANYID,ANSWERCODE ");
                        }

                        // Closes the CTE. The text must continue with either another comma-led CTE
                        // or the main SELECT.
                        query.append(uniquePersonnalCountFinal);

                    // With value filters, the main select becomes the addvaluefilter CTE. This
                    // lets its rows be tested on the company-wide *sum columns in the final
                    // SELECT.
                    if(request.getValueFilters() != null){
                        query.append(", addvaluefilter as ( ")
                                .append(combineStartFilterValue);
                    }else{
                        query.append(combineStart);
                    }

                    // The internal-starter builder writes the internal slice and then calls
                    // outgoingQueryBuilder itself, so exactly one of these two builders runs.
                    if(includeInternal){
                        this.internalStarterOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                    }else{
                        this.outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                    }

                    // Must follow the direction builder, which ends inside the FROM ( that it
                    // opened. This text closes that detail table as c and joins the distinct-user
                    // counts.
                    query.append(closeCombineSelect);

                    if(request.getValueFilters() != null){
                        // Closes the addvaluefilter CTE and applies the same filter conditions to
                        // its rows. With a count filter from 10 to 50, a company totalling 60 is
                        // dropped from the ranking and from the final rows.
                        query.append(" ) SELECT * FROM addvaluefilter ").append(addFilterValuesToQuery(request));
                    }

                    query.append(orderBy);

                    // add busy code
                    query = new StringBuilder(query.toString().replace(":busyCode", busyCode));

                    // add archive if necessary
                    query = this.utility.turnQueryIntoArchive(query, request);

                    break;

                // Mirror of the outgoing case over Incomingcalls. Internal calls count here by
                // their receiving side, through ENDUSERID and ENDCOMPANYID.
                case INCOMING:

                        if(!clauses.getWithData().isEmpty()){
                            query.append(clauses.getWithData())
                                    .append(uniquePersonnalCountWithData);
                        }else{
                            query.append(uniquePersonnalCount);
                        }

                        query.append(uniquePersonnalIncoming)
                                .append(clauses.getIncoming())
                                .append(uniquePersonnalCountGroupBy);

                        // Answering receivers of internal calls join the distinct-user count.
                        // Through the union they are read as USERID and COMPANYID.
                        if(includeInternal){
                            query.append(union)
                                    .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDCOMPANYID FROM ")
                                    .append(uniquePersonnalInternalEnd)
                                    .append(clauses.getInternalEnd())
                                    .append("GROUP BY ENDUSERID, ENDCOMPANYID,ANSWERCODE ");
                        }

                        query.append(uniquePersonnalCountFinal);

                    if(request.getValueFilters() != null){
                        query.append(", addvaluefilter as ( ")
                                .append(combineStartFilterValue);
                    }else{
                        query.append(combineStart);
                    }

                    if(includeInternal){
                        // The internal-end builder writes its slice and then calls
                        // incomingQueryBuilder, so exactly one of these two builders runs.
                        this.internalEndIncomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                    }else{
                        this.incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                    }

                    query.append(closeCombineSelect);

                    if(request.getValueFilters() != null){
                        query.append(" ) SELECT * FROM addvaluefilter ").append(addFilterValuesToQuery(request));
                    }

                    query.append(orderBy);

                    // add busy code
                    query = new StringBuilder(query.toString().replace(":busyCode", busyCode));

                    // add archive if necessary
                    query = this.utility.turnQueryIntoArchive(query, request);

                    break;

                default:
                    // default is BOTH directions

                        if(!clauses.getWithData().isEmpty()){
                            // The distinct-user CTE here unions incoming and outgoing users. A
                            // user who answered calls in both tables is still counted once per
                            // company by COUNT(DISTINCT).
                            query.append(clauses.getWithData())
                                    .append(uniquePersonnalCountWithData);
                        }else{
                            query.append(uniquePersonnalCount);
                        }

                        query.append(uniquePersonnalIncoming)
                                .append(clauses.getIncoming())
                                .append(uniquePersonnalCountGroupBy)
                                .append(union)
                                .append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, COMPANYID FROM ")
                                .append(uniquePersonnalOutgoing)
                                .append(clauses.getOutgoing())
                                .append(uniquePersonnalCountGroupBy);

                        // Both internal sides join the distinct-user count: starters grouped by
                        // STARTERCOMPANYID and receivers grouped by ENDCOMPANYID.
                        if(includeInternal){
                            query.append(union)
                                    .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERCOMPANYID FROM ")
                                    .append(uniquePersonnalInternalStart)
                                    .append(clauses.getInternalStarter())
                                    .append("GROUP BY STARTERUSERID, STARTERCOMPANYID,ANSWERCODE ")
                                    .append(union)
                                    .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDCOMPANYID FROM ")
                                    .append(uniquePersonnalInternalEnd)
                                    .append(clauses.getInternalEnd())
                                    .append("GROUP BY ENDUSERID, ENDCOMPANYID,ANSWERCODE ");
                        }

                        query.append(uniquePersonnalCountFinal);

                    if(request.getValueFilters() != null){
                        query.append(", addvaluefilter as ( ")
                                .append(combineStartFilterValue);
                    }else{
                        query.append(combineStart);
                    }


                    if(includeInternal){
                        // incomingOutgoingInternalQueryBuilder calls incomingOutgoingQueryBuilder
                        // itself after writing its internal slices, so exactly one of the two runs
                        // here.
                        this.incomingOutgoingInternalQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                    }else{
                        this.incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                    }

                    query.append(closeCombineSelect);

                    if(request.getValueFilters() != null){
                        query.append(" ) SELECT * FROM addvaluefilter ").append(addFilterValuesToQuery(request));
                    }

                    query.append(orderBy);

                    // add busy code
                    query = new StringBuilder(query.toString().replace(":busyCode", busyCode));

                    // add archive if necessary
                    query = this.utility.turnQueryIntoArchive(query, request);

                    break;
            }

            // Logs the final text at debug level, after the busy code and archive steps.
            getLogger().debug("QUERY:: " + query.toString());
            return query;
        }

        /**
         * Appends the window-sum columns and the bucket column names of the outer select. Each
         * branch chooses the partition columns and must emit the same bucket columns that the time
         * distributors add to every detail select. For date type 7, the partition is companyname
         * and MONTH, and one MONTH column follows.
         */
        private void combineCallTableColumns(CallListReportRequest request, Long minDiff, boolean isRelativeType,
                                             StringBuilder query) {
            if (request.getDateType() == 1 || request.getDateType() == 2
                    || (isRelativeType && (minDiff <= 1441))) {

                // The hourly partition uses all four time parts, so the sums are per company and
                // per hour of one day.
                query.append(this.combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY,hours"))
                        .append(month)
                        .append(day)
                        .append(hour);
            } else if (request.getDateType() == 7
                    || (isRelativeType && (minDiff <= 527041) && (minDiff > 44641))) {

                // Partitions by MONTH alone. YEAR stays in the select list from combineSelect.
                query.append(this.combineSelect.toString().replace(":partition", "MONTH"))
                        .append(month);

            } else if (request.getDateType() == 3
                    || request.getDateType() == 4) {

                // Sums cover each weekday across the whole range. MONTH and DAY are also listed,
                // so DISTINCT keeps one row per date while all rows of a weekday share the same
                // sums.
                query.append(this.combineSelect.toString().replace(":partition", "DAYOFWEEK"))
                        .append(month)
                        .append(day)
                        .append(dayOfWeek);

            } else if (request.getDateType() == 8
                    || (isRelativeType && (minDiff >= 525600))) {

                // Yearly partition with no extra bucket column; YEAR from combineSelect is the
                // only time column, and appending the empty string adds nothing.
                query.append(this.combineSelect.toString().replace(":partition", "YEAR"))
                        .append("");

            } else {

                // Daily fallback that partitions by YEAR, MONTH and DAY, matching the daily mapper
                // in getCompanyCosts.
                query.append(this.combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY"))
                        .append(month)
                        .append(day);

            }

        }

        /***
         *
         * OUTGOING QUERIES
         *
         ***/

        private void outgoingQueryBuilder(CallListReportRequest request, String orderKey, Long minDiff, boolean isRelativeType,
                                          CallReportWhereClauses clauses, StringBuilder query) {
            // Writes the outgoing-only body after the combine header: the ranking slice, the
            // closing of comp and com, the end of the CASE, the window columns, and the FROM (
            // with the outgoing detail select. In the plain form, the slice and both rankings are
            // TOP 5 by orderKey. With value filters, no TOP or ORDER BY is written here, because
            // the TOP 5 sits in combineStartFilterValue. Other builders call this method after
            // appending their own slices joined by UNION ALL.
            if(request.getValueFilters() != null){
                query.append(" SELECT ");
            } else{
                query.append("SELECT TOP 5 ");
            }

            query.append(this.outgoingStart)
                    .append(clauses.getOutgoing())
                    .append(this.subQueryGroupBy);

            // This ORDER BY is accepted only because the slice has TOP 5. In the value-filter form
            // it would be an ORDER BY in a derived table without TOP or OFFSET, which SQL Server
            // rejects.
            if(request.getValueFilters() == null){
                query.append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ");
            }

            query.append(this.subSubQueryOrder);

            // Ranks the summed company rows of comp for the TOP 5 opened in combineStart.
            if(request.getValueFilters() == null){
                query.append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ");
            }

            query.append(this.subQueryOrder);

            // Value-filter form: groups com into x, filters it with the shared WHERE, orders by
            // orderKey for the TOP 5 in combineStartFilterValue, and closes the CASE with the same
            // text that subQueryAfterOrder holds.
            if(request.getValueFilters() != null){
                query.append(groupByValueFilter)
                        .append(addFilterValuesToQuery(request))
                        .append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ")
                        .append(" ) THEN companyid ELSE -1 END) AS companyid,");
            }

            // Plain form: orders com by orderKey, then adds OFFSET 0 ROWS and the end of the CASE.
            if(request.getValueFilters() == null){
                query.append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ")
                        .append(subQueryAfterOrder);
            }


            // Must come before combineSelectValueFilter, which begins with a comma and follows the
            // last bucket column written here.
            combineCallTableColumns(request, minDiff,isRelativeType, query);
            if(request.getValueFilters() != null){
                query.append(combineSelectValueFilter);
            }
            // Opens the detail table. outgoingTimeDistributor then completes the select list, the
            // FROM, the where clause and the GROUP BY.
            query.append(from)
                    .append(this.outgoingSelect);

            outgoingTimeDistributor(request, minDiff,isRelativeType, clauses, query);

        }

        /**
         * Same sequence as outgoingQueryBuilder over incoming calls, using incomingStart,
         * incomingSelect and incomingTimeDistributor. The ranking, CASE and filter text are
         * identical, so a change to one builder's ranking must be repeated in the other.
         */
        private void incomingQueryBuilder(CallListReportRequest request, String orderKey, Long minDiff, boolean isRelativeType,
                                          CallReportWhereClauses clauses, StringBuilder query) {

            if(request.getValueFilters() != null){
                query.append(" SELECT ");
            } else{
                query.append("SELECT TOP 5 ");
            }

            query.append(this.incomingStart)
                    .append(clauses.getIncoming())
                    .append(this.subQueryGroupBy);

            if(request.getValueFilters() == null){
                query.append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ");
            }

            query.append(this.subSubQueryOrder);

            if(request.getValueFilters() == null){
                query.append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ");
            }

            // Closes the incoming ranking as com, which the ORDER BY with OFFSET or the
            // value-filter grouping then reads.
            query.append(subQueryOrder);

            if(request.getValueFilters() != null){
                query.append(groupByValueFilter)
                        .append(addFilterValuesToQuery(request))
                        .append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ")
                        .append(" ) THEN companyid ELSE -1 END) AS companyid,");
            }
            if(request.getValueFilters() == null){
                query.append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ")
                        .append(subQueryAfterOrder);
            }
            combineCallTableColumns(request, minDiff,isRelativeType, query);
            if(request.getValueFilters() != null){
                query.append(combineSelectValueFilter);
            }
            // Opens the detail table for incoming rows. incomingTimeDistributor writes the rest of
            // that select up to its GROUP BY.
            query.append(from)
                    .append(this.incomingSelect);

            incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);

        }

        /**
         * Outgoing report with internal calls counted for the starting company. The internal slice
         * is written first so that outgoingQueryBuilder's slice joins it inside comp. After
         * outgoingQueryBuilder writes its detail select, the internal-starter detail select is
         * unioned into the same detail table. Writing the slice after that call would place it
         * outside comp.
         */
        private void internalStarterOutgoingQueryBuilder(CallListReportRequest request, String orderKey, Long minDiff, boolean isRelativeType
                ,CallReportWhereClauses clauses, StringBuilder query){

            if(request.getValueFilters() != null){
                query.append(" SELECT ");
            } else{
                query.append("SELECT TOP 5 ");
            }

            query.append(this.internalStarterStart)
                    .append(clauses.getInternalStarter())
                    .append(this.subQueryGroupBy);

            if(request.getValueFilters() == null){
                query.append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ");
            }

            // This UNION ALL joins the internal slice to the outgoing slice that
            // outgoingQueryBuilder writes next.
            query.append(union);

            outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType,  clauses, query);

            // Internal detail rows follow the outgoing detail GROUP BY, so the window sums include
            // both. internalStarterTimeDistributor takes the same branch as
            // outgoingTimeDistributor, which keeps the union's columns aligned.
            query.append(union)
                    .append(this.internalStarterSelect);

            internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
        }



        /**
         * Incoming report with internal calls counted for the receiving company. The internal-end
         * slice goes first and is joined to the incoming slice inside comp. After
         * incomingQueryBuilder, the internal-end detail select is unioned into the detail table.
         */
        private void internalEndIncomingQueryBuilder(CallListReportRequest request, String orderKey, Long minDiff, boolean isRelativeType
                ,CallReportWhereClauses clauses, StringBuilder query){

            if(request.getValueFilters() != null){
                query.append(" SELECT ");
            } else{
                query.append("SELECT TOP 5 ");
            }

            query.append(this.internalEndStart)
                    .append(clauses.getInternalEnd())
                    .append(this.subQueryGroupBy);

            if(request.getValueFilters() == null){
                query.append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ");
            }

            query.append(union);

            incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);

            // Appends the internal-end detail rows after the incoming detail GROUP BY, with the
            // same bucket columns.
            query.append(union)
                    .append(this.internalEndSelect);

            internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
        }

        /**
         * Both directions: the incoming slice and the outgoing slice are joined by UNION ALL
         * inside comp, then the outgoing detail and the incoming detail are joined in the detail
         * table. Both distributors receive the same arguments, so they take the same branch and
         * emit matching columns.
         */
        private void incomingOutgoingQueryBuilder(CallListReportRequest request, String orderKey, Long minDiff, boolean isRelativeType
                ,CallReportWhereClauses clauses, StringBuilder query){

            if(request.getValueFilters() != null){
                query.append(" SELECT ");
            } else{
                query.append("SELECT TOP 5 ");
            }

            query.append(this.incomingStart)
                    .append(clauses.getIncoming())
                    .append(this.subQueryGroupBy);

            if(request.getValueFilters() == null){
                query.append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ");
            }

            // Joins the incoming slice to the outgoing slice written next, so comp sums both
            // directions per company.
            query.append(union);

            if(request.getValueFilters() != null){
                query.append(" SELECT ");
            } else{
                query.append("SELECT TOP 5 ");
            }

            query.append(this.outgoingStart)
                    .append(clauses.getOutgoing())
                    .append(this.subQueryGroupBy);

            if(request.getValueFilters() == null){
                query.append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ");
            }

            // Only after both slices does the text close comp and apply the cross-direction
            // ranking.
            query.append(this.subSubQueryOrder);

            if(request.getValueFilters() == null){
                query.append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ");
            }

            query.append(this.subQueryOrder);

            if(request.getValueFilters() != null){
                query.append(groupByValueFilter)
                        .append(addFilterValuesToQuery(request))
                        .append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ")
                        .append(" ) THEN companyid ELSE -1 END) AS companyid,");
            }

            if(request.getValueFilters() == null){
                query.append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ")
                        .append(subQueryAfterOrder);
            }


            combineCallTableColumns(request, minDiff,isRelativeType, query);
            if(request.getValueFilters() != null){
                query.append(combineSelectValueFilter);
            }
            query.append(from)
                    .append(this.outgoingSelect);

            outgoingTimeDistributor(request, minDiff, isRelativeType,clauses, query);

            // The incoming detail rows are unioned after the outgoing ones, so both feed the
            // window sums of one company and bucket.
            query.append(union)
                    .append(this.incomingSelect);

            incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);

        }

        /**
         * Both directions plus both internal sides. Internal starter and internal end slices are
         * written first and joined by UNION ALL. incomingOutgoingQueryBuilder then adds the
         * incoming and outgoing slices, closes comp and writes both detail selects. Finally, the
         * internal starter and internal end detail selects are unioned into the same detail table.
         */
        private void incomingOutgoingInternalQueryBuilder(CallListReportRequest request, String orderKey, Long minDiff, boolean isRelativeType
                ,CallReportWhereClauses clauses, StringBuilder query){

            if(request.getValueFilters() != null){
                query.append(" SELECT ");
            } else{
                query.append("SELECT TOP 5 ");
            }

            query.append(this.internalStarterStart)
                    .append(clauses.getInternalStarter())
                    .append(this.subQueryGroupBy);

            if(request.getValueFilters() == null){
                query.append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ");
            }

            query.append(union);

            if(request.getValueFilters() != null){
                query.append(" SELECT ");
            } else{
                query.append("SELECT TOP 5 ");
            }

            query.append(this.internalEndStart)
                    .append(clauses.getInternalEnd())
                    .append(this.subQueryGroupBy);

            if(request.getValueFilters() == null){
                query.append(" ORDER BY ")
                        .append(orderKey)
                        .append(" DESC ");
            }

            // Links the internal slices to the incoming slice that the nested builder writes next.
            query.append(union);

            // The nested builder leaves the detail table open after the incoming detail GROUP BY,
            // so the internal detail selects below join that same union.
            this.incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType,clauses, query);

            query.append(union)
                    .append(this.internalStarterSelect);

            internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);

            query.append(union)
                    .append(this.internalEndSelect);

            internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
        }

        /**
         * Completes one outgoing detail select for the chosen bucket. It writes the bucket columns
         * after YEAR, then the FROM with the company join and the outgoing where clause, then a
         * GROUP BY on year, company and the same bucket parts. Each DATEPART added to the select
         * also goes into the GROUP BY, because SQL Server requires every non-aggregated column to
         * be grouped. For date type 7 it adds DATEPART(mm) AS MONTH and groups by it.
         */
        private void outgoingTimeDistributor(CallListReportRequest request, Long minDiff, boolean isRelativeType,
                                             CallReportWhereClauses clauses, StringBuilder query) {
            // Same branch tests and order as combineCallTableColumns, so the detail columns match
            // the outer ones for the same request.
            if (request.getDateType() == 1 || request.getDateType() == 2
                    || (isRelativeType && (minDiff <= 1441))) {

                // select
                query.append(this.outgoingSelectMonth)
                        .append(this.outgoingSelectDay)
                        .append(this.outgoingSelectHour)
                        // from

                        .append(this.outgoingFrom)
                        .append(clauses.getOutgoing())
                        // group by
                        .append(this.outgoingGroupBy)
                        .append(this.outgoingMonthGroupBy)
                        .append(this.outgoingDayGroupBy)
                        .append(this.outgoingHourGroupBy);

            } else if (request.getDateType() == 7
                    || (isRelativeType && (minDiff <= 527041) && (minDiff > 44641))) {

                // select
                query.append(this.outgoingSelectMonth)

                        // from

                        .append(this.outgoingFrom)
                        .append(clauses.getOutgoing())
                        // group by
                        .append(this.outgoingGroupBy)
                        .append(this.outgoingMonthGroupBy);

            } else if (request.getDateType() == 3
                    || request.getDateType() == 4) {

                // select
                query.append(this.outgoingSelectMonth)
                        .append(this.outgoingSelectDay)
                        .append(this.outgoingSelectDayOfWeek)

                        // from

                        .append(this.outgoingFrom)
                        .append(clauses.getOutgoing())
                        // group by
                        .append(this.outgoingGroupBy)
                        .append(this.outgoingMonthGroupBy)
                        .append(this.outgoingDayGroupBy)
                        .append(this.outgoingDayOfWeekGroupBy);

            } else if (request.getDateType() == 8
                    || (isRelativeType && (minDiff >= 525600))) {

                // from

                query.append(this.outgoingFrom)
                        .append(clauses.getOutgoing())
                        // group by
                        .append(this.outgoingGroupBy);

            } else {

                // select
                query.append(this.outgoingSelectMonth)
                        .append(this.outgoingSelectDay)

                        // from

                        .append(this.outgoingFrom)
                        .append(clauses.getOutgoing())
                        // group by
                        .append(this.outgoingGroupBy)
                        .append(this.outgoingMonthGroupBy)
                        .append(this.outgoingDayGroupBy);

            }

        }

        /**
         * Incoming counterpart of outgoingTimeDistributor. Its branches must emit the same columns
         * in the same order as the other three distributors, because their selects are joined by
         * UNION ALL.
         */
        private void incomingTimeDistributor(CallListReportRequest request, Long minDiff, boolean isRelativeType,
                                             CallReportWhereClauses clauses, StringBuilder query) {
            // Hourly bucket: MONTH, DAY and hours, each grouped by the matching DATEPART on
            // ic.STARTDATETIME.
            if (request.getDateType() == 1 || request.getDateType() == 2
                    || (isRelativeType && (minDiff <= 1441))) {

                // select
                query.append(this.incomingSelectMonth)
                        .append(this.incomingSelectDay)
                        .append(this.incomingSelectHour)
                        // from

                        .append(this.incomingFrom)
                        .append(clauses.getIncoming())
                        // group by
                        .append(this.incomingGroupBy)
                        .append(this.incomingMonthGroupBy)
                        .append(this.incomingDayGroupBy)
                        .append(this.incomingHourGroupBy);

            } else if (request.getDateType() == 7
                    || (isRelativeType && (minDiff <= 527041) && (minDiff > 44641))) {

                // select
                query.append(this.incomingSelectMonth)


                        // from

                        .append(this.incomingFrom)
                        .append(clauses.getIncoming())
                        // group by
                        .append(this.incomingGroupBy)
                        .append(this.incomingMonthGroupBy);

            } else if (request.getDateType() == 3
                    || request.getDateType() == 4) {

                // select
                query.append(this.incomingSelectMonth)
                        .append(this.incomingSelectDay)
                        .append(this.incomingSelectDayOfWeek)

                        // from

                        .append(this.incomingFrom)
                        .append(clauses.getIncoming())
                        // group by
                        .append(this.incomingGroupBy)
                        .append(this.incomingMonthGroupBy)
                        .append(this.incomingDayGroupBy)
                        .append(this.incomingDayOfWeekGroupBy);

            } else if (request.getDateType() == 8
                    || (isRelativeType && (minDiff >= 525600))) {

                // from

                query.append(this.incomingFrom)
                        .append(clauses.getIncoming())
                        // group by
                        .append(this.incomingGroupBy);

            } else {

                // select
                query.append(this.incomingSelectMonth)
                        .append(this.incomingSelectDay)

                        // from

                        .append(this.incomingFrom)
                        .append(clauses.getIncoming())
                        // group by
                        .append(this.incomingGroupBy)
                        .append(this.incomingMonthGroupBy)
                        .append(this.incomingDayGroupBy);


            }

        }


        /**
         * Internal-starter counterpart. Buckets use the start time of the internal call, and rows
         * join Company on STARTERCOMPANYID through internalStarterFrom.
         */
        private void internalStarterTimeDistributor(CallListReportRequest request, Long minDiff, boolean isRelativeType,
                                                    CallReportWhereClauses clauses, StringBuilder query) {
            // Hourly bucket for internal calls, grouped by starter company along with the year,
            // month, day and hour parts.
            if (request.getDateType() == 1 || request.getDateType() == 2
                    || (isRelativeType && (minDiff <= 1441))) {

                // select
                query.append(this.internalStarterSelectMonth)
                        .append(this.internalStarterSelectDay)
                        .append(this.internalStarterSelectHour)

                        // from
                        .append(this.internalStarterFrom)
                        .append(clauses.getInternalStarter())
                        // group by
                        .append(this.internalStarterGroupBy)
                        .append(this.internalStarterMonthGroupBy)
                        .append(this.internalStarterDayGroupBy)
                        .append(this.internalStarterHourGroupBy);

            } else if (request.getDateType() == 7
                    || (isRelativeType && (minDiff <= 527041) && (minDiff > 44641))) {

                // select
                query.append(this.internalStarterSelectMonth)


                        // from
                        .append(this.internalStarterFrom)
                        .append(clauses.getInternalStarter())
                        // group by
                        .append(this.internalStarterGroupBy)
                        .append(this.internalStarterMonthGroupBy);

            } else if (request.getDateType() == 3
                    || request.getDateType() == 4) {

                // select
                query.append(this.internalStarterSelectMonth)
                        .append(this.internalStarterSelectDay)
                        .append(this.internalStarterSelectDayOfWeek)

                        // from
                        .append(this.internalStarterFrom)
                        .append(clauses.getInternalStarter())
                        // group by
                        .append(this.internalStarterGroupBy)
                        .append(this.internalStarterMonthGroupBy)
                        .append(this.internalStarterDayGroupBy)
                        .append(this.internalStarterDayOfWeekGroupBy);

            } else if (request.getDateType() == 8
                    || (isRelativeType && (minDiff >= 525600))) {

                // from

                query.append(this.internalStarterFrom)
                        .append(clauses.getInternalStarter())
                        // group by
                        .append(this.internalStarterGroupBy);

            } else {

                // select
                query.append(this.internalStarterSelectMonth)
                        .append(this.internalStarterSelectDay)

                        // from
                        .append(this.internalStarterFrom)
                        .append(clauses.getInternalStarter())
                        // group by
                        .append(this.internalStarterGroupBy)
                        .append(this.internalStarterMonthGroupBy)
                        .append(this.internalStarterDayGroupBy);

            }

        }

        /**
         * Internal-end counterpart. Buckets still use STARTDATETIME, and rows join Company on
         * ENDCOMPANYID through internalEndFrom.
         */
        private void internalEndTimeDistributor(CallListReportRequest request, Long minDiff, boolean isRelativeType,
                                                CallReportWhereClauses clauses, StringBuilder query) {
            // Hourly bucket for the receiving side, written in the same order as the other
            // distributors so the union columns line up.
            if (request.getDateType() == 1 || request.getDateType() == 2
                    || (isRelativeType && (minDiff <= 1441))) {

                // select
                query.append(this.internalEndSelectMonth)
                        .append(this.internalEndSelectDay)
                        .append(this.internalEndSelectHour)

                        // from
                        .append(this.internalEndFrom)
                        .append(clauses.getInternalEnd())
                        // group by
                        .append(this.internalEndGroupBy)
                        .append(this.internalEndMonthGroupBy)
                        .append(this.internalEndDayGroupBy)
                        .append(this.internalEndHourGroupBy);

            } else if (request.getDateType() == 7
                    || (isRelativeType && (minDiff <= 527041) && (minDiff > 44641))) {

                // select
                query.append(this.internalEndSelectMonth)


                        // from
                        .append(this.internalEndFrom)
                        .append(clauses.getInternalEnd())
                        // group by
                        .append(this.internalEndGroupBy)
                        .append(this.internalEndMonthGroupBy);

            } else if (request.getDateType() == 3
                    || request.getDateType() == 4) {

                // select
                query.append(this.internalEndSelectMonth)
                        .append(this.internalEndSelectDay)
                        .append(this.internalEndSelectDayOfWeek)

                        // from
                        .append(this.internalEndFrom)
                        .append(clauses.getInternalEnd())
                        // group by
                        .append(this.internalEndGroupBy)
                        .append(this.internalEndMonthGroupBy)
                        .append(this.internalEndDayGroupBy)
                        .append(this.internalEndDayOfWeekGroupBy);

            } else if (request.getDateType() == 8
                    || (isRelativeType && (minDiff >= 525600))) {

                // from

                query.append(this.internalEndFrom)
                        .append(clauses.getInternalEnd())
                        // group by
                        .append(this.internalEndGroupBy);

            } else {

                // select
                query.append(this.internalEndSelectMonth)
                        .append(this.internalEndSelectDay)

                        // from
                        .append(this.internalEndFrom)
                        .append(clauses.getInternalEnd())
                        // group by
                        .append(this.internalEndGroupBy)
                        .append(this.internalEndMonthGroupBy)
                        .append(this.internalEndDayGroupBy);

            }

        }

    /**
     * Wraps the order key in square brackets and doubles any closing bracket, so it is read as one
     * identifier: " cost " becomes [cost] and a]b becomes [a]]b]. A null key returns null, and
     * StringBuilder.append then writes the text null into the ORDER BY.
     */
    private static String quoteIdentifier(String identifier){
        if(identifier == null){
            return null;
        }
        return "[" + identifier.trim().replace("]", "]]") + "]";
    }

    /**
     * Builds the WHERE used by both the ranking in x and the final SELECT on addvaluefilter. Each
     * known filter id maps to one condition on the *sum columns, and conditions are joined by AND.
     * Each bound is passed through ReportUtility.setValueFilters before it is written into the
     * SQL.
     */
    private StringBuilder addFilterValuesToQuery(CallListReportRequest request){
        StringBuilder result = new StringBuilder();

            // A null filter list gives an empty builder, so the query gets no WHERE.
            if(request.getValueFilters() != null){
                // An empty list also gives an empty builder, because WHERE is written only when at
                // least one filter exists.
                if(!(request.getValueFilters().size()== 0)){
                    result.append(" WHERE ");

                    // Filters are written in list order. Ids outside 1 to 20 add nothing, not even
                    // an AND.
                    for(int i = 0; i < request.getValueFilters().size(); i++){
                        // 1. Total count filter
                        if(request.getValueFilters().get(i).getId() == 1){
                            // A non-blank maximum means an inclusive range. Otherwise only the
                            // minimum is used, and the test becomes not-equal.
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Total count range: countsum is the company's COUNT summed across
                                // directions and buckets. With min 10 and max 50, a company with
                                // countsum 60 is excluded.
                                result.append(" (countsum BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                // With no maximum, rows whose sum equals the minimum are excluded;
                                // min 0 drops companies whose countsum is 0.
                                result.append(" (countsum != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            // AND is written after every recognized filter except the one at the
                            // last list index.
                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 2. Call count filter
                        }else if(request.getValueFilters().get(i).getId() == 2){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Range on callcountsum, the summed number of incoming and
                                // outgoing rows with COMPANY1ST = 1; internal rows add 0 to it.
                                result.append(" (callcountsum BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" (callcountsum != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 3. Answered Count filter
                        }else if(request.getValueFilters().get(i).getId() == 3){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Range on answeredsum, the summed count of rows with ANSWERCODE
                                // 10.
                                result.append(" (answeredsum BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" (answeredsum != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 4. Answered Rate filter
                        }else if(request.getValueFilters().get(i).getId() == 4){

                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Answer rate as a percentage of countsum. With answeredsum 30 and
                                // countsum 40 the rate is 75.0, so min 50 and max 80 pass. The
                                // countsum = 0 alternative keeps companies with no calls in range,
                                // because NULLIF turns the division into NULL.
                                result.append(" (countsum = 0 OR  (CAST(answeredsum AS float)/NULLIF(countsum,0) * 100) BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                // In the not-equal form there is no countsum = 0 alternative, so a
                                // NULL rate compares as unknown and that company is excluded.
                                result.append(" ((CAST(answeredsum AS float)/NULLIF(countsum,0) * 100) != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 5. Average answered ringing duration filter
                        }else if(request.getValueFilters().get(i).getId() == 5){

                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Average answered ringing time: answeredindurationsum divided by
                                // answeredsum. With 300 seconds over 10 answered calls the value
                                // is 30. Companies with no answered calls give NULL and fail the
                                // range.
                                result.append(" (CAST(answeredindurationsum AS float)/NULLIF(answeredsum,0) BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" (CAST(answeredindurationsum AS float)/NULLIF(answeredsum,0) != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 6. Unanswered Count filter
                        }else if(request.getValueFilters().get(i).getId() == 6){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Range on unansweredcountsum, the summed count of rows whose
                                // ANSWERCODE is not 10.
                                result.append(" (unansweredcountsum BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" (unansweredcountsum != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 7. Unanswered Rate filter
                        }else if(request.getValueFilters().get(i).getId() == 7){

                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Unanswered rate, built like the answer rate. Companies with
                                // countsum 0 pass the range through the first alternative.
                                result.append(" (countsum = 0 OR  (CAST(unansweredcountsum AS float)/NULLIF(countsum,0) * 100) BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" ((CAST(unansweredcountsum AS float)/NULLIF(countsum,0) * 100) != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 8. Missed Count filter
                        }else if(request.getValueFilters().get(i).getId() == 8){

                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Range on missedcountsum, which excludes faults and busy cause
                                // codes, as defined in the start fragments.
                                result.append(" (missedcountsum BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" (missedcountsum != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 9. Missed Rate filter
                        }else if(request.getValueFilters().get(i).getId() == 9){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Missed rate as a percentage of countsum. With 5 missed out of 50
                                // the rate is 10.0.
                                result.append(" (countsum = 0 OR  (CAST(missedcountsum AS float)/NULLIF(countsum,0) * 100) BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" ((CAST(missedcountsum AS float)/NULLIF(countsum,0) * 100) != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 10. Average unanswered ringing duration filter
                        }else if(request.getValueFilters().get(i).getId() == 10){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Average unanswered ringing time divides by notansweredcountsum,
                                // which counts unanswered rows whose start and end differ, not all
                                // unanswered rows. Companies with no such rows pass the range.
                                result.append(" (notansweredcountsum = 0 OR (CAST(unansweredindurationsum AS float) / NULLIF(notansweredcountsum, 0)) BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                // In the not-equal form, a company with notansweredcountsum 0
                                // yields NULL and is excluded.
                                result.append(" (CAST(unansweredindurationsum AS float) / NULLIF(notansweredcountsum, 0) != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 11. ShortAnswered Count filter
                        }else if(request.getValueFilters().get(i).getId() == 11){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Range on shortansweredcountsum, the summed count of rows with
                                // ANSWERCODE 30 or more.
                                result.append(" (shortansweredcountsum BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" (shortansweredcountsum != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 12. ShortAnswered Rate filter
                        }else if(request.getValueFilters().get(i).getId() == 12){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Short-answered rate as a percentage of countsum, with the same
                                // zero-count alternative as the other rates.
                                result.append(" (countsum = 0 OR  (CAST(shortansweredcountsum AS float)/NULLIF(countsum,0) * 100) BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" ((CAST(shortansweredcountsum AS float)/NULLIF(countsum,0) * 100) != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 13. Busy Count filter
                        }else if(request.getValueFilters().get(i).getId() == 13){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Range on bcountsum, the rows whose CAUSECODE is in the
                                // BusyCauseCodes list.
                                result.append(" (bcountsum BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" (bcountsum != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 14. Busy Rate filter
                        }else if(request.getValueFilters().get(i).getId() == 14){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Busy rate: 4 busy out of 20 calls gives 20.0.
                                result.append(" (countsum = 0 OR  (CAST(bcountsum AS float)/NULLIF(countsum,0) * 100) BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" ((CAST(bcountsum AS float)/NULLIF(countsum,0) * 100) != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 15. Fault Count filter
                        }else if(request.getValueFilters().get(i).getId() == 15){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Range on isfaultsum, the rows with ISFAULT = 1.
                                result.append(" (isfaultsum BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" (isfaultsum != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 16. Fault Rate filter
                        }else if(request.getValueFilters().get(i).getId() == 16){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Fault rate as a percentage of countsum. It is NULL-guarded by
                                // NULLIF like the other rates.
                                result.append(" (countsum = 0 OR  (CAST(isfaultsum AS float)/NULLIF(countsum,0) * 100) BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" ((CAST(isfaultsum AS float)/NULLIF(countsum,0) * 100) != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 17. Total Call Duration filter
                        }else if(request.getValueFilters().get(i).getId() == 17){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Range on durationsum, the summed DURATION of all rows of the
                                // company across directions.
                                result.append(" (durationsum BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" (durationsum != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 18. Average Call Duration filter
                        }else if(request.getValueFilters().get(i).getId() == 18){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Average call duration divides by countsum minus missedcountsum.
                                // With durationsum 600, countsum 12 and missedcountsum 2 the
                                // average is 60. When every call is missed the divisor is 0,
                                // NULLIF gives NULL and the company fails.
                                result.append(" (CAST(durationsum AS float)/NULLIF(countsum-missedcountsum,0) BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" (CAST(durationsum AS float)/NULLIF(countsum-missedcountsum,0) != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 19. Total Call Cost filter
                        }else if(request.getValueFilters().get(i).getId() == 19){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Range on costsum, the summed COST across directions. Each bound
                                // goes through the same setValueFilters call as the count filters.
                                result.append(" (costsum BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" (costsum != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                            // 20. Average Call Cost filter
                        }else if(request.getValueFilters().get(i).getId() == 20){
                            if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())){

                                // Average cost per call over all counted rows: costsum 90 over
                                // countsum 30 gives 3.0. Companies with countsum 0 give NULL and
                                // fail.
                                result.append(" (CAST(costsum AS float)/NULLIF(countsum,0) BETWEEN ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(" AND ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");

                            }else{
                                result.append(" (CAST(costsum AS float)/NULLIF(countsum,0) != ")
                                        .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(),
                                                "report/call/xxx/xxx", true))
                                        .append(") ");
                            }

                            if((request.getValueFilters().size() - 1) > i){
                                result.append(" AND ");
                            }
                        }

                    }

                }
            }

        // The builder is either empty or starts with WHERE, so callers can append it directly
        // after a closing parenthesis.
        return result;
    }


        /**
         * Spring supplies all four collaborators through this constructor, so none of them is null
         * when a query is built.
         */
        public CompanyBarReportRepository(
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
