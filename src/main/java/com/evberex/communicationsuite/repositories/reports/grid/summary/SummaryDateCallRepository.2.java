package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDateCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDateCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import com.evberex.communicationsuite.utilities.reports.DateCallReportUtility;
import java.util.List;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds the summary-by-date report queries from fixed SQL fragments and maps each result row to a
 * SummaryDateCallEntity. The repository is a Spring singleton, so these builders are shared by all
 * requests, and any append made to one of them carries into every later query.
 */
@Repository
public class SummaryDateCallRepository implements ISummaryDateCallRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    /**
     * 1 = 0 is never true, so the CASE always yields the windowed SUM. DISTINCT then collapses the
     * rows that repeat the same partition totals.
     */
    private final StringBuilder midInnerMonthDetail = new StringBuilder(" FROM (SELECT DISTINCT  case when 1 = 0 then 0 else SUM(PERIODICROWNODETAIL) OVER (PARTITION BY DATEPERIOD,DETAIL) end CALLCOUNTDETAIL,   TOTALLEGS, TOTALDURATIONS,TOTALCOSTS,DETAIL, DATEPERIOD,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    private final StringBuilder outerInnerMonthYearDetail = new StringBuilder(")  DENSERANK FROM (SELECT *, SUM(CALLCOUNTDETAIL) OVER (PARTITION BY DATEPERIOD,YEAR) AS CALLCOUNT,CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,   MAX(ROWNO) OVER (PARTITION BY DATEPERIOD)  AS DISTINCTCOUNT  FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DATEPERIOD,YEAR ORDER BY DATEPERIOD,YEAR) AS ROWNO ");
    private final StringBuilder midInnerMonthYearDetail = new StringBuilder(" FROM (SELECT DISTINCT  case when 1 = 0 then 0 else SUM(PERIODICROWNODETAIL) OVER (PARTITION BY DATEPERIOD,DETAIL,YEAR) end CALLCOUNTDETAIL,   TOTALLEGS, TOTALDURATIONS,TOTALCOSTS,DETAIL, DATEPERIOD,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    /**
     * Same as the month-year variant but partitioned by DATEPERIOD only. DISTINCTCOUNT is the
     * highest ROWNO in a period, which is the number of detail rows in that period before capping.
     */
    private final StringBuilder outerInnerDetail = new StringBuilder(")  DENSERANK FROM (SELECT *,SUM(CALLCOUNTDETAIL) OVER (PARTITION BY DATEPERIOD) AS CALLCOUNT, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,   MAX(ROWNO) OVER (PARTITION BY DATEPERIOD)  AS DISTINCTCOUNT  FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DATEPERIOD ORDER BY DATEPERIOD) AS ROWNO ");
    private final StringBuilder midInnerDetail = new StringBuilder(" FROM (SELECT DISTINCT case when 1 = 0 then 0 else SUM(PERIODICROWNODETAIL) OVER (PARTITION BY DATEPERIOD,DETAIL) end CALLCOUNTDETAIL,   TOTALLEGS, TOTALDURATIONS,TOTALCOSTS,DETAIL, DATEPERIOD,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    /**
     * Every window here also partitions by YEAR, so the same month in different years stays
     * separate. Row counts, legs, durations and costs are summed per period and again per period
     * and detail.
     */
    private final StringBuilder outerInnerInnerMonthYearDetail = new StringBuilder("  FROM (SELECT *, SUM(ROWNO) OVER (PARTITION BY DATEPERIOD,YEAR)         PERIODICROWNO,   SUM(TOTALLEGCOUNT) OVER (PARTITION BY DATEPERIOD,YEAR) TOTALLEGS,   SUM(TOTALDURATION) OVER (PARTITION BY DATEPERIOD,YEAR) TOTALDURATIONS,   SUM(TOTALCOST) OVER (PARTITION BY DATEPERIOD,YEAR)     TOTALCOSTS,  SUM(ROWNO) OVER (PARTITION BY DATEPERIOD,DETAIL,YEAR)         PERIODICROWNODETAIL,  SUM(TOTALLEGCOUNT) OVER (PARTITION BY DATEPERIOD,DETAIL,YEAR) LEGCOUNTDETAIL,  SUM(TOTALDURATION) OVER (PARTITION BY DATEPERIOD,DETAIL,YEAR) DURATIONDETAIL,  SUM(TOTALCOST) OVER (PARTITION BY DATEPERIOD,DETAIL,YEAR)     COSTDETAIL    FROM (SELECT *,   SUM(ROWNUMBER) AS ROWNO,  SUM(LEGCOUNT)  AS TOTALLEGCOUNT, SUM(DURATION)  AS TOTALDURATION, SUM(COST)      AS TOTALCOST FROM (");
    private final StringBuilder outerInnerInnerMonthDetail = new StringBuilder("  FROM (SELECT *, SUM(ROWNO) OVER (PARTITION BY DATEPERIOD)         PERIODICROWNO,   SUM(TOTALLEGCOUNT) OVER (PARTITION BY DATEPERIOD) TOTALLEGS,   SUM(TOTALDURATION) OVER (PARTITION BY DATEPERIOD) TOTALDURATIONS,   SUM(TOTALCOST) OVER (PARTITION BY DATEPERIOD)     TOTALCOSTS,  SUM(ROWNO) OVER (PARTITION BY DATEPERIOD,DETAIL)         PERIODICROWNODETAIL,  SUM(TOTALLEGCOUNT) OVER (PARTITION BY DATEPERIOD,DETAIL) LEGCOUNTDETAIL,  SUM(TOTALDURATION) OVER (PARTITION BY DATEPERIOD,DETAIL) DURATIONDETAIL,  SUM(TOTALCOST) OVER (PARTITION BY DATEPERIOD,DETAIL)     COSTDETAIL    FROM (SELECT *,   SUM(ROWNUMBER) AS ROWNO,  SUM(LEGCOUNT)  AS TOTALLEGCOUNT, SUM(DURATION)  AS TOTALDURATION, SUM(COST)      AS TOTALCOST FROM (");
    /**
     * The CAST avoids integer division. A DAYCOUNT of 15 over a DAYOFMONTHCOVERAGE of 30 gives 0.5
     * rather than 0. DAYOFMONTHCOVERAGE must be non-zero or SQL Server raises a divide-by-zero
     * error.
     */
    private final StringBuilder outerInnerSelectMonthDay = new StringBuilder("FROM (SELECT DISTINCT case when 1 = 0 then 0 else SUM(PERIODICROWNO) OVER (PARTITION BY DATEPERIOD,md.YEAR_MONTH) end CALLCOUNT,md.YEAR_MONTH, TOTALLEGS,TOTALDURATIONS,TOTALCOSTS,DATEPERIOD,DAYCOUNT, CAST(DAYCOUNT AS FLOAT) / DAYOFMONTHCOVERAGE AS MONTHCOUNT ");
    private final StringBuilder innerSelect = new StringBuilder(" FROM (SELECT *,SUM(ROWNO) OVER (PARTITION BY DATEPERIOD)  PERIODICROWNO,  SUM(TOTALLEGCOUNT) OVER (PARTITION BY DATEPERIOD) TOTALLEGS,  SUM(TOTALDURATION) OVER (PARTITION BY DATEPERIOD) TOTALDURATIONS,  SUM(TOTALCOST) OVER (PARTITION BY DATEPERIOD)     TOTALCOSTS   FROM (SELECT *, SUM(ROWNUMBER) AS ROWNO,    SUM(LEGCOUNT)  AS TOTALLEGCOUNT,SUM(DURATION)  AS TOTALDURATION, SUM(COST)      AS TOTALCOST FROM ( ");
    private final StringBuilder joinMonthDay = new StringBuilder(" JOIN MonthDay md ON C.YEAR_MONTH = md.YEAR_MONTH");
    /**
     * This is an inner join despite its name, so a period with no MonthDay row is dropped. The ON
     * column differs for year, month and quarter.
     */
    private final StringBuilder crossJoinYear = new StringBuilder("  JOIN MonthDay md ON G.DATEPERIOD = md.YEAR ");
    private final StringBuilder crossJoinMonth = new StringBuilder("  JOIN MonthDay md ON G.DATEPERIOD = md.Month ");
    private final StringBuilder crossJoinQuarter = new StringBuilder(" JOIN MonthDay md ON G.DATEPERIOD = md.Quarters ");
    /**
     * LEFT JOIN keeps periods that have no weekday count, and their wc columns are then NULL.
     */
    private final StringBuilder joinDayCount = new StringBuilder(" LEFT JOIN WeekdayCounts wc ON wc.DAYPERIOD = c.DATEPERIOD ");
    private final StringBuilder selectDatePeriod = new StringBuilder(" SELECT :datePeriod AS DATEPERIOD ");
    /**
     * Inside the CASE, LEGCOUNT is the table column, not the "1 AS LEGCOUNT" alias. Only a first
     * leg with a non-null LEGCOUNT gets ROWNUMBER 1, so summing ROWNUMBER counts calls while
     * summing LEGCOUNT counts legs.
     */
    private final StringBuilder innerSelectIncoming = new StringBuilder(" ,1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST FROM Incomingcalls ic ");
    private final StringBuilder innerSelectOutgoing = new StringBuilder(", 1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST FROM Outgoingcalls oc ");
    /**
     * Internal calls add legs, duration and cost but ROWNUMBER 0, so they never raise the call
     * count. This starter variant and the end-user variant join Users on different ids, so each
     * internal call can appear once from each side. NOLOCK reads without shared locks, so
     * uncommitted rows may be counted.
     */
    private final StringBuilder innerSelectStarterInternal = new StringBuilder(" , CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER,DURATION,COST FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users U ON ints.STARTERUSERID=U.USERID ");
    private final StringBuilder innerSelectEndInternal = new StringBuilder(" , CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER,DURATION,COST FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Users U ON inte.ENDUSERID=U.USERID ");
    /**
     * Supplies the YEAR column that the month-year partitions and the detail mapping read.
     */
    private final StringBuilder yearQuery = new StringBuilder(" ,d.YEAR  AS YEAR ");

    /**
     * YEAR_MONTH is a four-digit year, a dash and a two-digit month, and it must match
     * md.YEAR_MONTH in joinMonthDay.
     */
    private final StringBuilder incomingBaseDetailMonth = new StringBuilder(" ,1 AS LEGCOUNT,FORMAT(d.Date, 'yyyy-MM') AS YEAR_MONTH, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    private final StringBuilder outgoingBaseDetailMonth = new StringBuilder(" , 1 AS LEGCOUNT,FORMAT(d.Date, 'yyyy-MM') AS YEAR_MONTH, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    private final StringBuilder starterInternalBaseDetailMonth = new StringBuilder("  , CAST(1 AS INT) LEGCOUNT,FORMAT(d.Date, 'yyyy-MM') AS YEAR_MONTH, CAST(0 AS INT) ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    private final StringBuilder endInternalBaseDetailMonth = new StringBuilder(" , CAST(1 AS INT) LEGCOUNT,FORMAT(d.Date, 'yyyy-MM') AS YEAR_MONTH, CAST(0 AS INT) ROWNUMBER,DURATION,COST  FROM Dim_Date d ");

    private final StringBuilder incomingBaseMonth = new StringBuilder(" ,1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    private final StringBuilder outgoingBaseMonth = new StringBuilder(" , 1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    private final StringBuilder starterInternalBaseMonth = new StringBuilder("  , CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    private final StringBuilder endInternalBaseMonth = new StringBuilder(" , CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER,DURATION,COST  FROM Dim_Date d ");

    private final StringBuilder fromDimDate = new StringBuilder(" FROM Dim_Date d ");
    /**
     * Left open after "<" so the period's upper bound can be appended. The half-open range counts
     * a call that starts exactly on a boundary in one period only.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder("  JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");
    private final StringBuilder incomingJoinQuery = new StringBuilder("  JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");
    private final StringBuilder internalStarterJoinQuery = new StringBuilder("  JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");
    private final StringBuilder internalEndJoinQuery = new StringBuilder("  JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");

    private final StringBuilder closeInnerAggregate = new StringBuilder(" ) A GROUP BY LEGCOUNT, DURATION, COST, ROWNUMBER,DATEPERIOD  ");
    private final StringBuilder closeInnerAggregateDetail = new StringBuilder(" ) A GROUP BY LEGCOUNT, DURATION, COST, ROWNUMBER,DATEPERIOD,DETAIL  ");
    private final StringBuilder closeOuter = new StringBuilder(" GROUP BY  PERIODICROWNO, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS,DATEPERIOD ");
    private final StringBuilder closeOuterDetail = new StringBuilder(" GROUP BY  PERIODICROWNO, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS,DATEPERIOD,DETAIL,PERIODICROWNODETAIL,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    private final StringBuilder outerGroupBy = new StringBuilder(" GROUP BY DATEPERIOD,CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END,TOTALLEGS,TOTALDURATIONS,TOTALCOSTS,DISTINCTCOUNT,CALLCOUNT ");

    /**
     * flag chooses the period columns. 1 uses Date for both levels, 2 uses MonthName over Date
     * plus WeekDayName, 3 uses Year over MonthName, and anything else uses Year for both. The
     * query must return the columns the flag reads, and a null flag fails on flag.equals.
     */
    @Override
    public List<SummaryDateCallEntity> getCallDateList(CallListReportNuxtRequest request, Integer flag) {

        StringBuilder query = reportBuilder(request, flag);
        return this.jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {

            // at most five custom columns are mapped to the optional fields
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            // A fresh model per row keeps one row's custom-column values from leaking into the
            // next.
            ReportModel tmp = new ReportModel();

            // Fills tmp from the current row, so the collector arrays are read only after this
            // call. An index is used only when it is below numOptionalColumns.
            CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, true, false);

            // Every row carries the grand totals and RCOUNT. getInt and getLong return 0 for SQL
            // NULL, and costs are read as strings.
            return SummaryDateCallEntity.builder().parentPeriod((flag.equals(1) ? resultSet.getString("Date")
                    : (flag.equals(2) ? resultSet.getString("MonthName") : resultSet.getString("Year")))).period(flag.equals(1) ? resultSet.getString("Date")
                    : (flag.equals(2) ? resultSet.getString("Date") : (flag.equals(3) ? resultSet.getString("MonthName") : resultSet.getString("Year")))).tmpMonthHolder(flag.equals(1) ? resultSet.getString("MonthName") : "").weekDay(flag.equals(2) ? resultSet.getString("WeekDayName") :
                                    "").flag(resultSet.getInt("FLAG"))
                            .callCount(resultSet.getInt("CALLCOUNT")).legCount(resultSet.getInt("TOTALLEGS")).durationValue(resultSet.getInt("TOTALDURATIONS")).cost(resultSet.getString("TOTALCOSTS")).optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null).optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null).optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null).optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null).optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)

                            .grandTotalCallCount(resultSet.getInt("GRANDTOTALCALLCOUNT")).grandTotalLegCount(resultSet.getInt("GRANDTOTALLEGCOUNT")).grandTotalCost(resultSet.getString("GRANDTOTALCOST")).grandTotalDuration(resultSet.getLong("GRANDTOTALDURATION"))
                            .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)

                            .rCount(resultSet.getLong("RCOUNT"))
                            .build();
        });
    }

    /**
     * Same mapping as getCallDateList, plus the per-detail figures, DISTINCTCOUNT and DENSERANK.
     */
    @Override
    public List<SummaryDateCallEntity> getCallDateDetailList(CallListReportNuxtRequest request, Integer flag) {

        StringBuilder query = reportDetailBuilder(request, flag);
        return this.jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {

            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();

            CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, true, false);

            // YEAR is read only when request.getDetail() is one of SUB_DETAILS_BY_DATE_RANGES and
            // is left null otherwise. getDetail() must not be null, because equals is called on
            // it.
            return SummaryDateCallEntity.builder()
                    .parentPeriod((flag.equals(1) ? resultSet.getString("Date") : (flag.equals(2) ? resultSet.getString("MonthName") : resultSet.getString("Year"))))
                    .period(flag.equals(1) ? resultSet.getString("Date") : (flag.equals(2) ? resultSet.getString("Date") : (flag.equals(3) ? resultSet.getString("MonthName") : resultSet.getString("Year"))))
                    .tmpMonthHolder(flag.equals(1) ? resultSet.getString("MonthName") : "")
                    .year(DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) ? resultSet.getInt("YEAR") : null)
                    .weekDay(flag.equals(2) ? resultSet.getString("WeekDayName") : "")
                    .detail(resultSet.getString("DETAIL"))
                    .flag(resultSet.getInt("FLAG"))
                    .callCount(resultSet.getInt("CALLCOUNT")).legCount(resultSet.getInt("TOTALLEGS")).durationValue(resultSet.getInt("TOTALDURATIONS")).cost(resultSet.getString("TOTALCOSTS")).optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null).optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null).optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null).optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null).optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)

                    .grandTotalCallCount(resultSet.getInt("GRANDTOTALCALLCOUNT")).grandTotalLegCount(resultSet.getInt("GRANDTOTALLEGCOUNT")).grandTotalCost(resultSet.getString("GRANDTOTALCOST")).grandTotalDuration(resultSet.getLong("GRANDTOTALDURATION"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)

                    .durationValueDetail(resultSet.getInt("DURATIONDETAIL")).callCountDetail(resultSet.getInt("CALLCOUNTDETAIL")).costDetail(resultSet.getString("COSTDETAIL")).legCountDetail(resultSet.getInt("LEGCOUNTDETAIL"))
                    .optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                    .optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                    .optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                    .optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                    .optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)

                    .rCount(resultSet.getLong("RCOUNT")).distinctCount(resultSet.getInt("DISTINCTCOUNT")).denseRank(resultSet.getInt("DENSERANK"))
                    .build();
        });
    }
}
