/*
 * Builds and runs T-SQL time-interval call reports: getCallList returns one row per hour, day,
 * month or year, and getTotal returns grand totals over exactly those rows. Both builders append
 * the fixed fragments below in one order. First comes a DECLARE of the escaped start and end
 * dates. Then ALL_CTE nests three SELECT layers over a UNION ALL of outgoing, incoming and,
 * optionally, internal call rows. Last comes a left join from a date dimension, so periods with no
 * calls still appear. The request's direction picks the union's sources, and the caller's flag
 * picks the dimension select, the mapped columns and the default order. The :hidecallcount and
 * :busyCode placeholders are replaced textually after assembly.
 */
package com.evberex.communicationsuite.repositories.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.date.TimeIntervalCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalAllCallRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring keeps one instance of this repository. The shown code never modifies the fragment fields
 * below after construction; each call only appends them into a new builder, so every request reads
 * the same fragment text.
 */
@Repository
public class TimeIntervalAllCallRepository implements ITimeIntervalAllCallRepository, LoggerSupport {

    /**
     * Used only for clauseDays, which both builders call when request.getDays() is non-null.
     */
    private DateReportUtility dateReportUtility;

    /**
     * Direction codes compared with request.getDirection() in both builders: 0 merges outgoing and
     * incoming rows, while 1 and 2 take one side each.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Runs each batch as plain SQL text with no bind parameters. Every request value is inlined,
     * so dates, numbers and code lists first go through escapeLiteral, numericValue,
     * Double.parseDouble or numericList.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * UNION ALL keeps identical rows coming from different sources. A plain UNION would merge
     * them, and two legs that match in every column would then count once instead of twice.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (' ");
    private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(' ");
    private final StringBuilder asDateTime = new StringBuilder(" ' AS datetime) ");
    /**
     * Name of the CTE that every dimension select left-joins as DCTE. It is preceded by ", " or by
     * " WITH ", depending on whether FilterSelector's WITH text is empty.
     */
    private final StringBuilder with = new StringBuilder(" ALL_CTE AS ( ");

    /**
     * One row per incoming call leg, tagged with its period. All four inner selects share the same
     * date ladder. A span of at most 24 hour boundaries gives FLAG 1, with PREFIX the hour and
     * YYYYMMDD the start truncated to the hour. Under 32 days gives FLAG 2, the day of month and
     * the yyyy-mm-dd date. Under 367 days gives FLAG 3, the month and the year. Longer spans give
     * FLAG 4, with the year in both. A 10-day span therefore buckets by day. Rows with LEGORDER
     * above 1, or with a null LEGCOUNT, add nothing to legs or calls.
     */
    private final StringBuilder innerSelectForIncoming = new StringBuilder("SELECT " +
            "CASE " +
            "WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN DATEPART(HOUR, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) " +
            "ELSE DATEPART(YEAR, STARTDATETIME) " +
            "END PREFIX, " +
            "CASE " +
            "WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CONVERT(VARCHAR(8),STARTDATETIME, 108) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN CONVERT(VARCHAR(10), STARTDATETIME, 105) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CONVERT(VARCHAR(10),STARTDATETIME, 101) " +
            "ELSE CONVERT(VARCHAR(10), STARTDATETIME, 2) " +
            "END AS STARTING, " +
            "CASE " +
            "WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 " +
            "ELSE 4 " +
            "END FLAG, " +
            "CASE " +
            "WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
            "ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
            "END YYYYMMDD, " +
            "CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE LEGCOUNT " +
            "END LEGCOUNT, " +
            "CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 " +
            "END ROWNUMBER, " +
            "CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 " +
            "END UNANSWERED, " +
            "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 " +
            "END ANSWERED, " +
            "DURATION, COST, " +
            "CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
            "CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT "+
            "FROM " +
            "Incomingcalls ic ");

    /**
     * Uses the same period columns as the incoming select, but every outgoing row adds exactly 1
     * leg. Only rows with a non-null LEGCOUNT and LEGORDER not above 1 add a call, so rows with
     * LEGORDER 1, 2 and 3 give 1 call and 3 legs. An ANSWERCODE of 20 or more counts as unanswered
     * and exactly 10 counts as answered; other codes count toward neither. BCOUNT is 1 when
     * CAUSECODE, cast to BIGINT, appears in the list substituted for :busyCode.
     */
    private final StringBuilder innerSelectForOutgoing = new StringBuilder("SELECT " +
            "CASE " +
            "WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN DATEPART(HOUR, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) " +
            "ELSE DATEPART(YEAR, STARTDATETIME) " +
            "END PREFIX, " +
            "CASE " +
            "WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CONVERT(VARCHAR(8),STARTDATETIME, 108) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN CONVERT(VARCHAR(10), STARTDATETIME, 105) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CONVERT(VARCHAR(10),STARTDATETIME, 101) " +
            "ELSE CONVERT(VARCHAR(10), STARTDATETIME, 2) " +
            "END AS STARTING, " +
            "CASE " +
            "WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 " +
            "ELSE 4 " +
            "END FLAG, " +
            "CASE " +
            "WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
            "ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
            "END YYYYMMDD, " +
            "1 AS LEGCOUNT, " +
            "CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 " +
            "END ROWNUMBER, " +
            "CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 " +
            "END UNANSWERED, " +
            "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 " +
            "END ANSWERED, " +
            "DURATION, " +
            "COST, " +
            "CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
            "CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT " +
            "FROM " +
            "Outgoingcalls oc ");

    /**
     * Internal calls seen from the starting user's side, joined to Users on STARTERUSERID. Each
     * row adds 1 leg, but ROWNUMBER is fixed at 0. Internal calls therefore raise legs, durations,
     * costs and the counts behind the ratios, but never the call count.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(" SELECT " +
            "CASE " +
            "WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN DATEPART(HOUR, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) " +
            "ELSE DATEPART(YEAR, STARTDATETIME) " +
            "END PREFIX, CASE " +
            "WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CONVERT(varchar(8),STARTDATETIME, 108) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN CONVERT(VARCHAR(10), STARTDATETIME, 105) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CONVERT(VARCHAR(10),STARTDATETIME, 101) " +
            "ELSE CONVERT(VARCHAR(10), STARTDATETIME, 2) " +
            "END AS STARTING, " +
            "CASE " +
            "WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 " +
            "ELSE 4 " +
            "END FLAG, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN " +
            "CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
            "ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) END YYYYMMDD, " +
            "CAST(1 AS INT) LEGCOUNT, " +
            "CAST(0 AS INT) ROWNUMBER, " +
            "CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 " +
            "END UNANSWERED, " +
            "CASE WHEN (ANSWERCODE = 10) " +
            "THEN 1 ELSE 0 " +
            "END ANSWERED, " +
            "DURATION, " +
            "COST, " +
            "CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
            "CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT "+
            "FROM Internalcalls ints WITH (NOLOCK) " +
            "LEFT JOIN Users U ON ints.STARTERUSERID=U.USERID ");

    /**
     * Mirror of the starter select, joined on ENDUSERID instead. INCOMING adds only this select
     * and OUTGOING only the starter one, while ALL adds both. Under ALL, one internal call row
     * therefore enters twice, adding 2 legs and its duration and cost twice.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(" SELECT " +
            "CASE " +
            "WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN DATEPART(HOUR, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) " +
            "ELSE DATEPART(YEAR, STARTDATETIME) " +
            "END PREFIX, " +
            "CASE " +
            "WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CONVERT(varchar(8),STARTDATETIME, 108) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN CONVERT(VARCHAR(10), STARTDATETIME, 105) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CONVERT(VARCHAR(10),STARTDATETIME, 101) " +
            "ELSE CONVERT(VARCHAR(10), STARTDATETIME, 2) " +
            "END AS STARTING, " +
            "CASE " +
            "WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 " +
            "ELSE 4 " +
            "END FLAG, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN " +
            "CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
            "ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) END YYYYMMDD, " +
            "CAST(1 AS INT) LEGCOUNT, " +
            "CAST(0 AS INT) ROWNUMBER, " +
            "CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 " +
            "END UNANSWERED, " +
            "CASE WHEN (ANSWERCODE = 10) " +
            "THEN 1 ELSE 0 " +
            "END ANSWERED, " +
            "DURATION, " +
            "COST, " +
            "CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
            "CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT "+
            "FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN Users U ON inte.ENDUSERID=U.USERID ");

    /**
     * First level over the union. Grouping by all twelve inner columns merges rows that match in
     * every column, and the sums keep their weight: two identical outgoing first-leg rows become
     * one row with ROWNO 2 and TOTALLEGCOUNT 2. SELECT * compiles only because closeAggregate
     * groups by every inner column, so a column added to the inner selects must be added there
     * too.
     */
    private final StringBuilder selectAggregate = new StringBuilder("SELECT " +
            "*, SUM(ROWNUMBER) AS ROWNO, SUM(LEGCOUNT) AS TOTALLEGCOUNT, SUM(DURATION) AS TOTALDURATION, " +
            "SUM(COST) AS TOTALCOST, SUM(UNANSWERED) AS TOTALUNANSWERED, SUM(ANSWERED) AS TOTALANSWERED, " +
            "SUM(ISFAULT) AS FAULTCOUNT, SUM(BCOUNT)  AS TOTALBUSYCOUNT " +
            "FROM ( ");

    /**
     * Second level: window sums over YYYYMMDD and PREFIX spread each period's totals onto every row of that
     * period without collapsing rows. Ratios divide by the period's legs cast to float, so 3
     * answered of 4 legs gives 0.75 rather than integer 0. A period with no legs gets 0.
     */
    private final StringBuilder selectCallCount = new StringBuilder("SELECT " +
            "*, " +
            "SUM(ROWNO) OVER (PARTITION BY YYYYMMDD, PREFIX) PERIODICROWNO, " +
            "SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX) TOTALLEGS, " +
            "SUM(TOTALDURATION) OVER (PARTITION BY YYYYMMDD, PREFIX) TOTALDURATIONS, " +
            "SUM(TOTALCOST) OVER (PARTITION BY YYYYMMDD, PREFIX) TOTALCOSTS, " +
            "SUM(TOTALUNANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX) TOTALUNANSWEREDCALLS, " +
            "CASE " +
            "WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX) = 0 " +
            "THEN 0 " +
            "ELSE " +
            "SUM(TOTALUNANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX) / CAST(SUM(TOTALLEGCOUNT) OVER " +
            "(PARTITION BY YYYYMMDD, PREFIX) AS float) END UNANSWEREDCALLRATIO, " +
            "SUM(TOTALANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX) " +
            "TOTALANSWEREDCALLS, CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX) = 0 " +
            "THEN 0 ELSE SUM(TOTALANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX) / " +
            "CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX) AS float) END ANSWEREDCALLRATIO, " +
            "SUM(FAULTCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX) FAULTCOUNTS, " +
            "CASE " +
            "WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX) = 0 " +
            "THEN 0 " +
            "ELSE " +
            "SUM(FAULTCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX) / CAST(SUM(TOTALLEGCOUNT) OVER " +
            "(PARTITION BY YYYYMMDD, PREFIX) AS float) END FAULTRATIO, " +
            "CASE " +
            "WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX) = 0 " +
            "THEN 0 " +
            "ELSE SUM(TOTALBUSYCOUNT) OVER ( PARTITION BY YYYYMMDD, PREFIX) / CAST(SUM(TOTALLEGCOUNT) OVER " +
            "(PARTITION BY YYYYMMDD, PREFIX) AS float) END BUSYRATIO, " +
            "SUM(TOTALBUSYCOUNT) OVER ( PARTITION BY YYYYMMDD, PREFIX) BUSYCOUNTS " +
            "FROM ( ");

    /**
     * Third level. Together with the GROUP BY in closeOutPut, it collapses each period to one row.
     * Every grouped column is constant within a YYYYMMDD, PREFIX partition, since FLAG depends
     * only on the two dates, so CALLCOUNT equals PERIODICROWNO. YYYYMMDD and PREFIX leave as
     * PARENTPERIOD and PERIOD, the keys the dimension selects join on. When :hidecallcount becomes
     * 1, CALLCOUNT reads 0.
     */
    private final StringBuilder selectOutPut = new StringBuilder(" SELECT YYYYMMDD AS PARENTPERIOD, PREFIX AS PERIOD, " +
            "FLAG, case when 1 = :hidecallcount then 0 else SUM(PERIODICROWNO) OVER (PARTITION BY YYYYMMDD, PREFIX) end CALLCOUNT,  " +
            "TOTALLEGS, TOTALDURATIONS,TOTALCOSTS, TOTALUNANSWEREDCALLS, TOTALANSWEREDCALLS, " +
            "UNANSWEREDCALLRATIO, ANSWEREDCALLRATIO, FAULTCOUNTS, FAULTRATIO, BUSYCOUNTS, BUSYRATIO FROM ( ");

    /**
     * Derived table A. STARTING is grouped on but never partitioned on. Within one period, rows
     * that differ only by start time therefore stay separate here, and only the window sums above
     * add them together.
     */
    private final StringBuilder closeAggregate = new StringBuilder(" ) A " +
            "GROUP BY PREFIX, FLAG, STARTING, LEGCOUNT, DURATION, " +
            "COST, YYYYMMDD, UNANSWERED, ANSWERED, ROWNUMBER, ISFAULT, BCOUNT ");

    /**
     * Names selectAggregate's result B for selectCallCount, whose window sums run over B's rows
     * with no further grouping.
     */
    private final StringBuilder closeCallCount = new StringBuilder(" ) B ");

    /**
     * Names selectCallCount's result C. Grouping on PERIODICROWNO and the window totals, rather
     * than summing them again, keeps each period's totals from being multiplied by its row count.
     */
    private final StringBuilder closeOutPut = new StringBuilder(" ) C " +
            "GROUP BY PREFIX, FLAG, PERIODICROWNO,  TOTALLEGS, " +
            "TOTALDURATIONS,TOTALCOSTS,YYYYMMDD, TOTALUNANSWEREDCALLS, " +
            "UNANSWEREDCALLRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIO," +
            "FAULTCOUNTS, FAULTRATIO, BUSYCOUNTS, BUSYRATIO "
    );

    /**
     * Ends ALL_CTE. The statement that uses the CTE must follow directly: a dimension select from
     * addEmptyRows, or selectGrandTotal and then one.
     */
    private final StringBuilder closeWith = new StringBuilder(" ) ");

    /**
     * Hourly result. Each Dim_Date_Hour row whose Date lies between the start and end, both
     * truncated to the hour, is left-joined to ALL_CTE on PARENTPERIOD, so an hour with no calls
     * keeps its row with NULL metrics. Date and MonthName are the columns getCallList reads for
     * flag 1. The select ends in a WHERE, so the day clause and value filters are appended as AND
     * terms.
     */
    private final StringBuilder lesser1day = new StringBuilder(" SELECT Date, MonthName, PERIOD, FLAG, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, " +
            "TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, " +
            "UNANSWEREDCALLRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIO, FAULTCOUNTS, FAULTRATIO, BUSYCOUNTS, BUSYRATIO " +
            "FROM Dim_Date_Hour DH LEFT JOIN ALL_CTE DCTE " +
            "ON DCTE.PARENTPERIOD = DH.Date " +
            "WHERE DH.Date BETWEEN DATEADD(HOUR, DATEDIFF(HOUR, 0, @STARTDATE), 0) AND  DATEADD(HOUR, DATEDIFF(HOUR, 0, @ENDDATE), 0) ");

    /**
     * Daily result over Dim_Date dates between the two variables truncated to midnight. The join
     * key is the yyyy-mm-dd PARENTPERIOD built for FLAG 2. WeekDayName is selected only here, and
     * getCallList reads it only for flag 2.
     */
    private final StringBuilder lesser1month = new StringBuilder(" SELECT MonthName, Date, WeekDayName, " +
            "PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, " +
            "TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, " +
            "UNANSWEREDCALLRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIO, FAULTCOUNTS, FAULTRATIO, BUSYCOUNTS, BUSYRATIO " +
            "FROM  Dim_Date DH LEFT JOIN ALL_CTE DCTE " +
            "ON DCTE.PARENTPERIOD = DH.Date " +
            "WHERE DH.Date BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND  DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) ");

    /**
     * Monthly result. It joins on both year and month because FLAG 3 rows carry the year as
     * PARENTPERIOD and the month number as PERIOD. Rows are filtered per DH.Date, so a month spans
     * many dimension rows that all join the same ALL_CTE row, and DISTINCT folds them into one.
     * PERIOD comes from DH.Month, so months without calls still show their number.
     */
    private final StringBuilder lesser1year = new StringBuilder(" SELECT DISTINCT Year, MonthName, DH.Month AS PERIOD, FLAG, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, " +
            "TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, " +
            "UNANSWEREDCALLRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIO, FAULTCOUNTS, FAULTRATIO, BUSYCOUNTS, BUSYRATIO " +
            "FROM  Dim_Date DH LEFT JOIN ALL_CTE DCTE " +
            "ON DCTE.PARENTPERIOD = DH.Year and DCTE.PERIOD = DH.Month " +
            "WHERE DH.Date BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND  DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) ");

    /**
     * Yearly result, filtered on DH.Year rather than on a date, so every year the span touches is
     * included whole. DISTINCT folds the many dimension rows of one year into one. getCallList
     * reads Year for both parent period and period when the flag is 4 or any value other than 1 to
     * 3.
     */
    private final StringBuilder greater1year = new StringBuilder(" SELECT DISTINCT Year, " +
            "PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, " +
            "TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, " +
            "UNANSWEREDCALLRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIO, FAULTCOUNTS, FAULTRATIO, BUSYCOUNTS, BUSYRATIO " +
            "FROM Dim_Date DH LEFT JOIN ALL_CTE DCTE " +
            "ON DCTE.PARENTPERIOD = DH.Year " +
            "WHERE DH.Year BETWEEN YEAR(@STARTDATE) AND  YEAR(@ENDDATE) ");

    /**
     * Opens derived table D around whichever dimension select follows, so the totals cover exactly
     * the rows the list would show, after the day clause and value filters. RCOUNT's COUNT(*)
     * includes empty periods, while SUM skips their NULLs. Ratios are recomputed from the summed
     * counts rather than averaged: 30 answered calls over 40 legs gives 0.75, however the periods
     * split them.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder("SELECT " +
            "COUNT(*) RCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNT) END GRANDCALLCOUNT, " +
            "SUM(TOTALLEGS) GRANDTOTALLEGS, " +
            "SUM(TOTALDURATIONS) GRANDTOTALDURATION, SUM(TOTALCOSTS) GRANDTOTALCOST, " +
            "SUM(TOTALUNANSWEREDCALLS) GRANDTOTALUNANSWERED, SUM(TOTALANSWEREDCALLS) GRANDTOTALANSWERED, " +
            "CASE " +
            "WHEN SUM(TOTALLEGS) = 0 " +
            "THEN 0 " +
            "ELSE CAST(SUM(TOTALANSWEREDCALLS) AS FLOAT) / CAST(SUM(TOTALLEGS) AS FLOAT)  " +
            "END GRANDTOTALANSWEREDCALLRATIO, " +
            "CASE " +
            "WHEN SUM(TOTALLEGS) = 0 " +
            "THEN 0 " +
            "ELSE CAST(SUM(TOTALUNANSWEREDCALLS) AS FLOAT) / CAST(SUM(TOTALLEGS) AS FLOAT)  " +
            "END GRANDTOTALUNANSWEREDCALLRATIO, " +
            "SUM(FAULTCOUNTS) GRANDTOTALFAULTCOUNTS, " +
            "CASE WHEN SUM(TOTALLEGS) = 0 THEN 0  " +
            "ELSE CAST(SUM(FAULTCOUNTS) AS FLOAT) / CAST(SUM(TOTALLEGS) AS FLOAT)  END GRANDTOTALFAULTRATIO, " +
            "SUM(BUSYCOUNTS) GRANDTOTALBUSYCOUNT, " +
            "CASE WHEN SUM(TOTALLEGS) = 0 THEN 0 ELSE CAST(SUM(BUSYCOUNTS) AS FLOAT) / CAST(SUM(TOTALLEGS) AS FLOAT) END GRANDTOTALBUSYRATIO "+
            "FROM ( ");

    /**
     * The totals query gets no ORDER BY. Order cannot change an aggregate, and SQL Server rejects
     * ORDER BY inside a derived table without TOP.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) D ");

    /**
     * Used only by reportBuilder, followed by the body from setOrderAndSort.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Runs the list query and maps each row by flag. Flag 1 reads Date for both periods plus
     * MonthName; 2 reads MonthName and Date plus WeekDayName; 3 reads Year and MonthName; any
     * other flag reads Year for both. The flag must match the dimension select that addEmptyRows
     * picked from it, or the mapper asks for a column that isn't there. For empty periods, getInt,
     * getLong, getDouble and getFloat turn the NULLs into 0, while FAULTCOUNTS and BUSYCOUNTS,
     * read through getString, stay null.
     */
    @Override
    public List<TimeIntervalCallEntity> getCallList(CallListReportRequest reportInput, Integer flag) {
        StringBuilder query = reportBuilder(reportInput, flag);
        // Counts are read as ints and then turned into strings, so a hidden or empty call count
        // reaches the entity as "0".
        return jdbcTemplate.query(query.toString(), ((rs, i) ->  TimeIntervalCallEntity.builder()
            .parentPeriod(flag.equals(1) ? rs.getString("Date"): flag.equals(2) ? rs.getString("MonthName"): rs.getString("Year"))
            .period(flag.equals(1) ? rs.getString("Date"): flag.equals(2) ? rs.getString("Date"): flag.equals(3) ? rs.getString("MonthName"): rs.getString("Year"))
            .tmpMonthHolder(flag.equals(1) ? rs.getString("MonthName"): "")
            .weekDay(flag.equals(2) ? rs.getString("WeekDayName"): "")
            .flag(rs.getInt("FLAG"))
            .totalCallCount(String.valueOf(rs.getInt("CALLCOUNT")))
            .totalLegCount(String.valueOf(rs.getInt("TOTALLEGS")))
            .totalUnansweredCall(String.valueOf(rs.getInt("TOTALUNANSWEREDCALLS")))
            .totalAnsweredCall(String.valueOf(rs.getInt("TOTALANSWEREDCALLS")))
            .totalDuration(rs.getLong("TOTALDURATIONS"))
            .totalCost(rs.getDouble("TOTALCOSTS"))
            .unansweredCallRatio(rs.getFloat("UNANSWEREDCALLRATIO"))
            .totalAnsweredCallRatio(rs.getFloat("ANSWEREDCALLRATIO"))
            .faultCounts(rs.getString("FAULTCOUNTS"))
            .faultRatio(rs.getFloat("FAULTRATIO"))
            .busyCount(rs.getString("BUSYCOUNTS"))
            .busyRatio(rs.getFloat("BUSYRATIO"))
            .build()));
    }

    /**
     * Runs the totals query and maps its single row. The outer SELECT aggregates without GROUP BY,
     * so it returns exactly one row, as queryForObject requires, even when no period matches. The
     * sums are then NULL: they map to 0, and the two string counts to null.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest reportInput, Integer flag) {
        StringBuilder query = reportTotalBuilder(reportInput, flag);
        return jdbcTemplate.queryForObject(query.toString(), ((rs, i) ->  CountsOfReports.builder()
            .callCount(rs.getLong("GRANDCALLCOUNT"))
            .legCount(rs.getLong("GRANDTOTALLEGS"))
            .unansweredCallCount(rs.getLong("GRANDTOTALUNANSWERED"))
            .answeredCallCount(rs.getInt("GRANDTOTALANSWERED"))
            .duration(rs.getLong("GRANDTOTALDURATION"))
            .cost(rs.getDouble("GRANDTOTALCOST"))
            .rCount(rs.getLong("RCOUNT"))
            .unansweredCallRatio(rs.getFloat("GRANDTOTALUNANSWEREDCALLRATIO"))
            .answeredCallRatio(rs.getFloat("GRANDTOTALANSWEREDCALLRATIO"))
            .faultCounts(rs.getString("GRANDTOTALFAULTCOUNTS"))
            .faultRatio(rs.getFloat("GRANDTOTALFAULTRATIO"))
            .busyCount(rs.getString("GRANDTOTALBUSYCOUNT"))
            .busyRatio(rs.getFloat("GRANDTOTALBUSYRATIO"))
            .build()));
    }

    /**
     * Assembles the list query. The three direction branches differ only in which inner selects
     * enter the union. ALL takes outgoing and incoming, plus both internal selects when internal
     * calls are shown; OUTGOING adds the starter select, and INCOMING adds the end select. Every
     * branch then closes the nesting and appends the dimension select, the optional day clause,
     * the value filters and the ORDER BY, in that order, because each extends the WHERE of the one
     * before.
     */
    private StringBuilder reportBuilder(CallListReportRequest request, Integer flag) {
        // Per-source filter text, extra WITH text and the hide-call-count setting, all derived
        // from the same request.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        boolean isShowInternalCalls = request.isShowInternalCalls();
        // Becomes the literal substituted for :hidecallcount; 1 makes every CALLCOUNT column read
        // 0.
        int isHide = 0;
        if(clauses.getHideCallCount()){
            isHide = 1;
        }
        switch (request.getDirection()) {
            case ALL:
              // The DECLARE ends with ";" because T-SQL requires the statement before a CTE to be
              // terminated. When getWithData() is non-empty it opens the WITH list, and ALL_CTE
              // follows it after a comma; otherwise " WITH " starts the list.
              query.append(declareStart)
                  .append(escapeLiteral(request.getDateStart()))
                  .append(asDateTime)
                  .append(declareEnd)
                  .append(escapeLiteral(request.getDateEnd()))
                  .append(asDateTime)
                  .append(";").append(clauses.getWithData())
                  .append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                  .append(with)
                  .append(selectOutPut)
                  .append(selectCallCount)
                  .append(selectAggregate)
                  .append(innerSelectForOutgoing)
                  .append(clauses.getOutgoing())
                  .append(union)
                  .append(innerSelectForIncoming)
                  .append(clauses.getIncoming());

              // Each internal select carries its own filter text, getInternalStarter() or
              // getInternalEnd(), so the two sides can be filtered differently.
              if (isShowInternalCalls)
                    query.append(union)
                            .append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());

                // These four closers answer the three opened "FROM (" and the CTE's own
                // parenthesis, in nesting order A, B, C, then ALL_CTE. Reordering them breaks the
                // SQL.
                query.append(closeAggregate)
                    .append(closeCallCount)
                    .append(closeOutPut)
                    .append(closeWith);

                // The outer select reads ALL_CTE and the date variables, so it can only come after
                // closeWith.
                addEmptyRows(flag, query);

                // Appended only when request.getDays() is non-null. Its text comes from
                // DateReportUtility and lands after the dimension select's WHERE.
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true): "");
                // Value filters follow as AND terms, and the ORDER BY closes the statement;
                // nothing is appended after it.
                query.append(addFilterValuesToCount(request))
                    .append(orderBy)
                    .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), flag));
                break;

            // Same layout as ALL, with only outgoing rows in the union.
            case OUTGOING:
                query.append(declareStart)
                    .append(escapeLiteral(request.getDateStart()))
                    .append(asDateTime)
                    .append(declareEnd)
                    .append(escapeLiteral(request.getDateEnd()))
                    .append(asDateTime)
                    .append(";").append(clauses.getWithData())
                    .append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                    .append(with)
                    .append(selectOutPut)
                    .append(selectCallCount)
                    .append(selectAggregate)
                    .append(innerSelectForOutgoing)
                    .append(clauses.getOutgoing());

                // Only the starter-side internal select joins the outgoing union.
                if (isShowInternalCalls)
                    query.append(union).append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter());

                query.append(closeAggregate)
                    .append(closeCallCount)
                    .append(closeOutPut)
                    .append(closeWith);

                addEmptyRows(flag, query);

                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true): "");
                query.append(addFilterValuesToCount(request))
                    .append(orderBy)
                    .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), flag));
                break;

            // Same layout as ALL, with only incoming rows in the union.
            case INCOMING:
                query.append(declareStart)
                    .append(escapeLiteral(request.getDateStart()))
                    .append(asDateTime)
                    .append(declareEnd)
                    .append(escapeLiteral(request.getDateEnd()))
                    .append(asDateTime)
                    .append(";")
                    .append(clauses.getWithData())
                    .append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                    .append(with)
                    .append(selectOutPut)
                    .append(selectCallCount)
                    .append(selectAggregate)
                    .append(innerSelectForIncoming)
                    .append(clauses.getIncoming());

                // Only the end-side internal select joins the incoming union.
                if (isShowInternalCalls)
                    query.append(union).append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());

                query.append(closeAggregate)
                    .append(closeCallCount)
                    .append(closeOutPut)
                    .append(closeWith);
                addEmptyRows(flag, query);
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true): "");
                query.append(addFilterValuesToCount(request))
                    .append(orderBy)
                    .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), flag));
                break;

            // Any other direction leaves the query empty; the placeholder replacement and the
            // debug log still run on the empty string.
            default:
                query = new StringBuilder();

        }

        // The placeholders sit inside the static fragments, so they are replaced textually once
        // assembly is done. Every :busyCode in the union gets the same normalised list, so " 5, 7"
        // becomes "5,7". numericList runs even when the query is empty, so a malformed busy list
        // throws NumberFormatException for any direction.
        query = new StringBuilder(query.toString()
            .replace(":hidecallcount", isHide+"").replace(":busyCode", numericList(request.getBusyArrayStr())));
        // Logs the full SQL at debug level, with the inlined dates and filter values.
        getLogger().debug("QUERY:: " +query.toString());
        return query;
    }

    /**
     * Same assembly as reportBuilder up to closeWith. It then places selectGrandTotal before the
     * dimension select, so the list rows become derived table D, and ends with closeGrandTotal
     * instead of an ORDER BY.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request, Integer flag) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        boolean isShowInternalCalls = request.isShowInternalCalls();
        int isHide = 0;
        if(clauses.getHideCallCount()){
            isHide = 1;
        }
        switch (request.getDirection()) {
            case ALL:
                query.append(declareStart)
                    .append(escapeLiteral(request.getDateStart()))
                    .append(asDateTime)
                    .append(declareEnd)
                    .append(escapeLiteral(request.getDateEnd()))
                    .append(asDateTime)
                    .append(";")
                    .append(clauses.getWithData())
                    .append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                    .append(with)
                    .append(selectOutPut)
                    .append(selectCallCount)
                    .append(selectAggregate)
                    .append(innerSelectForOutgoing)
                    .append(clauses.getOutgoing())
                    .append(union)
                    .append(innerSelectForIncoming)
                    .append(clauses.getIncoming());
                if (isShowInternalCalls)
                    query.append(union).append(innerSelectForStarterInternal)
                        .append(clauses.getInternalStarter())
                        .append(union).append(innerSelectForEndInternal)
                        .append(clauses.getInternalEnd());

                // selectGrandTotal must come after closeWith and before addEmptyRows, so that its
                // "FROM (" encloses the dimension select and everything appended to its WHERE.
                query.append(closeAggregate)
                    .append(closeCallCount)
                    .append(closeOutPut)
                    .append(closeWith)
                    .append(selectGrandTotal);

                addEmptyRows(flag, query);
                // The day clause and value filters must land inside D, before closeGrandTotal, so
                // the totals honour them exactly as the list does.
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true): "");
                query.append(addFilterValuesToCount(request))
                    .append(closeGrandTotal);
                break;

            case OUTGOING:
                query.append(declareStart)
                    .append(escapeLiteral(request.getDateStart()))
                    .append(asDateTime)
                    .append(declareEnd)
                    .append(escapeLiteral(request.getDateEnd()))
                    .append(asDateTime)
                    .append(";")
                    .append(clauses.getWithData())
                    .append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                    .append(with)
                    .append(selectOutPut)
                    .append(selectCallCount)
                    .append(selectAggregate)
                    .append(innerSelectForOutgoing)
                    .append(clauses.getOutgoing());
                // Only the starter-side internal select, matching the OUTGOING list query.
                if (isShowInternalCalls)
                    query.append(union).append(innerSelectForStarterInternal)
                        .append(clauses.getInternalStarter());

                query.append(closeAggregate)
                    .append(closeCallCount)
                    .append(closeOutPut)
                    .append(closeWith)
                    .append(selectGrandTotal);

                addEmptyRows(flag, query);
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true): "");
                query.append(addFilterValuesToCount(request))
                    .append(closeGrandTotal);
                break;

            case INCOMING:
                query.append(declareStart)
                    .append(escapeLiteral(request.getDateStart()))
                    .append(asDateTime)
                    .append(declareEnd)
                    .append(escapeLiteral(request.getDateEnd()))
                    .append(asDateTime)
                    .append(";")
                    .append(clauses.getWithData())
                    .append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                    .append(with)
                    .append(selectOutPut)
                    .append(selectCallCount)
                    .append(selectAggregate)
                    .append(innerSelectForIncoming)
                    .append(clauses.getIncoming());
                // Only the end-side internal select, matching the INCOMING list query.
                if (isShowInternalCalls)
                    query.append(union).append(innerSelectForEndInternal)
                        .append(clauses.getInternalEnd());

                query.append(closeAggregate)
                    .append(closeCallCount)
                    .append(closeOutPut)
                    .append(closeWith)
                    .append(selectGrandTotal);

                addEmptyRows(flag, query);
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true): "");
                query.append(addFilterValuesToCount(request))
                    .append(closeGrandTotal);
                break;


            // Any other direction again yields an empty totals query.
            default:
                query = new StringBuilder();

        }

        // Same substitution as reportBuilder, so the list and its totals share one busy list and
        // one hide setting.
        query = new StringBuilder(query.toString()
            .replace(":hidecallcount", isHide+"").replace(":busyCode", numericList(request.getBusyArrayStr())));
        getLogger().debug("QUERY:: " +query.toString());
        return query;
    }

    /**
     * Maps the Java flag to one of four outer selects: 1 hourly, 2 daily, 3 monthly, and any other
     * value yearly. The SQL derives its own FLAG from the date span, so the caller must pass the
     * flag that span produces. A 10-day span, for example, gives ALL_CTE rows keyed by yyyy-mm-dd,
     * which only lesser1month joins on. A null flag throws NullPointerException here.
     */
    private void addEmptyRows(Integer flag, final StringBuilder query) {
        if (flag.equals(1))
            query.append(lesser1day);
        else if(flag.equals(2))
            query.append(lesser1month);
        else if(flag.equals(3))
            query.append(lesser1year);
        else
            query.append(greater1year);
    }

    /**
     * Turns each value filter into an "AND (column BETWEEN min AND max)" term, with ids 1 to 12
     * naming the same columns as the sort indexes. The terms are ANDed, so every filter must hold.
     * NULL never satisfies BETWEEN, so any filter drops the empty periods the LEFT JOIN added.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
            // A null or empty list yields an empty builder and adds nothing to the WHERE.
            if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
                for (int i = 0; i < request.getValueFilters().size(); i++) {
                    result.append(" AND ");
                    // Count, leg, duration and cost bounds go through numericValue, which admits
                    // only plain decimal text.
                    if (request.getValueFilters().get(i).getId() == 1)
                        result.append(" (CALLCOUNT BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin()))
                                .append(" AND ")
                                .append(numericValue(request.getValueFilters().get(i).getMax()))
                                .append(")");
                    if (request.getValueFilters().get(i).getId() == 2)
                        result.append(" (TOTALLEGS BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin()))
                                .append(" AND ")
                                .append(numericValue(request.getValueFilters().get(i).getMax()))
                                .append(")");
                    if (request.getValueFilters().get(i).getId() == 3)
                        result.append(" (TOTALANSWEREDCALLS BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin()))
                                .append(" AND ")
                                .append(numericValue(request.getValueFilters().get(i).getMax()))
                                .append(")");
                    // Ratio ids 4, 6, 8 and 10 take percentages and divide them by 100, so min 25
                    // and max 75 become BETWEEN 0.25 AND 0.75. Double.parseDouble throws
                    // NumberFormatException on text it cannot read, and the quotient is inlined in
                    // its Double.toString form.
                    if (request.getValueFilters().get(i).getId() == 4)
                        result.append(" (ANSWEREDCALLRATIO BETWEEN ")
                                .append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100.0)
                                .append(" AND ")
                                .append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100.0)
                                .append(")");
                    if (request.getValueFilters().get(i).getId() == 5)
                        result.append(" (TOTALUNANSWEREDCALLS BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin()))
                                .append(" AND ")
                                .append(numericValue(request.getValueFilters().get(i).getMax()))
                                .append(")");
                    if (request.getValueFilters().get(i).getId() == 6)
                        result.append(" (UNANSWEREDCALLRATIO BETWEEN ")
                                .append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100.0)
                                .append(" AND ")
                                .append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100.0)
                                .append(")");
                    if (request.getValueFilters().get(i).getId() == 7)
                        result.append(" (FAULTCOUNTS BETWEEN ")
                                .append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericValue(request.getValueFilters().get(i).getMax()))
                                .append(")");
                    if (request.getValueFilters().get(i).getId() == 8)
                        result.append(" (FAULTRATIO BETWEEN ")
                                .append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100.0)
                                .append(" AND ")
                                .append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100.0)
                                .append(")");
                    if (request.getValueFilters().get(i).getId() == 9)
                        result.append(" (BUSYCOUNTS BETWEEN ")
                                .append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericValue(request.getValueFilters().get(i).getMax()))
                                .append(")");
                    if (request.getValueFilters().get(i).getId() == 10)
                        result.append(" (BUSYRATIO BETWEEN ")
                                .append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100.0)
                                .append(" AND ")
                                .append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100.0)
                                .append(")");
                    if (request.getValueFilters().get(i).getId() == 11)
                        result.append(" (TOTALDURATIONS BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin()))
                                .append(" AND ")
                                .append(numericValue(request.getValueFilters().get(i).getMax()))
                                .append(")");
                    if (request.getValueFilters().get(i).getId() == 12)
                        result.append(" (TOTALCOSTS BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin()))
                                .append(" AND ")
                                .append(numericValue(request.getValueFilters().get(i).getMax()))
                                .append(")");

                }
            }
        return result;
    }

    /**
     * Builds the ORDER BY body. Indexes 1 to 12 name the same columns as the value filter ids, and
     * apply only with a keyword of asc or desc in any case. Otherwise the flag's default order
     * applies: Date for flags 1 and 2, Year then PERIOD for 3, and Year for anything else. Because
     * the keyword has passed that check, it is appended as given: index 2 with "DESC" gives
     * "TOTALLEGS DESC".
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword, Integer flag) {
        StringBuilder orderKey = new StringBuilder();
        // Hourly and daily results both select a Date column, so they share one default order.
        boolean lesser1Month = flag.equals(1) || flag.equals(2);

        // A null or out-of-range index gives the default order, whatever the keyword.
        if(Objects.isNull(rowNo) || rowNo < 0 || rowNo > 12) {
            if (lesser1Month)
                orderKey.append(" Date asc");
            else if(flag.equals(3))
                orderKey.append(" Year asc, PERIOD asc");
            else
                orderKey.append(" Year asc");
        } else {
            // A valid index with a missing or unknown keyword also falls back to the default
            // order.
            if (Objects.isNull(orderKeyword) || (!orderKeyword.equalsIgnoreCase("asc") && !orderKeyword.equalsIgnoreCase("desc"))) {
                if (lesser1Month)
                    orderKey.append(" Date asc");
                else if(flag.equals(3))
                    orderKey.append(" Year asc, PERIOD asc");
                else
                    orderKey.append(" Year asc");

            } else {
                switch (rowNo) {
                    case 1:
                        orderKey.append("CALLCOUNT ").append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append("TOTALLEGS ").append(orderKeyword);
                        break;
                    case 3:
                        orderKey.append("TOTALANSWEREDCALLS ").append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append("ANSWEREDCALLRATIO ").append(orderKeyword);
                        break;
                    case 5:
                        orderKey.append("TOTALUNANSWEREDCALLS ").append(orderKeyword);
                        break;
                    case 6:
                        orderKey.append("UNANSWEREDCALLRATIO ").append(orderKeyword);
                        break;
                    case 7:
                        orderKey.append("FAULTCOUNTS ").append(orderKeyword);
                        break;
                    case 8:
                        orderKey.append("FAULTRATIO ").append(orderKeyword);
                        break;
                    case 9:
                        orderKey.append("BUSYCOUNTS ").append(orderKeyword);
                        break;
                    case 10:
                        orderKey.append("BUSYRATIO ").append(orderKeyword);
                        break;
                    case 11:
                        orderKey.append("TOTALDURATIONS ").append(orderKeyword);
                        break;
                    case 12:
                        orderKey.append("TOTALCOSTS ").append(orderKeyword);
                        break;
                    // Reached only for index 0, which passes the range check but names no column.
                    default:
                        if (lesser1Month)
                            orderKey.append(" Date asc");
                        else if(flag.equals(3))
                            orderKey.append(" Year asc, PERIOD asc");
                        else
                            orderKey.append(" Year asc");
                        break;
                }
            }
        }

        return orderKey;
    }

    /**
     * Doubles single quotes so the value cannot end the quoted CAST literal: a'b becomes a''b.
     * Because it uses String.valueOf, a null date becomes the text null, which is not a datetime.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Trims, parses with BigDecimal and writes the value back without an exponent, so " 1E3 "
     * becomes "1000" and "12.50" stays "12.50". Text BigDecimal cannot parse throws
     * NumberFormatException, and null throws NullPointerException, so only digits, a sign and a
     * point reach the SQL.
     */
    private static String numericValue(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Rewrites a comma-separated list as parsed longs, so " 17, 034" becomes "17,34". Any
     * non-integer element throws NumberFormatException. Null or blank input becomes NULL, which
     * matches no code.
     */
    private static String numericList(String values) {
        if (values == null || values.trim().isEmpty())
            return "NULL";
        StringJoiner joiner = new StringJoiner(",");
        // String.split drops trailing empty elements but keeps inner ones, so "1,2," gives "1,2"
        // while "1,,2" throws from Long.parseLong.
        for (String value : values.split(","))
            joiner.add(String.valueOf(Long.parseLong(value.trim())));
        return joiner.toString();
    }

    /**
     * Spring supplies both collaborators through this single constructor; neither is checked for
     * null here.
     */
    public TimeIntervalAllCallRepository(final DateReportUtility dateReportUtility, final JdbcTemplate jdbcTemplate){
        this.dateReportUtility = dateReportUtility;
        this.jdbcTemplate = jdbcTemplate;
    }
}
