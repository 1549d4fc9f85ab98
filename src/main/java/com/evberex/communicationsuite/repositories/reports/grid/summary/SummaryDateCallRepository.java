package com.evberex.communicationsuite.repositories.reports.grid.summary;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDateCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/*
 * SQL text fragments, kept as builders, that are joined to make the date-grouped
 * call summary queries for incoming, outgoing and internal calls.
 */
@Repository
public class SummaryDateCallRepository implements ISummaryDateCallRepository,LoggerSupport {
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    private JdbcTemplate jdbcTemplate;
    private DateReportUtility dateReportUtility;
    private DateTimeUtility dateTimeUtility;
    private IPropertiesRepository propertiesRepository;
    /**
     * Together with closeSelect, orderBy and asc or desc, this returns a single earliest or latest
     * call date across the unioned call tables.
     */
    private final StringBuilder selectTop1=new StringBuilder(" SELECT TOP (1) * FROM ( ");
    private final StringBuilder closeSelect=new StringBuilder(" ) A ");
    private final StringBuilder incomingQuery=new StringBuilder(" SELECT ic.STARTDATETIME AS date FROM Incomingcalls ic WITH (NOLOCK) ");
    private final StringBuilder outgoingQuery=new StringBuilder(" SELECT oc.STARTDATETIME AS date FROM Outgoingcalls oc WITH (NOLOCK) ");
    private final StringBuilder internalQuery=new StringBuilder(" SELECT inte.STARTDATETIME AS date FROM Internalcalls inte WITH (NOLOCK) ");
    private final StringBuilder select=new StringBuilder(" SELECT ");
    private final StringBuilder all=new StringBuilder(" * ");
    private final StringBuilder from=new StringBuilder(" FROM ( ");
    private final StringBuilder union=new StringBuilder(" UNION ");
    private final StringBuilder orderBy=new StringBuilder(" ORDER BY date ");
    private final StringBuilder asc=new StringBuilder(" ASC ");
    private final StringBuilder desc=new StringBuilder(" DESC ");
    private final StringBuilder unionAll=new StringBuilder(" UNION ALL ");
    /**
     * The start date text goes between this and asDateTime. declareEnd begins with a comma, so
     * both variables belong to one DECLARE and must be appended in that order.
     */
    private final StringBuilder declareStart=new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (' ");
    private final StringBuilder declareEnd=new StringBuilder(", @ENDDATE DATETIME = CAST(' ");
    private final StringBuilder asDateTime=new StringBuilder(" ' AS datetime) ");
    private final StringBuilder declareLimit=new StringBuilder(" DECLARE @limit int = ");
    /**
     * ALL_CTE is the name the fromLesser and fromGreater fragments join on, so the two must stay
     * in step.
     */
    private final StringBuilder with=new StringBuilder(" ALL_CTE AS ( ");
    private final StringBuilder fromIncoming=new StringBuilder(" FROM Incomingcalls ic ");
    private final StringBuilder fromOutgoing=new StringBuilder(" FROM Outgoingcalls oc ");
    /**
     * This joins Users on the call's end user, while fromStarterInternal joins on the starter, so
     * each internal call can be attributed to either side.
     */
    private final StringBuilder fromEndInternal=new StringBuilder(" FROM Internalcalls inte WITH (NOLOCK)  LEFT JOIN Users U ON inte.ENDUSERID=U.USERID  ");
    private final StringBuilder fromStarterInternal=new StringBuilder(" FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users U ON ints.STARTERUSERID=U.USERID ");
    /**
     * This goes right after an inner select column list, which ends at COST, so the leading comma
     * continues that list. :detail is a named parameter bound when the query runs.
     */
    private final StringBuilder selectDetail=new StringBuilder(" , :detail AS DETAIL ");
    /**
     * Bucket size follows the report span. A span of up to 24 hours gives hour buckets (FLAG 1),
     * under 32 days gives day buckets (FLAG 2), and under 367 days gives month buckets (FLAG 3);
     * anything longer gives year buckets (FLAG 4). For example, a 10-day span is 240 hours and 10
     * days, so PREFIX is the day of month and FLAG is 2. LEGCOUNT and ROWNUMBER are zeroed for
     * later legs or a null LEGCOUNT, so SUM(ROWNUMBER) counts calls rather than legs.
     */
    private final StringBuilder innerSelectForIncoming=new StringBuilder("SELECT " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN DATEPART(HOUR, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) ELSE DATEPART(YEAR, STARTDATETIME) END PREFIX, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CONVERT(VARCHAR(8),STARTDATETIME, 108) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN CONVERT(VARCHAR(10), STARTDATETIME, 105) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CONVERT(VARCHAR(10),STARTDATETIME, 101) ELSE CONVERT(VARCHAR(10), STARTDATETIME, 2) END AS STARTING, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 ELSE 4 END FLAG, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) END YYYYMMDD, " +
            "CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE LEGCOUNT END LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER," +
            "DURATION,COST ");
    /**
     * Outgoing rows always count one leg each. The call count still comes only from first legs
     * through ROWNUMBER.
     */
    private final StringBuilder innerSelectForOutgoing=new StringBuilder("SELECT " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN DATEPART(HOUR, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) ELSE DATEPART(YEAR, STARTDATETIME) END PREFIX, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CONVERT(VARCHAR(8),STARTDATETIME, 108) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN CONVERT(VARCHAR(10), STARTDATETIME, 105) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CONVERT(VARCHAR(10),STARTDATETIME, 101) ELSE CONVERT(VARCHAR(10), STARTDATETIME, 2) END AS STARTING, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 ELSE 4 END FLAG, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) END YYYYMMDD, " +
            "1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER," +
            "DURATION,COST ");
    /**
     * Internal rows add one leg each but nothing to the call count, because ROWNUMBER is fixed at
     * 0. The CASTs keep the column types as INT across the union.
     */
    private final StringBuilder innerSelectForStarterInternal=new StringBuilder(" SELECT " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN DATEPART(HOUR, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) ELSE DATEPART(YEAR, STARTDATETIME) END PREFIX, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CONVERT(varchar(8),STARTDATETIME, 108) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN CONVERT(VARCHAR(10), STARTDATETIME, 105) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CONVERT(VARCHAR(10),STARTDATETIME, 101) ELSE CONVERT(VARCHAR(10), STARTDATETIME, 2) END AS STARTING, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 ELSE 4 END FLAG, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) END YYYYMMDD, " +
            "CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER," +
            "DURATION,COST ");
    /**
     * This must keep the same column order and types as innerSelectForStarterInternal so the two
     * can be joined by a union.
     */
    private final StringBuilder innerSelectForEndInternal=new StringBuilder(" SELECT " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN DATEPART(HOUR, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) ELSE DATEPART(YEAR, STARTDATETIME) END PREFIX, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CONVERT(varchar(8),STARTDATETIME, 108) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN CONVERT(VARCHAR(10), STARTDATETIME, 105) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CONVERT(VARCHAR(10),STARTDATETIME, 101) ELSE CONVERT(VARCHAR(10), STARTDATETIME, 2) END AS STARTING, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 ELSE 4 END FLAG, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) END YYYYMMDD, " +
            "CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER," +
            "DURATION,COST ");
    private final StringBuilder selectAggregate=new StringBuilder("SELECT *, SUM(ROWNUMBER) AS ROWNO, SUM(LEGCOUNT) AS TOTALLEGCOUNT, SUM(DURATION) AS TOTALDURATION, SUM(COST) AS TOTALCOST FROM ( ");
    /**
     * These running totals are per PREFIX only. Two rows with the same hour, day or month number
     * share one total.
     */
    private final StringBuilder selectCallCount=new StringBuilder("SELECT *, SUM(ROWNO) OVER (PARTITION BY PREFIX) PERIODICROWNO, " +
            "SUM(TOTALLEGCOUNT) OVER (PARTITION BY PREFIX) TOTALLEGS, SUM(TOTALDURATION) OVER (PARTITION BY PREFIX) TOTALDURATIONS, SUM(TOTALCOST) OVER (PARTITION BY PREFIX) TOTALCOSTS " +
            "FROM ( ");
    /**
     * The DETAIL partitions give per-detail totals inside each period, next to the period-wide
     * totals.
     */
    private final StringBuilder selectCallCountDetail=new StringBuilder("SELECT *, SUM(ROWNO) OVER (PARTITION BY PREFIX) PERIODICROWNO, " +
            "SUM(TOTALLEGCOUNT) OVER (PARTITION BY PREFIX) TOTALLEGS, SUM(TOTALDURATION) OVER (PARTITION BY PREFIX) TOTALDURATIONS, SUM(TOTALCOST) OVER (PARTITION BY PREFIX) TOTALCOSTS, " +
            " SUM(ROWNO) OVER (PARTITION BY PREFIX,DETAIL)  PERIODICROWNODETAIL, SUM(TOTALLEGCOUNT) OVER (PARTITION BY PREFIX,DETAIL) LEGCOUNTDETAIL , SUM(TOTALDURATION) OVER (PARTITION BY PREFIX,DETAIL) DURATIONDETAIL,SUM(TOTALCOST) OVER (PARTITION BY PREFIX,DETAIL)     COSTDETAIL " +
            "FROM ( ");
    /**
     * When :hidecallcount is 1, CALLCOUNT is reported as 0 while legs, duration and cost are kept.
     */
    private final StringBuilder selectOutPut=new StringBuilder(" SELECT YYYYMMDD AS PARENTPERIOD, PREFIX AS PERIOD, FLAG, case when 1 = :hidecallcount then 0 else SUM(PERIODICROWNO) OVER (PARTITION BY PREFIX) end CALLCOUNT, " +
            " TOTALLEGS, TOTALDURATIONS,TOTALCOSTS FROM ( ");
    private final StringBuilder selectOutPutDetail=new StringBuilder(" SELECT YYYYMMDD AS PARENTPERIOD, PREFIX AS PERIOD, FLAG, case when 1 = :hidecallcount then 0 else SUM(PERIODICROWNO) OVER (PARTITION BY PREFIX) end CALLCOUNT, " +
            " TOTALLEGS, TOTALDURATIONS,TOTALCOSTS, " +
            " case when 1 = :hidecallcount then 0 else SUM(PERIODICROWNODETAIL) OVER (PARTITION BY PREFIX,DETAIL) end CALLCOUNTDETAIL,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL, DETAIL FROM ( ");
    /**
     * Every column from the inner selects must appear here, because selectAggregate starts with
     * SELECT *. A column added to an inner select without being added here makes the query fail.
     */
    private final StringBuilder closeAggregate=new StringBuilder(" ) A GROUP BY PREFIX, FLAG, STARTING, LEGCOUNT, DURATION, COST, YYYYMMDD, ROWNUMBER ");
    /**
     * This is the same list as closeAggregate plus DETAIL, which selectDetail adds to the inner
     * rows.
     */
    private final StringBuilder closeAggregateDetail=new StringBuilder(" ) A GROUP BY PREFIX, FLAG, STARTING, LEGCOUNT, DURATION, COST, YYYYMMDD, ROWNUMBER,DETAIL ");
    private final StringBuilder yearGroupBy=new StringBuilder(" ,YEAR ");
    private final StringBuilder closeCallCount=new StringBuilder(" ) B ");
    /**
     * This list must cover every plain column of selectOutPut. Its YYYYMMDD is the key the
     * dim-table fragments join on as PARENTPERIOD.
     */
    private final StringBuilder closeOutPut=new StringBuilder(" ) C GROUP BY PREFIX, FLAG, PERIODICROWNO,  TOTALLEGS, TOTALDURATIONS,TOTALCOSTS,YYYYMMDD ");
    private final StringBuilder closeOutPutDetail=new StringBuilder(" ) C GROUP BY PREFIX, FLAG, PERIODICROWNO,  TOTALLEGS, TOTALDURATIONS,TOTALCOSTS,YYYYMMDD,DETAIL,PERIODICROWNODETAIL,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    private final StringBuilder closeWith=new StringBuilder(" ) ");
    private final StringBuilder selectLesser1day=new StringBuilder(" SELECT Date, MonthName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS ");
    private final StringBuilder selectLesser1month=new StringBuilder(" SELECT MonthName, Date, WeekDayName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS ");
    /**
     * DISTINCT collapses the one-row-per-day repeats produced by joining the daily Dim_Date on
     * year or month.
     */
    private final StringBuilder selectLesser1year=new StringBuilder(" SELECT DISTINCT Year, MonthName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS ");
    private final StringBuilder selectGreater1year=new StringBuilder(" SELECT DISTINCT Year, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS ");
    private final StringBuilder selectLesser1dayDetail=new StringBuilder(" SELECT Date, MonthName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, DETAIL, CALLCOUNTDETAIL,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL  ");
    private final StringBuilder selectLesser1monthDetail=new StringBuilder(" SELECT MonthName, Date, WeekDayName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, " +
            " DETAIL, CALLCOUNTDETAIL,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    private final StringBuilder selectLesser1yearDetail=new StringBuilder(" SELECT DISTINCT Year, MonthName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, " +
            "DETAIL, CALLCOUNTDETAIL,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    private final StringBuilder selectGreater1yearDetail=new StringBuilder(" SELECT DISTINCT Year, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, " +
            "DETAIL, CALLCOUNTDETAIL,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    /**
     * YYYYMMDD is the start time cut to the hour, so it can match Dim_Date_Hour.Date. The bounds
     * are cut the same way, so a start of 09:45 covers the 09:00 row. The LEFT JOIN keeps hours
     * with no calls.
     */
    private final StringBuilder fromLesser1day=new StringBuilder(" FROM Dim_Date_Hour DH LEFT JOIN ALL_CTE DCTE ON DCTE.PARENTPERIOD = DH.Date WHERE DH.Date BETWEEN DATEADD(HOUR, DATEDIFF(HOUR, 0, @STARTDATE), 0) AND  DATEADD(HOUR, DATEDIFF(HOUR, 0, @ENDDATE), 0) ");
    private final StringBuilder fromLesser1month= new StringBuilder(" FROM  Dim_Date DH LEFT JOIN ALL_CTE DCTE ON DCTE.PARENTPERIOD = DH.Date WHERE DH.Date BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND  DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) ");
    /**
     * In the month band YYYYMMDD holds only the year, so PERIOD must match DH.Month as well.
     * Dim_Date has a row per day, so each month matches once per day.
     */
    private final StringBuilder fromLesser1year= new StringBuilder(" FROM  Dim_Date DH LEFT JOIN ALL_CTE DCTE ON DCTE.PARENTPERIOD = DH.Year and DCTE.PERIOD = DH.Month WHERE DH.Date BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND  DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) ");
    private final StringBuilder fromGreater1year= new StringBuilder(" FROM Dim_Date DH LEFT JOIN ALL_CTE DCTE ON DCTE.PARENTPERIOD = DH.Year WHERE DH.Year BETWEEN YEAR(@STARTDATE) AND  YEAR(@ENDDATE) ");
    /**
     * OVER() with no partition totals the whole result. RCOUNT is the number of rows returned,
     * including empty periods kept by the dim-table joins.
     */
    private final StringBuilder selectGrandTotal= new StringBuilder("SELECT *,COUNT(*) OVER() RCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNT) OVER() END GRANDTOTALCALLCOUNT, " +
            "SUM(TOTALLEGS) OVER() GRANDTOTALLEGCOUNT, SUM(TOTALDURATIONS) OVER() GRANDTOTALDURATION, SUM(TOTALCOSTS) OVER() GRANDTOTALCOST  ");
}
