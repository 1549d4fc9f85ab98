/*
 * Builds and runs a SQL Server report that breaks call legs down by time period and company,
 * returning either per-company rows for each period or one row of grand totals. Both public
 * methods assemble the query text from the same final string fragments. Those fragments form a
 * DECLARE of the date range and company limit, then a COMPANY_CTE that unions the incoming,
 * outgoing and optionally internal legs chosen by the request direction. Last comes a calendar
 * select, picked by flag, that left-joins the CTE so that periods without legs still appear. The
 * days clause, unit bounds and value filters are appended after that select, and the
 * hide-call-count switch is spliced in as a literal before reportParameters binds the remaining
 * named values. getTotal wraps the same body in an aggregate select instead of ordering it.
 */
package com.evberex.communicationsuite.repositories.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.date.TimeIntervalCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalCompanyCallRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * The only per-bean state is the two injected collaborators. Every query fragment below is a final
 * field that the shown code only reads through append or toString, so concurrent report calls on
 * this bean share the fragments without changing them.
 */
@Repository
@AllArgsConstructor
public class TimeIntervalCompanyCallRepository implements ITimeIntervalCompanyCallRepository, LoggerSupport {
    /**
     * Injected through the Lombok all-args constructor together with jdbcTemplate; the initialized
     * final fragments are left out of that constructor. Used only to build the optional days
     * clause.
     */
    private DateReportUtility dateReportUtility;

    /**
     * Values of request.getDirection() that pick which call tables feed COMPANY_CTE. ALL unions
     * incoming and outgoing legs, while OUTGOING and INCOMING use one table each; internal legs
     * are added per direction when the request asks for them.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Wrapped in a new NamedParameterJdbcTemplate on each call, so that the :name placeholders,
     * including the :busyCode list, can be bound.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * UNION ALL keeps every leg row, so two legs with identical values are both counted in the
     * window sums instead of being merged.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (");
    private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(");
    private final StringBuilder asDateTime = new StringBuilder(" AS datetime) ");
    /**
     * Receives :limit, the number of company slots per period; the last slot is the 'DIGER'
     * bucket.
     */
    private final StringBuilder companyCountLimit = new StringBuilder(", @limit int =  ");

    /**
     * Named CTE that the calendar selects join as DCTE. The builders put WITH in front of it, or
     * only a comma when FilterSelector has already supplied its own WITH list, and closeWith
     * closes its parenthesis.
     */
    private final StringBuilder with = new StringBuilder(" COMPANY_CTE AS ( ");
    /**
     * Produces one row per incoming leg, with the bucketing columns every source must share. FLAG
     * is 1 when the range spans at most 24 hours, 2 under 32 days, 3 under 367 days and 4
     * otherwise. PREFIX is then the hour, day of month, month or year of STARTDATETIME. YYYYMMDD
     * is the hour-truncated datetime as text, the yyyy-mm-dd date (style 120), or the year.
     * Example: a range from the 1st to the 15th spans 14 days, so a leg on the 9th gets FLAG 2,
     * PREFIX 9 and that date as text.
     */
    private final StringBuilder innerSelectForIncoming = new StringBuilder(" SELECT CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN DATEPART(HOUR, STARTDATETIME) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) ELSE DATEPART(YEAR, STARTDATETIME) END PREFIX, CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 ELSE 4 END FLAG, CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) END YYYYMMDD, 1 AS LEGCOUNT, CASE WHEN (COMPANY1ST IS NULL) THEN 0 ELSE COMPANY1ST END COMPANY1ST, CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END ANSWERED,  DURATION, COST, co.COMPANYNAME, CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN company co ON ic.COMPANYID=co.COMPANYID ");

    /**
     * Same columns, order and bucketing as the incoming select, read from Outgoingcalls; the
     * column list must stay aligned across all four sources for UNION ALL to work. Each leg counts
     * 1 in LEGCOUNT, and COMPANY1ST falls back to 0 when null. ANSWERCODE 10 marks a leg answered
     * and 20 or more marks it unanswered, so other codes count as neither. BCOUNT is 1 when
     * CAUSECODE, cast to BIGINT, is in the bound :busyCode list.
     */
    private final StringBuilder innerSelectForOutgoing = new StringBuilder(" SELECT CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN DATEPART(HOUR, STARTDATETIME) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) ELSE DATEPART(YEAR, STARTDATETIME) END PREFIX, CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 ELSE 4 END FLAG, CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) END YYYYMMDD, 1 AS LEGCOUNT, CASE WHEN (COMPANY1ST IS NULL) THEN 0 ELSE COMPANY1ST END COMPANY1ST, CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END ANSWERED,  DURATION, COST, co.COMPANYNAME, CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN company co ON oc.COMPANYID=co.COMPANYID ");

    /**
     * Internal legs are attributed to the starting company through STARTERCOMPANYID. LEGCOUNT is
     * cast to INT and COMPANY1ST is fixed at 0, so internal legs add to the leg totals but never
     * to the company call count.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(" SELECT CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN DATEPART(HOUR, STARTDATETIME) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) ELSE DATEPART(YEAR, STARTDATETIME) END PREFIX, CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 ELSE 4 END FLAG, CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) END YYYYMMDD, CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) COMPANY1ST, CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END ANSWERED, DURATION, COST, co.COMPANYNAME, CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN company co ON ints.STARTERCOMPANYID=co.COMPANYID ");

    /**
     * Same as the starter select but joined on ENDCOMPANYID. In the ALL direction an internal call
     * therefore contributes one leg to its starting company and one to its ending company.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(" SELECT CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN DATEPART(HOUR, STARTDATETIME) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN DATEPART(DAY, STARTDATETIME) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH, STARTDATETIME) ELSE DATEPART(YEAR, STARTDATETIME) END PREFIX, CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN 1 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN 2 WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN 3 ELSE 4 END FLAG, CASE WHEN (DATEDIFF (HOUR, @STARTDATE, @ENDDATE) <= 24) THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR, 0, STARTDATETIME), 0) AS VARCHAR) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 32) THEN (CONVERT(VARCHAR(10), STARTDATETIME, 120)) WHEN (DATEDIFF (DAY, @STARTDATE, @ENDDATE) < 367) THEN CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) ELSE CAST (DATEPART(YEAR, STARTDATETIME) AS VARCHAR) END YYYYMMDD, CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) COMPANY1ST, CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END ANSWERED, DURATION, COST, co.COMPANYNAME, CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN company co ON inte.ENDCOMPANYID=co.COMPANYID ");

    private final StringBuilder select = new StringBuilder(" SELECT YYYYMMDD AS PARENTPERIOD, PREFIX AS PERIOD, FLAG, CASE WHEN COMPANYROWNO = @limit THEN 'DIGER' ELSE COMPANYNAME END COMPANYNAMES,  SUM(TOTALLEGCOUNT) TOTALLEGCOUNT, case when 1 = :hidecallcount then 0 else SUM(TOTALCOMPANYCOUNT) end TOTALCOMPANYCOUNT, SUM(TOTALDURATION) TOTALDURATION, SUM(TOTALCOST) TOTALCOST, SUM(TOTALUNANSWERED) TOTALUNANSWERED, SUM(FAULTCOUNT) FAULTCOUNT, SUM(TOTALBUSYCOUNT) TOTALBUSYCOUNT, DISTINCTCOMPANYCOUNT, CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE SUM(TOTALUNANSWERED) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALUNANSWEREDRATIO,  SUM(TOTALANSWERED) TOTALANSWERED, CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE SUM(TOTALANSWERED) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALANSWEREDRATIO," +
            "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALFAULTRATIO, CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE SUM(TOTALBUSYCOUNT) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALBUSYRATIO,  TOTALLEGS, TOTALCOMPANYCALLCOUNT, TOTALDURATIONS, TOTALCOSTS,  TOTALUNANSWEREDCALLS,  UNANSWEREDCALLRATIOS, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS, FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS  FROM (SELECT *, SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) TOTALLEGS,  CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALCOMPANYCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) END TOTALCOMPANYCALLCOUNT,  SUM(TOTALDURATION) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) TOTALDURATIONS,  SUM(TOTALCOST) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) TOTALCOSTS,  SUM(TOTALUNANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) TOTALUNANSWEREDCALLS,   CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTCOMPANYCOUNT) = 0 THEN 0 ELSE  SUM(TOTALUNANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) AS float) END UNANSWEREDCALLRATIOS, " +
            " SUM(TOTALANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) TOTALANSWEREDCALLS,  CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTCOMPANYCOUNT) = 0 THEN 0 ELSE  SUM(TOTALANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) AS float) END ANSWEREDCALLRATIOS, SUM(FAULTCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) FAULTCOUNTS,  CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTCOMPANYCOUNT) = 0 THEN 0 ELSE  SUM(FAULTCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) AS float) END FAULTRATIOS,  SUM(TOTALBUSYCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) BUSYCOUNTS,  CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTCOMPANYCOUNT) = 0 THEN 0 ELSE  SUM(TOTALBUSYCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTCOMPANYCOUNT) AS float) END BUSYRATIOS  FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS COMPANYROWNO,  MAX(ROWNO) OVER (PARTITION BY YYYYMMDD, PREFIX) AS DISTINCTCOMPANYCOUNT  FROM(SELECT *, ROW_NUMBER() OVER (PARTITION BY YYYYMMDD, PREFIX ORDER BY TOTALDURATION DESC) AS ROWNO  FROM (SELECT YYYYMMDD, PREFIX, FLAG, COMPANYNAME,  TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALCOMPANYCOUNT END TOTALCOMPANYCOUNT, TOTALDURATION, TOTALCOST, TOTALUNANSWERED, TOTALANSWERED, FAULTCOUNT, TOTALBUSYCOUNT  FROM (SELECT DISTINCT *, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(COMPANY1ST) OVER (PARTITION BY YYYYMMDD, PREFIX, COMPANYNAME) end AS TOTALCOMPANYCOUNT,  SUM(LEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, COMPANYNAME) AS TOTALLEGCOUNT,  SUM(DURATION) OVER (PARTITION BY YYYYMMDD, PREFIX, COMPANYNAME) AS TOTALDURATION,  SUM(COST) OVER (PARTITION BY YYYYMMDD, PREFIX, COMPANYNAME) AS TOTALCOST,  SUM(UNANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, COMPANYNAME) AS TOTALUNANSWERED,  SUM(ANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, COMPANYNAME) AS TOTALANSWERED,  SUM(ISFAULT) OVER (PARTITION BY YYYYMMDD, PREFIX, COMPANYNAME) AS FAULTCOUNT,  SUM(BCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, COMPANYNAME) AS TOTALBUSYCOUNT  FROM ( ");

    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B GROUP BY YYYYMMDD, PREFIX, FLAG, COMPANYNAME, TOTALLEGCOUNT, TOTALCOMPANYCOUNT, TOTALDURATION, TOTALCOST, TOTALUNANSWERED, TOTALANSWERED, FAULTCOUNT, TOTALBUSYCOUNT  ) C ) D GROUP BY YYYYMMDD, PREFIX, FLAG, COMPANYNAME, TOTALLEGCOUNT, TOTALCOMPANYCOUNT, TOTALDURATION, TOTALCOST, ROWNO, TOTALUNANSWERED, TOTALANSWERED, FAULTCOUNT, TOTALBUSYCOUNT  ) E ) F GROUP BY YYYYMMDD, PREFIX, FLAG, CASE WHEN COMPANYROWNO = @limit THEN 'DIGER' ELSE COMPANYNAME END, DISTINCTCOMPANYCOUNT,  TOTALLEGS, TOTALCOMPANYCALLCOUNT, TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS, FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS ");
    /**
     * Closes COMPANY_CTE; what follows is the main statement that reads it.
     */
    private final StringBuilder closeWith = new StringBuilder(" ) ");

    /**
     * Hourly calendar for FLAG 1. Left-joining Dim_Date_Hour to the CTE keeps every hour between
     * the truncated start and end, even when no leg matched; such hours come back as rows with
     * null totals. The trailing WHERE lets the unit and value-filter fragments start with AND.
     */
    private final StringBuilder lesser1day = new StringBuilder(" SELECT Date, MonthName, PERIOD, FLAG, COMPANYNAMES, TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALCOMPANYCOUNT END TOTALCOMPANYCOUNT, TOTALDURATION, TOTALCOST, TOTALUNANSWERED, TOTALUNANSWEREDRATIO, TOTALFAULTRATIO, TOTALBUSYRATIO, FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTCOMPANYCOUNT, TOTALLEGS, TOTALCOMPANYCALLCOUNT, TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS, FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS, TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS FROM Dim_Date_Hour DH LEFT JOIN COMPANY_CTE DCTE ON DCTE.PARENTPERIOD = DH.Date WHERE DH.Date BETWEEN DATEADD(HOUR, DATEDIFF(HOUR, 0, @STARTDATE), 0) AND  DATEADD(HOUR, DATEDIFF(HOUR, 0, @ENDDATE), 0) ");
    /**
     * Daily calendar for FLAG 2 from Dim_Date, matched on PARENTPERIOD, which for this flag holds
     * the yyyy-mm-dd text. WeekDayName is selected only here, and the row mapper reads it as
     * weekDay.
     */
    private final StringBuilder lesser1month = new StringBuilder(" SELECT MonthName, Date, WeekDayName, PERIOD, FLAG, COMPANYNAMES, TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALCOMPANYCOUNT END TOTALCOMPANYCOUNT, TOTALDURATION, TOTALCOST, TOTALUNANSWERED, TOTALUNANSWEREDRATIO, TOTALFAULTRATIO, TOTALBUSYRATIO, FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTCOMPANYCOUNT, TOTALLEGS, TOTALCOMPANYCALLCOUNT, TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS, FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS, TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS FROM  Dim_Date DH LEFT JOIN COMPANY_CTE DCTE ON DCTE.PARENTPERIOD = DH.Date WHERE DH.Date BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND  DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) ");
    /**
     * Monthly calendar for FLAG 3. PARENTPERIOD carries the year and PERIOD the month, so both are
     * matched. DISTINCT folds the day rows of Dim_Date down to one row per month and company
     * label.
     */
    private final StringBuilder lesser1year = new StringBuilder(" SELECT DISTINCT Year, MonthName, DH.Month AS PERIOD, FLAG, COMPANYNAMES, TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALCOMPANYCOUNT END TOTALCOMPANYCOUNT, TOTALDURATION, TOTALCOST, TOTALUNANSWERED, TOTALUNANSWEREDRATIO, TOTALFAULTRATIO, TOTALBUSYRATIO, FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTCOMPANYCOUNT, TOTALLEGS, TOTALCOMPANYCALLCOUNT, TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS, FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS, TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS FROM  Dim_Date DH LEFT JOIN COMPANY_CTE DCTE ON DCTE.PARENTPERIOD = DH.Year and DCTE.PERIOD = DH.Month WHERE DH.Date BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND  DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) ");
    /**
     * Yearly calendar for any other flag. Rows are matched on the year alone, bounded by YEAR of
     * the start and end dates, and deduplicated like the monthly select.
     */
    private final StringBuilder greater1year = new StringBuilder(" SELECT DISTINCT Year, PERIOD, FLAG, COMPANYNAMES, TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALCOMPANYCOUNT END TOTALCOMPANYCOUNT, TOTALDURATION, TOTALCOST, TOTALUNANSWERED, TOTALUNANSWEREDRATIO, TOTALFAULTRATIO, TOTALBUSYRATIO, FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTCOMPANYCOUNT, TOTALLEGS, TOTALCOMPANYCALLCOUNT, TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS, FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS, TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS FROM Dim_Date DH LEFT JOIN COMPANY_CTE DCTE ON DCTE.PARENTPERIOD = DH.Year WHERE DH.Year BETWEEN YEAR(@STARTDATE) AND  YEAR(@ENDDATE) ");

    /**
     * Aggregates the whole report body, wrapped as a derived table, into one row. It sums the
     * totals across all company rows and periods and recomputes each ratio from those sums,
     * guarded against a 0 leg total. RCOUNT is rewritten by getGrandTotal to count distinct
     * periods. Because it sums the per-company rows, each period's 'DIGER' row is included once.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder("SELECT COUNT(*) RCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALCOMPANYCOUNT) END GRANDCALLCOUNT, SUM(TOTALLEGCOUNT) GRANDTOTALLEGS, SUM(TOTALDURATION) GRANDTOTALDURATION, SUM(TOTALCOST) GRANDTOTALCOST, SUM(TOTALUNANSWERED) GRANDTOTALUNANSWERED, SUM(TOTALANSWERED) GRANDTOTALANSWERED, " +
            "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE CAST(SUM(TOTALANSWERED) AS FLOAT) / CAST(SUM(TOTALLEGCOUNT) AS FLOAT)  END GRANDTOTALANSWEREDCALLRATIO, CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE CAST(SUM(TOTALUNANSWERED) AS FLOAT) / CAST(SUM(TOTALLEGCOUNT) AS FLOAT)  END GRANDTOTALUNANSWEREDCALLRATIO, " +
            "SUM(FAULTCOUNT) GRANDTOTALFAULTCOUNTS, CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0  ELSE CAST(SUM(FAULTCOUNT) AS FLOAT) / CAST(SUM(TOTALLEGCOUNT) AS FLOAT)  END GRANDTOTALFAULTRATIO, SUM(TOTALBUSYCOUNT) GRANDTOTALBUSYCOUNT," +
            "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE CAST(SUM(TOTALBUSYCOUNT) AS FLOAT) / CAST(SUM(TOTALLEGCOUNT) AS FLOAT) END GRANDTOTALBUSYRATIO FROM ( ");

    /**
     * Alias that SQL Server requires for the derived table opened by selectGrandTotal.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) G ");

    /**
     * Appended only by reportBuilder. The total query gets no ORDER BY because its body sits
     * inside a derived table.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Runs the full report and maps each calendar row to a TimeIntervalCallEntity. flag is
     * expected to match the granularity the SQL derives from the request's dates, because it picks
     * both the calendar select and the date columns read. Flag 1 reads Date, flag 2 reads
     * MonthName and Date, flag 3 reads Year and MonthName, and any other value reads Year.
     * Calendar rows with no matching legs come back as SQL NULL: getInt, getLong, getFloat and
     * getDouble turn those into 0, while getString yields null.
     */
    @Override
    public List<TimeIntervalCallEntity> getCompanyCallList(CallListReportRequest reportInput, Integer flag) {
        // Builds the SQL text with :hidecallcount already replaced; reportParameters binds the
        // other placeholders.
        StringBuilder query = reportBuilder(reportInput, flag);
        // The named-parameter wrapper expands the busyCode list into each IN list and runs the
        // query through the injected JdbcTemplate.
        return new NamedParameterJdbcTemplate(jdbcTemplate).query(
                query.toString(),
                reportParameters(reportInput),
              (resultSet, rowNum) -> TimeIntervalCallEntity.builder()
                        .parentPeriod(flag.equals(1) ? resultSet.getString("Date"):
                                flag.equals(2) ? resultSet.getString("MonthName"): resultSet.getString("Year"))
                        .period(flag.equals(1) ? resultSet.getString("Date"):
                                flag.equals(2) ? resultSet.getString("Date"):
                                flag.equals(3) ? resultSet.getString("MonthName"): resultSet.getString("Year"))
                        .tmpMonthHolder(flag.equals(1) ? resultSet.getString("MonthName"):"")
                        .weekDay(flag.equals(2) ? resultSet.getString("WeekDayName"):"")
                        .flag(resultSet.getInt("FLAG"))
                        .entityName(resultSet.getString("COMPANYNAMES"))
                        .legCount(String.valueOf(resultSet.getInt("TOTALLEGCOUNT")))
                        .callCount(String.valueOf(resultSet.getInt("TOTALCOMPANYCOUNT")))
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
                        .distinctEntityCount(resultSet.getInt("DISTINCTCOMPANYCOUNT"))
                        .totalLegCount(String.valueOf(resultSet.getInt("TOTALLEGS")))
                        .totalCallCount(String.valueOf(resultSet.getInt("TOTALCOMPANYCALLCOUNT")))
                        .totalDuration(resultSet.getLong("TOTALDURATIONS"))
                        .totalCost(resultSet.getDouble("TOTALCOSTS"))
                        .totalUnansweredCall(String.valueOf(resultSet.getInt("TOTALUNANSWEREDCALLS")))
                        .totalUnansweredCallRatio(resultSet.getFloat("UNANSWEREDCALLRATIOS"))
                        .totalAnsweredCall(String.valueOf(resultSet.getInt("TOTALANSWEREDCALLS")))
                        .totalAnsweredCallRatio(resultSet.getFloat("ANSWEREDCALLRATIOS"))
                        .totalFaultCount(resultSet.getString("FAULTCOUNTS"))
                        .totalFaultRatio(resultSet.getFloat("FAULTRATIOS"))
                        .totalBusyCount(resultSet.getString("BUSYCOUNTS"))
                        .totalBusyRatio(resultSet.getFloat("BUSYRATIOS")).build()
        );
    }

    /**
     * Runs the same report body inside the grand-total aggregate and maps its single row to
     * CountsOfReports. queryForObject fits because an aggregate without GROUP BY always returns
     * exactly one row.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest reportInput, Integer flag) {
        // Same skeleton as reportBuilder, but wrapped and unordered.
        StringBuilder query = reportTotalBuilder(reportInput, flag);
        // When no calendar row has legs, the SUM columns are NULL and their getters return 0
        // (getString returns null).
        CountsOfReports counts = new NamedParameterJdbcTemplate(jdbcTemplate).queryForObject(query.toString(),
                reportParameters(reportInput),
                (resultSet, rowNum) -> CountsOfReports.builder()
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
                        .busyRatio(resultSet.getFloat("GRANDTOTALBUSYRATIO")).build());
        return counts;
    }



    /**
     * Assembles the detail query in a fixed order: the DECLARE statement, the optional
     * FilterSelector WITH list, then COMPANY_CTE with the direction's sources and their where
     * clauses. After the CTE come the calendar select for flag, the optional days clause, the unit
     * bounds, the value filters and ORDER BY. The three direction branches differ only in which
     * sources go into the union.
     */
    private StringBuilder reportBuilder(CallListReportRequest request, Integer flag) {
        // Supplies the WITH prefix, the per-source where clauses appended directly after each
        // inner select, and the hide-call-count switch.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Read once; it decides in each branch whether the internal-call sources join the union.
        boolean isShowInternalCalls = request.isShowInternalCalls();
        int isHide = 0;
        // Turned into a literal 0 or 1 and substituted into the text after assembly, so
        // :hidecallcount is never left for the parameter binder.
        if(clauses.getHideCallCount()) isHide = 1;
        switch (request.getDirection()) {
            // Incoming and outgoing legs, plus both internal sides when requested.
            case ALL:
                // The DECLARE values come from named parameters, followed by the WITH fragment.
                // When getWithData is non-empty it must already open a WITH list, so only a comma
                // is added before COMPANY_CTE; otherwise a WITH keyword starts it.
                query.append(declareStart)
                        .append(":dateStart")
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(":dateEnd")
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(":limit")
                        .append(";")

                        .append(clauses.getWithData())
                        .append((clauses.getWithData().length() != 0) ? ", " : " WITH ")
                        .append(with)

                        .append(select)

                        .append(innerSelectForIncoming)
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(innerSelectForOutgoing)
                        .append(clauses.getOutgoing());

                // Both internal sides are added, so each internal call counts once for its
                // starting company and once for its ending company.
                if (isShowInternalCalls){
                    query
                            .append(union)
                            .append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());

                }
                // Must follow the last source, because it closes the nested selects and the CTE
                // before the calendar select that reads COMPANY_CTE.
                query
                        .append(closeSelect)
                        .append(closeWith);

                // Picks the calendar select by flag; its WHERE is what the AND fragments that
                // follow extend.
                addEmptyRows(flag, query);
                // Added only when the request names days; the fragment comes from
                // DateReportUtility.
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "");
                // The unit and value filters compare period-level columns such as
                // DISTINCTCOMPANYCOUNT and TOTALLEGS, so they keep or drop all rows of a period
                // together, never single companies.
                query.append(unitMinMaxWhereString(request))
                        .append(addFilterValuesToCount(request))

                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), flag));

                break;
            // Outgoing legs, with internal calls counted only on the starting side.
            case OUTGOING:
                query.append(declareStart)
                        .append(":dateStart")
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(":dateEnd")
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(":limit")
                        .append(";")

                        .append(clauses.getWithData())
                        .append((clauses.getWithData().length() != 0) ? ", " : " WITH ")
                        .append(with)

                        .append(select)

                        .append(innerSelectForOutgoing)
                        .append(clauses.getOutgoing());

                if (isShowInternalCalls){
                    query
                            .append(union)
                            .append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter());
                }
                query
                        .append(closeSelect)
                        .append(closeWith);

                addEmptyRows(flag, query);
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "");
                query.append(unitMinMaxWhereString(request))
                        .append(addFilterValuesToCount(request))

                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), flag));

                break;
            // Incoming legs, with internal calls counted only on the ending side.
            case INCOMING:
                query.append(declareStart)
                        .append(":dateStart")
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(":dateEnd")
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(":limit")
                        .append(";")

                        .append(clauses.getWithData())
                        .append((clauses.getWithData().length() != 0) ? ", " : " WITH ")
                        .append(with)

                        .append(select)

                        .append(innerSelectForIncoming)
                        .append(clauses.getIncoming());
                if (isShowInternalCalls){
                    query
                            .append(union)
                            .append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());
                }
                query
                        .append(closeSelect)
                        .append(closeWith);

                addEmptyRows(flag, query);
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "");
                query.append(unitMinMaxWhereString(request))
                        .append(addFilterValuesToCount(request))
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), flag));

                break;
            default:
                new StringBuilder();
                break;
        }
        // Replaces every :hidecallcount in the assembled text with the literal value, including
        // the occurrences in select and in the calendar selects.
        query = new StringBuilder(query.toString()
                .replace(":hidecallcount", "" + isHide));

        // Logged after substitution, so the text shows the 0 or 1 but still holds the unbound
        // :name placeholders.
        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Builds the grand-total query from the same DECLARE, CTE and calendar select as
     * reportBuilder. Here the calendar select is placed inside the aggregate from getGrandTotal
     * and closed with closeGrandTotal instead of being ordered.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request, Integer flag) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        boolean isShowInternalCalls = request.isShowInternalCalls();
        int isHide = 0;
        if(clauses.getHideCallCount()) isHide = 1;

        // Switches on the same direction values as reportBuilder, choosing the same sources in
        // each branch.
        switch (request.getDirection()){
            case ALL:
                query.append(declareStart)
                        .append(":dateStart")
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(":dateEnd")
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(":limit")
                        .append(";")

                        .append(clauses.getWithData())
                        .append((clauses.getWithData().length() != 0) ? ", " : " WITH ")
                        .append(with)

                        .append(select)

                        .append(innerSelectForIncoming)
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(innerSelectForOutgoing)
                        .append(clauses.getOutgoing());

                if (isShowInternalCalls){
                    query
                            .append(union)
                            .append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());
                }
                // getGrandTotal goes directly after the CTE, so the calendar select and its
                // filters become the derived table it aggregates.
                query
                        .append(closeSelect)
                        .append(closeWith)
                        .append(getGrandTotal(flag));

                addEmptyRows(flag, query);
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "");
                // closeGrandTotal must come after the last filter, because the filters belong to
                // the inner WHERE.
                query.append(unitMinMaxWhereString(request))
                        .append(addFilterValuesToCount(request))
                        .append(closeGrandTotal);
                break;
            case OUTGOING:
                query.append(declareStart)
                        .append(":dateStart")
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(":dateEnd")
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(":limit")
                        .append(";")

                        .append(clauses.getWithData())
                        .append((clauses.getWithData().length() != 0) ? ", " : " WITH ")
                        .append(with)

                        .append(select)

                        .append(innerSelectForOutgoing)
                        .append(clauses.getOutgoing());

                if (isShowInternalCalls){
                    query
                            .append(union)
                            .append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter());
                }
                query
                        .append(closeSelect)
                        .append(closeWith)
                        .append(getGrandTotal(flag));

                addEmptyRows(flag, query);
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "");
                query.append(unitMinMaxWhereString(request))
                        .append(addFilterValuesToCount(request))
                        .append(closeGrandTotal);
                break;
            case INCOMING:
                query.append(declareStart)
                        .append(":dateStart")
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(":dateEnd")
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(":limit")
                        .append(";")

                        .append(clauses.getWithData())
                        .append((clauses.getWithData().length() != 0) ? ", " : " WITH ")
                        .append(with)

                        .append(select)

                        .append(innerSelectForIncoming)
                        .append(clauses.getIncoming());
                if (isShowInternalCalls){
                    query
                            .append(union)
                            .append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());
                }
                query
                        .append(closeSelect)
                        .append(closeWith)
                        .append(getGrandTotal(flag));

                addEmptyRows(flag, query);
                query.append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, true) : "");
                query.append(unitMinMaxWhereString(request))
                        .append(addFilterValuesToCount(request))
                        .append(closeGrandTotal);
                break;
            default:
                new StringBuilder();
                break;
        }

        // Same literal substitution as in reportBuilder; selectGrandTotal also contains
        // :hidecallcount.
        query = new StringBuilder(query.toString()
                .replace(":hidecallcount", "" + isHide));

        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Binds the named placeholders shared by both queries. limit defaults to 5 when the request
     * gives no row count, which keeps four named companies plus one 'DIGER' row per period.
     */
    private MapSqlParameterSource reportParameters(CallListReportRequest request) {
        MapSqlParameterSource parameters = new MapSqlParameterSource()
                .addValue("dateStart", request.getDateStart())
                .addValue("dateEnd", request.getDateEnd())
                .addValue("limit", Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .addValue("busyCode", busyCodes(String.valueOf(request.getBusyArrayStr())))
                .addValue("unitMin", request.getUnitMin())
                .addValue("unitMax", request.getUnitMax());
        // Placeholder names carry the list index (filterMin0, filterMax0 and so on) and match the
        // names addFilterValuesToCount writes for the same position.
        if (!CollectionUtils.isEmpty(request.getValueFilters())) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                int id = request.getValueFilters().get(i).getId();
                // Ids 4, 6, 8 and 10 select the ratio columns, which hold fractions, so the
                // request's values are divided by 100: a min of "25" binds as 0.25.
                boolean ratio = id == 4 || id == 6 || id == 8 || id == 10;
                String min = request.getValueFilters().get(i).getMin();
                String max = request.getValueFilters().get(i).getMax();
                // Non-ratio bounds are trimmed and parsed as BigDecimal. A blank or non-numeric
                // string makes either parse throw before any SQL runs.
                parameters.addValue("filterMin" + i, ratio ? (Object) (Double.parseDouble(min) / 100) : new BigDecimal(min.trim()));
                parameters.addValue("filterMax" + i, ratio ? (Object) (Double.parseDouble(max) / 100) : new BigDecimal(max.trim()));
            }
        }
        return parameters;
    }

    /**
     * Splits the comma-separated busy codes and trims each entry, so "1, 2" gives ["1", "2"]. The
     * list is expanded into the IN (:busyCode) lists of all four inner selects.
     */
    private List<String> busyCodes(String busyArrayStr) {
        List<String> codes = new ArrayList<>();
        for (String code : busyArrayStr.split(","))
            codes.add(code.trim());
        return codes;
    }

    /**
     * Adapts the grand-total head so that RCOUNT counts distinct periods instead of rows, since
     * each period has one row per company label. Example: two days with three company rows each
     * give 2, not 6.
     */
    private String getGrandTotal(Integer flag) {

        // The hourly and daily calendars both expose a Date column that identifies the period.
        if (flag.equals(1) || flag.equals(2)) return selectGrandTotal.toString().replace("COUNT(*)", "COUNT(DISTINCT Date)");
        // Monthly rows are told apart by MonthName.
        if (flag.equals(3)) return selectGrandTotal.toString().replace("COUNT(*)", "COUNT(DISTINCT MonthName)");
        // Any other flag counts by Year, matching the yearly calendar.
        return selectGrandTotal.toString().replace("COUNT(*)", "COUNT(DISTINCT Year)");
    }

    /**
     * Appends the calendar select for the flag. Any value other than 1, 2 or 3 falls to the yearly
     * select, matching the row mapper's Year fallback.
     */
    private void addEmptyRows(Integer flag, StringBuilder query) {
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
     * Builds the optional bound on DISTINCTCOMPANYCOUNT, the number of companies in a period. With
     * only unitMin set the result is " AND  DISTINCTCOMPANYCOUNT >= :unitMin"; with both bounds
     * set, the two conditions are joined by a second AND.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        // With neither bound set nothing is added, and the calendar WHERE stays as it is.
        if (request.getUnitMin() == null && request.getUnitMax() == null)
            return whereClause;
        else {
            whereClause.append(" AND ");
            if(request.getUnitMin() != null)
                whereClause.append(" DISTINCTCOMPANYCOUNT" + " >= :unitMin");
            if(request.getUnitMax() != null) {
                if (request.getUnitMin() != null)
                    whereClause.append(" AND ");
                whereClause.append("DISTINCTCOMPANYCOUNT" + " <= :unitMax");
            }
            return whereClause;
        }
    }

    /**
     * Adds one AND condition per value filter, in list order, using the index-suffixed
     * placeholders that reportParameters binds. Ids 1 to 12 map to the period-level call count,
     * legs, answered, answered ratio, unanswered, unanswered ratio, fault count, fault ratio, busy
     * count, busy ratio, duration and cost columns.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            for (int i =0; i< request.getValueFilters().size(); i++){
                result.append(" AND ");
                if (request.getValueFilters().get(i).getId() == 1)
                    result.append(" (TOTALCOMPANYCALLCOUNT BETWEEN :filterMin" + i + " AND :filterMax" + i + ")");
                if (request.getValueFilters().get(i).getId()== 2)
                    result.append(" (TOTALLEGS BETWEEN :filterMin" + i + " AND :filterMax" + i + ")");
                if (request.getValueFilters().get(i).getId() == 3)
                    result.append(" (TOTALANSWEREDCALLS BETWEEN :filterMin" + i + " AND :filterMax" + i + ")");
                if (request.getValueFilters().get(i).getId() == 4)
                    result.append(" (ANSWEREDCALLRATIOS BETWEEN :filterMin" + i + " AND :filterMax" + i + ")");
                if (request.getValueFilters().get(i).getId() == 5)
                    result.append(" (TOTALUNANSWEREDCALLS BETWEEN :filterMin" + i + " AND :filterMax" + i + ")");
                if (request.getValueFilters().get(i).getId() == 6)
                    result.append(" (UNANSWEREDCALLRATIOS BETWEEN :filterMin" + i + " AND :filterMax" + i + ")");
                if (request.getValueFilters().get(i).getId() == 7)
                    result.append(" (FAULTCOUNTS BETWEEN :filterMin" + i + " AND :filterMax" + i + ")");
                if (request.getValueFilters().get(i).getId() == 8)
                    result.append(" (FAULTRATIOS BETWEEN :filterMin" + i + " AND :filterMax" + i + ")");
                if (request.getValueFilters().get(i).getId() == 9)
                    result.append(" (BUSYCOUNTS BETWEEN :filterMin" + i + " AND :filterMax" + i + ")");
                if (request.getValueFilters().get(i).getId() == 10)
                    result.append(" (BUSYRATIOS BETWEEN :filterMin" + i + " AND :filterMax" + i + ")");
                if (request.getValueFilters().get(i).getId() == 11)
                    result.append(" (TOTALDURATIONS BETWEEN :filterMin" + i + " AND :filterMax" + i + ")");
                if (request.getValueFilters().get(i).getId() == 12)
                    result.append(" (TOTALCOSTS BETWEEN :filterMin" + i + " AND :filterMax" + i + ")");
            }
        }
        return result;
    }

    /**
     * Orders the calendar rows by time for the flag: by Date for the hourly and daily calendars,
     * by Year then PERIOD (the month) for the monthly one, and by Year otherwise.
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
}
