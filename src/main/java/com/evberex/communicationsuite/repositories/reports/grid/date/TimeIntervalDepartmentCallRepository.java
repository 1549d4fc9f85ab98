/*
 * Builds and runs SQL Server statements that report call legs per department, bucketed by hour,
 * day, month or year, plus a one-row grand total over the same data. reportBuilder and
 * reportTotalBuilder assemble their text from the same fixed fragments. Each statement has a
 * DECLARE for the date range and the department limit, then a DEPARTMENT_CTE that unions the
 * incoming, outgoing and optionally internal call tables chosen by the request's direction. After
 * that comes a left join from the calendar table picked by the flag, then extra filter predicates.
 * The two "?" markers are bound to the request's start and end dates, while :hidecallcount and
 * :busyCode are replaced in the text before execution. getDepartmentCallList maps each row
 * according to the same flag, and getTotal wraps the calendar query in an aggregate that yields
 * one row.
 */
package com.evberex.communicationsuite.repositories.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.date.TimeIntervalCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalDepartmentCallRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository bean whose JdbcTemplate and DateReportUtility arrive through the constructor.
 * The SQL fragments are final fields that the builders only append or copy, so a call never
 * changes them for the next one.
 */
@Repository
public class TimeIntervalDepartmentCallRepository implements ITimeIntervalDepartmentCallRepository, LoggerSupport

{
    /**
     * Supplies the day-of-week predicate that is appended after the calendar join when the request
     * carries days.
     */
    private DateReportUtility dateReportUtility;
    /**
     * Direction codes compared with request.getDirection(). ALL unions the incoming and outgoing
     * tables, while OUTGOING and INCOMING each read one of them.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Runs the finished text with positional binding for the two date markers only.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Joins the per-table SELECTs. UNION ALL keeps duplicate rows, so every leg from every table
     * reaches the sums.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (?");
    private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(?");
    private final StringBuilder asDateTime = new StringBuilder(" AS datetime) ");
    private final StringBuilder departmentCountLimit = new StringBuilder(", @limit int =  ");

    /**
     * Opens the common table expression holding the per-period department aggregates; closeWith
     * supplies its closing parenthesis.
     */
    private final StringBuilder with = new StringBuilder(" DEPARTMENT_CTE AS ( ");
    private final StringBuilder innerSelectForIncoming = new StringBuilder( " SELECT CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) " +
            "THEN DATEPART(HOUR, STARTDATETIME) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) ELSE DATEPART(YEAR, STARTDATETIME) " +
            "END PREFIX, CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) " +
            "THEN 2 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3  ELSE 4 END FLAG, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
            "ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
            "END YYYYMMDD, 1 AS LEGCOUNT, CASE WHEN (DEPARTMENT1ST IS NULL) THEN 0 ELSE DEPARTMENT1ST END DEPARTMENT1ST, " +
            "CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, " +
            "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END ANSWERED, " +
            "DURATION, COST, de.DEPARTMENTNAME, " +
            "CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
           "CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN Department de ON ic.DEPARTMENTID=de.DEPARTMENTID ");
    /**
     * Same bucket columns as the incoming select, read from Outgoingcalls joined on DEPARTMENTID.
     * In both selects ANSWERCODE 10 marks a leg answered and 20 or above marks it unanswered, so
     * other codes count as neither. ISFAULT is reduced to 0 or 1, and BCOUNT is 1 when the cause
     * code cast to BIGINT is in the :busyCode list. The clause text from CallReportWhereClauses is
     * appended directly after the join.
     */
    private final StringBuilder innerSelectForOutgoing = new StringBuilder( " SELECT CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24)" +
            " THEN DATEPART(HOUR, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) " +
            "ELSE DATEPART(YEAR, STARTDATETIME) " +
            "END PREFIX, CASE " +
            " WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 " +
            "ELSE 4 END FLAG, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) " +
            "THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
            "ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
            "END YYYYMMDD, 1 AS LEGCOUNT, CASE WHEN (DEPARTMENT1ST IS NULL) THEN 0 ELSE DEPARTMENT1ST END DEPARTMENT1ST, " +
            "CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, " +
            "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END ANSWERED, " +
            "DURATION, COST, de.DEPARTMENTNAME, " +
            "CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
                "CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT " +
            "FROM Outgoingcalls oc WITH (NOLOCK) " +
            "LEFT JOIN Department de ON oc.DEPARTMENTID=de.DEPARTMENTID ");
    /**
     * Internal legs credited to the department that started them, joined on STARTERDEPTID.
     * DEPARTMENT1ST is fixed at 0 here, so these rows add to the leg, duration, cost and ratio
     * totals but never to the department call count.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder( " " +
            "SELECT CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) " +
            "THEN DATEPART(HOUR, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) " +
            "ELSE DATEPART(YEAR, STARTDATETIME) END PREFIX, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 " +
            "ELSE 4 END FLAG," +
            " CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) " +
            "THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) " +
            "WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
            "END YYYYMMDD, CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) DEPARTMENT1ST, CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, " +
            "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END ANSWERED, DURATION, COST, de.DEPARTMENTNAME, " +
            "CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
                "CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT " +
            "FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Department de ON ints.STARTERDEPTID=de.DEPARTMENTID ");
    /**
     * Mirrors the starter select but joins on ENDDEPTID, so an internal leg is credited to the
     * department where it ended. Under ALL both internal selects are unioned, and each internal
     * leg then appears once per side.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder( " SELECT CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) " +
            "THEN DATEPART(HOUR, STARTDATETIME) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) " +
            "THEN DATEPART(DAY, STARTDATETIME) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME)" +
            " ELSE DATEPART(YEAR, STARTDATETIME) END PREFIX, " +
            "CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 WHEN" +
            " (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 WHEN" +
            " (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 ELSE 4 END " +
            "FLAG, CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) " +
            "THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR)" +
            " WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) " +
            "ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) END" +
            " YYYYMMDD, CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) " +
            "DEPARTMENT1ST, CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END ANSWERED, " +
            "DURATION, COST, de.DEPARTMENTNAME, " +
            "CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
                "CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT " +
            "FROM Internalcalls inte WITH (NOLOCK)" +
            " LEFT JOIN Department de ON inte.ENDDEPTID=de.DEPARTMENTID ");
    private final StringBuilder select = new StringBuilder( " SELECT YYYYMMDD AS PARENTPERIOD, PREFIX AS PERIOD" +
            ", FLAG, CASE WHEN DEPARTMENTROWNO = @limit THEN 'DIGER' ELSE DEPARTMENTNAME END DEPARTMENTNAMES" +
            ", SUM(TOTALLEGCOUNT) TOTALLEGCOUNT, case when 1 = :hidecallcount then 0 else SUM(TOTALDEPARTMENTCOUNT) end TOTALDEPARTMENTCOUNT, " +
            "SUM(TOTALDURATION) TOTALDURATION, SUM(TOTALCOST) TOTALCOST, SUM(TOTALUNANSWERED) TOTALUNANSWERED, SUM(FAULTCOUNT) FAULTCOUNT, SUM(TOTALBUSYCOUNT) TOTALBUSYCOUNT, DISTINCTDEPARTMENTCOUNT, " +
            "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE SUM(TOTALUNANSWERED) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALUNANSWEREDRATIO, " +
            " SUM(TOTALANSWERED) TOTALANSWERED, CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE SUM(TOTALANSWERED) / CAST(SUM(TOTALLEGCOUNT) AS float) END " +
            "TOTALANSWEREDRATIO,CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALFAULTRATIO, " +
            "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE SUM(TOTALBUSYCOUNT) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALBUSYRATIO, " +
            " TOTALLEGS" +
            ", TOTALDEPARTMENTCALLCOUNT, TOTALDURATIONS, TOTALCOSTS" +
            ", " +
            " TOTALUNANSWEREDCALLS" +
            ", " +
            " UNANSWEREDCALLRATIOS, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS" +
            ", FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS" +
            " FROM " +
            "( SELECT *, SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) TOTALLEGS" +
            ", CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALDEPARTMENTCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) END TOTALDEPARTMENTCALLCOUNT" +
            ", SUM(TOTALDURATION) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) TOTALDURATIONS" +
            ", SUM(TOTALCOST) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) TOTALCOSTS" +
            ", SUM(TOTALUNANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) TOTALUNANSWEREDCALLS" +
            ", CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTDEPARTMENTCOUNT) = 0 THEN 0 ELSE SUM(TOTALUNANSWERED) " +
            "OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) AS float) END UNANSWEREDCALLRATIOS" +
            ",  SUM(TOTALANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) TOTALANSWEREDCALLS" +
            ", " +
            " CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTDEPARTMENTCOUNT) = 0 THEN 0 ELSE " +
            " SUM(TOTALANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) AS float) END ANSWEREDCALLRATIOS" +
            ",SUM(FAULTCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) FAULTCOUNTS" +
            ", CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTDEPARTMENTCOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) AS float) END FAULTRATIOS" +
            ", SUM(TOTALBUSYCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) BUSYCOUNTS" +
            ", CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTDEPARTMENTCOUNT) = 0 THEN 0 ELSE SUM(TOTALBUSYCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTDEPARTMENTCOUNT) AS float) END BUSYRATIOS" +
            " FROM " +
            "(SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS DEPARTMENTROWNO," +
            " MAX(ROWNO) OVER (PARTITION BY YYYYMMDD, PREFIX) AS DISTINCTDEPARTMENTCOUNT" +
            " FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY YYYYMMDD, PREFIX ORDER BY TOTALDURATION DESC) AS ROWNO FROM" +
            "(SELECT YYYYMMDD, PREFIX, FLAG, DEPARTMENTNAME, TOTALLEGCOUNT" +
            ", CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALDEPARTMENTCOUNT END TOTALDEPARTMENTCOUNT" +
            ", TOTALDURATION, TOTALCOST, TOTALUNANSWERED, TOTALANSWERED, FAULTCOUNT,TOTALBUSYCOUNT FROM" +
            " (SELECT DISTINCT *" +
            ", CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(DEPARTMENT1ST) OVER (PARTITION BY YYYYMMDD, PREFIX, DEPARTMENTNAME) END AS TOTALDEPARTMENTCOUNT" +
            ", SUM(LEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DEPARTMENTNAME) AS TOTALLEGCOUNT" +
            ", SUM(DURATION) OVER (PARTITION BY YYYYMMDD, PREFIX, DEPARTMENTNAME) AS TOTALDURATION" +
            ", SUM(COST) OVER (PARTITION BY YYYYMMDD, PREFIX, DEPARTMENTNAME) AS TOTALCOST" +
            ", SUM(UNANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DEPARTMENTNAME) AS TOTALUNANSWERED" +
            ",  SUM(ANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DEPARTMENTNAME) AS TOTALANSWERED" +
            ", SUM(ISFAULT) OVER (PARTITION BY YYYYMMDD, PREFIX, DEPARTMENTNAME) AS FAULTCOUNT" +
            ", SUM(BCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DEPARTMENTNAME) AS TOTALBUSYCOUNT" +
            " FROM ( ");
    private final StringBuilder closeSelect = new StringBuilder(
            " ) A ) B" +
                    " GROUP BY YYYYMMDD, PREFIX, FLAG, DEPARTMENTNAME, TOTALLEGCOUNT, TOTALDEPARTMENTCOUNT, TOTALDURATION, TOTALCOST, TOTALUNANSWERED, TOTALANSWERED, FAULTCOUNT, TOTALBUSYCOUNT ) C ) D" +
                    " GROUP BY YYYYMMDD, PREFIX, FLAG, DEPARTMENTNAME, TOTALLEGCOUNT, TOTALDEPARTMENTCOUNT, TOTALDURATION, TOTALCOST, ROWNO, TOTALUNANSWERED, TOTALANSWERED, FAULTCOUNT, TOTALBUSYCOUNT ) E" +
                    " ) F GROUP BY YYYYMMDD, PREFIX, FLAG, CASE WHEN DEPARTMENTROWNO = @limit THEN 'DIGER' ELSE DEPARTMENTNAME END, " +
                    "DISTINCTDEPARTMENTCOUNT, " +
                    " TOTALLEGS" +
                    ", TOTALDEPARTMENTCALLCOUNT, TOTALDURATIONS, TOTALCOSTS" +
                    ", TOTALUNANSWEREDCALLS" +
                    ", UNANSWEREDCALLRATIOS, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS" +
                    ", FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS ");
    /**
     * Closes DEPARTMENT_CTE; whatever is appended next becomes the statement's final SELECT, which
     * reads it.
     */
    private final StringBuilder closeWith = new StringBuilder(" ) ");
    /**
     * Flag 1 calendar. Every Dim_Date_Hour row between the hour-truncated start and end is
     * left-joined to the CTE on PARENTPERIOD, so hours without legs still appear with null totals.
     * Its WHERE is the clause that later " AND " predicates extend.
     */
    private final StringBuilder lesser1day = new StringBuilder( " SELECT Date, MonthName, PERIOD, FLAG, DEPARTMENTNAMES" +
            ", TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALDEPARTMENTCOUNT END TOTALDEPARTMENTCOUNT, TOTALDURATION, TOTALCOST" +
            ", TOTALUNANSWERED, TOTALUNANSWEREDRATIO, TOTALFAULTRATIO, TOTALBUSYRATIO, FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTDEPARTMENTCOUNT" +
            ", TOTALLEGS, TOTALDEPARTMENTCALLCOUNT, TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS" +
            ", FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS" +
            ", TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS" +
            " FROM Dim_Date_Hour DH LEFT JOIN DEPARTMENT_CTE DCTE ON DCTE.PARENTPERIOD = DH.Date WHERE DH.Date BETWEEN " +
            "DATEADD(HOUR, DATEDIFF(HOUR, 0, @STARTDATE), 0) AND  DATEADD(HOUR, DATEDIFF(HOUR, 0, @ENDDATE), 0) ");
    /**
     * Flag 2 calendar. Every Dim_Date row from the start day to the end day, both truncated to
     * midnight, is matched on date and carries month and weekday names for the mapper.
     */
    private final StringBuilder lesser1month = new StringBuilder( " SELECT MonthName, Date, WeekDayName, PERIOD, FLAG, DEPARTMENTNAMES" +
            ", TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALDEPARTMENTCOUNT END TOTALDEPARTMENTCOUNT, TOTALDURATION, TOTALCOST" +
            ", TOTALUNANSWERED, TOTALUNANSWEREDRATIO, TOTALFAULTRATIO, TOTALBUSYRATIO, FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTDEPARTMENTCOUNT" +
            ", TOTALLEGS, TOTALDEPARTMENTCALLCOUNT, TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS" +
            ", FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS" +
            ", TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS" +
            " FROM " +
            " Dim_Date DH LEFT JOIN DEPARTMENT_CTE DCTE ON DCTE.PARENTPERIOD = DH.Date WHERE DH.Date BETWEEN" +
            " DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND  DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) ");
    /**
     * Flag 3 calendar. It joins on both year and month because the CTE stores the year in
     * PARENTPERIOD and the month number in PERIOD. PERIOD comes from the calendar, so months
     * without legs still get a value. DISTINCT keeps one row per month and department when several
     * calendar rows in the range share that month.
     */
    private final StringBuilder lesser1year = new StringBuilder( " SELECT DISTINCT Year, MonthName, DH.Month AS PERIOD" +
            ", FLAG, DEPARTMENTNAMES" +
            ", TOTALLEGCOUNT, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALDEPARTMENTCOUNT END TOTALDEPARTMENTCOUNT, TOTALDURATION, TOTALCOST" +
            ", TOTALUNANSWERED, TOTALUNANSWEREDRATIO, TOTALFAULTRATIO, TOTALBUSYRATIO, FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTDEPARTMENTCOUNT" +
            ", TOTALLEGS, TOTALDEPARTMENTCALLCOUNT, TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS" +
            ", FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS" +
            ", TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS" +
            " FROM " +
            " Dim_Date DH LEFT JOIN DEPARTMENT_CTE DCTE ON DCTE.PARENTPERIOD = DH.Year and DCTE.PERIOD = DH.Month WHERE DH.Date BETWEEN" +
            " DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND  DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) ");
    /**
     * Flag 4 calendar. It matches the CTE's year text against DH.Year for the years of the start
     * and end dates, and DISTINCT collapses calendar rows that share a year.
     */
    private final StringBuilder greater1year = new StringBuilder( " SELECT DISTINCT Year, PERIOD" +
            ", FLAG, DEPARTMENTNAMES" +
            ", TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALDEPARTMENTCOUNT END TOTALDEPARTMENTCOUNT, TOTALDURATION, TOTALCOST" +
            ", TOTALUNANSWERED, TOTALUNANSWEREDRATIO, TOTALFAULTRATIO, TOTALBUSYRATIO, FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTDEPARTMENTCOUNT" +
            ", TOTALLEGS, TOTALDEPARTMENTCALLCOUNT, TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS" +
            ", FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS" +
            ", TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS" +
            " FROM Dim_Date DH LEFT JOIN DEPARTMENT_CTE DCTE ON DCTE.PARENTPERIOD = DH.Year WHERE DH.Year BETWEEN YEAR(@STARTDATE) AND  YEAR(@ENDDATE) ");
    /**
     * Aggregate over the whole calendar-joined result, which is wrapped as derived table G;
     * getGrandTotal swaps COUNT(*) for a count of distinct periods. Each ratio casts both sums to
     * FLOAT and returns 0 when the leg sum is 0, so 30 answered out of 40 legs gives 0.75. With no
     * GROUP BY it returns exactly one row even when nothing matches, and the sums in that row are
     * NULL.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder( "SELECT COUNT(*) RCOUNT" +
            ", CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALDEPARTMENTCOUNT) END GRANDCALLCOUNT" +
            ", SUM(TOTALLEGCOUNT) GRANDTOTALLEGS, SUM(TOTALDURATION) GRANDTOTALDURATION, SUM(TOTALCOST) GRANDTOTALCOST, SUM(TOTALUNANSWERED) GRANDTOTALUNANSWERED, SUM(TOTALANSWERED) GRANDTOTALANSWERED, CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE CAST(SUM(TOTALANSWERED) AS FLOAT) / CAST(SUM(TOTALLEGCOUNT) AS FLOAT)  END GRANDTOTALANSWEREDCALLRATIO, CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE CAST(SUM(TOTALUNANSWERED) AS FLOAT) / CAST(SUM(TOTALLEGCOUNT) AS FLOAT)  END GRANDTOTALUNANSWEREDCALLRATIO" +
            ", SUM(FAULTCOUNT) GRANDTOTALFAULTCOUNTS, CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0  ELSE CAST(SUM(FAULTCOUNT) AS FLOAT) / CAST(SUM(TOTALLEGCOUNT) AS FLOAT)  END GRANDTOTALFAULTRATIO, SUM(TOTALBUSYCOUNT) GRANDTOTALBUSYCOUNT" +
            ",CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE CAST(SUM(TOTALBUSYCOUNT) AS FLOAT) / CAST(SUM(TOTALLEGCOUNT) AS FLOAT) END GRANDTOTALBUSYRATIO" +
            " FROM ( ");
    /**
     * Closes G after the filter predicates, so those predicates act on rows before they are
     * aggregated.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder( " ) G ");
    /**
     * Only the list statement is sorted, using the key that setOrderAndSort returns.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Runs the list statement built for the flag and maps each result row to a
     * TimeIntervalCallEntity. The flag must be the one that chose the calendar join, because the
     * mapper reads columns only that variant selects: Date and MonthName for 1; MonthName, Date
     * and WeekDayName for 2; Year and MonthName for 3; Year for any other value. Per-department
     * values come from the TOTAL* columns and period-wide totals from the plural columns.
     */
    @Override
    public List<TimeIntervalCallEntity> getDepartmentCallList(CallListReportRequest reportInput, Integer flag) {

        // By now the text has :hidecallcount and :busyCode substituted, leaving only the two ?
        // markers for the date arguments below.
        StringBuilder query = reportBuilder(reportInput, flag);
        // Start date binds to @STARTDATE and end date to @ENDDATE, in that order. For the periods,
        // flag 1 uses Date for both fields, 2 uses MonthName then Date, 3 uses Year then
        // MonthName, and other values use Year for both. With name trimming on, the text after the
        // first comma is kept and trimmed, so "North, Sales" becomes "Sales", and a name without a
        // comma stays whole because indexOf returns -1. Empty calendar rows read as 0 through
        // numeric getters and as null through getString.
        return jdbcTemplate.query(
                query.toString(),
                (resultSet, rowNum) ->
                        TimeIntervalCallEntity.builder()
                                .parentPeriod(flag.equals(1) ? resultSet.getString("Date") :
                                        (flag.equals(2) ? resultSet.getString("MonthName") : resultSet.getString("Year")))
                                .period(flag.equals(1) ? resultSet.getString("Date") :
                                        (flag.equals(2) ? resultSet.getString("Date") : flag.equals(3) ? resultSet.getString("MonthName") :
                                                resultSet.getString("Year")))
                                .tmpMonthHolder(flag.equals(1) ? resultSet.getString("MonthName") : "")
                                .weekDay(flag.equals(2) ? resultSet.getString("WeekDayName") : "")
                                .flag(resultSet.getInt("FLAG"))
                                .entityName(reportInput.getCompanyNameTrim() && Objects.nonNull(resultSet.getString("DEPARTMENTNAMES")) && resultSet.getString("DEPARTMENTNAMES").indexOf("-") < resultSet.getString("DEPARTMENTNAMES").length() ? resultSet.getString("DEPARTMENTNAMES").substring(resultSet.getString("DEPARTMENTNAMES").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENTNAMES"))
                                .legCount(String.valueOf(resultSet.getInt("TOTALLEGCOUNT")))
                                .callCount(String.valueOf(resultSet.getInt("TOTALDEPARTMENTCOUNT")))
                                .duration(resultSet.getLong("TOTALDURATION"))
                                .cost(resultSet.getDouble("TOTALCOST"))
                                .unansweredCall(String.valueOf(resultSet.getInt("TOTALUNANSWERED")))
                                .unansweredCall(String.valueOf(resultSet.getInt("TOTALUNANSWERED")))
                                .answeredCall(String.valueOf(resultSet.getInt("TOTALANSWERED")))
                                .answeredCallRatio(resultSet.getFloat("TOTALANSWEREDRATIO"))
                                .unansweredCallRatio(resultSet.getFloat("TOTALUNANSWEREDRATIO"))
                                .faultCounts(resultSet.getString("FAULTCOUNT"))
                                .faultRatio(resultSet.getFloat("TOTALFAULTRATIO"))
                                .busyCount(resultSet.getString("TOTALBUSYCOUNT"))
                                .busyRatio(resultSet.getFloat("TOTALBUSYRATIO"))
                                .distinctEntityCount(resultSet.getInt("DISTINCTDEPARTMENTCOUNT"))
                                .totalLegCount(String.valueOf(resultSet.getInt("TOTALLEGS")))
                                .totalCallCount(String.valueOf(resultSet.getInt("TOTALDEPARTMENTCALLCOUNT")))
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
                                .build(),
                reportInput.getDateStart(),
                reportInput.getDateEnd());
    }

    /**
     * Returns the one-row grand total for the same filters, direction and flag as the list.
     * queryForObject fits because the wrapping aggregate always yields a single row. NULL sums
     * from a range without legs read as 0 through getLong, getInt and getFloat, while the fault
     * and busy counts read with getString stay null.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest reportInput, Integer flag) {

        // The flag also decides what RCOUNT counts, through getGrandTotal.
        StringBuilder query = reportTotalBuilder(reportInput, flag);
        // Binds the same two dates as the list statement, start first, then end.
        return
                jdbcTemplate.queryForObject(
                        query.toString(),
                        (resultSet, rowNum) ->
                                CountsOfReports.builder()
                                        .callCount(resultSet.getLong("GRANDCALLCOUNT"))
                                        .legCount(resultSet.getLong("GRANDTOTALLEGS"))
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
                                        .build(),
                        reportInput.getDateStart(),
                        reportInput.getDateEnd());
    }

    /**
     * Assembles the list statement in this order: declarations, the CTE built from the direction's
     * tables, the flag's calendar join, the optional day, unit and value predicates, then a
     * chronological ORDER BY. Placeholders are substituted on the finished text, and the result is
     * logged at debug level before it is returned.
     */
    private StringBuilder reportBuilder(CallListReportRequest request, Integer flag) {
        // Supplies the WITH prefix, the per-table WHERE text appended after each inner select, and
        // the hide-call-count switch.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        boolean isShowInternalCalls = request.isShowInternalCalls();
        // 1 forces every department call count column to 0 through the CASE on :hidecallcount; 0
        // leaves the sums as they are.
        int isHide = 0;
        if (clauses.getHideCallCount())
            isHide = 1;
        // All three branches emit the same skeleton and differ only in which tables are unioned
        // inside the CTE.
        switch (request.getDirection()) {
            case ALL:
                // The semicolon ends the DECLARE, which T-SQL requires before a statement that
                // continues with WITH. A non-empty getWithData is treated as having opened a WITH
                // list already, so DEPARTMENT_CTE is added after a comma; otherwise this code
                // opens the WITH itself.
                query.append(declareStart)
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(asDateTime)
                        .append(departmentCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";")
                        .append(clauses.getWithData())
                        .append(clauses.getWithData().length() !=0 ? ", " : " WITH ")
                        .append(with)
                        .append(select)
                        .append(innerSelectForIncoming)
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(innerSelectForOutgoing)
                        .append(clauses.getOutgoing());

                // Internal legs are unioned from both sides, so each one counts for its starter
                // department and for its end department.
                if (isShowInternalCalls)
                    query
                            .append(union)
                            .append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());

                // closeSelect must follow the last union member and closeWith must follow it, or
                // the parentheses opened by select and with do not balance.
                query.append(closeSelect)
                        .append(closeWith);

                // Appends the calendar SELECT that reads DEPARTMENT_CTE. Its WHERE has to precede
                // the predicates below, which each begin with AND.
                addEmptyRows(flag,query);

                // These predicates act on the calendar-joined rows, so the unit and value filters
                // test period-wide columns such as DISTINCTDEPARTMENTCOUNT and TOTALLEGS.
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "")
                        .append(this.unitMinMaxWhereString(request))
                        .append(this.addFilterValuesToCount(request))
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), flag))
                       ;

                break;

            // Outgoing legs only, plus internal legs credited to the department that started them.
            case OUTGOING:
                query.append(declareStart)
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(asDateTime)
                        .append(departmentCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";")
                        .append(clauses.getWithData())
                        .append(clauses.getWithData().length() !=0 ? ", " : " WITH ")
                        .append(with)
                        .append(select)
                        .append(innerSelectForOutgoing)
                        .append(clauses.getOutgoing());

                // Only the starter side of internal calls fits an outgoing report.
                if (isShowInternalCalls)
                    query
                            .append(union)
                            .append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter());

                query.append(closeSelect)
                        .append(closeWith);

                addEmptyRows(flag,query);

                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "")
                        .append(this.unitMinMaxWhereString(request))
                        .append(this.addFilterValuesToCount(request))
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), flag))
                        ;

                break;

            // Incoming legs only, plus internal legs credited to the department where they ended.
            case INCOMING:
                query.append(declareStart)
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(asDateTime)
                        .append(departmentCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";")
                        .append(clauses.getWithData())
                        .append(clauses.getWithData().length() !=0 ? ", " : " WITH ")
                        .append(with)
                        .append(select)
                        .append(innerSelectForIncoming)
                        .append(clauses.getIncoming());

                // Only the end side of internal calls fits an incoming report.
                if (isShowInternalCalls) {
                    query
                            .append(union)
                            .append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());
                }

                query.append(closeSelect)
                        .append(closeWith);

                addEmptyRows(flag,query);

                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "")
                        .append(this.unitMinMaxWhereString(request))
                        .append(this.addFilterValuesToCount(request))
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), flag))
                        ;

                break;

            // Any other direction code appends nothing, so query stays empty through the
            // replacements below.
            default:
                new StringBuilder();
                break;
        }
        // Plain text replacement, not parameter binding. Every :hidecallcount becomes 0 or 1, and
        // every :busyCode becomes the list from busyCodeList, which lets only comma-separated
        // integers through.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode", busyCodeList(request.getBusyArrayStr())));
        // Logs the whole SQL with substituted values; the dates still appear as ? markers.
        this.getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the grand-total statement from the same CTE and predicates as reportBuilder. Here
     * getGrandTotal is appended before the calendar SELECT and closeGrandTotal after the
     * predicates, which turns the calendar query into derived table G. No ORDER BY is added, since
     * SQL Server rejects one inside a derived table unless TOP or a similar clause is present.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request, Integer flag) {

        // Called with the same request as the list, so both statements see identical filters and
        // tables.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        boolean isShowInternalCalls = request.isShowInternalCalls();
        int isHide = 0;
        if (clauses.getHideCallCount())
            isHide = 1;
        switch (request.getDirection()) {
            case ALL:
                query.append(declareStart)
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(asDateTime)
                        .append(departmentCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";")
                        .append(clauses.getWithData())
                        .append(clauses.getWithData().length() !=0 ? ", " : " WITH ")
                        .append(with)
                        .append(select)
                        .append(innerSelectForIncoming)
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(innerSelectForOutgoing)
                        .append(clauses.getOutgoing());

                // Same two-sided internal union as in the list statement, so the totals agree with
                // the rows.
                if (isShowInternalCalls)
                    query
                            .append(union)
                            .append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());

                // The aggregate opening must come before addEmptyRows so that the calendar SELECT
                // becomes the body of its FROM ( ... ).
                query.append(closeSelect)
                        .append(closeWith)
                        .append(getGrandTotal(flag));

                addEmptyRows(flag,query);

                // The filters sit inside G, so the totals and RCOUNT cover only the periods that
                // pass them.
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "")
                        .append(this.unitMinMaxWhereString(request))
                        .append(this.addFilterValuesToCount(request))
                        .append(closeGrandTotal)
                ;

                break;

            case OUTGOING:
                query.append(declareStart)
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(asDateTime)
                        .append(departmentCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";")
                        .append(clauses.getWithData())
                        .append(clauses.getWithData().length() !=0 ? ", " : " WITH ")
                        .append(with)
                        .append(select)
                        .append(innerSelectForOutgoing)
                        .append(clauses.getOutgoing());

                // Starter side only, as in the outgoing list statement.
                if (isShowInternalCalls)
                    query
                            .append(union)
                            .append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter());

                query.append(closeSelect)
                        .append(closeWith)
                        .append(getGrandTotal(flag));

                addEmptyRows(flag,query);

                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "")
                        .append(this.unitMinMaxWhereString(request))
                        .append(this.addFilterValuesToCount(request))
                        .append(closeGrandTotal)
                ;
                break;

            case INCOMING:
                query.append(declareStart)
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(asDateTime)
                        .append(departmentCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";")
                        .append(clauses.getWithData())
                        .append(clauses.getWithData().length() !=0 ? ", " : " WITH ")
                        .append(with)
                        .append(select)
                        .append(innerSelectForIncoming)
                        .append(clauses.getIncoming());

                // End side only, as in the incoming list statement.
                if (isShowInternalCalls)
                    query
                            .append(union)
                            .append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());

                query.append(closeSelect)
                        .append(closeWith)
                        .append(getGrandTotal(flag));

                addEmptyRows(flag,query);

                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "")
                        .append(this.unitMinMaxWhereString(request))
                        .append(this.addFilterValuesToCount(request))
                        .append(closeGrandTotal)
                ;

                break;

            default:
                new StringBuilder();
                break;
        }

        // Same substitution as in reportBuilder; the grand-total aggregate also uses
        // :hidecallcount, and this replacement covers it.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode", busyCodeList(request.getBusyArrayStr())));
        this.getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Rebuilds the comma list of busy cause codes by parsing each entry as a long, so only integer
     * text reaches the SQL; " 17, 21 ,34" becomes "17,21,34". A blank or non-numeric entry, such
     * as the middle of "17,,21", throws NumberFormatException, and the statement is not built. A
     * null argument throws NullPointerException at toString.
     */
    private String busyCodeList(CharSequence busyCodes) {
        StringBuilder codes = new StringBuilder();
        for (String code : busyCodes.toString().split(",")) {
            // A comma is written only between entries, never before the first.
            if (codes.length() > 0)
                codes.append(",");
            codes.append(Long.parseLong(code.trim()));
        }
        return codes.toString();
    }

    /**
     * Normalises a filter bound through BigDecimal, so " 12.50 " becomes "12.50" and "1E+3"
     * becomes "1000". Text that is not a decimal number throws NumberFormatException.
     */
    private String number(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Chooses what RCOUNT counts: distinct Date values for hourly and daily reports, distinct
     * MonthName for monthly ones and distinct Year otherwise. String.replace returns a new string,
     * so the selectGrandTotal field keeps its COUNT(*).
     */
    private String getGrandTotal(Integer flag) {
        if (flag.equals(1) || flag.equals(2))
            return selectGrandTotal.toString().replace("COUNT(*)", "COUNT(DISTINCT Date)");
        else if (flag.equals(3))
            return selectGrandTotal.toString().replace("COUNT(*)", "COUNT(DISTINCT MonthName)");
        else
            return selectGrandTotal.toString().replace("COUNT(*)", "COUNT(DISTINCT Year)");
    }

    // Joins the CTE onto the calendar table matching the period granularity so that empty periods appear too
    private void addEmptyRows(Integer flag, StringBuilder query) {
        // Flag 1 picks hourly rows, 2 daily and 3 monthly; any other value, 4 included, falls
        // through to the yearly calendar.
        if (flag.equals(1))
            query.append(lesser1day);
        else if (flag.equals(2))
            query.append(lesser1month);
        else if (flag.equals(3))
            query.append(lesser1year);
        else
            query.append(greater1year);
    }

    /**
     * Limits periods by their distinct department count. With unitMin 2 and unitMax 5 it returns "
     * AND  DISTINCTDEPARTMENTCOUNT >= 2 AND DISTINCTDEPARTMENTCOUNT <=5"; with neither bound set
     * it returns empty text and the WHERE is left alone.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {

        StringBuilder whereClause = new StringBuilder();

        if (request.getUnitMin() == null && request.getUnitMax() == null)
            return whereClause;

        // Starts with AND because the calendar SELECT already has a WHERE. Any bound removes empty
        // calendar periods, whose DISTINCTDEPARTMENTCOUNT is NULL, because a comparison with NULL
        // is not true.
        whereClause.append(" AND ");

        if (request.getUnitMin() != null)
            whereClause.append(" DISTINCTDEPARTMENTCOUNT >= ").append(request.getUnitMin());

        if (request.getUnitMax() != null) {
            // The joining AND is needed only when both bounds are present.
            if (request.getUnitMin() != null)
                whereClause.append(" AND ");

            whereClause.append("DISTINCTDEPARTMENTCOUNT <=").append(request.getUnitMax());
        }

        return whereClause;
    }

    /**
     * Turns each value filter into an inclusive BETWEEN on a period-wide total, chained with AND.
     * Ids 1, 2, 3, 5, 7, 9, 11 and 12 compare counts, durations and costs, with bounds normalised
     * by number. Ids 4, 6, 8 and 10 compare ratios, with bounds given as percentages and divided
     * by 100. The ifs are independent, and each id maps to exactly one column.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request)
    {
        StringBuilder result = new StringBuilder();
        // A null or empty filter list yields empty text, so no predicate is added.
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            for (int i=0; i<request.getValueFilters().size(); i++)
            {
                // Each filter opens with AND, extending the calendar WHERE and any earlier
                // predicates.
                result.append(" AND ");
                // When call counts are hidden this column is 0, so a range that excludes 0 removes
                // every row.
                if(request.getValueFilters().get(i).getId()==1) {
                    result.append(" (TOTALDEPARTMENTCALLCOUNT BETWEEN ").append(number(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(number(request.getValueFilters().get(i).getMax())).append(")");
                }if(request.getValueFilters().get(i).getId()==2) {
                    // Tests the period's total leg count.
                    result.append(" (TOTALLEGS BETWEEN ").append(number(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(number(request.getValueFilters().get(i).getMax())).append(")");
                }
                if(request.getValueFilters().get(i).getId()==3) {
                    // Tests the period's answered leg total.
                    result.append(" (TOTALANSWEREDCALLS BETWEEN ").append(number(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(number(request.getValueFilters().get(i).getMax())).append(")");}
                if(request.getValueFilters().get(i).getId()==4) {
                    // Bounds "25" and "80" become 0.25 and 0.8, matching the fractions
                    // ANSWEREDCALLRATIOS holds; Double.parseDouble throws NumberFormatException on
                    // non-numeric text.
                    result.append(" (ANSWEREDCALLRATIOS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");}
                if(request.getValueFilters().get(i).getId()==5){
                    // Tests the period's unanswered leg total.
                    result.append(" (TOTALUNANSWEREDCALLS BETWEEN ").append(number(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(number(request.getValueFilters().get(i).getMax())).append(")");}
                if(request.getValueFilters().get(i).getId()==6) {
                    // Percent bounds are scaled to fractions, as for the answered ratio.
                    result.append(" (UNANSWEREDCALLRATIOS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())/100).append(" AND ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMax())/100).append(")");
                }
                if(request.getValueFilters().get(i).getId()==7){
                    // Tests the period's summed ISFAULT flags.
                    result.append(" (FAULTCOUNTS BETWEEN ").append(number(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(number(request.getValueFilters().get(i).getMax())).append(")");}
                if(request.getValueFilters().get(i).getId()==8) {
                    // Fault ratio bounds are percentages scaled to the 0 to 1 range that
                    // FAULTRATIOS uses.
                    result.append(" (FAULTRATIOS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())/100).append(" AND ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMax())/100).append(")");
                }
                if(request.getValueFilters().get(i).getId()==9){
                    // Tests the period's busy leg count, where each leg's cause code was matched
                    // against the :busyCode list.
                    result.append(" (BUSYCOUNTS BETWEEN ").append(number(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(number(request.getValueFilters().get(i).getMax())).append(")");}
                if(request.getValueFilters().get(i).getId()==10) {
                    // Busy ratio bounds are likewise divided by 100 before comparison.
                    result.append(" (BUSYRATIOS BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())/100).append(" AND ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMax())/100).append(")");
                }
                if(request.getValueFilters().get(i).getId()==11) {
                    // Compared in the units of the DURATION column, summed over the period.
                    result.append(" (TOTALDURATIONS BETWEEN ").append(number(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(number(request.getValueFilters().get(i).getMax())).append(")");
                }
                if(request.getValueFilters().get(i).getId()==12) {
                    // Compared against the period's summed COST, with the bounds normalised by
                    // number.
                    result.append(" (TOTALCOSTS BETWEEN ").append(number(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(number(request.getValueFilters().get(i).getMax())).append(")");
                }
            }
        }
        return result;
    }

    /**
     * Builds the ORDER BY key according to the flag: Date ascending for hourly and daily rows,
     * Year then PERIOD ascending for monthly rows, and Year ascending otherwise. Each key names a
     * column that the matching calendar SELECT returns.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword, Integer flag) {

        StringBuilder orderKey = new StringBuilder();
        if (flag.equals(1) || flag.equals(2))
            orderKey.append(" Date asc");
        else if (flag.equals(3))
            orderKey.append(" Year asc, PERIOD asc");
        else
            orderKey.append(" Year asc");
        return orderKey;
    }

    /**
     * Constructor injection; both collaborators must be set before either builder runs, since the
     * builders dereference dateReportUtility and the query methods use jdbcTemplate.
     */
    public TimeIntervalDepartmentCallRepository(final DateReportUtility dateReportUtility,final JdbcTemplate jdbcTemplate) {
        this.dateReportUtility = dateReportUtility;
        this.jdbcTemplate = jdbcTemplate;
    }
}
