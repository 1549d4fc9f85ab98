/*
 * Builds the SQL Server text for a grid report on internal calls: it groups call legs by a row
 * column, breaks each group down by a detail column, and adds grand totals. The constants are
 * fragments of one nested query. INTERNAL_CORE turns each call row into 0/1 flags and durations.
 * TOTAL_SELECTOR sums these per row and detail pair, numbers the details and adds per-group
 * totals. DETAIL_TOTAL_SELECTOR re-aggregates the numbered details, and GRAND_TOTAL_SELECTOR wraps
 * the whole result. The instance methods return the variable clauses that are spliced into the
 * fragments: the unit-count WHERE, the value filters, and the two ORDER BY keys.
 */
package com.evberex.communicationsuite.repositories.reports.grid.internal;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.Internal.IInternalCallReportRepository;

import java.util.Objects;

import org.springframework.util.CollectionUtils;

/**
 * The class is abstract, so these fragments and helpers are reached through concrete subclasses.
 * It declares no instance fields, so each helper's output depends only on its arguments.
 */
public abstract class InternalCallReportRepository implements IInternalCallReportRepository {

    public static final StringBuilder DECLARE_START = new StringBuilder("DECLARE @limit int =  ");

    /**
     * Prefix for the key returned by setOrderAndSort. That key names TOTAL* and DETAIL* columns,
     * so it only resolves against a select list that exposes them, such as
     * DETAIL_TOTAL_SELECTOR's.
     */
    public static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY ");

    public static final StringBuilder DETAIL_TOTAL_SELECTOR = new StringBuilder(" SELECT * FROM (" +
            "SELECT :rowIdentifier, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE :rowDetailIdentifier END " +
            "            :rowDetailIdentifier," +
            " SUM(LEG)                                                           " +
            " DETAILLEG," +
            " SUM(DURATION)                                                      " +
            " DETAILDURATION," +
            " SUM(RESPONSEDURATION)                                              " +
            " DETAILRESPONSEDURATION," +
            " SUM(RINGDURATION)                                                  " +
            " DETAILRINGDURATION," +
            " SUM(ANSWERED)                                                      " +
            " DETAILANSWERED," +
            " SUM(FAULT)                                                         " +
            " DETAILFAULT," +
            " SUM(BUSY)                                                          " +
            " DETAILBUSY," +
            " SUM(MISSED)                                                        " +
            " DETAILMISSED," +
            " SUM(SHORTDURATION)                                                 " +
            " DETAILSHORTDURATION," +
            " SUM(UNANSWERED)                                                    " +
            " DETAILUNANSWERED," +
            " SUM(INDEPARTMENTCALL)                                              " +
            " DETAILINDEPARTMENTCALL," +
            "SUM(INSITECALL)                                                    " +
            " DETAILINSITECALL," +
            "SUM(INTERSITECALL)                                                 " +
            " DETAILINTERSITECALL," +
            "CASE WHEN (SUM(LEG) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(DURATION) / CAST((SUM(LEG) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 0 END AS " +
            "                                                  " +
            " DETAILAVGDURATION," +
            " CASE WHEN (SUM(LEG) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(RESPONSEDURATION) / CAST((SUM(LEG) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 0 END AS " +
            "                                                  " +
            " DETAILAVGRESPONSEDURATION," +
            " CASE WHEN (SUM(LEG) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(RINGDURATION) / CAST((SUM(LEG) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 0 END AS " +
            "                                                  " +
            " DETAILAVGRINGDURATION," +
            " CASE WHEN (SUM(LEG) - SUM(ANSWERED)) > 0 THEN CAST(SUM(ANSWERED) / CAST(SUM(LEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "                                                  " +
            " DETAILANSWEREDRATIO," +
            " CASE WHEN (SUM(LEG) - SUM(FAULT)) > 0 THEN CAST(SUM(FAULT) / CAST(SUM(LEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "                                                  " +
            " DETAILFAULTRATIO," +
            " CASE WHEN (SUM(LEG) - SUM(BUSY)) > 0 THEN CAST(SUM(BUSY) / CAST(SUM(LEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "                                                  " +
            " DETAILBUSYRATIO," +
            " CASE WHEN (SUM(LEG) - SUM(MISSED)) > 0 THEN CAST(SUM(MISSED) / CAST(SUM(LEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "                                                  " +
            " DETAILMISSEDRATIO," +
            " CASE WHEN (SUM(LEG) - SUM(SHORTDURATION)) > 0 THEN CAST(SUM(SHORTDURATION) / CAST(SUM(LEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS" +
            "                                                   " +
            " DETAILSHORTDURATIONRATIO," +
            " CASE WHEN (SUM(LEG) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(UNANSWERED) / CAST(SUM(LEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS" +
            "                                                   " +
            " DETAILUNANSWEREDRATIO, TOTALLEG, TOTALDURATION, TOTALRESPONSEDURATION, " +
            "TOTALRINGDURATION, TOTALANSWERED, TOTALFAULT, TOTALBUSY, TOTALMISSED, " +
            "TOTALSHORTDURATION, TOTALUNANSWERED, TOTALAVGDURATION, TOTALAVGRESPONSEDURATION, TOTALAVGRINGDURATION, " +
            "TOTALANSWEREDRATIO, TOTALFAULTRATIO, TOTALBUSYRATIO, TOTALMISSEDRATIO, TOTALSHORTDURATIONRATIO," +
            "TOTALUNANSWEREDRATIO, TOTALINDEPARTMENTCALL, TOTALINSITECALL, TOTALINTERSITECALL, ");

    public static final StringBuilder TOTAL_SELECTOR = new StringBuilder(" ) DENSERANK " +
            "FROM (SELECT *, SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)" +
            "                  TOTALLEG, SUM(DURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)" +
            "             TOTALDURATION, SUM(RESPONSEDURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)     " +
            " TOTALRESPONSEDURATION, SUM(RINGDURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)         " +
            " TOTALRINGDURATION, SUM(ANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)             " +
            " TOTALANSWERED, SUM(FAULT) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)                " +
            " TOTALFAULT, SUM(BUSY) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)                 " +
            " TOTALBUSY, SUM(MISSED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)               " +
            " TOTALMISSED, SUM(SHORTDURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)        " +
            " TOTALSHORTDURATION, SUM(UNANSWERED) OVER ( PARTITION BY :rowIdentifier, DISTINCTCOUNT)          " +
            " TOTALUNANSWERED, SUM(INDEPARTMENTCALL) OVER ( PARTITION BY :rowIdentifier, DISTINCTCOUNT)    " +
            " TOTALINDEPARTMENTCALL," +
            " SUM(INSITECALL) OVER ( PARTITION BY :rowIdentifier, DISTINCTCOUNT)          " +
            " TOTALINSITECALL," +
            " SUM(INTERSITECALL) OVER ( PARTITION BY :rowIdentifier, DISTINCTCOUNT)       " +
            " TOTALINTERSITECALL," +
            " CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 " +
            "THEN CAST(SUM(DURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / CAST((SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 0 END AS " +
            "                                                  " +
            " TOTALAVGDURATION," +
            " CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 " +
            "THEN CAST(SUM(RESPONSEDURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / CAST((SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 0 END AS " +
            "                                                  " +
            " TOTALAVGRESPONSEDURATION," +
            " CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 " +
            "THEN CAST(SUM(RINGDURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / CAST((SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 0 END AS " +
            "                                                  " +
            " TOTALAVGRINGDURATION," +
            " CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - SUM(ANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 " +
            "THEN CAST(SUM(ANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / CAST(SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "                                                  " +
            " TOTALANSWEREDRATIO," +
            " CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - SUM(FAULT) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 " +
            "THEN CAST(SUM(FAULT) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / CAST(SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "                                                  " +
            " TOTALFAULTRATIO," +
            " CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - SUM(BUSY) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 " +
            "THEN CAST(SUM(BUSY) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / CAST(SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "                                                  " +
            " TOTALBUSYRATIO," +
            " CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - SUM(MISSED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 " +
            "THEN CAST(SUM(MISSED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / CAST(SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "                                                  " +
            " TOTALMISSEDRATIO," +
            " CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - SUM(SHORTDURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 " +
            "THEN CAST(SUM(SHORTDURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / CAST(SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "                                                  " +
            " TOTALSHORTDURATIONRATIO," +
            " CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 " +
            "THEN CAST(SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / CAST(SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "                                                  " +
            " TOTALUNANSWEREDRATIO " +
            "FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY " +
            ":rowIdentifier) " +
            "       AS DISTINCTCOUNT " +
            " FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY :rowIdentifier ORDER BY :rowDetailIdentifier) AS ROWNO " +
            " FROM (SELECT DISTINCT " +
            "STARTERNAME, " +
            "ENDNAME, " +
            "SUM(LEG) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)             " +
            " AS LEG, " +
            "SUM(DURATION) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)        " +
            " AS DURATION, " +
            "SUM(RESPONSEDURATION) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier) " +
            "AS RESPONSEDURATION, " +
            "SUM(RINGDURATION) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)    " +
            " AS RINGDURATION, " +
            "SUM(ANSWERED) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)        " +
            " AS ANSWERED, " +
            "SUM(ISFAULT) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)         " +
            " AS FAULT, " +
            "SUM(BUSY) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)            " +
            " AS BUSY, " +
            "SUM(MISSED) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)          " +
            " AS MISSED, SUM(SHORTDURATION) OVER ( PARTITION BY :rowIdentifier, :rowDetailIdentifier)   AS" +
            " SHORTDURATION, " +
            "SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)      " +
            " AS UNANSWERED, " +
            "SUM(INDEPARTMENTCALL) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)" +
            " AS " +
            "INDEPARTMENTCALL," +
            " SUM(INSITECALL) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)      " +
            " AS " +
            "INSITECALL," +
            " SUM(INTERSITECALL) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)   " +
            " AS " +
            "INTERSITECALL, ");

    /**
     * Emits DISTINCTCOUNT as a select item and opens the DENSE_RANK window. The ORDER BY inside
     * that window, built with setDenseRankOrderAndSort, must come between this fragment and
     * TOTAL_SELECTOR. That fragment starts with the closing parenthesis.
     */
    public static final StringBuilder DISTINCT_AND_RANK_OVER = new StringBuilder("" +
            "            DISTINCTCOUNT, " +
            "DENSE_RANK() OVER ( ");

    /**
     * Produces one row per call leg from Internalcalls, read with the NOLOCK table hint. LEG is 1,
     * so SUM(LEG) counts legs. The other flags are 0 or 1, so their sums count matching legs.
     * RESPONSEDURATION is the seconds from start to end, and RINGDURATION subtracts DURATION from
     * it. For example, 50 seconds apart with DURATION 40 gives 50 and 10. The joins are LEFT
     * JOINs, so a missing site or department yields NULL. A NULL comparison is unknown in SQL, so
     * the CASE falls to 0, and such a leg counts as none of INDEPARTMENTCALL, INSITECALL or
     * INTERSITECALL. BUSY compares CAUSECODE with the single PVALUE that TOP 1 returns for key
     * 'BusyCauseCodes'. MISSED needs ANSWERCODE from 20 up to but not including 30, no fault, and
     * a cause that is not that value or is NULL.
     */
    public static final StringBuilder INTERNAL_CORE =
            new StringBuilder(" " +
                    "CASE WHEN (ss.SITEID = se.SITEID) AND (ds.DEPARTMENTID = de.DEPARTMENTID) THEN 1 ELSE 0 END " +
                    "INDEPARTMENTCALL," +
                    " CASE WHEN (ss.SITEID = se.SITEID) AND (ds.DEPARTMENTID != de.DEPARTMENTID) THEN 1 ELSE 0 END " +
                    "        INSITECALL," +
                    " CASE WHEN (ss.SITEID != se.SITEID) THEN 1 ELSE 0 END " +
                    "        INTERSITECALL," +
                    " CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END " +
                    "        ANSWERED," +
                    " CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS " +
                    "  UNANSWERED," +
                    " CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END " +
                    "            ISFAULT," +
                    " CASE WHEN CAST(CAUSECODE AS BIGINT) IN (SELECT TOP 1 PVALUE FROM Properties WHERE PKEY = " +
                    "'BusyCauseCodes') THEN 1 ELSE 0 END                     " +
                    "                 BUSY," +
                    " CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND " +
                    "(CAST(CAUSECODE AS BIGINT) NOT IN (SELECT TOP 1 PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') " +
                    "OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                     " +
                    "                 MISSED," +
                    " CASE WHEN ANSWERCODE = 30 AND ISFAULT = 0 THEN 1 ELSE 0 END SHORTDURATION," +
                    "1 " +
                    "                                                 LEG," +
                    " DURATION " +
                    "                                           DURATION," +
                    " DATEDIFF(SS, STARTDATETIME, ENDDATETIME) " +
                    "           RESPONSEDURATION," +
                    " DATEDIFF(SS, STARTDATETIME, ENDDATETIME) - DURATION RINGDURATION," +
                    " us.USERID " +
                    "                                          STARTERUSERID," +
                    " us.EMPLOYEERECORDNUMBER " +
                    "                            STARTEREMPLOYEERECORDNUMBER," +
                    " us.TITLE " +
                    "                                           STARTERTITLE," +
                    " ds.DEPARTMENTNAME " +
                    "                                  STARTERDEPARTMENTNAME," +
                    " ss.SITENAME " +
                    "                                        STARTERSITENAME," +
                    " cs.COMPANYNAME " +
                    "                                     STARTERCOMPANYNAME," +
                    " ds.DEPARTMENTID " +
                    "                                    STARTERDEPARTMENTID," +
                    " ss.SITEID " +
                    "                                          STARTERSITEID," +
                    " cs.COMPANYID " +
                    "                                       STARTERCOMPANYID," +
                    " ue.USERID " +
                    "                                          ENDUSERID," +
                    " ue.EMPLOYEERECORDNUMBER " +
                    "                            ENDEMPLOYEERECORDNUMBER," +
                    " ue.TITLE " +
                    "                                           ENDTITLE," +
                    " de.DEPARTMENTNAME " +
                    "                                  ENDDEPARTMENTNAME," +
                    " se.SITENAME " +
                    "                                        ENDSITENAME," +
                    " ce.COMPANYNAME " +
                    "                                     ENDCOMPANYNAME," +
                    " de.DEPARTMENTID " +
                    "                                    ENDDEPARTMENTID," +
                    " se.SITEID " +
                    "                                          ENDSITEID," +
                    " ce.COMPANYID " +
                    "                                       ENDCOMPANYID " +
                    "FROM Internalcalls int WITH (NOLOCK) " +
                    "LEFT JOIN Users us ON us.USERID = int.STARTERUSERID " +
                    "LEFT JOIN Department ds ON " +
                    "ds.DEPARTMENTID = int.STARTERDEPTID " +
                    "LEFT JOIN Sites ss ON ss.SITEID = int.STARTERSITEID " +
                    "LEFT JOIN Company cs ON cs.COMPANYID = int.STARTERCOMPANYID " +
                    "LEFT JOIN Users ue ON ue.USERID = int.ENDUSERID " +
                    "LEFT JOIN Department de ON " +
                    "de.DEPARTMENTID = int.ENDDEPTID " +
                    "LEFT JOIN Sites se ON se.SITEID = int.ENDSITEID " +
                    "LEFT JOIN Company ce ON ce.COMPANYID = int.ENDCOMPANYID ");

    /**
     * Wraps the detail-level result and reduces it to one row. RCOUNT is the largest DENSERANK,
     * which is the number of distinct rank values. The GRANDTOTAL* sums add up the DETAIL*
     * columns. The averages and ratios are recomputed from those sums rather than averaged from
     * detail ratios, which would weight small groups too heavily. For example, LEG 4, UNANSWERED 1
     * and DURATION 90 give an average of 90 / 3 = 30.0000, and ANSWERED 3 gives a ratio of 0.7500.
     * The divisor is cast to DECIMAL(19, 4), so SQL Server divides in decimal rather than
     * truncating integers. A ratio defaults to 1 when every leg matches its flag, including zero
     * legs.
     */
    public static final StringBuilder GRAND_TOTAL_SELECTOR = new StringBuilder("" +
            " SELECT MAX(DENSERANK) AS       " +
            "    RCOUNT," +
            " SUM(DETAILLEG)              " +
            "GRANDTOTALLEG," +
            " SUM(DETAILDURATION)         " +
            "GRANDTOTALDURATION," +
            " SUM(DETAILRESPONSEDURATION) " +
            "GRANDTOTALRESPONSEDURATION," +
            " SUM(DETAILRINGDURATION)     " +
            "GRANDTOTALRINGDURATION," +
            " SUM(DETAILANSWERED)         " +
            "GRANDTOTALANSWERED," +
            " SUM(DETAILFAULT)            " +
            "GRANDTOTALFAULT," +
            " SUM(DETAILBUSY)             " +
            "GRANDTOTALBUSY," +
            " SUM(DETAILMISSED)           " +
            "GRANDTOTALMISSED," +
            " SUM(DETAILSHORTDURATION)    " +
            "GRANDTOTALSHORTDURATION," +
            " SUM(DETAILUNANSWERED)       " +
            "GRANDTOTALUNANSWERED," +
            " SUM(DETAILINDEPARTMENTCALL) " +
            "GRANDTOTALINDEPARTMENTCALL," +
            " SUM(DETAILINSITECALL)       " +
            "GRANDTOTALINSITECALL," +
            " SUM(DETAILINTERSITECALL)    " +
            "GRANDTOTALINTERSITECALL," +
            " CASE WHEN (SUM(DETAILLEG) - SUM(DETAILUNANSWERED)) > 0 THEN CAST(SUM(DETAILDURATION) / CAST((SUM(DETAILLEG) - SUM(DETAILUNANSWERED)) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 0 END AS " +
            "          " +
            "GRANDTOTALAVGDURATION," +
            " CASE WHEN (SUM(DETAILLEG) - SUM(DETAILUNANSWERED)) > 0 THEN CAST(SUM(DETAILRESPONSEDURATION) / CAST((SUM(DETAILLEG) - SUM(DETAILUNANSWERED)) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 0 END AS " +
            "          " +
            "GRANDTOTALAVGRESPONSEDURATION," +
            " CASE WHEN (SUM(DETAILLEG) - SUM(DETAILUNANSWERED)) > 0 THEN CAST(SUM(DETAILRINGDURATION) / CAST((SUM(DETAILLEG) - SUM(DETAILUNANSWERED)) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 0 END AS " +
            "          " +
            "GRANDTOTALAVGRINGDURATION," +
            " CASE WHEN (SUM(DETAILLEG) - SUM(DETAILANSWERED)) > 0 THEN CAST(SUM(DETAILANSWERED) / CAST(SUM(DETAILLEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "          " +
            "GRANDTOTALANSWEREDRATIO," +
            " CASE WHEN (SUM(DETAILLEG) - SUM(DETAILFAULT)) > 0 THEN CAST(SUM(DETAILFAULT) / CAST(SUM(DETAILLEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "          " +
            "GRANDTOTALFAULTRATIO," +
            " CASE WHEN (SUM(DETAILLEG) - SUM(DETAILBUSY)) > 0 THEN CAST(SUM(DETAILBUSY) / CAST(SUM(DETAILLEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "          " +
            "GRANDTOTALBUSYRATIO," +
            " CASE WHEN (SUM(DETAILLEG) - SUM(DETAILMISSED)) > 0 THEN CAST(SUM(DETAILMISSED) / CAST(SUM(DETAILLEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "          " +
            "GRANDTOTALMISSEDRATIO," +
            " CASE WHEN (SUM(DETAILLEG) - SUM(DETAILSHORTDURATION)) > 0 THEN CAST(SUM(DETAILSHORTDURATION) / CAST(SUM(DETAILLEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "          " +
            "GRANDTOTALSHORTDURATIONRATIO," +
            " CASE WHEN (SUM(DETAILLEG) - SUM(DETAILUNANSWERED)) > 0 THEN CAST(SUM(DETAILUNANSWERED) / CAST(SUM(DETAILLEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS " +
            "          " +
            "GRANDTOTALUNANSWEREDRATIO " +
            "FROM ( ");

    /**
     * Closes the derived table opened by GRAND_TOTAL_SELECTOR's trailing "FROM ( ". SQL Server
     * requires an alias on a derived table, which is why G is added.
     */
    public static final StringBuilder CLOSE_GRAND_TOTAL = new StringBuilder(") G");

    /**
     * Limits groups by how many distinct details they have, using DISTINCTCOUNT from
     * TOTAL_SELECTOR, so the clause must be applied where that column is visible. For example, min
     * 2 and max 5 give " WHERE  DISTINCTCOUNT >= 2 AND  DISTINCTCOUNT <= 5". Only one bound gives
     * a one-sided test, and neither bound gives an empty builder.
     */
    public StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        // An empty result keeps callers from emitting a bare WHERE when no bound is set.
        if (request.getUnitMin() != null || request.getUnitMax() != null) {
            whereClause.append(" WHERE ");
            if (request.getUnitMin() != null)
                whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
            if (request.getUnitMax() != null) {
                // " AND " is only needed when the min test was written first. Without it, the two
                // tests would run together.
                if (request.getUnitMin() != null)
                    whereClause.append(" AND ");
                whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
            }
        }
        return whereClause;
    }

    // A missing or blank ratio bound leaves that side open at whenAbsent
    private static double ratioBound(String value, double whenAbsent) {
        // Double.parseDouble ignores surrounding whitespace, so " 40 " gives 0.4. The defaults 0
        // and 1 span the whole range that the ratio columns can take.
        return value == null || value.isBlank() ? whenAbsent : Double.parseDouble(value) / 100d;
    }

    // Only plain numbers reach the SQL text; anything else becomes null
    private static String sqlNumber(String value) {
        // The pattern allows an optional minus sign, digits and an optional fraction, with
        // surrounding spaces. "12.5" and " -3 " pass, while "1e3", ".5" and "5." become null. With
        // a null bound, BETWEEN is unknown in SQL, so no group passes that filter.
        return value != null && value.matches("\\s*-?\\d+(\\.\\d+)?\\s*") ? value : "null";
    }

    /**
     * Turns the request's value filters into BETWEEN tests on the per-group TOTAL* columns, joined
     * by AND after the whereOrAnd prefix. Filter ids 1 to 15 use the same column mapping as the
     * sort keys in setOrderAndSort. For example, with prefix " WHERE " and filters (1, "10", "50")
     * and (3, "25", none), the result is " WHERE  (TOTALLEG BETWEEN 10 AND 50) AND
     * (TOTALANSWEREDRATIO BETWEEN 0.25 AND 1.0)". Count bounds pass through sqlNumber as text, and
     * ratio bounds pass through ratioBound as doubles.
     */
    public StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) {
        StringBuilder result = new StringBuilder(whereOrAnd);
        // A null or empty filter list skips the loop, so the result is just the prefix and is
        // discarded at the end.
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters()))
            for (int i = 0; i < request.getValueFilters().size()
                    && request.getValueFilters().get(i).getId() > 0
                    && request.getValueFilters().get(i).getId() < 16; i++) {
                // The loop stops instead of skipping, so each pass writes exactly one clause, and
                // a separator before every clause after the first gives one AND between
                // neighbours.
                result.append(i > 0 ? " AND " : "");
                if (request.getValueFilters().get(i).getId() == 1)
                    result.append(" (TOTALLEG BETWEEN ").append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(sqlNumber(request.getValueFilters().get(i).getMax())).append(")");
                // Each id matches at most one of these independent ifs, so one filter adds one
                // clause. The ifs are not chained with else, so an edit must keep the ids unique.
                if (request.getValueFilters().get(i).getId() == 2)
                    result.append(" (TOTALANSWERED BETWEEN ").append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(sqlNumber(request.getValueFilters().get(i).getMax())).append(")");
                // Ratio filters arrive as percentages and are scaled to the stored 0 to 1
                // fraction. For example, 25 becomes 0.25. A null or blank bound leaves that side
                // open and non-numeric text throws NumberFormatException.
                if (request.getValueFilters().get(i).getId() == 3)
                    result.append(" (TOTALANSWEREDRATIO BETWEEN ")
                            .append(ratioBound(request.getValueFilters().get(i).getMin(), 0d))
                            .append(" AND ")
                            .append(ratioBound(request.getValueFilters().get(i).getMax(), 1d))
                            .append(")");
                // Averages are compared in the seconds units that RESPONSEDURATION is computed in,
                // without scaling, unlike the ratio filters.
                if (request.getValueFilters().get(i).getId() == 4)
                    result.append(" (TOTALAVGRESPONSEDURATION BETWEEN ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMax())).append(")");
                if (request.getValueFilters().get(i).getId() == 5)
                    result.append(" (TOTALUNANSWERED BETWEEN ").append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(sqlNumber(request.getValueFilters().get(i).getMax())).append(")");
                if (request.getValueFilters().get(i).getId() == 6)
                    result.append(" (TOTALUNANSWEREDRATIO BETWEEN ")
                            .append(ratioBound(request.getValueFilters().get(i).getMin(), 0d))
                            .append(" AND ")
                            .append(ratioBound(request.getValueFilters().get(i).getMax(), 1d))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 7)
                    result.append(" (TOTALMISSED BETWEEN ").append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(sqlNumber(request.getValueFilters().get(i).getMax())).append(")");
                if (request.getValueFilters().get(i).getId() == 8)
                    result.append(" (TOTALMISSEDRATIO BETWEEN ")
                            .append(ratioBound(request.getValueFilters().get(i).getMin(), 0d))
                            .append(" AND ")
                            .append(ratioBound(request.getValueFilters().get(i).getMax(), 1d))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 9)
                    result.append(" (TOTALAVGRINGDURATION BETWEEN ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMax())).append(")");
                if (request.getValueFilters().get(i).getId() == 10)
                    result.append(" (TOTALBUSY BETWEEN ").append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(sqlNumber(request.getValueFilters().get(i).getMax())).append(")");
                if (request.getValueFilters().get(i).getId() == 11)
                    result.append(" (TOTALBUSYRATIO BETWEEN ")
                            .append(ratioBound(request.getValueFilters().get(i).getMin(), 0d))
                            .append(" AND ")
                            .append(ratioBound(request.getValueFilters().get(i).getMax(), 1d))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 12)
                    result.append(" (TOTALFAULT BETWEEN ").append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(sqlNumber(request.getValueFilters().get(i).getMax())).append(")");
                if (request.getValueFilters().get(i).getId() == 13)
                    result.append(" (TOTALFAULTRATIO BETWEEN ")
                            .append(ratioBound(request.getValueFilters().get(i).getMin(), 0d))
                            .append(" AND ")
                            .append(ratioBound(request.getValueFilters().get(i).getMax(), 1d))
                            .append(")");
                // TOTALDURATION is a raw sum of DURATION, so its bounds use the same units as the
                // source column.
                if (request.getValueFilters().get(i).getId() == 14)
                    result.append(" (TOTALDURATION BETWEEN ").append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(sqlNumber(request.getValueFilters().get(i).getMax())).append(")");
                if (request.getValueFilters().get(i).getId() == 15)
                    result.append(" (TOTALAVGDURATION BETWEEN ").append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(sqlNumber(request.getValueFilters().get(i).getMax())).append(")");
            }
        // Comparing against the prefix detects that no clause was added. Returning an empty
        // builder then keeps a dangling WHERE or AND out of the SQL.
        return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }

    /**
     * Builds the key that follows ORDER_BY. rowNo picks a metric: 1 to 15 use the same mapping as
     * the filter ids, and 0 sorts by the default column only. For metrics 1 to 15, the key sorts
     * groups by their total, keeps each group's rows together through defaultColumn, and then
     * orders details inside a group by the matching DETAIL* column. For example, rowNo 1 with
     * "desc" and "STARTERNAME" gives " TOTALLEG desc, STARTERNAME, DETAILLEG desc".
     */
    public StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword, String defaultColumn) {
        StringBuilder orderKey = new StringBuilder();
        // A null rowNo or one outside 0 to 15 falls back to defaultColumn alone. SQL Server then
        // sorts it in its default ascending order.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 15) {
            // Only asc or desc in any letter case is accepted, and it is written as given, for
            // example "DESC". Any other keyword also falls back to the bare defaultColumn, so no
            // other text reaches the ORDER BY through this argument.
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    // defaultColumn is appended as is on every path. Whatever the caller passes
                    // becomes SQL text, so it must already be a valid column list.
                    case 0 -> orderKey.append(defaultColumn).append(" ").append(orderKeyword);
                    case 1 -> orderKey
                            .append(" TOTALLEG ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILLEG ").append(orderKeyword);
                    case 2 -> orderKey
                            .append(" TOTALANSWERED ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILANSWERED ").append(orderKeyword);
                    case 3 -> orderKey
                            .append(" TOTALANSWEREDRATIO ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILANSWEREDRATIO ").append(orderKeyword);
                    case 4 -> orderKey
                            .append(" TOTALAVGRESPONSEDURATION ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILAVGRESPONSEDURATION ").append(orderKeyword);
                    case 5 -> orderKey
                            .append(" TOTALUNANSWERED ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILUNANSWERED ").append(orderKeyword);
                    case 6 -> orderKey
                            .append(" TOTALUNANSWEREDRATIO ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILUNANSWEREDRATIO ").append(orderKeyword);
                    case 7 -> orderKey
                            .append(" TOTALMISSED ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILMISSED ").append(orderKeyword);
                    case 8 -> orderKey
                            .append(" TOTALMISSEDRATIO ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILMISSEDRATIO ").append(orderKeyword);
                    case 9 -> orderKey
                            .append(" TOTALAVGRINGDURATION ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILAVGRINGDURATION ").append(orderKeyword);
                    case 10 -> orderKey
                            .append(" TOTALBUSY ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILBUSY ").append(orderKeyword);
                    case 11 -> orderKey
                            .append(" TOTALBUSYRATIO ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILBUSYRATIO ").append(orderKeyword);
                    case 12 -> orderKey
                            .append(" TOTALFAULT ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILFAULT ").append(orderKeyword);
                    case 13 -> orderKey
                            .append(" TOTALFAULTRATIO ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILFAULTRATIO ").append(orderKeyword);
                    case 14 -> orderKey
                            .append(" TOTALDURATION ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILDURATION ").append(orderKeyword);
                    case 15 -> orderKey
                            .append(" TOTALAVGDURATION ").append(orderKeyword)
                            .append(", ").append(defaultColumn)
                            .append(", DETAILAVGDURATION ").append(orderKeyword);
                    default -> orderKey.append(defaultColumn);
                }
            } else {
                // With a valid metric but no usable direction, the metric itself is dropped rather
                // than sorted in a default direction.
                orderKey.append(defaultColumn);
            }
        } else {
            orderKey.append(defaultColumn);
        }
        return orderKey;
    }

    /**
     * Builds the ORDER BY inside the DENSE_RANK window that DISTINCT_AND_RANK_OVER opens, using
     * the same rowNo mapping and fallbacks as setOrderAndSort. It has only two parts, group total
     * and then defaultColumn, because the rank should count groups, not details. For example,
     * rowNo 2 with "asc" and "STARTERNAME" gives " TOTALANSWERED asc, STARTERNAME". Every detail
     * in a group then gets the same DENSERANK, and MAX(DENSERANK) in GRAND_TOTAL_SELECTOR gives
     * the group count.
     */
    public StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword, String defaultColumn) {
        StringBuilder orderKey = new StringBuilder();
        // The same guard as in setOrderAndSort. An invalid rowNo or keyword ranks by defaultColumn
        // alone, which still gives each distinct value of that column its own rank.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 15) {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    // With rowNo 0, the rank follows defaultColumn in the requested direction, so
                    // the rank numbers match the order in which groups are listed.
                    case 0 -> orderKey.append(defaultColumn).append(" ").append(orderKeyword);
                    case 1 -> orderKey
                            .append(" TOTALLEG ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    case 2 -> orderKey
                            .append(" TOTALANSWERED ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    case 3 -> orderKey
                            .append(" TOTALANSWEREDRATIO ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    case 4 -> orderKey
                            .append(" TOTALAVGRESPONSEDURATION ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    case 5 -> orderKey
                            .append(" TOTALUNANSWERED ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    case 6 -> orderKey
                            .append(" TOTALUNANSWEREDRATIO ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    case 7 -> orderKey
                            .append(" TOTALMISSED ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    case 8 -> orderKey
                            .append(" TOTALMISSEDRATIO ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    case 9 -> orderKey
                            .append(" TOTALAVGRINGDURATION ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    case 10 -> orderKey
                            .append(" TOTALBUSY ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    case 11 -> orderKey
                            .append(" TOTALBUSYRATIO ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    case 12 -> orderKey
                            .append(" TOTALFAULT ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    case 13 -> orderKey
                            .append(" TOTALFAULTRATIO ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    case 14 -> orderKey
                            .append(" TOTALDURATION ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    case 15 -> orderKey
                            .append(" TOTALAVGDURATION ").append(orderKeyword)
                            .append(", ").append(defaultColumn);
                    default -> orderKey.append(defaultColumn);
                }
            } else {
                orderKey.append(defaultColumn);
            }
        } else {
            // The fallback key is never empty as long as defaultColumn is not, and an empty OVER (
            // ) with DENSE_RANK is rejected by SQL Server.
            orderKey.append(defaultColumn);
        }
        return orderKey;
    }
}
