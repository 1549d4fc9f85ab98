/*
 * Builds and runs SQL Server reports that total call legs per person for each hour, day, month or
 * year of a requested date range, plus a grand-total row. Each request becomes one T-SQL batch
 * with three parts: a DECLARE of the range bounds and a per-period person limit, a GROUPID_CTE of
 * per-person aggregates built from fixed SELECT fragments over incoming, outgoing and internal
 * calls, and an outer SELECT over a date dimension chosen by flag. reportBuilder and
 * reportTotalBuilder share every fragment; the total builder wraps the outer SELECT in an
 * aggregate instead of ordering it. The finished text is bound to the two dates through
 * JdbcTemplate and mapped into entities.
 */
package com.evberex.communicationsuite.repositories.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.date.TimeIntervalCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalPersonCallRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository whose SQL fragments are final StringBuilder fields. They are only appended
 * into a new builder on each call and are never modified here, so one instance serves every
 * request.
 */
@Repository
public class TimeIntervalPersonCallRepository implements ITimeIntervalPersonCallRepository, LoggerSupport {

    private DateReportUtility dateReportUtility;
    /**
     * Values of request.getDirection() matched by both builders: 0 unions incoming and outgoing
     * legs, 1 uses outgoing only, 2 uses incoming only, and any other value yields an empty query.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Runs the assembled SQL, passing the two dates as an Object array bound to the placeholders
     * in order.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * UNION ALL keeps duplicate rows, so every leg from each source is counted. It matches columns
     * by position, so all inner selects must list the same columns in the same order.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Opens the DECLARE statement. This ? and the one in declareEnd are the only two JDBC
     * placeholders, bound in that order to getDateStart() and getDateEnd(); asDateTime follows
     * each to close the CAST.
     */
    private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (?");
    private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(?");
    private final StringBuilder asDateTime = new StringBuilder(" AS datetime) ");
    /**
     * Third declared variable. The builders append the request's row value, or 5 when it is null,
     * and then a semicolon, which T-SQL requires before a statement that begins with a CTE.
     */
    private final StringBuilder personCountLimit = new StringBuilder(", @limit int = ");
    /**
     * Name of the CTE that holds per-period, per-person totals; the date-dimension selects join to
     * it as DCTE.
     */
    private final StringBuilder with = new StringBuilder(" GROUPID_CTE AS ( ");

    /**
     * One row per incoming leg. The CASE columns pick the bucket from the width of the range. Up
     * to 24 hours gives FLAG 1, PREFIX the hour and YYYYMMDD the start truncated to the hour.
     * Under 32 days gives FLAG 2, PREFIX the day and a yyyy-mm-dd YYYYMMDD (style 120 cut to 10
     * characters). Under 367 days gives FLAG 3, PREFIX the month and YYYYMMDD the year; otherwise
     * FLAG 4 puts the year in both. A 7-day range has 168 hours but 7 days, so FLAG is 2.
     */
    private final StringBuilder innerSelectForIncoming = new StringBuilder(
            "SELECT " +
                    "CASE WHEN " +
                    "(DATEDIFF " +
                    "(HOUR, @STARTDATE, @ENDDATE) <= 24) " +
                    "THEN DATEPART(HOUR, STARTDATETIME) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) " +
                    "THEN DATEPART(DAY, STARTDATETIME) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) " +
                    "THEN DATEPART(MONTH, STARTDATETIME) " +
                    "ELSE DATEPART(YEAR, STARTDATETIME) END PREFIX, " +
                    "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) " +
                    "THEN 1 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) " +
                    "THEN 2 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) " +
                    "THEN 3 " +
                    "ELSE 4 END FLAG, " +
                    "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) " +
                    "THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) " +
                    "THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) " +
                    "THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
                    "ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
                    "END YYYYMMDD, 1 AS LEGCOUNT, " +
                    "CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, " +
                    "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END ANSWERED, " +
                    "DURATION, " +
                    "COST, " +
                    "COALESCE(U.FIRSTNAME, CAST(ic.USERID AS VARCHAR)) AS GROUPID, " +
                    "CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
                    "CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT " +
                    "FROM Incomingcalls ic WITH (NOLOCK) " +
                    "LEFT JOIN Users U ON ic.USERID = U.USERID ");

    /**
     * Same columns as the incoming select but over Outgoingcalls. ANSWERCODE 10 counts as answered
     * and 20 or more as unanswered. GROUPID falls back to the user id cast to text when the LEFT
     * JOIN finds no Users row. BCOUNT is 1 when the cause code, cast to BIGINT, is in the list
     * spliced in for :busyCode. The per-table WHERE fragment is appended directly after the JOIN.
     */
    private final StringBuilder innerSelectForOutgoing = new StringBuilder(
            "SELECT " +
                    "CASE WHEN " +
                    "(DATEDIFF " +
                    "(HOUR, @STARTDATE, @ENDDATE) <= 24) " +
                    "THEN DATEPART(HOUR, STARTDATETIME) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) " +
                    "THEN DATEPART(DAY, STARTDATETIME) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) " +
                    "THEN DATEPART(MONTH, STARTDATETIME) " +
                    "ELSE DATEPART(YEAR, STARTDATETIME) END PREFIX, " +
                    "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) " +
                    "THEN 1 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) " +
                    "THEN 2 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) " +
                    "THEN 3 " +
                    "ELSE 4 END FLAG, " +
                    "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) " +
                    "THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) " +
                    "THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) " +
                    "THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
                    "ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
                    "END YYYYMMDD, " +
                    "1 AS LEGCOUNT, " +
                    "CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, " +
                    "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END ANSWERED, " +
                    "DURATION, " +
                    "COST, " +
                    "COALESCE(U.FIRSTNAME, CAST(oc.USERID AS VARCHAR)) AS GROUPID, " +
                    "CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
                    "CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT " +
                    "FROM Outgoingcalls oc WITH (NOLOCK) " +
                    "LEFT JOIN Users U ON oc.USERID = U.USERID ");

    /**
     * Internal calls seen from the user who started them, grouped by STARTERUSERID. Outgoing
     * reports add only this branch and incoming reports only the end-user branch. ALL adds both,
     * so each internal call then gives one leg to its starter and one to its end user.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(
            " SELECT " +
                    "CASE WHEN " +
                    "(DATEDIFF " +
                    "(HOUR, @STARTDATE, @ENDDATE) <= 24) " +
                    "THEN DATEPART(HOUR, STARTDATETIME) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) " +
                    "THEN DATEPART(DAY, STARTDATETIME) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) " +
                    "THEN DATEPART(MONTH, STARTDATETIME) " +
                    "ELSE DATEPART(YEAR, STARTDATETIME) END PREFIX, " +
                    "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) " +
                    "THEN 1 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) " +
                    "THEN 2 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) " +
                    "THEN 3 " +
                    "ELSE 4 END FLAG, " +
                    "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) " +
                    "THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) " +
                    "THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) " +
                    "THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
                    "ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
                    "END YYYYMMDD, " +
                    "CAST(1 AS INT) LEGCOUNT, " +
                    "CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, " +
                    "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END ANSWERED, " +
                    "DURATION, " +
                    "COST, " +
                    "COALESCE(U.FIRSTNAME, CAST(ints.STARTERUSERID AS VARCHAR)) AS GROUPID, " +
                    "CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
                    "CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT " +
                    "FROM Internalcalls ints WITH (NOLOCK) " +
                    "LEFT JOIN Users U ON ints.STARTERUSERID = U.USERID ");

    /**
     * Internal calls seen from the receiving side, grouped by ENDUSERID; apart from the alias and
     * the join column it matches the starter branch.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(
            " SELECT " +
                    "CASE WHEN " +
                    "(DATEDIFF " +
                    "(HOUR, @STARTDATE, @ENDDATE) <= 24) " +
                    "THEN DATEPART(HOUR, STARTDATETIME) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) " +
                    "THEN DATEPART(DAY, STARTDATETIME) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) " +
                    "THEN DATEPART(MONTH, STARTDATETIME) " +
                    "ELSE DATEPART(YEAR, STARTDATETIME) END PREFIX, " +
                    "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) " +
                    "THEN 1 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) " +
                    "THEN 2 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) " +
                    "THEN 3 " +
                    "ELSE 4 END FLAG, " +
                    "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) " +
                    "THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) " +
                    "THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
                    "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) " +
                    "THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
                    "ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
                    "END YYYYMMDD, " +
                    "CAST(1 AS INT) LEGCOUNT, " +
                    "CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, " +
                    "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END ANSWERED, " +
                    "DURATION, " +
                    "COST, " +
                    "COALESCE(U.FIRSTNAME, CAST(inte.ENDUSERID AS VARCHAR)) AS GROUPID, " +
                    "CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
                    "CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT " +
                    "FROM Internalcalls inte WITH (NOLOCK) " +
                    "LEFT JOIN Users U ON inte.ENDUSERID = U.USERID ");


    private final StringBuilder select = new StringBuilder(
            " SELECT " +
                    "YYYYMMDD AS PARENTPERIOD, " +
                    "PREFIX AS PERIOD, " +
                    "FLAG, " +
                    "CASE WHEN GROUPIDROWNO = @limit THEN 'DIGER' " +
                    "ELSE CASE WHEN LEFT(GROUPID,3) = '-90' THEN '('+SUBSTRING(GROUPID,3,4)+') '+SUBSTRING(GROUPID,7,3)+' '+SUBSTRING(GROUPID,10,4) " +
                    "ELSE GROUPID END END GROUPIDS, " +
                    "SUM(TOTALLEGCOUNT) TOTALLEGCOUNT,  " +
                    "SUM(TOTALDURATION) TOTALDURATION, " +
                    "SUM(TOTALCOST) TOTALCOST, " +
                    "SUM(TOTALUNANSWERED) TOTALUNANSWERED, " +
                    "SUM(FAULTCOUNT) FAULTCOUNT, " +
                    "SUM(TOTALBUSYCOUNT) TOTALBUSYCOUNT, " +
                    "DISTINCTGROUPIDCOUNT, " +
                    "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 " +
                    "ELSE SUM(TOTALUNANSWERED) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALUNANSWEREDRATIO,  " +
                    "SUM(TOTALANSWERED) TOTALANSWERED, " +
                    "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 " +
                    "ELSE SUM(TOTALANSWERED) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALANSWEREDRATIO," +
                    "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 " +
                    "ELSE SUM(FAULTCOUNT) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALFAULTRATIO, " +
                    "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 " +
                    "ELSE SUM(TOTALBUSYCOUNT) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALBUSYRATIO, " +
                    "TOTALLEGS, " +
                    "TOTALDURATIONS, " +
                    "TOTALCOSTS, " +
                    "TOTALUNANSWEREDCALLS, " +
                    "UNANSWEREDCALLRATIOS, " +
                    "TOTALANSWEREDCALLS, " +
                    "ANSWEREDCALLRATIOS, " +
                    "FAULTCOUNTS, " +
                    "FAULTRATIOS, " +
                    "BUSYCOUNTS, " +
                    "BUSYRATIOS " +
                    "FROM " +
                    "(SELECT *, " +
                    "SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) TOTALLEGS, " +
                    "SUM(TOTALDURATION) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) TOTALDURATIONS, " +
                    "SUM(TOTALCOST) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) TOTALCOSTS, " +
                    "SUM(TOTALUNANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) TOTALUNANSWEREDCALLS,  " +
                    "CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTGROUPIDCOUNT) = 0 " +
                    "THEN 0 ELSE SUM(TOTALUNANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) AS float) " +
                    "END  UNANSWEREDCALLRATIOS,  " +
                    "SUM(TOTALANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) TOTALANSWEREDCALLS,  " +
                    "CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTGROUPIDCOUNT) = 0 " +
                    "THEN 0 ELSE  SUM(TOTALANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) AS float) " +
                    "END ANSWEREDCALLRATIOS," +
                    "SUM(FAULTCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) FAULTCOUNTS, " +
                    "SUM(TOTALBUSYCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) BUSYCOUNTS, " +
                    "CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTGROUPIDCOUNT) = 0 " +
                    "THEN 0 ELSE SUM(FAULTCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) AS float) " +
                    "END FAULTRATIOS, " +
                    "CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTGROUPIDCOUNT) = 0 " +
                    "THEN 0 ELSE SUM(TOTALBUSYCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTGROUPIDCOUNT) AS float) " +
                    "END BUSYRATIOS " +
                    "FROM " +
                    "(SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS GROUPIDROWNO, " +
                    "MAX(ROWNO) OVER (PARTITION BY YYYYMMDD, PREFIX) AS DISTINCTGROUPIDCOUNT " +
                    "FROM " +
                    "(SELECT *, " +
                    "ROW_NUMBER() OVER (PARTITION BY YYYYMMDD, PREFIX ORDER BY TOTALDURATION DESC) AS ROWNO " +
                    "FROM " +
                    "(SELECT " +
                    "YYYYMMDD, " +
                    "PREFIX, " +
                    "FLAG, " +
                    "GROUPID, " +
                    "TOTALLEGCOUNT, " +
                    "TOTALDURATION, " +
                    "TOTALCOST, " +
                    "TOTALUNANSWERED, " +
                    "TOTALANSWERED, " +
                    "FAULTCOUNT, " +
                    "TOTALBUSYCOUNT " +
                    "FROM " +
                    "(SELECT " +
                    "DISTINCT " +
                    "*, " +
                    "SUM(LEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, GROUPID) AS TOTALLEGCOUNT, " +
                    "SUM(DURATION) OVER (PARTITION BY YYYYMMDD, PREFIX, GROUPID) AS TOTALDURATION, " +
                    "SUM(COST) OVER (PARTITION BY YYYYMMDD, PREFIX, GROUPID) AS TOTALCOST, " +
                    "SUM(UNANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, GROUPID) AS TOTALUNANSWERED,  " +
                    "SUM(ANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, GROUPID) AS TOTALANSWERED, " +
                    "SUM(ISFAULT) OVER (PARTITION BY YYYYMMDD, PREFIX, GROUPID) AS FAULTCOUNT, " +
                    "SUM(BCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, GROUPID) AS TOTALBUSYCOUNT " +
                    "FROM ( ");

    private final StringBuilder closeSelect = new StringBuilder(
            " ) A ) B GROUP BY YYYYMMDD, PREFIX, FLAG, GROUPID, TOTALLEGCOUNT, TOTALDURATION, TOTALCOST, TOTALUNANSWERED, " +
                    "TOTALANSWERED, FAULTCOUNT, TOTALBUSYCOUNT ) C ) D GROUP BY YYYYMMDD, PREFIX, FLAG, GROUPID, TOTALLEGCOUNT, " +
                    "TOTALDURATION, TOTALCOST, ROWNO, TOTALUNANSWERED, TOTALANSWERED, FAULTCOUNT,TOTALBUSYCOUNT ) E ) F GROUP BY " +
                    "YYYYMMDD, PREFIX, FLAG, CASE WHEN GROUPIDROWNO = @limit THEN 'DIGER' ELSE CASE WHEN LEFT(GROUPID,3) = " +
                    "'-90' THEN '('+SUBSTRING(GROUPID,3,4)+') '+SUBSTRING(GROUPID,7,3)+' '+SUBSTRING(GROUPID,10,4) " +
                    "ELSE GROUPID END END, DISTINCTGROUPIDCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, " +
                    "UNANSWEREDCALLRATIOS, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS, FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS ");

    /**
     * Closes GROUPID_CTE; the statement that follows is the main SELECT that reads it.
     */
    private final StringBuilder closeWith = new StringBuilder(" ) ");
    /**
     * Main SELECT for hourly buckets (flag 1). It starts from Dim_Date_Hour rows between both
     * bounds truncated to the hour and LEFT JOINs the CTE, so hours without calls still give a row
     * with null figures. The query ends in this WHERE, which is why every later filter fragment
     * begins with AND.
     */
    private final StringBuilder lesser1day = new StringBuilder(
            " SELECT Date, MonthName, PERIOD, FLAG, GROUPIDS, TOTALLEGCOUNT,  TOTALDURATION, TOTALCOST, TOTALUNANSWERED, TOTALUNANSWEREDRATIO, " +
                    "TOTALFAULTRATIO, TOTALBUSYRATIO, FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTGROUPIDCOUNT, TOTALLEGS,  TOTALDURATIONS, " +
                    "TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS, FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS, " +
                    "TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS FROM Dim_Date_Hour DH LEFT JOIN " +
                    "GROUPID_CTE DCTE ON DCTE.PARENTPERIOD = DH.Date WHERE DH.Date BETWEEN DATEADD(HOUR, DATEDIFF(HOUR, 0, @STARTDATE), 0) " +
                    "AND  DATEADD(HOUR, DATEDIFF(HOUR, 0, @ENDDATE), 0) "
    );

    /**
     * Daily variant (flag 2) over Dim_Date, with both bounds truncated to midnight. It also
     * exposes WeekDayName, which the row mapper reads only for flag 2.
     */
    private final StringBuilder lesser1month = new StringBuilder(
            " SELECT MonthName, Date, WeekDayName, PERIOD, FLAG, GROUPIDS, TOTALLEGCOUNT,  TOTALDURATION, TOTALCOST, TOTALUNANSWERED, " +
                    "TOTALUNANSWEREDRATIO, TOTALFAULTRATIO, TOTALBUSYRATIO, FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTGROUPIDCOUNT, TOTALLEGS,  " +
                    "TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS, FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, " +
                    "BUSYRATIOS, TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS FROM  Dim_Date DH " +
                    "LEFT JOIN GROUPID_CTE DCTE ON DCTE.PARENTPERIOD = DH.Date WHERE DH.Date BETWEEN " +
                    "DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND  DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) "
    );

    /**
     * Monthly variant (flag 3), joined on year and month because the CTE holds the year in
     * PARENTPERIOD and the month number in PERIOD. The dimension is filtered by DH.Date but joined
     * without it, so each month's CTE rows repeat for every matching date row; DISTINCT folds
     * those repeats.
     */
    private final StringBuilder lesser1year = new StringBuilder(
            " SELECT DISTINCT Year, Month, MonthName, PERIOD, FLAG, GROUPIDS, TOTALLEGCOUNT,  TOTALDURATION, TOTALCOST, TOTALUNANSWERED, " +
                    "TOTALUNANSWEREDRATIO, TOTALFAULTRATIO, TOTALBUSYRATIO, FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTGROUPIDCOUNT, TOTALLEGS,  " +
                    "TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS, FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, " +
                    "BUSYRATIOS, TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS FROM  Dim_Date DH " +
                    "LEFT JOIN GROUPID_CTE DCTE ON DCTE.PARENTPERIOD = DH.Year and DCTE.PERIOD = DH.Month " +
                    "WHERE DH.Date BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND  " +
                    "DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) "
    );

    private final StringBuilder greater1year = new StringBuilder(
            " SELECT DISTINCT Year, PERIOD, FLAG, GROUPIDS, TOTALLEGCOUNT,  TOTALDURATION, TOTALCOST, TOTALUNANSWERED, " +
                    "TOTALUNANSWEREDRATIO, TOTALFAULTRATIO, TOTALBUSYRATIO, FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTGROUPIDCOUNT, " +
                    "TOTALLEGS,  TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS, " +
                    "FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS, TOTALANSWERED, TOTALANSWEREDRATIO, " +
                    "TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS " +
                    "FROM Dim_Date DH " +
                    "LEFT JOIN GROUPID_CTE DCTE ON DCTE.PARENTPERIOD = DH.Year " +
                    "WHERE DH.Year BETWEEN YEAR(@STARTDATE) AND  YEAR(@ENDDATE) "
    );

    /**
     * Aggregates the rows of the chosen date-dimension select, wrapped as derived table G.
     * getGrandTotal swaps COUNT(*) for a distinct count of the period column, so RCOUNT is the
     * number of periods, not rows. Each ratio here, as in select, returns 0 when the leg sum is 0
     * instead of dividing by zero. Ratios are fractions from 0 to 1, with both operands cast to
     * FLOAT to avoid integer division.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(
            "SELECT COUNT(*) RCOUNT, SUM(TOTALLEGCOUNT) GRANDTOTALLEGS, " +
                    "SUM(TOTALDURATION) GRANDTOTALDURATION, " +
                    "SUM(TOTALCOST) GRANDTOTALCOST, " +
                    "SUM(TOTALUNANSWERED) GRANDTOTALUNANSWERED, " +
                    "SUM(TOTALANSWERED) GRANDTOTALANSWERED, " +
                    "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 " +
                    "ELSE CAST(SUM(TOTALANSWERED) AS FLOAT) / CAST(SUM(TOTALLEGCOUNT) AS FLOAT)  END GRANDTOTALANSWEREDCALLRATIO, " +
                    "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 " +
                    "ELSE CAST(SUM(TOTALUNANSWERED) AS FLOAT) / CAST(SUM(TOTALLEGCOUNT) AS FLOAT)  END GRANDTOTALUNANSWEREDCALLRATIO, " +
                    "SUM(FAULTCOUNT) GRANDTOTALFAULTCOUNTS, " +
                    "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0  " +
                    "ELSE CAST(SUM(FAULTCOUNT) AS FLOAT) / CAST(SUM(TOTALLEGCOUNT) AS FLOAT)  END GRANDTOTALFAULTRATIO, " +
                    "SUM(TOTALBUSYCOUNT) GRANDTOTALBUSYCOUNT," +
                    "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 " +
                    "ELSE CAST(SUM(TOTALBUSYCOUNT) AS FLOAT) / CAST(SUM(TOTALLEGCOUNT) AS FLOAT) END GRANDTOTALBUSYRATIO " +
                    "FROM ( ");

    /**
     * Closes the derived table opened by selectGrandTotal; it must come after every filter
     * fragment so that those stay inside the subquery's WHERE.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) G ");
    /**
     * Used only by reportBuilder. The total query has no ORDER BY, since SQL Server rejects ORDER
     * BY in a derived table that has no TOP.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Builds the per-period query and maps each row. The label columns differ by flag, so the
     * mapper reads Date, MonthName, WeekDayName or Year only for flags whose dimension select
     * contains them; a new flag value must be handled both here and in addEmptyRows. On periods
     * without calls, the numeric getters return 0 for SQL NULL while getString returns null, so
     * counts become "0" and fault and busy counts null.
     */
    @Override
    public List<TimeIntervalCallEntity> getPersonCallList(CallListReportRequest reportInput, Integer flag) {
        StringBuilder query = reportBuilder(reportInput, flag);

        // Only two arguments are bound, start then end, so the placeholders from declareStart and
        // declareEnd must be the only ones in the text. Busy codes and filter values are written
        // into the SQL itself.
        return jdbcTemplate.query(
                query.toString(),
                new Object[]{reportInput.getDateStart(), reportInput.getDateEnd()},
                (resultSet, rowNum) ->
                        TimeIntervalCallEntity.builder()
                                .parentPeriod(flag.equals(1) ? resultSet.getString("Date") : flag.equals(2) ? resultSet.getString("MonthName") : resultSet.getString("Year"))
                                .period(flag.equals(1) ? resultSet.getString("Date") : flag.equals(2) ? resultSet.getString("Date") : flag.equals(3) ? resultSet.getString("MonthName") : resultSet.getString("Year"))
                                .tmpMonthHolder(flag.equals(1) ? resultSet.getString("MonthName") : "")
                                .weekDay(flag.equals(2) ? resultSet.getString("WeekDayName") : "")
                                .flag(resultSet.getInt("FLAG"))
                                .entityName(resultSet.getString("GROUPIDS"))
                                .legCount(String.valueOf(resultSet.getInt("TOTALLEGCOUNT")))
                                .duration(resultSet.getLong("TOTALDURATION"))
                                .cost(resultSet.getDouble("TOTALCOST"))
                                .unansweredCall(String.valueOf(resultSet.getInt("TOTALUNANSWERED")))
                                .unansweredCallRatio(resultSet.getFloat("TOTALUNANSWEREDRATIO"))
                                .answeredCall(String.valueOf(resultSet.getInt("TOTALANSWERED")))
                                .answeredCallRatio(resultSet.getFloat("TOTALANSWEREDRATIO"))
                                .faultCounts(resultSet.getString("FAULTCOUNT"))
                                .faultRatio(resultSet.getFloat("TOTALFAULTRATIO"))
                                .busyCount(resultSet.getString("TOTALBUSYCOUNT"))
                                .busyRatio(resultSet.getFloat("TOTALBUSYRATIO"))
                                .distinctEntityCount(resultSet.getInt("DISTINCTGROUPIDCOUNT"))
                                .totalLegCount(String.valueOf(resultSet.getInt("TOTALLEGS")))
                                .totalDuration(resultSet.getLong("TOTALDURATIONS"))
                                .totalCost(resultSet.getDouble("TOTALCOSTS"))
                                .totalUnansweredCall(String.valueOf(resultSet.getInt("TOTALUNANSWEREDCALLS")))
                                .totalUnansweredCallRatio(resultSet.getFloat("UNANSWEREDCALLRATIOS"))
                                .totalAnsweredCall(String.valueOf(resultSet.getInt("TOTALANSWEREDCALLS")))
                                .totalAnsweredCallRatio(resultSet.getFloat("ANSWEREDCALLRATIOS"))
                                .totalFaultCount(resultSet.getString("FAULTCOUNTS"))
                                .totalFaultRatio(resultSet.getFloat("FAULTRATIOS"))
                                .totalBusyCount(resultSet.getString("BUSYCOUNTS"))
                                .totalBusyRatio(resultSet.getFloat("BUSYRATIOS"))
                                .build()
        );
    }

    /**
     * Runs the grand-total variant with the same two date arguments. An aggregate without GROUP BY
     * always returns exactly one row, so queryForObject finds one even when no period matches; its
     * SUMs are then NULL and the numeric getters return 0.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest reportInput, Integer flag) {
        StringBuilder query = reportTotalBuilder(reportInput, flag);
        return jdbcTemplate.queryForObject(
                query.toString(),
                new Object[]{reportInput.getDateStart(), reportInput.getDateEnd()},
                (resultSet, rowNum) ->
                        CountsOfReports.builder()
                                .callCount(resultSet.getLong("GRANDTOTALLEGS"))
                                .unansweredCallCount(resultSet.getLong("GRANDTOTALUNANSWERED"))
                                .answeredCallCount(resultSet.getInt("GRANDTOTALANSWERED"))
                                .duration(resultSet.getLong("GRANDTOTALDURATION"))
                                .cost(resultSet.getDouble("GRANDTOTALCOST"))
                                .rCount(resultSet.getLong("RCOUNT"))
                                .unansweredCallRatio(resultSet.getFloat("GRANDTOTALUNANSWEREDCALLRATIO"))
                                .answeredCallRatio(resultSet.getFloat("GRANDTOTALANSWEREDCALLRATIO"))
                                .faultCounts(resultSet.getString("GRANDTOTALFAULTCOUNTS"))
                                .faultRatio(resultSet.getFloat("GRANDTOTALFAULTRATIO"))
                                .busyCount(resultSet.getString("GRANDTOTALBUSYCOUNT"))
                                .busyRatio(resultSet.getFloat("GRANDTOTALBUSYRATIO"))
                                .build()
        );
    }

    private StringBuilder reportBuilder(CallListReportRequest request, Integer flag) {
        // Holds the CTE text and per-table WHERE fragments that FilterSelector derives from the
        // request; each fragment is appended directly after its inner select.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        boolean isShowInternalCalls = request.isShowInternalCalls();

        switch (request.getDirection()) {
            case ALL:
                // When the clauses supply no CTE text, ' WITH ' opens the list; otherwise
                // GROUPID_CTE is added after a comma as one more CTE in that list.
                query.append(declareStart).append(asDateTime)
                        .append(declareEnd).append(asDateTime)
                        .append(personCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                        .append(clauses.getWithData()).append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                        .append(with)
                        .append(select)
                        .append(innerSelectForIncoming)
                        .append(clauses.getIncoming()).append(union)
                        .append(innerSelectForOutgoing)
                        .append(clauses.getOutgoing());
                // Internal legs are added only when the request asks for them; in ALL both the
                // starter and end-user branches join the union.
                if (isShowInternalCalls)
                    query.append(union)
                            .append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter()).append(union)
                            .append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());
                query.append(closeSelect)
                        .append(closeWith);
                // Must follow closeWith, because the date-dimension select is the statement that
                // consumes GROUPID_CTE and supplies the WHERE that later fragments extend.
                addEmptyRows(flag, query);
                // clauseDays is called only when getDays() is non-null; otherwise nothing is
                // appended.
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "");
                // Unit and value filters precede ORDER BY so they remain part of the dimension
                // select's WHERE.
                query.append(unitMinMaxWhereString(request)).append(addFilterValuesToCount(request))
                        .append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), flag));
                break;
            // Outgoing legs, plus internal legs grouped by their starter when internal calls are
            // shown.
            case OUTGOING:
                query.append(declareStart).append(asDateTime)
                        .append(declareEnd).append(asDateTime)
                        .append(personCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                        .append(clauses.getWithData()).append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                        .append(with)
                        .append(select)
                        .append(innerSelectForOutgoing)
                        .append(clauses.getOutgoing());
                if (isShowInternalCalls)
                    query.append(union)
                            .append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter());
                query.append(closeSelect)
                        .append(closeWith);
                addEmptyRows(flag, query);
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "");
                query.append(unitMinMaxWhereString(request)).append(addFilterValuesToCount(request))
                        .append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), flag));
                break;
            // Incoming legs, plus internal legs grouped by their end user when internal calls are
            // shown.
            case INCOMING:
                query.append(declareStart).append(asDateTime)
                        .append(declareEnd).append(asDateTime)
                        .append(personCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                        .append(clauses.getWithData()).append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                        .append(with)
                        .append(select)
                        .append(innerSelectForIncoming)
                        .append(clauses.getIncoming());
                if (isShowInternalCalls)
                    query.append(union)
                            .append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());
                query.append(closeSelect)
                        .append(closeWith);
                addEmptyRows(flag, query);
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "");
                query.append(unitMinMaxWhereString(request)).append(addFilterValuesToCount(request))
                        .append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), flag));
                break;
            // Any other direction leaves the builder empty; the busy-code replacement below still
            // runs on the empty text.
            default:
                query = new StringBuilder();
                break;
        }
        // String.replace swaps every :busyCode marker, one per inner select, for the parsed code
        // list. Working on the finished text leaves the shared fragment fields unchanged for later
        // requests.
        query = new StringBuilder(query.toString().replace(":busyCode", busyCodeList(request.getBusyArrayStr())));
        // Logs the complete SQL at debug level, including the spliced numbers and filter values.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Same assembly as reportBuilder, except that getGrandTotal goes between closeWith and the
     * date-dimension select, making that select the derived table G, and closeGrandTotal replaces
     * ORDER BY. A change to the CTE part must be made in both builders, or the list and its total
     * will disagree.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request, Integer flag) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        boolean isShowInternalCalls = request.isShowInternalCalls();

        switch (request.getDirection()) {
            case ALL:
                query.append(declareStart).append(asDateTime)
                        .append(declareEnd).append(asDateTime)
                        .append(personCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                        .append(clauses.getWithData()).append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                        .append(with)
                        .append(select)
                        .append(innerSelectForIncoming)
                        .append(clauses.getIncoming()).append(union)
                        .append(innerSelectForOutgoing)
                        .append(clauses.getOutgoing());
                if (isShowInternalCalls)
                    query.append(union)
                            .append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter()).append(union)
                            .append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());

                // Order matters here: the grand-total head must precede addEmptyRows, and
                // closeGrandTotal must follow every filter.
                query.append(closeSelect)
                        .append(closeWith)
                        .append(getGrandTotal(flag));
                addEmptyRows(flag, query);
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "");
                query.append(unitMinMaxWhereString(request)).append(addFilterValuesToCount(request))
                        .append(closeGrandTotal);
                break;
            case OUTGOING:
                query.append(declareStart).append(asDateTime)
                        .append(declareEnd).append(asDateTime)
                        .append(personCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                        .append(clauses.getWithData()).append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                        .append(with)
                        .append(select)
                        .append(innerSelectForOutgoing)
                        .append(clauses.getOutgoing());
                if (isShowInternalCalls)
                    query.append(union)
                            .append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter());
                query.append(closeSelect)
                        .append(closeWith)
                        .append(getGrandTotal(flag));
                addEmptyRows(flag, query);
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "");
                query.append(unitMinMaxWhereString(request)).append(addFilterValuesToCount(request))
                        .append(closeGrandTotal);
                break;
            case INCOMING:
                query.append(declareStart).append(asDateTime)
                        .append(declareEnd).append(asDateTime)
                        .append(personCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                        .append(clauses.getWithData()).append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                        .append(with)
                        .append(select)
                        .append(innerSelectForIncoming)
                        .append(clauses.getIncoming());
                if (isShowInternalCalls)
                    query.append(union)
                            .append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());
                query.append(closeSelect)
                        .append(closeWith)
                        .append(getGrandTotal(flag));
                addEmptyRows(flag, query);
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "");
                query.append(unitMinMaxWhereString(request)).append(addFilterValuesToCount(request))
                        .append(closeGrandTotal);
                break;
            default:
                query = new StringBuilder();
                break;
        }
        // Same busy-code substitution and logging as in reportBuilder.
        query = new StringBuilder(query.toString().replace(":busyCode", busyCodeList(request.getBusyArrayStr())));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Turns a comma-separated code string into a comma-separated list of longs for the IN lists;
     * each entry is trimmed and parsed, so ' 17, 21' becomes '17,21'. A blank or non-numeric entry
     * throws NumberFormatException and a null string throws NullPointerException at split, so in
     * either case no query runs.
     */
    private String busyCodeList(String busyCodes) {
        return Arrays.stream(busyCodes.split(","))
                .map(code -> String.valueOf(Long.parseLong(code.trim())))
                .collect(Collectors.joining(","));
    }

    /**
     * Picks the column counted for RCOUNT: Date for flags 1 and 2, MonthName for flag 3, and Year
     * otherwise. Each is the column the row mapper uses as period for that flag, so RCOUNT equals
     * the number of distinct period labels in the list.
     */
    private String getGrandTotal(Integer flag) {
        if (flag.equals(1) || flag.equals(2)) {
            return selectGrandTotal.toString().replace("COUNT(*)", "COUNT(DISTINCT Date)");
        } else if (flag.equals(3)) {
            return selectGrandTotal.toString().replace("COUNT(*)", "COUNT(DISTINCT MonthName)");
        } else {
            return selectGrandTotal.toString().replace("COUNT(*)", "COUNT(DISTINCT Year)");
        }
    }

    /**
     * Appends the main SELECT for the flag: 1 hourly, 2 daily, 3 monthly, and any other value
     * yearly.
     */
    private void addEmptyRows(Integer flag, StringBuilder query) {
        if (flag.equals(1)) {
            query.append(lesser1day);
        } else if (flag.equals(2)) {
            query.append(lesser1month);
        } else if (flag.equals(3)) {
            query.append(lesser1year);
        } else {
            query.append(greater1year);
        }
    }

    /**
     * Limits periods by their number of distinct persons. It returns empty when neither bound is
     * set; otherwise it starts with AND to extend the dimension select's WHERE. Min 2 and max 6
     * give ' AND  DISTINCTGROUPIDCOUNT >= 2 AND DISTINCTGROUPIDCOUNT <=6'. DISTINCTGROUPIDCOUNT is
     * null on periods with no calls, so any bound removes those rows.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        }
        whereClause.append(" AND ");
        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTGROUPIDCOUNT >= ").append(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            // The joining AND is needed only when both bounds are present.
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append("DISTINCTGROUPIDCOUNT <=").append(request.getUnitMax());
        }
        return whereClause;
    }

    /**
     * Adds one BETWEEN condition per value filter, each preceded by AND. Ids 1, 2, 4, 6, 8, 10 and
     * 11 compare counts, duration or cost as given; ids 3, 5, 7 and 9 compare ratios. Bounds go
     * through Double.parseDouble, so a non-numeric or null bound throws before any SQL runs.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
        // A null or empty filter list adds nothing.
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                result.append(" AND ");
                if (request.getValueFilters().get(i).getId() == 1) {
                    // Like every condition here, it tests a period-wide total, so a period is kept
                    // or dropped as a whole, together with all its person rows.
                    result.append(" (TOTALLEGS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (TOTALANSWEREDCALLS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    // Ratio filters arrive as percentages while the SQL ratios are fractions, so
                    // both bounds are divided by 100: min '20' and max '50' give BETWEEN 0.2 AND
                    // 0.5.
                    result.append(" (ANSWEREDCALLRATIOS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (TOTALUNANSWEREDCALLS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (UNANSWEREDCALLRATIOS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (FAULTCOUNTS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (FAULTRATIOS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (BUSYCOUNTS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 9) {
                    result.append(" (BUSYRATIOS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 10) {
                    result.append(" (TOTALDURATIONS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 11) {
                    result.append(" (TOTALCOSTS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
                }
            }
        }
        return result;
    }

    /**
     * Returns the ORDER BY list, chosen by flag alone: Date ascending for hourly and daily lists,
     * Year then Month for monthly, and Year for yearly. Each column exists in the select that
     * addEmptyRows picks for the same flag.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword, Integer flag) {
        StringBuilder orderKey = new StringBuilder();
        if (flag.equals(1) || flag.equals(2))
            orderKey.append(" Date asc");
        else if (flag.equals(3)) {
            orderKey.append(" Year asc, Month asc");
        } else {
            orderKey.append(" Year asc");
        }

        return  orderKey;
    }

    /**
     * Spring supplies both collaborators through this constructor; dateReportUtility is used only
     * for the day filter.
     */
    public TimeIntervalPersonCallRepository(DateReportUtility dateReportUtility,
                                            JdbcTemplate jdbcTemplate) {
        this.dateReportUtility = dateReportUtility;
        this.jdbcTemplate = jdbcTemplate;
    }
}
