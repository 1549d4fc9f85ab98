/*
 * Builds SQL Server query text for call summaries grouped by date, runs it through JdbcTemplate
 * and maps each result row to a SummaryDateCallEntity. Each of the four list methods calls one
 * private builder. The builder joins DECLARE lines for @STARTDATE, @ENDDATE and, in detail
 * reports, @limit; the filter CTEs from CallListFilterSelectorNuxt; its own CTEs; nested aggregate
 * levels over a UNION ALL of call selects chosen by direction; and an ORDER BY from the matching
 * setOrderAndSort method. The fixed fragments are final fields copied into a fresh builder on
 * every call. The :hidecallcount, :busyCode and :datePeriod placeholders are replaced in the
 * finished text, not bound as parameters, and each row mapper reads only columns its builder
 * emits. getOldestRecordDate and getNewestRecordDate run a TOP (1) query over call start times.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDateCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDateCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import com.evberex.communicationsuite.utilities.reports.DateCallReportUtility;
import java.util.List;
import java.util.Objects;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.util.CollectionUtils;

/**
 * SQL text fragments, kept as builders, that are joined to make the date-grouped
 * call summary queries for incoming, outgoing and internal calls.
 *
 * Builds the summary-by-date report queries from fixed SQL fragments and maps each result row to a
 * SummaryDateCallEntity. The repository is a Spring singleton, so these builders are shared by all
 * requests, and any append made to one of them carries into every later query.
 *
 * Builds the date-period summary queries and maps their result rows to summary entities.
 *
 * Builds the summary date-call report query: the declarations, the per-direction select
 * blocks, the grand total and the ordering.
 *
 * Builds the SQL for call summary reports by date.
 *
 * Repository that builds SQL fragments for the date-based summary call report: ORDER BY column
 * lists in four variants and a weekday filter on DH.Date. The fragments have no ORDER BY or WHERE
 * keyword and start with a space, so they can be appended straight into a larger statement.
 */
@Repository
public class SummaryDateCallRepository implements ISummaryDateCallRepository,LoggerSupport {
    /**
     * Direction codes compared with request.getDirection() in every switch of this class: 0 takes
     * outgoing and incoming calls, 1 outgoing only and 2 incoming only. Internal calls join in
     * only when isShowInternalCalls() is true. In the oldest and newest date lookups, any code
     * other than 0 and 1 takes the incoming branch.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Set once by the constructor. Each report and lookup method runs exactly one statement
     * through it, with every value already written into the SQL text, so no statement parameters
     * are passed.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Detail level for the month, quarter and year date periods when the detail is not one of
     * SUB_DETAILS_BY_DATE_RANGES. The test 1 = 0 is never true, so CALLCOUNTDETAIL is always the
     * windowed sum of PERIODICROWNODETAIL per period and detail. closeOuterDetail supplies this
     * level's GROUP BY, and because every grouped column is constant within a period and detail,
     * one row remains for each such pair.
     */
    private final StringBuilder midInnerMonthDetail = new StringBuilder(" FROM (SELECT DISTINCT  case when 1 = 0 then 0 else SUM(PERIODICROWNODETAIL) OVER (PARTITION BY DATEPERIOD,DETAIL) end CALLCOUNTDETAIL,   TOTALLEGS, TOTALDURATIONS,TOTALCOSTS,DETAIL, DATEPERIOD,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    private final StringBuilder outerInnerMonthYearDetail = new StringBuilder(")  DENSERANK FROM (SELECT *, SUM(CALLCOUNTDETAIL) OVER (PARTITION BY DATEPERIOD,YEAR) AS CALLCOUNT,CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,   MAX(ROWNO) OVER (PARTITION BY DATEPERIOD)  AS DISTINCTCOUNT  FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DATEPERIOD,YEAR ORDER BY DATEPERIOD,YEAR) AS ROWNO ");
    /**
     * Paired with outerInnerMonthYearDetail. The detail call count is summed per period, detail
     * and year, matching the YEAR partition of PERIODICROWNODETAIL in
     * outerInnerInnerMonthYearDetail. The builder appends ",YEAR " after this fragment so YEAR
     * reaches the ranking level that partitions by it.
     */
    private final StringBuilder midInnerMonthYearDetail = new StringBuilder(" FROM (SELECT DISTINCT  case when 1 = 0 then 0 else SUM(PERIODICROWNODETAIL) OVER (PARTITION BY DATEPERIOD,DETAIL,YEAR) end CALLCOUNTDETAIL,   TOTALLEGS, TOTALDURATIONS,TOTALCOSTS,DETAIL, DATEPERIOD,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    private final StringBuilder outerInnerDetail = new StringBuilder(")  DENSERANK FROM (SELECT *,SUM(CALLCOUNTDETAIL) OVER (PARTITION BY DATEPERIOD) AS CALLCOUNT, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,   MAX(ROWNO) OVER (PARTITION BY DATEPERIOD)  AS DISTINCTCOUNT  FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DATEPERIOD ORDER BY DATEPERIOD) AS ROWNO ");
    /**
     * Paired detail level for outerInnerDetail. Apart from spacing its SQL equals
     * midInnerMonthDetail and midInnerDayDetail; only the fragments the builder puts around it
     * differ.
     */
    private final StringBuilder midInnerDetail = new StringBuilder(" FROM (SELECT DISTINCT case when 1 = 0 then 0 else SUM(PERIODICROWNODETAIL) OVER (PARTITION BY DATEPERIOD,DETAIL) end CALLCOUNTDETAIL,   TOTALLEGS, TOTALDURATIONS,TOTALCOSTS,DETAIL, DATEPERIOD,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    /**
     * WITH entries for the month, quarter and year date period details. Each gives one MonthDay
     * row per period value (month number, quarter number or year, the key crossJoinMonth,
     * crossJoinQuarter or crossJoinYear joins on) with the days of the report range in it
     * (DAYCOUNT) and the months it covers (MONTHCOUNT: each calendar month adds the share of its
     * days inside the range, so 15 to 31 January adds 17/31). The calendar months are keyed by
     * year and month number, not by a 'yyyy-MM' text, which the detail query rewrites.
     */
    private final StringBuilder withDayMonthDetailMonth = new StringBuilder(" MonthDay AS (SELECT Month, SUM(DAYCOUNT) AS DAYCOUNT, SUM(CAST(DAYCOUNT AS FLOAT) / DAYOFMONTHCOVERAGE) AS MONTHCOUNT " +
            "FROM (SELECT DATEPART(YEAR, d.[Date]) AS YEAR, DATEPART(MONTH, d.[Date]) AS Month, DATEPART(QUARTER, d.[Date]) AS Quarters, " +
            "SUM(CASE WHEN d.[Date] BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) THEN 1 ELSE 0 END) AS DAYCOUNT, COUNT(*) AS DAYOFMONTHCOVERAGE " +
            "FROM Dim_Date d WHERE d.[Date] >= DATEADD(MONTH, DATEDIFF(MONTH, 0, @STARTDATE), 0) AND d.[Date] < DATEADD(MONTH, DATEDIFF(MONTH, 0, @ENDDATE) + 1, 0) " +
            "GROUP BY DATEPART(YEAR, d.[Date]), DATEPART(MONTH, d.[Date]), DATEPART(QUARTER, d.[Date])) YM GROUP BY Month) ");
    /**
     * Quarter form. The final GROUP BY on Quarters alone merges the same quarter of different
     * years, so a range covering the first quarter of two years yields one row whose DAYCOUNT and
     * MONTHCOUNT hold both years' figures.
     */
    private final StringBuilder withDayMonthDetailQuarter = new StringBuilder(" MonthDay AS (SELECT Quarters, SUM(DAYCOUNT) AS DAYCOUNT, SUM(CAST(DAYCOUNT AS FLOAT) / DAYOFMONTHCOVERAGE) AS MONTHCOUNT " +
            "FROM (SELECT DATEPART(YEAR, d.[Date]) AS YEAR, DATEPART(MONTH, d.[Date]) AS Month, DATEPART(QUARTER, d.[Date]) AS Quarters, " +
            "SUM(CASE WHEN d.[Date] BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) THEN 1 ELSE 0 END) AS DAYCOUNT, COUNT(*) AS DAYOFMONTHCOVERAGE " +
            "FROM Dim_Date d WHERE d.[Date] >= DATEADD(MONTH, DATEDIFF(MONTH, 0, @STARTDATE), 0) AND d.[Date] < DATEADD(MONTH, DATEDIFF(MONTH, 0, @ENDDATE) + 1, 0) " +
            "GROUP BY DATEPART(YEAR, d.[Date]), DATEPART(MONTH, d.[Date]), DATEPART(QUARTER, d.[Date])) YM GROUP BY Quarters) ");
    /**
     * Year form: one row per calendar year, so a year lying wholly inside the range has MONTHCOUNT
     * 12 and a DAYCOUNT equal to its days. crossJoinYear matches this row on DATEPERIOD.
     */
    private final StringBuilder withDayMonthDetailYear = new StringBuilder(" MonthDay AS (SELECT YEAR, SUM(DAYCOUNT) AS DAYCOUNT, SUM(CAST(DAYCOUNT AS FLOAT) / DAYOFMONTHCOVERAGE) AS MONTHCOUNT " +
            "FROM (SELECT DATEPART(YEAR, d.[Date]) AS YEAR, DATEPART(MONTH, d.[Date]) AS Month, DATEPART(QUARTER, d.[Date]) AS Quarters, " +
            "SUM(CASE WHEN d.[Date] BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) THEN 1 ELSE 0 END) AS DAYCOUNT, COUNT(*) AS DAYOFMONTHCOVERAGE " +
            "FROM Dim_Date d WHERE d.[Date] >= DATEADD(MONTH, DATEDIFF(MONTH, 0, @STARTDATE), 0) AND d.[Date] < DATEADD(MONTH, DATEDIFF(MONTH, 0, @ENDDATE) + 1, 0) " +
            "GROUP BY DATEPART(YEAR, d.[Date]), DATEPART(MONTH, d.[Date]), DATEPART(QUARTER, d.[Date])) YM GROUP BY YEAR) ");
    /**
     * Outermost select of the date period detail. Each row is one detail of a period, so the grand
     * totals add up the detail figures (CALLCOUNTDETAIL is already 0 when call counts are hidden),
     * and RCOUNT is the number of periods (the highest DENSERANK).
     */
    private final StringBuilder outerGrandSelectDetail = new StringBuilder("SELECT *, MAX(DENSERANK) OVER () RCOUNT, SUM(CALLCOUNTDETAIL) OVER () GRANDTOTALCALLCOUNT, " +
            "SUM(LEGCOUNTDETAIL) OVER () GRANDTOTALLEGCOUNT, SUM(DURATIONDETAIL) OVER () GRANDTOTALDURATION, SUM(COSTDETAIL) OVER () GRANDTOTALCOST ");
    /**
     * Days form of outerGrandSelectDetail. DAYCOUNT repeats on every detail row of a period, so it
     * is divided by the number of those rows (DISTINCTCOUNT, at most @limit) before it is summed.
     */
    private final StringBuilder outerGrandSelectDayDetail = new StringBuilder("SELECT *, MAX(DENSERANK) OVER () RCOUNT, SUM(CALLCOUNTDETAIL) OVER () GRANDTOTALCALLCOUNT, " +
            "SUM(LEGCOUNTDETAIL) OVER () GRANDTOTALLEGCOUNT, SUM(DURATIONDETAIL) OVER () GRANDTOTALDURATION, SUM(COSTDETAIL) OVER () GRANDTOTALCOST, " +
            "CAST(ROUND(SUM(CAST(DAYCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) GRANDTOTALDAYCOUNT ");
    /**
     * Month, quarter and year form of outerGrandSelectDetail; DAYCOUNT and MONTHCOUNT come from the
     * MonthDay row joined to each period and are shared out over its detail rows the same way.
     */
    private final StringBuilder outerGrandSelectMonthDayDetail = new StringBuilder("SELECT *, MAX(DENSERANK) OVER () RCOUNT, SUM(CALLCOUNTDETAIL) OVER () GRANDTOTALCALLCOUNT, " +
            "SUM(LEGCOUNTDETAIL) OVER () GRANDTOTALLEGCOUNT, SUM(DURATIONDETAIL) OVER () GRANDTOTALDURATION, SUM(COSTDETAIL) OVER () GRANDTOTALCOST, " +
            "CAST(ROUND(SUM(CAST(DAYCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) GRANDTOTALDAYCOUNT, " +
            "SUM(MONTHCOUNT / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALMONTHCOUNT ");
    /**
     * Opens the grouped level that outerGroupBy closes: one row per period and detail, with the
     * details past @limit folded into 'DIGER' and their figures summed. Period totals pass through
     * the GROUP BY. ",YEAR ", custom columns and the DENSE_RANK column follow.
     */
    private final StringBuilder outerSelectDetail = new StringBuilder(" FROM (SELECT DATEPERIOD, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, DISTINCTCOUNT, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNTDETAIL) END CALLCOUNTDETAIL, SUM(LEGCOUNTDETAIL) LEGCOUNTDETAIL, " +
            "SUM(DURATIONDETAIL) DURATIONDETAIL, SUM(COSTDETAIL) COSTDETAIL ");
    /**
     * Days form of outerSelectDetail; DAYCOUNT is grouped as well (see the DAYCOUNT outerGroupBy
     * suffix).
     */
    private final StringBuilder outerSelectDayDetail = new StringBuilder(" FROM (SELECT DATEPERIOD, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, DISTINCTCOUNT, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNTDETAIL) END CALLCOUNTDETAIL, SUM(LEGCOUNTDETAIL) LEGCOUNTDETAIL, " +
            "SUM(DURATIONDETAIL) DURATIONDETAIL, SUM(COSTDETAIL) COSTDETAIL , DAYCOUNT ");
    /**
     * Month, quarter and year form of outerSelectDetail. DAYCOUNT and MONTHCOUNT are not selected
     * here; they come from the MonthDay row joined after this level closes as G.
     */
    private final StringBuilder outerSelectMonthDayDetail = new StringBuilder(" FROM (SELECT DATEPERIOD, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, DISTINCTCOUNT, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNTDETAIL) END CALLCOUNTDETAIL, SUM(LEGCOUNTDETAIL) LEGCOUNTDETAIL, " +
            "SUM(DURATIONDETAIL) DURATIONDETAIL, SUM(COSTDETAIL) COSTDETAIL ");
    /**
     * Ranking levels for the days date period detail (outerInnerDetail's form; DAYCOUNT passes
     * through SELECT *), for the date period details broken down by month, quarter or year
     * (outerInnerMonthYearDetail's form, partitioned by YEAR as well), and for the month, quarter
     * and year date periods with other details.
     */
    private final StringBuilder outerInnerDayDetail = new StringBuilder(")  DENSERANK FROM (SELECT *,SUM(CALLCOUNTDETAIL) OVER (PARTITION BY DATEPERIOD) AS CALLCOUNT, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,   MAX(ROWNO) OVER (PARTITION BY DATEPERIOD)  AS DISTINCTCOUNT  FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DATEPERIOD ORDER BY DATEPERIOD) AS ROWNO ");
    /**
     * Chosen when the date period is not months, quarters or years but the detail is a date-range
     * sub-detail. The YEAR partitions keep each year's details apart, and midInnerDayYearDetail is
     * the detail level paired with it.
     */
    private final StringBuilder outerInnerDayYearDetail = new StringBuilder(")  DENSERANK FROM (SELECT *, SUM(CALLCOUNTDETAIL) OVER (PARTITION BY DATEPERIOD,YEAR) AS CALLCOUNT,CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,   MAX(ROWNO) OVER (PARTITION BY DATEPERIOD)  AS DISTINCTCOUNT  FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DATEPERIOD,YEAR ORDER BY DATEPERIOD,YEAR) AS ROWNO ");
    /**
     * Chosen for month, quarter and year date periods without a date-range sub-detail. Its SQL
     * equals outerInnerDetail; the day and month counts for these periods are added after level G
     * by the MonthDay join and are not carried through this level.
     */
    private final StringBuilder outerInnerMonthDetail = new StringBuilder(")  DENSERANK FROM (SELECT *,SUM(CALLCOUNTDETAIL) OVER (PARTITION BY DATEPERIOD) AS CALLCOUNT, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,   MAX(ROWNO) OVER (PARTITION BY DATEPERIOD)  AS DISTINCTCOUNT  FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DATEPERIOD ORDER BY DATEPERIOD) AS ROWNO ");
    /**
     * Detail levels paired with outerInnerDayDetail and outerInnerDayYearDetail. The caller adds
     * " , DAYCOUNT " for the days date period and ",YEAR " for the month, quarter and year details.
     */
    private final StringBuilder midInnerDayDetail = new StringBuilder(" FROM (SELECT DISTINCT case when 1 = 0 then 0 else SUM(PERIODICROWNODETAIL) OVER (PARTITION BY DATEPERIOD,DETAIL) end CALLCOUNTDETAIL,   TOTALLEGS, TOTALDURATIONS,TOTALCOSTS,DETAIL, DATEPERIOD,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    /**
     * With YEAR in the partition, the same detail in two different years gets two separate call
     * counts. The builder appends ",YEAR " after this fragment so the column reaches the ranking
     * level, which partitions by it.
     */
    private final StringBuilder midInnerDayYearDetail = new StringBuilder(" FROM (SELECT DISTINCT  case when 1 = 0 then 0 else SUM(PERIODICROWNODETAIL) OVER (PARTITION BY DATEPERIOD,DETAIL,YEAR) end CALLCOUNTDETAIL,   TOTALLEGS, TOTALDURATIONS,TOTALCOSTS,DETAIL, DATEPERIOD,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    /**
     * Opens two levels of the date-range sub-detail query and ends with the FROM ( that the UNION
     * ALL of base selects fills. The inner level sums each group of identical rows, with ROWNO
     * counting first legs and TOTALLEGCOUNT counting legs. The outer level spreads period totals
     * over DATEPERIOD and YEAR, and detail totals over DATEPERIOD, DETAIL and YEAR. Example: three
     * identical first-leg rows of 60 seconds become one row with ROWNO 3, TOTALLEGCOUNT 3 and
     * TOTALDURATION 180.
     */
    private final StringBuilder outerInnerInnerMonthYearDetail = new StringBuilder("  FROM (SELECT *, SUM(ROWNO) OVER (PARTITION BY DATEPERIOD,YEAR)         PERIODICROWNO,   SUM(TOTALLEGCOUNT) OVER (PARTITION BY DATEPERIOD,YEAR) TOTALLEGS,   SUM(TOTALDURATION) OVER (PARTITION BY DATEPERIOD,YEAR) TOTALDURATIONS,   SUM(TOTALCOST) OVER (PARTITION BY DATEPERIOD,YEAR)     TOTALCOSTS,  SUM(ROWNO) OVER (PARTITION BY DATEPERIOD,DETAIL,YEAR)         PERIODICROWNODETAIL,  SUM(TOTALLEGCOUNT) OVER (PARTITION BY DATEPERIOD,DETAIL,YEAR) LEGCOUNTDETAIL,  SUM(TOTALDURATION) OVER (PARTITION BY DATEPERIOD,DETAIL,YEAR) DURATIONDETAIL,  SUM(TOTALCOST) OVER (PARTITION BY DATEPERIOD,DETAIL,YEAR)     COSTDETAIL    FROM (SELECT *,   SUM(ROWNUMBER) AS ROWNO,  SUM(LEGCOUNT)  AS TOTALLEGCOUNT, SUM(DURATION)  AS TOTALDURATION, SUM(COST)      AS TOTALCOST FROM (");
    /**
     * The same two levels without YEAR. Used for every date period whose detail is not a
     * date-range sub-detail, days included. closeInnerAggregateDetail supplies the inner GROUP BY,
     * and the builder closes both levels with ")B ) C".
     */
    private final StringBuilder outerInnerInnerMonthDetail = new StringBuilder("  FROM (SELECT *, SUM(ROWNO) OVER (PARTITION BY DATEPERIOD)         PERIODICROWNO,   SUM(TOTALLEGCOUNT) OVER (PARTITION BY DATEPERIOD) TOTALLEGS,   SUM(TOTALDURATION) OVER (PARTITION BY DATEPERIOD) TOTALDURATIONS,   SUM(TOTALCOST) OVER (PARTITION BY DATEPERIOD)     TOTALCOSTS,  SUM(ROWNO) OVER (PARTITION BY DATEPERIOD,DETAIL)         PERIODICROWNODETAIL,  SUM(TOTALLEGCOUNT) OVER (PARTITION BY DATEPERIOD,DETAIL) LEGCOUNTDETAIL,  SUM(TOTALDURATION) OVER (PARTITION BY DATEPERIOD,DETAIL) DURATIONDETAIL,  SUM(TOTALCOST) OVER (PARTITION BY DATEPERIOD,DETAIL)     COSTDETAIL    FROM (SELECT *,   SUM(ROWNUMBER) AS ROWNO,  SUM(LEGCOUNT)  AS TOTALLEGCOUNT, SUM(DURATION)  AS TOTALDURATION, SUM(COST)      AS TOTALCOST FROM (");
    /**
     * Per-month level of the month, quarter and year period query. It reads level C joined to
     * MonthDay through joinMonthDay, so each row carries the days of its calendar month inside the
     * range (DAYCOUNT) and the days of the whole month (DAYOFMONTHCOVERAGE). MONTHCOUNT is their
     * ratio: 17 of 31 days gives about 0.548. Its GROUP BY is closeOuter plus the DAYCOUNT,
     * DAYOFMONTHCOVERAGE and md.YEAR_MONTH columns the builder adds.
     */
    private final StringBuilder outerInnerSelectMonthDay = new StringBuilder("FROM (SELECT DISTINCT case when 1 = 0 then 0 else SUM(PERIODICROWNO) OVER (PARTITION BY DATEPERIOD,md.YEAR_MONTH) end CALLCOUNT,md.YEAR_MONTH, TOTALLEGS,TOTALDURATIONS,TOTALCOSTS,DATEPERIOD,DAYCOUNT, CAST(DAYCOUNT AS FLOAT) / DAYOFMONTHCOVERAGE AS MONTHCOUNT ");
    /**
     * Opens three levels of the date period query without details. The innermost is the base UNION
     * ALL; the level above groups identical base rows; the outer one adds the per-DATEPERIOD
     * totals PERIODICROWNO, TOTALLEGS, TOTALDURATIONS and TOTALCOSTS that later levels read.
     * closeInnerAggregate closes the union with its GROUP BY, and the builder adds ")B ) C"
     * together with any extra grouping columns.
     */
    private final StringBuilder innerSelect = new StringBuilder(" FROM (SELECT *,SUM(ROWNO) OVER (PARTITION BY DATEPERIOD)  PERIODICROWNO,  SUM(TOTALLEGCOUNT) OVER (PARTITION BY DATEPERIOD) TOTALLEGS,  SUM(TOTALDURATION) OVER (PARTITION BY DATEPERIOD) TOTALDURATIONS,  SUM(TOTALCOST) OVER (PARTITION BY DATEPERIOD)     TOTALCOSTS   FROM (SELECT *, SUM(ROWNUMBER) AS ROWNO,    SUM(LEGCOUNT)  AS TOTALLEGCOUNT,SUM(DURATION)  AS TOTALDURATION, SUM(COST)      AS TOTALCOST FROM ( ");
    /**
     * Attaches each level C row to the MonthDay row of its calendar month. It needs withDayMonths,
     * whose YEAR_MONTH uses the same 'yyyy-MM' form as the *BaseDetailMonth selects. Being an
     * inner join, it drops any row whose month has no MonthDay row.
     */
    private final StringBuilder joinMonthDay = new StringBuilder(" JOIN MonthDay md ON C.YEAR_MONTH = md.YEAR_MONTH");
    /**
     * Joined after level G closes in the date period detail query. Each key column must match the
     * GROUP BY of the chosen withDayMonthDetail fragment: YEAR here, Month and Quarters in the
     * next two. Being an inner join, it drops any period that has no MonthDay row.
     */
    private final StringBuilder crossJoinYear = new StringBuilder("  JOIN MonthDay md ON G.DATEPERIOD = md.YEAR ");
    /**
     * Month key. DATEPERIOD must equal MonthDay's Month column, which holds the month number; see
     * the 'yyyy-MM' rewrite at the end of the detail date period builder.
     */
    private final StringBuilder crossJoinMonth = new StringBuilder("  JOIN MonthDay md ON G.DATEPERIOD = md.Month ");
    private final StringBuilder crossJoinQuarter = new StringBuilder(" JOIN MonthDay md ON G.DATEPERIOD = md.Quarters ");
    /**
     * Used only for the days date period and needs withDayCount in the WITH list. The LEFT JOIN
     * keeps call rows whose DATEPERIOD finds no weekday count; their DAYCOUNT is then null.
     */
    private final StringBuilder joinDayCount = new StringBuilder(" LEFT JOIN WeekdayCounts wc ON wc.DAYPERIOD = c.DATEPERIOD ");

    // SELECT DATEPERIOD
    private final StringBuilder selectDatePeriod = new StringBuilder(" SELECT :datePeriod AS DATEPERIOD ");
    /**
     * Base select tail for days and other non-calendar date periods. It reads Incomingcalls
     * directly with no Dim_Date join and gives 1 leg per row. ROWNUMBER is 1 only for a first leg
     * (LEGCOUNT not null and LEGORDER not above 1), so SUM(ROWNUMBER) counts calls while
     * SUM(LEGCOUNT) counts legs.
     */
    private final StringBuilder innerSelectIncoming = new StringBuilder(" ,1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST FROM Incomingcalls ic ");
    /**
     * Outgoing counterpart of innerSelectIncoming with the same counting rules. The outgoing
     * filter clause is appended directly after the oc alias.
     */
    private final StringBuilder innerSelectOutgoing = new StringBuilder(", 1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST FROM Outgoingcalls oc ");
    /**
     * Internal counterparts. Every internal leg counts as a leg with its duration and cost, but
     * ROWNUMBER is fixed at 0, so internal calls never raise a call count. The starter form joins
     * Users on the starting user and the end form on the ending user.
     */
    private final StringBuilder innerSelectStarterInternal = new StringBuilder(" , CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER,DURATION,COST FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users U ON ints.STARTERUSERID=U.USERID ");
    private final StringBuilder innerSelectEndInternal = new StringBuilder(" , CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER,DURATION,COST FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Users U ON inte.ENDUSERID=U.USERID ");
    /**
     * Adds the calendar year of the Dim_Date row, so it can only precede a FROM on Dim_Date d; the
     * builders append it only before fromDimDate or the *BaseMonth and *BaseDetailMonth fragments.
     * Any query that carries it must also group by YEAR, because the aggregating level above
     * selects *.
     */
    private final StringBuilder yearQuery = new StringBuilder(" ,d.YEAR  AS YEAR ");

    /**
     * Base select tails for the month, quarter and year date periods. They add YEAR_MONTH from the
     * Dim_Date row so joinMonthDay can match it against withDayMonths. They end with FROM Dim_Date
     * d so a *JoinQuery fragment can join the call table to each day. Counting rules match
     * innerSelectIncoming and the internal selects.
     */
    private final StringBuilder incomingBaseDetailMonth = new StringBuilder(" ,1 AS LEGCOUNT,FORMAT(d.Date, 'yyyy-MM') AS YEAR_MONTH, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    private final StringBuilder outgoingBaseDetailMonth = new StringBuilder(" , 1 AS LEGCOUNT,FORMAT(d.Date, 'yyyy-MM') AS YEAR_MONTH, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    private final StringBuilder starterInternalBaseDetailMonth = new StringBuilder("  , CAST(1 AS INT) LEGCOUNT,FORMAT(d.Date, 'yyyy-MM') AS YEAR_MONTH, CAST(0 AS INT) ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    private final StringBuilder endInternalBaseDetailMonth = new StringBuilder(" , CAST(1 AS INT) LEGCOUNT,FORMAT(d.Date, 'yyyy-MM') AS YEAR_MONTH, CAST(0 AS INT) ROWNUMBER,DURATION,COST  FROM Dim_Date d ");

    // BASEQUERIES
    private final StringBuilder incomingBaseMonth = new StringBuilder(" ,1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    /**
     * Counterparts without YEAR_MONTH. The detail date period query uses them because it joins
     * MonthDay by period after level G rather than by calendar month.
     */
    private final StringBuilder outgoingBaseMonth = new StringBuilder(" , 1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    private final StringBuilder starterInternalBaseMonth = new StringBuilder("  , CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    private final StringBuilder endInternalBaseMonth = new StringBuilder(" , CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER,DURATION,COST  FROM Dim_Date d ");

    /**
     * FROM clause for the date-range sub-detail selects of reportDetailBuilder. A *JoinQuery
     * fragment follows it to join calls onto each day.
     */
    private final StringBuilder fromDimDate = new StringBuilder(" FROM Dim_Date d ");
    /**
     * Joins a call table to Dim_Date days: a call belongs to a day row when it starts at or after
     * that row's date and before the bound text that getArrangedDateAddString appends with mode 2.
     * The filter clause that follows has WHERE replaced by AND, so its conditions continue after
     * the bound instead of starting a second WHERE. String.replace changes every "WHERE" in the
     * clause text, not only the first.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder("  JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");
    private final StringBuilder incomingJoinQuery = new StringBuilder("  JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");
    private final StringBuilder internalStarterJoinQuery = new StringBuilder("  JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");
    private final StringBuilder internalEndJoinQuery = new StringBuilder("  JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");

    /**
     * GROUP BY for the aggregating level of the date period query. That level selects *, so the
     * list must name every base column, and the builder appends YEAR_MONTH and YEAR whenever the
     * base selects carry them. Rows equal in all these columns merge, and ROWNO then counts the
     * first legs among the merged rows.
     */
    private final StringBuilder closeInnerAggregate = new StringBuilder(" ) A GROUP BY LEGCOUNT, DURATION, COST, ROWNUMBER,DATEPERIOD  ");
    /**
     * Detail form. DETAIL is added so rows of different details never merge.
     */
    private final StringBuilder closeInnerAggregateDetail = new StringBuilder(" ) A GROUP BY LEGCOUNT, DURATION, COST, ROWNUMBER,DATEPERIOD,DETAIL  ");
    /**
     * GROUP BY for the level directly above C. Every listed column is constant within a
     * DATEPERIOD, so there is one group per period, further split only by the DAYCOUNT, YEAR or
     * YEAR_MONTH columns appended after it.
     */
    private final StringBuilder closeOuter = new StringBuilder(" GROUP BY  PERIODICROWNO, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS,DATEPERIOD ");
    /**
     * Detail form. The *DETAIL columns are constant within each period and detail, so there is one
     * group for each such pair.
     */
    private final StringBuilder closeOuterDetail = new StringBuilder(" GROUP BY  PERIODICROWNO, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS,DATEPERIOD,DETAIL,PERIODICROWNODETAIL,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    private final StringBuilder outerGroupBy = new StringBuilder(" GROUP BY DATEPERIOD,CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END,TOTALLEGS,TOTALDURATIONS,TOTALCOSTS,DISTINCTCOUNT,CALLCOUNT ");
    /**
     * Collaborators set by the constructor. DateReportUtility supplies the text after the calendar
     * join bound and the date-free where clauses, DateTimeUtility the day difference, and the
     * properties repository the ArchiveDate value used when dateType is 8.
     */
    private DateReportUtility dateReportUtility;
    private DateTimeUtility dateTimeUtility;
    private IPropertiesRepository propertiesRepository;
    /**
     * Fragments of the oldest and newest date lookups: TOP (1) over a derived table named A,
     * ordered by the date alias that each call select gives its start time.
     */
    private final StringBuilder selectTop1=new StringBuilder(" SELECT TOP (1) * FROM ( ");
    private final StringBuilder closeSelect=new StringBuilder(" ) A ");
    private final StringBuilder incomingQuery=new StringBuilder(" SELECT ic.STARTDATETIME AS date FROM Incomingcalls ic WITH (NOLOCK) ");
    private final StringBuilder outgoingQuery=new StringBuilder(" SELECT oc.STARTDATETIME AS date FROM Outgoingcalls oc WITH (NOLOCK) ");
    private final StringBuilder internalQuery=new StringBuilder(" SELECT inte.STARTDATETIME AS date FROM Internalcalls inte WITH (NOLOCK) ");
    // REGION STRING TEMPLATE

    // SELECT
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all=new StringBuilder(" * ");
    // FROM
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    /**
     * UNION rather than UNION ALL, so equal start times from different tables appear once; with
     * TOP (1) the result is the same either way.
     */
    private final StringBuilder union=new StringBuilder(" UNION ");
    /**
     * Ordering for the lookups: asc puts the earliest start time first for TOP (1), desc the
     * latest.
     */
    private final StringBuilder orderBy=new StringBuilder(" ORDER BY date ");
    private final StringBuilder asc=new StringBuilder(" ASC ");
    private final StringBuilder desc=new StringBuilder(" DESC ");
    // UNION ALL
    private final StringBuilder unionAll = new StringBuilder(" UNION ALL ");
    private final StringBuilder declareStart=new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (' ");
    private final StringBuilder declareEnd=new StringBuilder(", @ENDDATE DATETIME = CAST(' ");
    private final StringBuilder asDateTime=new StringBuilder(" ' AS datetime) ");
    private final StringBuilder declareLimit=new StringBuilder(" DECLARE @limit int = ");
    /**
     * Named CTE without a WITH keyword. The builder writes " WITH " before it when the filter CTE
     * text is empty, and ", " when that text has already opened a WITH list.
     */
    private final StringBuilder with=new StringBuilder(" ALL_CTE AS ( ");
    /**
     * FROM clauses for the flag reports when no date-range detail applies. The internal forms join
     * Users on the starting or ending user, as the internal base selects of the date period
     * queries do.
     */
    private final StringBuilder fromIncoming=new StringBuilder(" FROM Incomingcalls ic ");
    private final StringBuilder fromOutgoing=new StringBuilder(" FROM Outgoingcalls oc ");
    private final StringBuilder fromEndInternal=new StringBuilder(" FROM Internalcalls inte WITH (NOLOCK)  LEFT JOIN Users U ON inte.ENDUSERID=U.USERID  ");
    private final StringBuilder fromStarterInternal=new StringBuilder(" FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users U ON ints.STARTERUSERID=U.USERID ");
    /**
     * Detail column. The builders call toString().replace on it, which leaves this field unchanged
     * and puts the direction's expression from getRowDetailColumnName in place of :detail.
     */
    private final StringBuilder selectDetail=new StringBuilder(" , :detail AS DETAIL ");
    /**
     * Chooses the time bucket from the range length, using the same CASE in every column: up to 24
     * hours gives hours (FLAG 1), under 32 days gives days (FLAG 2), under 367 days gives months
     * (FLAG 3), otherwise years (FLAG 4). For a 10-day range DATEDIFF(HOUR) is 240 and
     * DATEDIFF(DAY) is 10, so PREFIX is the day of the month, FLAG is 2, and YYYYMMDD is the style
     * 120 date text that fromLesser1month compares with DH.Date.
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
     * Outgoing form of innerSelectForIncoming. The buckets are the same, but every outgoing row
     * counts as one leg, while ROWNUMBER still marks only first legs.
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
     * Internal forms. Every row is one leg and ROWNUMBER is 0, so internal calls add legs,
     * duration and cost to a bucket but never raise its call count.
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
     * End-side twin of the starter select; the two differ only in the FROM clause the builder
     * appends after them.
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
    /**
     * Aggregating level of ALL_CTE. With closeAggregate's GROUP BY, identical bucketed rows merge:
     * ROWNO counts their first legs, and the TOTAL columns sum legs, duration and cost.
     */
    private final StringBuilder selectAggregate=new StringBuilder("SELECT *, SUM(ROWNUMBER) AS ROWNO, SUM(LEGCOUNT) AS TOTALLEGCOUNT, SUM(DURATION) AS TOTALDURATION, SUM(COST) AS TOTALCOST FROM ( ");
    /**
     * Spreads the bucket totals over PREFIX, so every aggregated row of a bucket carries that
     * bucket's call count (PERIODICROWNO), legs, duration and cost.
     */
    private final StringBuilder selectCallCount=new StringBuilder("SELECT *, SUM(ROWNO) OVER (PARTITION BY PREFIX) PERIODICROWNO, " +
            "SUM(TOTALLEGCOUNT) OVER (PARTITION BY PREFIX) TOTALLEGS, SUM(TOTALDURATION) OVER (PARTITION BY PREFIX) TOTALDURATIONS, SUM(TOTALCOST) OVER (PARTITION BY PREFIX) TOTALCOSTS " +
            "FROM ( ");
    /**
     * Detail form. It also spreads totals over PREFIX and DETAIL, giving each detail of a bucket
     * its own call count, legs, duration and cost.
     */
    private final StringBuilder selectCallCountDetail=new StringBuilder("SELECT *, SUM(ROWNO) OVER (PARTITION BY PREFIX) PERIODICROWNO, " +
            "SUM(TOTALLEGCOUNT) OVER (PARTITION BY PREFIX) TOTALLEGS, SUM(TOTALDURATION) OVER (PARTITION BY PREFIX) TOTALDURATIONS, SUM(TOTALCOST) OVER (PARTITION BY PREFIX) TOTALCOSTS, " +
            " SUM(ROWNO) OVER (PARTITION BY PREFIX,DETAIL)  PERIODICROWNODETAIL, SUM(TOTALLEGCOUNT) OVER (PARTITION BY PREFIX,DETAIL) LEGCOUNTDETAIL , SUM(TOTALDURATION) OVER (PARTITION BY PREFIX,DETAIL) DURATIONDETAIL,SUM(TOTALCOST) OVER (PARTITION BY PREFIX,DETAIL)     COSTDETAIL " +
            "FROM ( ");
    /**
     * Output level of ALL_CTE. It renames YYYYMMDD to PARENTPERIOD and PREFIX to PERIOD, the keys
     * that the fromLesser and fromGreater fragments join on. CALLCOUNT is the windowed sum of
     * PERIODICROWNO over PREFIX, or 0 when call counts are hidden; closeOutPut groups this level
     * by bucket.
     */
    private final StringBuilder selectOutPut=new StringBuilder(" SELECT YYYYMMDD AS PARENTPERIOD, PREFIX AS PERIOD, FLAG, case when 1 = :hidecallcount then 0 else SUM(PERIODICROWNO) OVER (PARTITION BY PREFIX) end CALLCOUNT, " +
            " TOTALLEGS, TOTALDURATIONS,TOTALCOSTS FROM ( ");
    /**
     * Detail form. It adds DETAIL and the per-detail figures, and also zeroes the detail call
     * count when counts are hidden.
     */
    private final StringBuilder selectOutPutDetail=new StringBuilder(" SELECT YYYYMMDD AS PARENTPERIOD, PREFIX AS PERIOD, FLAG, case when 1 = :hidecallcount then 0 else SUM(PERIODICROWNO) OVER (PARTITION BY PREFIX) end CALLCOUNT, " +
            " TOTALLEGS, TOTALDURATIONS,TOTALCOSTS, " +
            " case when 1 = :hidecallcount then 0 else SUM(PERIODICROWNODETAIL) OVER (PARTITION BY PREFIX,DETAIL) end CALLCOUNTDETAIL,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL, DETAIL FROM ( ");
    /**
     * GROUP BY of the aggregating level. It must list every column the inner selects produce
     * because that level selects *. closeAggregateDetail adds DETAIL, and reportDetailBuilder
     * appends ",YEAR " whenever yearQuery put YEAR into the selects.
     */
    private final StringBuilder closeAggregate=new StringBuilder(" ) A GROUP BY PREFIX, FLAG, STARTING, LEGCOUNT, DURATION, COST, YYYYMMDD, ROWNUMBER ");
    private final StringBuilder closeAggregateDetail=new StringBuilder(" ) A GROUP BY PREFIX, FLAG, STARTING, LEGCOUNT, DURATION, COST, YYYYMMDD, ROWNUMBER,DETAIL ");
    private final StringBuilder yearGroupBy=new StringBuilder(" ,YEAR ");
    private final StringBuilder closeCallCount=new StringBuilder(" ) B ");
    /**
     * GROUP BY of the ALL_CTE output level; closeWith then ends the CTE.
     */
    private final StringBuilder closeOutPut=new StringBuilder(" ) C GROUP BY PREFIX, FLAG, PERIODICROWNO,  TOTALLEGS, TOTALDURATIONS,TOTALCOSTS,YYYYMMDD ");
    private final StringBuilder closeOutPutDetail=new StringBuilder(" ) C GROUP BY PREFIX, FLAG, PERIODICROWNO,  TOTALLEGS, TOTALDURATIONS,TOTALCOSTS,YYYYMMDD,DETAIL,PERIODICROWNODETAIL,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    private final StringBuilder closeWith=new StringBuilder(" ) ");
    private final StringBuilder fromDetailRank = new StringBuilder(" FROM (SELECT CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL,  DENSE_RANK() OVER (ORDER BY ");
    private final StringBuilder denseRank = new StringBuilder(" ) DENSERANK, ");
    /**
     * Closes the calendar-row level D of both flag reports; the unit min/max WHERE written after
     * it filters the rows read from D.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) D ");
    // ORDER BY

    private final StringBuilder orderByy = new StringBuilder(" ORDER BY ") ;

    // DENSERANK
    private final StringBuilder denseRankSelect = new StringBuilder(",DENSE_RANK() OVER ( ORDER BY ");
    /**
     * WITH entry for the days date period: how many times each weekday occurs in the report range,
     * keyed by the weekday name that the days DATEPERIOD expression yields (joinDayCount joins it
     * on DAYPERIOD). It is the last CTE, so it ends without a comma.
     */
    private final StringBuilder withDayCount = new StringBuilder(" WeekdayCounts AS (SELECT DATENAME(weekday, d.[Date]) AS DAYPERIOD, COUNT(*) AS DAYCOUNT " +
            "FROM Dim_Date d WHERE d.[Date] BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) " +
            "GROUP BY DATENAME(weekday, d.[Date])) ");
    /**
     * WITH entry for the month, quarter and year date periods: one row per calendar month touched
     * by the report range (YEAR_MONTH in the same 'yyyy-MM' form as the base queries, for
     * joinMonthDay), with the days of that month inside the range (DAYCOUNT) and the days of the
     * whole month (DAYOFMONTHCOVERAGE). A range from 15 January gives January 17 of 31.
     */
    private final StringBuilder withDayMonths = new StringBuilder(" MonthDay AS (SELECT FORMAT(d.[Date], 'yyyy-MM') AS YEAR_MONTH, " +
            "SUM(CASE WHEN d.[Date] BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) THEN 1 ELSE 0 END) AS DAYCOUNT, " +
            "COUNT(*) AS DAYOFMONTHCOVERAGE " +
            "FROM Dim_Date d WHERE d.[Date] >= DATEADD(MONTH, DATEDIFF(MONTH, 0, @STARTDATE), 0) AND d.[Date] < DATEADD(MONTH, DATEDIFF(MONTH, 0, @ENDDATE) + 1, 0) " +
            "GROUP BY FORMAT(d.[Date], 'yyyy-MM')) ");
    /**
     * Outermost select of the date period report, with the grand totals over all periods; the
     * call count total is 0 when call counts are hidden. Custom grand totals and the FROM follow.
     */
    private final StringBuilder outerSelect = new StringBuilder("SELECT *, COUNT(*) OVER() RCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNT) OVER() END GRANDTOTALCALLCOUNT, " +
            "SUM(TOTALLEGS) OVER() GRANDTOTALLEGCOUNT, SUM(TOTALDURATIONS) OVER() GRANDTOTALDURATION, SUM(TOTALCOSTS) OVER() GRANDTOTALCOST ");
    /**
     * Days date period form of outerSelect, adding the weekday count total.
     */
    private final StringBuilder outerSelectDay = new StringBuilder("SELECT *, COUNT(*) OVER() RCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNT) OVER() END GRANDTOTALCALLCOUNT, " +
            "SUM(TOTALLEGS) OVER() GRANDTOTALLEGCOUNT, SUM(TOTALDURATIONS) OVER() GRANDTOTALDURATION, SUM(TOTALCOSTS) OVER() GRANDTOTALCOST, " +
            "SUM(DAYCOUNT) OVER() GRANDTOTALDAYCOUNT ");
    /**
     * Month, quarter and year form of outerSelect, adding the day and month count totals.
     */
    private final StringBuilder outerSelectMonthDay = new StringBuilder("SELECT *, COUNT(*) OVER() RCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNT) OVER() END GRANDTOTALCALLCOUNT, " +
            "SUM(TOTALLEGS) OVER() GRANDTOTALLEGCOUNT, SUM(TOTALDURATIONS) OVER() GRANDTOTALDURATION, SUM(TOTALCOSTS) OVER() GRANDTOTALCOST, " +
            "SUM(DAYCOUNT) OVER() GRANDTOTALDAYCOUNT, SUM(MONTHCOUNT) OVER() GRANDTOTALMONTHCOUNT ");
    /**
     * Month, quarter and year counterpart of midSelectDay. It reads the rows of
     * outerInnerSelectMonthDay, one per period and calendar month, and folds them into one row per
     * period: the call, leg, duration and cost figures are already period totals, while DAYCOUNT
     * and MONTHCOUNT are summed over the months of the period. ",YEAR " may follow it.
     */
    private final StringBuilder midSelectMonthDay = new StringBuilder(" FROM (SELECT DISTINCT case when 1 = 0 then 0 else CALLCOUNT end CALLCOUNT,  TOTALLEGS,TOTALDURATIONS,TOTALCOSTS,DATEPERIOD, " +
            "SUM(DAYCOUNT) OVER (PARTITION BY DATEPERIOD) DAYCOUNT, SUM(MONTHCOUNT) OVER (PARTITION BY DATEPERIOD) MONTHCOUNT ");
  /**
   * Per-period level of the date period query for periods other than days, months, quarters and
   * years. closeOuter groups it to one row per period, so the windowed sum covers that single row
   * and CALLCOUNT equals PERIODICROWNO.
   */
  private final StringBuilder midSelect = new StringBuilder(" FROM (SELECT case when 1 = 0 then 0 else SUM(PERIODICROWNO) OVER (PARTITION BY DATEPERIOD) end CALLCOUNT,  TOTALLEGS,TOTALDURATIONS,TOTALCOSTS,DATEPERIOD  ");
  /**
   * Days form. DAYCOUNT comes from the WeekdayCounts join and is grouped as well (the builder
   * appends ",DAYCOUNT"), so each weekday row carries how often that weekday occurs in the range.
   */
  private final StringBuilder midSelectDay = new StringBuilder(" FROM (SELECT case when 1 = 0 then 0 else SUM(PERIODICROWNO) OVER (PARTITION BY DATEPERIOD) end CALLCOUNT,  TOTALLEGS,TOTALDURATIONS,TOTALCOSTS,DATEPERIOD,DAYCOUNT ");
    /**
     * Select lists of the flag reports over the calendar. Flag 1 reads Dim_Date_Hour and flags 2
     * to 4 read Dim_Date, all left-joined to ALL_CTE, so periods without calls still produce a row
     * with null figures. The CASE reports 0 calls when call counts are hidden.
     */
    private final StringBuilder selectLesser1day=new StringBuilder(" SELECT Date, MonthName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS ");
    private final StringBuilder selectLesser1month=new StringBuilder(" SELECT MonthName, Date, WeekDayName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS ");
    /**
     * DISTINCT collapses the day rows. fromLesser1year joins one ALL_CTE row to every day of its
     * month, so a 30-day month gives 30 equal rows and DISTINCT keeps one; selectGreater1year does
     * the same for the days of a year.
     */
    private final StringBuilder selectLesser1year=new StringBuilder(" SELECT DISTINCT Year, MonthName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS ");
    private final StringBuilder selectGreater1year=new StringBuilder(" SELECT DISTINCT Year, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS ");
    /**
     * Detail forms. DETAIL and the per-detail figures come from ALL_CTE through the same LEFT
     * JOIN, so an empty period gives one row whose DETAIL is null.
     */
    private final StringBuilder selectLesser1dayDetail=new StringBuilder(" SELECT Date, MonthName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, DETAIL, CALLCOUNTDETAIL,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL  ");
    private final StringBuilder selectLesser1monthDetail=new StringBuilder(" SELECT MonthName, Date, WeekDayName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, " +
            " DETAIL, CALLCOUNTDETAIL,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    private final StringBuilder selectLesser1yearDetail=new StringBuilder(" SELECT DISTINCT Year, MonthName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, " +
            "DETAIL, CALLCOUNTDETAIL,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    private final StringBuilder selectGreater1yearDetail=new StringBuilder(" SELECT DISTINCT Year, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, " +
            "DETAIL, CALLCOUNTDETAIL,LEGCOUNTDETAIL,DURATIONDETAIL,COSTDETAIL ");
    /**
     * Outermost select of the detail report by flag. Each row is one detail of a period, so the
     * grand totals add up the detail figures, and RCOUNT is the number of periods (the highest
     * DENSERANK). It groups by every column (closeGrandTotalDetail), which drops the repeated
     * 'DIGER' rows.
     */
    private final StringBuilder selectGrandTotalDetail = new StringBuilder("SELECT *, MAX(DENSERANK) OVER () RCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNTDETAIL) OVER () END GRANDTOTALCALLCOUNT, " +
            "SUM(LEGCOUNTDETAIL) OVER () GRANDTOTALLEGCOUNT, SUM(DURATIONDETAIL) OVER () GRANDTOTALDURATION, SUM(COSTDETAIL) OVER () GRANDTOTALCOST ");
    /**
     * Column lists that follow fromDetailRank for each flag, with the period columns of the
     * matching selectLesser/selectGreater detail fragment. On the folded 'DIGER' row the detail
     * figures are summed over the period's rows past @limit (the same form as the custom detail
     * columns built in addInnerDetail); the other rows keep their own figures. No trailing comma.
     */
    private final StringBuilder lesser1dayDetailInner = new StringBuilder(" Date, MonthName, PERIOD, FLAG, CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, " +
            " CASE WHEN RROWNO = @limit THEN SUM(CALLCOUNTDETAIL) OVER (PARTITION BY Date, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE CALLCOUNTDETAIL END AS CALLCOUNTDETAIL, " +
            " CASE WHEN RROWNO = @limit THEN SUM(LEGCOUNTDETAIL) OVER (PARTITION BY Date, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE LEGCOUNTDETAIL END AS LEGCOUNTDETAIL, " +
            " CASE WHEN RROWNO = @limit THEN SUM(DURATIONDETAIL) OVER (PARTITION BY Date, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE DURATIONDETAIL END AS DURATIONDETAIL, " +
            " CASE WHEN RROWNO = @limit THEN SUM(COSTDETAIL) OVER (PARTITION BY Date, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE COSTDETAIL END AS COSTDETAIL, " +
            " DISTINCTCOUNT ");
    private final StringBuilder lesser1monthDetailInner = new StringBuilder(" MonthName, Date, WeekDayName, PERIOD, FLAG, CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, " +
            " CASE WHEN RROWNO = @limit THEN SUM(CALLCOUNTDETAIL) OVER (PARTITION BY Date, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE CALLCOUNTDETAIL END AS CALLCOUNTDETAIL, " +
            " CASE WHEN RROWNO = @limit THEN SUM(LEGCOUNTDETAIL) OVER (PARTITION BY Date, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE LEGCOUNTDETAIL END AS LEGCOUNTDETAIL, " +
            " CASE WHEN RROWNO = @limit THEN SUM(DURATIONDETAIL) OVER (PARTITION BY Date, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE DURATIONDETAIL END AS DURATIONDETAIL, " +
            " CASE WHEN RROWNO = @limit THEN SUM(COSTDETAIL) OVER (PARTITION BY Date, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE COSTDETAIL END AS COSTDETAIL, " +
            " DISTINCTCOUNT ");
    private final StringBuilder lesser1yearDetailInner = new StringBuilder(" Year, MonthName, PERIOD, FLAG, CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, " +
            " CASE WHEN RROWNO = @limit THEN SUM(CALLCOUNTDETAIL) OVER (PARTITION BY PERIOD, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE CALLCOUNTDETAIL END AS CALLCOUNTDETAIL, " +
            " CASE WHEN RROWNO = @limit THEN SUM(LEGCOUNTDETAIL) OVER (PARTITION BY PERIOD, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE LEGCOUNTDETAIL END AS LEGCOUNTDETAIL, " +
            " CASE WHEN RROWNO = @limit THEN SUM(DURATIONDETAIL) OVER (PARTITION BY PERIOD, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE DURATIONDETAIL END AS DURATIONDETAIL, " +
            " CASE WHEN RROWNO = @limit THEN SUM(COSTDETAIL) OVER (PARTITION BY PERIOD, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE COSTDETAIL END AS COSTDETAIL, " +
            " DISTINCTCOUNT ");
    /**
     * For flag 4, PERIOD and Year come from the same Dim_Date year rows, so the 'DIGER' sums are
     * taken per year.
     */
    private final StringBuilder greater1yearDetailInner = new StringBuilder(" Year, PERIOD, FLAG, CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, " +
            " CASE WHEN RROWNO = @limit THEN SUM(CALLCOUNTDETAIL) OVER (PARTITION BY PERIOD, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE CALLCOUNTDETAIL END AS CALLCOUNTDETAIL, " +
            " CASE WHEN RROWNO = @limit THEN SUM(LEGCOUNTDETAIL) OVER (PARTITION BY PERIOD, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE LEGCOUNTDETAIL END AS LEGCOUNTDETAIL, " +
            " CASE WHEN RROWNO = @limit THEN SUM(DURATIONDETAIL) OVER (PARTITION BY PERIOD, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE DURATIONDETAIL END AS DURATIONDETAIL, " +
            " CASE WHEN RROWNO = @limit THEN SUM(COSTDETAIL) OVER (PARTITION BY PERIOD, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE COSTDETAIL END AS COSTDETAIL, " +
            " DISTINCTCOUNT ");
    /**
     * Numbers the details of each period (by Date for flags 1 and 2, by PERIOD for flags 3 and 4)
     * and caps the number at @limit as RROWNO; DISTINCTCOUNT is the number of details of the
     * period. Both levels stay open: the empty-row query follows, and closeGrandTotalDetail closes
     * them.
     */
    private final StringBuilder fromLesser1monthDetailInner = new StringBuilder(" FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY Date) AS DISTINCTCOUNT " +
            " FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY Date ORDER BY Date) AS ROWNO ");
    private final StringBuilder fromLesserGreater1yearDetailInner = new StringBuilder(" FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY PERIOD) AS DISTINCTCOUNT " +
            " FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY PERIOD ORDER BY PERIOD) AS ROWNO ");
    /**
     * Closes the two ranking levels and the fromDetailRank level, then groups the outermost select
     * by every column. The custom column names and the flag's period columns (addGroupBy) are
     * appended after it.
     */
    private final StringBuilder closeGrandTotalDetail = new StringBuilder(" ) E ) F ) G GROUP BY DETAIL, DENSERANK, PERIOD, FLAG, CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS, " +
            "CALLCOUNTDETAIL, LEGCOUNTDETAIL, DURATIONDETAIL, COSTDETAIL, DISTINCTCOUNT ");
    /**
     * Flag 1 calendar: every hour of Dim_Date_Hour between the start and end truncated to the
     * hour. Rows match ALL_CTE through PARENTPERIOD, which holds the hour-truncated start time
     * cast to text. clauseDays may append an AND after this WHERE.
     */
    private final StringBuilder fromLesser1day=new StringBuilder(" FROM Dim_Date_Hour DH LEFT JOIN ALL_CTE DCTE ON DCTE.PARENTPERIOD = DH.Date WHERE DH.Date BETWEEN DATEADD(HOUR, DATEDIFF(HOUR, 0, @STARTDATE), 0) AND  DATEADD(HOUR, DATEDIFF(HOUR, 0, @ENDDATE), 0) ");
    /**
     * Flag 2 calendar: the Dim_Date days between the two dates truncated to midnight, matched
     * through the style 120 date text in PARENTPERIOD.
     */
    private final StringBuilder fromLesser1month= new StringBuilder(" FROM  Dim_Date DH LEFT JOIN ALL_CTE DCTE ON DCTE.PARENTPERIOD = DH.Date WHERE DH.Date BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND  DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) ");
    /**
     * Flag 3 calendar: PARENTPERIOD holds the year text and PERIOD the month number, so both must
     * match. The day bounds are the same as for flag 2.
     */
    private final StringBuilder fromLesser1year= new StringBuilder(" FROM  Dim_Date DH LEFT JOIN ALL_CTE DCTE ON DCTE.PARENTPERIOD = DH.Year and DCTE.PERIOD = DH.Month WHERE DH.Date BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND  DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) ");
    /**
     * Flag 4 calendar: keeps the Dim_Date rows whose year lies between the start and end years and
     * matches them through PARENTPERIOD, the year text.
     */
    private final StringBuilder fromGreater1year= new StringBuilder(" FROM Dim_Date DH LEFT JOIN ALL_CTE DCTE ON DCTE.PARENTPERIOD = DH.Year WHERE DH.Year BETWEEN YEAR(@STARTDATE) AND  YEAR(@ENDDATE) ");

    /**
     * Period columns that addGroupBy appends to the outermost GROUP BY of the detail report. Each
     * starts with a comma and lists the same columns as the matching selectLesser or selectGreater
     * detail fragment.
     */
    private final StringBuilder groupByLesser1day = new StringBuilder(", Date, MonthName ");
    private final StringBuilder groupBylesser1month = new StringBuilder("  ,MonthName, Date, WeekDayName ");
    private final StringBuilder groupBylesser1year = new StringBuilder("   ,Year, MonthName ");
    private final StringBuilder groupBygreater1year = new StringBuilder("  ,Year ");
    /**
     * Outermost select of the flag report. RCOUNT counts the rows left after the unit filter, for
     * example 10 for a range of ten calendar days with no filter. The grand totals sum the period
     * figures, and SUM ignores the null figures of empty periods.
     */
    private final StringBuilder selectGrandTotal= new StringBuilder("SELECT *,COUNT(*) OVER() RCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNT) OVER() END GRANDTOTALCALLCOUNT, " +
            "SUM(TOTALLEGS) OVER() GRANDTOTALLEGCOUNT, SUM(TOTALDURATIONS) OVER() GRANDTOTALDURATION, SUM(TOTALCOSTS) OVER() GRANDTOTALCOST  ");



    /**
     * Spring constructor injection. The repository keeps no per-request state in fields, so each
     * call builds its own query text.
     */
    public SummaryDateCallRepository(final JdbcTemplate jdbcTemplate,
                                     final DateReportUtility dateReportUtility,
                                     final DateTimeUtility dateTimeUtility,
                                     final IPropertiesRepository propertiesRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.dateReportUtility = dateReportUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.propertiesRepository = propertiesRepository;
    }

    /**
     * Runs the flag report built by reportBuilder and maps each row. The same flag picks both the
     * calendar select list in the query and the columns read here, so the two stay in step.
     */
    @Override
    public List<SummaryDateCallEntity> getCallDateList(CallListReportNuxtRequest request, Integer flag) {

        StringBuilder query = reportBuilder(request, flag);
        // getInt and getLong return 0 for SQL NULL, so the empty calendar periods from the LEFT
        // JOIN map to zero figures, while a cost read as a string stays null.
        return this.jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {

            // at most five custom columns are mapped to the optional fields
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            // A fresh ReportModel per row holds the custom column values that
            // resolveOptionalColumnValues takes from this row. optional1 to optional5 are read
            // from its collectors by position, only up to the number of definitions.
            ReportModel tmp = new ReportModel();

            CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, true, false);

            // Mapping by flag. Flag 1 uses Date for both parent period and period and keeps
            // MonthName. Flag 2 uses MonthName as parent and Date as period, with WeekDayName.
            // Flag 3 uses Year and MonthName. Any other flag uses Year for both.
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
     * Detail flag report. It uses the same period mapping as getCallDateList, plus DETAIL, the
     * per-detail figures and custom detail values, DISTINCTCOUNT and DENSERANK. YEAR is read only
     * when the detail is one of SUB_DETAILS_BY_DATE_RANGES.
     */
    @Override
    public List<SummaryDateCallEntity> getCallDateDetailList(CallListReportNuxtRequest request, Integer flag) {

        StringBuilder query = reportDetailBuilder(request, flag);
        return this.jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {

            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();

            CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, true, false);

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

    /**
     * Date period report. The four booleans decide which extra columns are read. DAYCOUNT exists
     * only for days, months, quarters and years, MONTHCOUNT only for the last three, and YEAR only
     * for years, which matches the fragments reportBuilderForDatePeriod chose. Reading them for
     * any other period would fail, because getInt on an absent column throws.
     */
    @Override
    public List<SummaryDateCallEntity> getCallDateListForDatePeriod(CallListReportNuxtRequest request) {

        // The period kind is compared as exact lowercase text. Any other value leaves all four
        // flags false, so only the common columns are read.
        boolean isMonthDatePeriod = request.getDatePeriod().equals("months");
        boolean isQuarterDatePeriod = request.getDatePeriod().equals("quarters");
        boolean isYearDatePeriod = request.getDatePeriod().equals("years");
        boolean isDayDatePeriod = request.getDatePeriod().equals("days");

        StringBuilder query = reportBuilderForDatePeriod(request);
        // monthCount is the MONTHCOUNT double turned into text by String.valueOf and formatted by
        // Formatter to getDigitsAfterFloatPoint() digits; monthCounts keeps the raw double. The
        // grand total month count is formatted the same way.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {

            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 :
                    Math.min(request.getCustomColumnDefinitions().size(), 5);

            ReportModel tmp = new ReportModel();
            CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, true, false);

            return SummaryDateCallEntity.builder()
                    .datePeriod(resultSet.getString("DATEPERIOD")) //datePeriod
                    .year(isYearDatePeriod ? resultSet.getInt("YEAR") : null) //year
                    .dayCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || isDayDatePeriod) ? resultSet.getInt("DAYCOUNT") : null) //dayCount
                    .monthCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("MONTHCOUNT")), request.getDigitsAfterFloatPoint()) : null) //monthCount
                    .callCount(resultSet.getInt("CALLCOUNT")) //callCount
                    .monthCounts((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) ? resultSet.getDouble("MONTHCOUNT") : null) //monthCounts
                    .legCount(resultSet.getInt("TOTALLEGS")) //legCount
                    .durationValue(resultSet.getInt("TOTALDURATIONS")) //durationValue
                    .cost(resultSet.getString("TOTALCOSTS")) //cost
                        
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                        
                    .grandTotalCallCount(resultSet.getInt("GRANDTOTALCALLCOUNT")) //callCount
                    .grandTotalLegCount(resultSet.getInt("GRANDTOTALLEGCOUNT")) //legCount
                    .grandTotalCost(resultSet.getString("GRANDTOTALCOST")) //cost
                    .grandTotalDuration(resultSet.getLong("GRANDTOTALDURATION")) //durationValue
                    .grandTotalDayCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || isDayDatePeriod) ? resultSet.getInt("GRANDTOTALDAYCOUNT") : null) //dayCount
                    .grandTotalMonthCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALMONTHCOUNT")), request.getDigitsAfterFloatPoint()) : null) //monthCount
                        
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                        
                    .rCount(resultSet.getLong("RCOUNT")) //rCount

                    .build();

        });
    }

    /**
     * Detail date period report. It maps the same columns as getCallDateListForDatePeriod plus the
     * detail figures, DISTINCTCOUNT and DENSERANK. YEAR is also read for date-range sub-details,
     * because reportBuilderForDatePeriodDetail appends ",YEAR " to its grouped select in that
     * case.
     */
    @Override 
    public List<SummaryDateCallEntity> getCallDateListDetailForDatePeriod(CallListReportNuxtRequest request) {
        
        boolean isMonthDatePeriod = request.getDatePeriod().equals("months");
        boolean isQuarterDatePeriod = request.getDatePeriod().equals("quarters");
        boolean isYearDatePeriod = request.getDatePeriod().equals("years");
        boolean isDayDatePeriod = request.getDatePeriod().equals("days");

        StringBuilder query = reportBuilderForDatePeriodDetail(request);
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {

            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 :
                    Math.min(request.getCustomColumnDefinitions().size(), 5);

            // A new ReportModel per row collects the period, detail and grand total custom values
            // that the optional fields below read by position.
            ReportModel tmp = new ReportModel();
            CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, true, false);

            return SummaryDateCallEntity.builder()
                    
                    .datePeriod(resultSet.getString("DATEPERIOD")) //datePeriod
                    .year(isYearDatePeriod || (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) ? resultSet.getInt("YEAR") : null) //year
                    .dayCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || isDayDatePeriod) ? resultSet.getInt("DAYCOUNT") : null) //dayCount
                    .monthCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("MONTHCOUNT")), request.getDigitsAfterFloatPoint()) : null) //monthCount
                    .callCount(resultSet.getInt("CALLCOUNT")) //callCount
                    .monthCounts((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) ? resultSet.getDouble("MONTHCOUNT") : null) //monthCounts
                    .legCount(resultSet.getInt("TOTALLEGS")) //legCount
                    .durationValue(resultSet.getInt("TOTALDURATIONS")) //durationValue
                    .cost(resultSet.getString("TOTALCOSTS")) //cost

                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)

                    .grandTotalCallCount(resultSet.getInt("GRANDTOTALCALLCOUNT")) //callCount
                    .grandTotalLegCount(resultSet.getInt("GRANDTOTALLEGCOUNT")) //legCount
                    .grandTotalCost(resultSet.getString("GRANDTOTALCOST")) //cost
                    .grandTotalDuration(resultSet.getLong("GRANDTOTALDURATION")) //durationValue
                    .grandTotalDayCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || isDayDatePeriod) ? resultSet.getInt("GRANDTOTALDAYCOUNT") : null) //dayCount
                    .grandTotalMonthCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALMONTHCOUNT")), request.getDigitsAfterFloatPoint()) : null) //monthCount

                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)

                    .durationValueDetail(resultSet.getInt("DURATIONDETAIL")) //durationValueDetail
                    .callCountDetail(resultSet.getInt("CALLCOUNTDETAIL")) //callCountDetail
                    .costDetail(resultSet.getString("COSTDETAIL")) //costDetail
                    .legCountDetail(resultSet.getInt("LEGCOUNTDETAIL"))  //legCountDetail
                    .optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                    .optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                    .optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                    .optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                    .optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)
                    .rCount(resultSet.getLong("RCOUNT")) //rCount
                    .distinctCount(resultSet.getInt("DISTINCTCOUNT")) //distinctCount
                    .denseRank(resultSet.getInt("DENSERANK")) //denseRank
                    .detail(resultSet.getString("DETAIL")) //detail

                    .build(); 

        });
    }
    
    /**
     * Builds the flag report. ALL_CTE aggregates the filtered calls into time buckets keyed by
     * PARENTPERIOD and PERIOD. The outer select left-joins the flag's calendar table to it so
     * empty periods appear, adds grand totals and custom grand totals, then filters and sorts. For
     * the join to find rows, the flag must name the same bucket that the inner CASE picks from the
     * range length.
     */
    private StringBuilder reportBuilder(CallListReportNuxtRequest request, Integer flag) {

        // The filter object supplies the WHERE text of each direction, the CTE text returned by
        // getWithData(), and whether call counts are hidden.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        boolean isShowInternalCalls = request.isShowInternalCalls();

        // When no single start or end is set, the first entry of getDateRanges() supplies it, so
        // that list must then hold at least one range.
        String startDate = Objects.isNull(request.getDateStart()) ?
                request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ?
                request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        // tempSort drops a leading "-" so it matches the column keys in setOrderAndSort, which
        // reads the direction from getSort() itself. Example: "-cost" becomes "cost", and the
        // result orders by TOTALCOSTS DESC.
        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        // Becomes 1 when the filters hide call counts. It is substituted for :hidecallcount at the
        // end, which turns each CASE WHEN 1 = :hidecallcount into a constant test.
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                
                // Each grand total formula is aliased GRANDTOTAL plus the placeholder name; a
                // placeholder optional1 gives a column named GRANDTOTALoptional1 in the outermost
                // select.
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" ")
                        .append("GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());

            }
        }

        // Writes the DECLARE line, then the filter CTEs and ALL_CTE. ", " joins ALL_CTE to a WITH
        // list that getWithData() already opened, while " WITH " opens one when that text is
        // empty. The three ALL_CTE levels then open and wait for the direction's base selects.
        query.append(declareStart).append(escapeLiteral(startDate)).append(asDateTime)
                .append(declareEnd).append(escapeLiteral(endDate)).append(asDateTime)
                .append(";")
                .append(clauses.getWithData())
                .append(!clauses.getWithData().isEmpty() ? ", " : " WITH ") //if this is first with clause or other
                .append(with).append(selectOutPut).append(selectCallCount)
                .append(selectAggregate);
        // Each branch fills the innermost level with one base select per source, joined by UNION
        // ALL. ALL takes outgoing and incoming rows plus both internal forms when internal calls
        // are shown, so one internal call can contribute a starter row and an end row. OUTGOING
        // adds only starter-side internal rows, and INCOMING only end-side ones.
        switch (request.getDirection()) {
            case ALL:
                query.append(innerSelectForOutgoing).append(fromOutgoing).append(clauses.getOutgoing())
                        .append(unionAll)
                        .append(innerSelectForIncoming).append(fromIncoming).append(clauses.getIncoming());

                if (isShowInternalCalls) {
                    query.append(unionAll)
                            .append(innerSelectForStarterInternal).append(fromStarterInternal).append(clauses.getInternalStarter())
                            .append(unionAll)
                            .append(innerSelectForEndInternal).append(fromEndInternal).append(clauses.getInternalEnd());
                }

                break;
            case OUTGOING:
                query.append(innerSelectForOutgoing).append(fromOutgoing).append(clauses.getOutgoing());

                if (isShowInternalCalls) {
                    query.append(unionAll)
                            .append(innerSelectForStarterInternal).append(fromStarterInternal).append(clauses.getInternalStarter());
                }

                break;
            case INCOMING:
                query.append(innerSelectForIncoming).append(fromIncoming).append(clauses.getIncoming());

                if (isShowInternalCalls) {
                    query.append(unionAll)
                            .append(innerSelectForEndInternal).append(fromEndInternal).append(clauses.getInternalEnd());
                }
                break;
            default:
                StringBuilder reportQuery = new StringBuilder();
        }

        // Closes the three ALL_CTE levels in reverse order of the fragments opened before the
        // switch, then ends the CTE itself.
        query.append(closeAggregate)
                .append(closeCallCount)
                .append(closeOutPut)
                .append(closeWith);
        // Outermost select with grand totals. FROM ( then opens level D, which addEmptyRows fills
        // with the calendar rows.
        query.append(selectGrandTotal).append(customGrandTotalColumnNames).append(from);
        addEmptyRows(request, flag, query);

        // clauseDays is called only when a day list exists; its AND extends the WHERE that ends
        // every fromLesser and fromGreater fragment.
        query.append(Objects.nonNull(request.getDays()) ? clauseDays(request) : "");

        // Closes level D, applies the unit min/max filter to its rows and orders by
        // setOrderAndSort. The outer totals are window sums, so this filter also narrows what they
        // add up.
        query.append(closeGrandTotal)
                .append(DateCallReportUtility.unitMinMaxValueFilterWhereClause(request))
                .append(orderByy)
                .append(setOrderAndSort(request, tempSort, flag));

        // Placeholders are replaced in the finished text after all fragments are joined. :busyCode
        // occurs in none of this class's fragments, so it can come only from text built by other
        // classes, such as the filter clauses or the custom formulas.
        query = new StringBuilder(
                query.toString()
                        .replace(":hidecallcount", isHide + "")
                        .replace(":busyCode", request.getBusyArrayStr())
        );

        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Doubles each single quote so a date value stays within the quoted CAST literal; a'b becomes
     * a''b. A null value stays null, and StringBuilder then appends the text null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private StringBuilder reportDetailBuilder(CallListReportNuxtRequest request, Integer flag) {
        // The start and end texts are split on spaces. Element 0 is the date, used for the day
        // difference and the join text. Element 1 is the time, which the dateType 8 branch reuses,
        // so the start text must contain a space in that case.
        String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ");
        String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : request.getDateRanges().get(0).getEndDate().split(" ");
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
        // Date type 8 moves the start date to the ArchiveDate property, keeps the time of day, and
        // writes the result back into the request, so the caller's request changes too.
        // dateDifference was computed from the original start before this step, while the start
        // array passed to getArrangedDateAddString now holds the archive date.
        if (request.getDateType() == 8) {
            start[0] = propertiesRepository.findByKey("ArchiveDate").getValue();
            request.setDateStart(start[0] + " " + start[1]);
        }
        // createWhereClause receives the request after any date type 8 change, and the declared
        // @STARTDATE below uses the same updated start.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        boolean isShowInternalCalls = request.isShowInternalCalls();
        // These six detail kinds get @limit 20 in the DECLARE below; any other detail uses
        // getRow(), or 5 when that is null. Example: getRow() 3 gives @limit 3, so two details per
        // period keep their names and the rest merge into 'DIGER'. getDetail() must be non-null
        // here, because equals is called on it.
        boolean denseRankWithoutOther = request.getDetail().equals("callType") || request.getDetail().equals("callDir") || request.getDetail().equals("days") || request.getDetail().equals("months")
                                            || request.getDetail().equals("hours") || request.getDetail().equals("quarters");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customGrandTotalColumnNames.append(", ");
                // Custom grand totals. A definition with total type 1 sums its per-detail column
                // over all rows, and ISNULL turns an all-null sum into 0. Any other type uses its
                // own grand total formula. Both are aliased GRANDTOTAL plus the placeholder, for
                // example GRANDTOTALoptional2.
                if (Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1)) {
                    customGrandTotalColumnNames.append("ISNULL (" + "SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") OVER () ").append(", 0) ");
                } else {
                    customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                }
                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // Quotes in the dates are doubled so they stay inside the SQL string literals.
        query.append(declareStart).append(startDate.replace("'", "''")).append(asDateTime)
                .append(declareEnd).append(endDate.replace("'", "''")).append(asDateTime).append(";")
                .append(declareLimit).append(denseRankWithoutOther ? 20 : Objects.nonNull(request.getRow()) ? request.getRow() : 5).append("; ")
                .append(clauses.getWithData()).append(!clauses.getWithData().isEmpty() ? ", " : " WITH ")
                .append(with)
                .append(selectOutPutDetail).append(selectCallCountDetail).append(selectAggregate);

        // Each source adds selectDetail with :detail replaced by that direction's detail
        // expression. For date-range sub-details the row also takes YEAR and is built from
        // Dim_Date joined to the call table by start time; the filter's WHERE becomes AND, and the
        // getArrangedDateAddString texts go around it. Other details read the call table with
        // getRowDetailTableJoin's join and the filter as given.
        switch (request.getDirection()) {
            case ALL: {
                query.append(innerSelectForOutgoing).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "OUTGOING")));
                if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(yearQuery).append(fromDimDate).append(outgoingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(fromOutgoing).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing());
                }
                query.append(unionAll).append(innerSelectForIncoming).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "INCOMING")));
                if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(yearQuery).append(fromDimDate).append(incomingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(fromIncoming).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming());
                }
                if (isShowInternalCalls) {
                    query.append(unionAll).append(innerSelectForStarterInternal).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "STARTERINTERNAL")));
                    if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(yearQuery).append(fromDimDate).append(internalStarterJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(fromStarterInternal).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter());
                    }
                    query.append(unionAll).append(innerSelectForEndInternal).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "ENDINTERNAL")));
                    if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(yearQuery).append(fromDimDate).append(internalEndJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(fromEndInternal).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd());
                    }
                }
                break;
            }
            case OUTGOING: {
                query.append(innerSelectForOutgoing).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "OUTGOING")));
                if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(yearQuery).append(fromDimDate).append(outgoingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(fromOutgoing).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing());
                }
                if (isShowInternalCalls) {
                    query.append(unionAll).append(innerSelectForStarterInternal).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "STARTERINTERNAL")));
                    if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(yearQuery).append(fromDimDate).append(internalStarterJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(fromStarterInternal).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter());
                    }
                }
                break;
            }
            case INCOMING: {
                query.append(innerSelectForIncoming).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "INCOMING")));
                if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(yearQuery).append(fromDimDate).append(incomingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(fromIncoming).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming());
                }
                if (isShowInternalCalls) {
                    query.append(unionAll).append(innerSelectForEndInternal).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "ENDINTERNAL")));
                    if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(yearQuery).append(fromDimDate).append(internalEndJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(fromEndInternal).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd());
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // Closes the innermost level with the detail GROUP BY, plus YEAR for date-range
        // sub-details to match yearQuery in the selects, then closes the two ALL_CTE levels above
        // it and the CTE.
        query.append(closeAggregateDetail)
                .append(DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) ? yearGroupBy : "")
                .append(closeCallCount).append(closeOutPutDetail).append(closeWith);
        // Outermost select and level G. DENSE_RANK orders the periods by setOrderAndSort's text,
        // which is why the flag is needed here as well as in the final ORDER BY.
        query.append(selectGrandTotalDetail).append(customGrandTotalColumnNames).append(fromDetailRank).append(setOrderAndSort(request, tempSort, flag)).append(denseRank);
        // addInnerDetail writes G's columns and opens the numbering levels F and E.
        // addEmptyRowsDetail then opens D, and DE when custom columns exist, over the calendar
        // rows. The calls must stay in this order because each fragment ends where the next
        // begins.
        addInnerDetail(request, flag, query);
        addEmptyRowsDetail(request, flag, query);
        query.append(Objects.nonNull(request.getDays()) ? clauseDays(request) : "");
        // Closes D, then DE when custom columns opened it, and applies the unit filter as the
        // WHERE of the numbering level E, so rows it removes are neither numbered nor ranked. It
        // then closes E, F and G and starts the outermost GROUP BY; the custom period and DETAIL
        // names are added there because that level selects *.
        query.append(closeGrandTotal).append(request.isHasCustomColumnDefinitions() ? " )DE " : "").append(DateCallReportUtility.unitMinMaxValueFilterWhereClause(request))
                .append(closeGrandTotalDetail).append(request.isHasCustomColumnDefinitions() ? customColumnNames : "").append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "");
        // addGroupBy adds the flag's period columns. Without them, the outermost select * would
        // name columns missing from its GROUP BY.
        addGroupBy(flag, query);
        // The final row order comes from setOrderAndSortDetail and is separate from the ranking
        // order inside DENSE_RANK.
        query.append(orderByy).append(setOrderAndSortDetail(request, tempSort, flag));
        // Same placeholder replacement as in the summary report, run once the whole text is
        // joined.
        query = new StringBuilder(query.toString().replace(":hidecallcount", isHide + "").replace(":busyCode", request.getBusyArrayStr()));
        getLogger().debug("QUERY:: " + query);
        return query;
    }

  /**
   * Builds the date period report, which groups calls by the SQL expression from getRowColumnName,
   * substituted for :datePeriod, instead of by calendar buckets. The days period joins weekday
   * counts, and months, quarters and years join per-month day counts from MonthDay; any other
   * period gets neither. The outer levels then total each period and add grand totals.
   */
  private StringBuilder reportBuilderForDatePeriod(CallListReportNuxtRequest request) {
    CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    StringBuilder query = new StringBuilder();
    // SQL expression text that the final replace of :datePeriod places into every base select as
    // DATEPERIOD.
    String datePeriod = DateCallReportUtility.getRowColumnName(request);
    boolean isShowInternalCalls = request.isShowInternalCalls();
    String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
    String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();

    String tempSort = request.getSort();
    if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
      tempSort = request.getSort().substring(1);
    }
    int isHide = 0;
    boolean isMonthDatePeriod = request.getDatePeriod().equals("months");
    boolean isQuarterDatePeriod = request.getDatePeriod().equals("quarters");
    boolean isYearDatePeriod = request.getDatePeriod().equals("years");
    boolean isDayDatePeriod = request.getDatePeriod().equals("days");
    // Splits the dates into day and time text. Only the day parts feed dayDiff, and both arrays go
    // to getArrangedDateAddString for the text around the calendar join. This builder has no date
    // type 8 branch, so the request's start is used as given.
    String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ");
    String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : request.getDateRanges().get(0).getEndDate().split(" ");
    Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
    if (clauses.getHideCallCount()) {
      isHide = 1;
    }
    StringBuilder customColumnFormulasAndNames = new StringBuilder();
    StringBuilder customColumnNames = new StringBuilder();
    StringBuilder customGrandTotalColumnNames = new StringBuilder();
    if (request.isHasCustomColumnDefinitions()) {
      for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
        customColumnFormulasAndNames
            .append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
        customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
        customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(
            customColumnDefinition.getColumnPlaceholderName());
      }
    }

    query.append(declareStart).append(escapeLiteral(startDate)).append(asDateTime).
        append(declareEnd).append(escapeLiteral(endDate)).append(asDateTime).append(";").append(clauses.getWithData());
    // Months, quarters and years add the MonthDay CTE keyed by YEAR_MONTH, and days add
    // WeekdayCounts. For any other period no CTE is added, and the filter CTE text is followed
    // directly by the main select.
    if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
      query.append(!clauses.getWithData().isEmpty() ? ", " : " WITH ").append(withDayMonths);
    }else if(isDayDatePeriod){
      query.append(!clauses.getWithData().isEmpty() ? ", " : " WITH ").append(withDayCount);
    }
    // Opens the levels from the outside in: the grand total select; a select * that adds the
    // custom formulas; the per-period level (midSelect, midSelectDay or midSelectMonthDay); for
    // months, quarters and years the per-month level outerInnerSelectMonthDay; then the three
    // levels of innerSelect. Year periods add ",YEAR " to both middle levels so YEAR reaches the
    // outer select and the ORDER BY.
    query.append(!(isMonthDatePeriod||isQuarterDatePeriod||isYearDatePeriod)?(isDayDatePeriod?outerSelectDay:outerSelect):outerSelectMonthDay).append(customGrandTotalColumnNames).append(from).append(select).append(all).append(
        customColumnFormulasAndNames)
        .append(!isMonthDatePeriod && !isQuarterDatePeriod && !isYearDatePeriod?(isDayDatePeriod?midSelectDay:midSelect):midSelectMonthDay)
        .append(isYearDatePeriod ? ",YEAR " : "")
            .append((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod)? outerInnerSelectMonthDay : "")
            .append(isYearDatePeriod ? ",YEAR " : "")
            .append(innerSelect);
    // Base selects per direction. For months, quarters and years, each call is joined to its
    // Dim_Date day through a *JoinQuery fragment, so YEAR_MONTH and YEAR come from the calendar.
    // Other periods read the call tables directly, with the filter's WHERE left unchanged.
    switch (request.getDirection()) {
      case ALL:
        if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
          query.append(selectDatePeriod).
              append(isYearDatePeriod ? yearQuery : "").
              append(outgoingBaseDetailMonth).
              append(outgoingJoinQuery).
              append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
              append(clauses.getOutgoing().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
        } else {
          query.append(selectDatePeriod).append(innerSelectOutgoing).append(clauses.getOutgoing());
        }
        query.append(unionAll);
        if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
          query.append(selectDatePeriod).
              append(isYearDatePeriod ? yearQuery : "").
              append(incomingBaseDetailMonth).
              append(incomingJoinQuery).
              append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
              append(clauses.getIncoming().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));

        } else {
          query.append(selectDatePeriod).append(innerSelectIncoming).append(clauses.getIncoming());
        }
        if (isShowInternalCalls) {
          query.append(unionAll);
          if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
            query.append(selectDatePeriod).
                append(isYearDatePeriod ? yearQuery : "").
                append(starterInternalBaseDetailMonth).
                append(internalStarterJoinQuery).
                append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
                append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));

          } else {
            query.append(selectDatePeriod).append(innerSelectStarterInternal).append(clauses.getInternalStarter());
          }
          query.append(unionAll);
          if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
            query.append(selectDatePeriod).
                append(isYearDatePeriod ? yearQuery : "").
                append(endInternalBaseDetailMonth).
                append(internalEndJoinQuery).
                append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
                append(clauses.getInternalEnd().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));

          } else {
            query.append(selectDatePeriod).append(innerSelectEndInternal).append(clauses.getInternalEnd());
          }
        }
        break;
      case OUTGOING:
        if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
          query.append(selectDatePeriod).
              append(isYearDatePeriod ? yearQuery : "").
              append(outgoingBaseDetailMonth).
              append(outgoingJoinQuery).
              append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
              append(clauses.getOutgoing().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));

        } else {
          query.append(selectDatePeriod).append(innerSelectOutgoing).append(clauses.getOutgoing());
        }
        if (isShowInternalCalls) {
          query.append(unionAll);
          if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
            query.append(selectDatePeriod).
                append(isYearDatePeriod ? yearQuery : "").
                append(starterInternalBaseDetailMonth).
                append(internalStarterJoinQuery).
                append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
                append(clauses.getInternalStarter().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));

          } else {
            query.append(selectDatePeriod).append(innerSelectStarterInternal).append(clauses.getInternalStarter());
          }
        }
        break;
      case INCOMING:
        if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
          query.append(selectDatePeriod).
              append(isYearDatePeriod ? yearQuery : "").
              append(incomingBaseDetailMonth).
              append(incomingJoinQuery).
              append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
              append(clauses.getIncoming().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));

        } else {
          query.append(selectDatePeriod).append(innerSelectIncoming).append(clauses.getIncoming());
        }
        if (isShowInternalCalls) {
          query.append(unionAll);
          if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
            query.append(selectDatePeriod).
                append(isYearDatePeriod ? yearQuery : "").
                append(endInternalBaseDetailMonth).
                append(internalEndJoinQuery).
                append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
                append( clauses.getInternalEnd().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));

          } else {
            query.append(selectDatePeriod).append(innerSelectEndInternal).append(clauses.getInternalEnd());
          }
        }
        break;
      default:
        StringBuilder dateCallWithForCount = new StringBuilder();
        break;
    }

    // Closes the union with its GROUP BY. YEAR_MONTH, and YEAR for years, are added because the
    // level above selects * and the base selects carry those columns; the two levels above are
    // then closed as B and C.
    query.append(closeInnerAggregate);
    query.append((isMonthDatePeriod || isQuarterDatePeriod) ? ",YEAR_MONTH )B ) C " : isYearDatePeriod ? " ,YEAR,YEAR_MONTH )B ) C " : ")B ) C");
    // Attaches the per-month counts or the weekday counts to C; other periods join nothing.
    query.append(((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod)) ? joinMonthDay :(isDayDatePeriod?joinDayCount:""));
    // closeOuter is the GROUP BY of the innermost level opened before innerSelect. The suffix adds
    // the columns each period form carries and closes the remaining levels: three for months,
    // quarters and years, two otherwise. The unit filter and ORDER BY then apply to the outermost
    // select.
    query.append(closeOuter)
          .append((isMonthDatePeriod||isQuarterDatePeriod)?",DAYCOUNT,DAYOFMONTHCOVERAGE,md.YEAR_MONTH )D ) E ) F ":
              (isYearDatePeriod?",YEAR,DAYCOUNT,DAYOFMONTHCOVERAGE,md.YEAR_MONTH )D ) E ) F ":
                  (isDayDatePeriod?",DAYCOUNT) D ) E ":")D ) E ")))
        .append(DateCallReportUtility.unitMinMaxValueFilterWhereClause(request))
        .append(orderByy).append(setOrderAndSortDatePeriod(request, tempSort));
    // Fill in the named placeholders used by the query fragments
    query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide)
        .replace(":busyCode", request.getBusyArrayStr()).replace(":datePeriod", datePeriod));
    getLogger().debug("QUERY:: " + query.toString());
    return query;
  }

    /*
    * Returns Query for DatePeriod even if the Row index is none but return 5 Row limit instead!
    * */

    private StringBuilder reportBuilderForDatePeriodDetail(CallListReportNuxtRequest request){
        // Builds the date period detail report. It combines the period grouping of
        // reportBuilderForDatePeriod with the detail numbering, 'DIGER' folding and DENSE_RANK of
        // the flag detail report. Month, quarter and year day counts join after level G by period
        // key.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request) ;
        StringBuilder query = new StringBuilder();
        String datePeriod = DateCallReportUtility.getRowColumnName(request);
        boolean isShowInternalCalls = request.isShowInternalCalls();
        // As in reportDetailBuilder, these six detail kinds get @limit 20, and any other detail
        // uses getRow() or 5. getDetail() must be non-null because equals is called on it.
        boolean denseRankWithoutOther = request.getDetail().equals("callType") || request.getDetail().equals("callDir") || request.getDetail().equals("days") || request.getDetail().equals("months") || request.getDetail().equals("hours") || request.getDetail().equals("quarters");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd())  ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        String tempSort = request.getSort();
        if(Objects.nonNull(request.getSort()) && (request.getSort()).startsWith("-")){
            tempSort = request.getSort().substring(1);
        }
        int isHide = 0;
        boolean isMonthDatePeriod = request.getDatePeriod().equals("months");
        boolean isQuarterDatePeriod = request.getDatePeriod().equals("quarters");
        boolean isYearDatePeriod = request.getDatePeriod().equals("years");
        boolean isDayDatePeriod = request.getDatePeriod().equals("days");

        String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ");
        String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : request.getDateRanges().get(0).getEndDate().split(" ");
        // The day difference uses the request's dates unchanged, since this builder has no date
        // type 8 branch.
        Integer dateDifference = dateTimeUtility.dayDiff(start[0],end[0]);
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if(request.isHasCustomColumnDefinitions()){
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions() ){
                // Five custom column texts are built per definition: the detail formula aliased
                // with a DETAIL suffix, the period formula, the bare name, a SUM of the detail
                // column for the grouped level G, and the grand total, where total type 1 sums the
                // detail column over all rows.
                customColumnFormulasAndDetailNames.append(", ")
                        .append(customColumnDefinition.getColumnDetailFormula()).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL") ;

                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());

                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");

                customGrandTotalColumnNames.append(", ");
                if(Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1))
                    customGrandTotalColumnNames.append("ISNULL (SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") OVER () ").append(", 0) ");
                else
                    customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());

                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }

        }

        // QUERY BUILDER
        query.append(declareStart).append(escapeStringLiteral(startDate)).append(asDateTime)
                .append(declareEnd).append(escapeStringLiteral(endDate)).append(asDateTime).append(";")
                .append(declareLimit).append(
                        denseRankWithoutOther ? 20 : Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append("; ").append(clauses.getWithData());

        // WITH clause: month/quarter/year lookup, or weekday counts for the days date period
        if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
            query.append(!clauses.getWithData().isEmpty() ? ", " : " WITH ");
            // The MonthDay form is chosen so its key column matches the join added after level G:
            // YEAR for years, Month for months and Quarters for quarters.
            query.append(isYearDatePeriod ? this.withDayMonthDetailYear : isMonthDatePeriod ? this.withDayMonthDetailMonth : this.withDayMonthDetailQuarter);
        } else if (isDayDatePeriod) {
            query.append(!clauses.getWithData().isEmpty() ? ", " : " WITH ");
            query.append(this.withDayCount) ;
        }



        // Opens the levels from the outside in. First the grand total select, then level G from
        // outerSelect*Detail with ",YEAR " for years and date-range sub-details, plus the custom
        // sums and names and the DENSE_RANK ordered by setOrderAndSortDatePeriodDetail(true). Next
        // come F and E from outerInner*, DE with the custom formulas when custom columns exist, D
        // from midInner*, and finally the three levels of outerInnerInner*. The outerInner and
        // midInner fragments must be taken as a matching pair.
        query.append(!isMonthDatePeriod && !isQuarterDatePeriod && !isYearDatePeriod
                ? isDayDatePeriod ? this.outerGrandSelectDayDetail : this.outerGrandSelectDetail
                : this.outerGrandSelectMonthDayDetail)
            // Append custom column names
                .append(request.isHasCustomColumnDefinitions() ? customGrandTotalColumnNames : "")
                .append(!isMonthDatePeriod && !isQuarterDatePeriod && !isYearDatePeriod
                        ? isDayDatePeriod ? outerSelectDayDetail : outerSelectDetail
                        : this.outerSelectMonthDayDetail)
                .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : ",YEAR ")
                // Append custom column names
                .append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                .append(denseRankSelect)
                .append(setOrderAndSortDatePeriodDetail(request, true))
                .append(!isMonthDatePeriod && !isQuarterDatePeriod && !isYearDatePeriod
                        || !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? !isMonthDatePeriod && !isQuarterDatePeriod && !isYearDatePeriod ? DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? outerInnerDayYearDetail : isDayDatePeriod ? outerInnerDayDetail : outerInnerDetail : outerInnerMonthDetail : outerInnerMonthYearDetail)
                .append(request.isHasCustomColumnDefinitions() ? from : "")
                .append(request.isHasCustomColumnDefinitions() ? select : "")
                .append(request.isHasCustomColumnDefinitions() ? all : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndDetailNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndNames : "")
                .append(!isMonthDatePeriod && !isQuarterDatePeriod && !isYearDatePeriod
                        || !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? !isMonthDatePeriod && !isQuarterDatePeriod && !isYearDatePeriod ? DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? midInnerDayYearDetail : isDayDatePeriod ? midInnerDayDetail : midInnerDetail : midInnerMonthDetail : midInnerMonthYearDetail)
                .append(isDayDatePeriod ? " , DAYCOUNT " : "")
                .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : ",YEAR ")
                .append(DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? outerInnerInnerMonthYearDetail : outerInnerInnerMonthDetail);

        // Base selects. Months, quarters, years and date-range sub-details join each call to its
        // Dim_Date day, adding YEAR for years and sub-details, and place the detail table join
        // after the filter text. Other periods read the call tables directly through innerSelect*
        // and put the detail join before the filter.
        switch(request.getDirection()) {
            case ALL: {
                // MERGE OUTGOING , INCOMING, INTERNAL

                if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {

                    //TABLE QUERIES
                    query.append(selectDatePeriod)
                            .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "OUTGOING")))
                            .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery)
                                    .append(outgoingBaseMonth)
                                    .append(outgoingJoinQuery)
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end))
                                    .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                                    .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail() , "OUTGOING"))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end)) ;
                    }else {
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "OUTGOING")))
                                .append(this.innerSelectOutgoing)
        ;
                                query.append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                              .append(clauses.getOutgoing());
                    }


                query.append(this.unionAll);

                //INCOMING
                if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod  || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {
                    query.append(selectDatePeriod)
                            .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery)
                                    .append(incomingBaseMonth)
                                    .append(incomingJoinQuery)
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end))
                                    .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                                    .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end));
                }else {
                    query.append(selectDatePeriod)
                            .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(this.innerSelectIncoming)
                            .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming())
                    ;

                        }

                if(isShowInternalCalls) {
                    query.append(this.unionAll);

                    //STARTERINTERNAL

                    if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {
                        // Starter-side internal rows. starterInternalBaseMonth has no Users join,
                        // so this branch adds one on the starting user after the filter text, as
                        // innerSelectStarterInternal does in its own FROM.
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery)
                                        .append(starterInternalBaseMonth)
                                        .append(internalStarterJoinQuery)
                                        .append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end))
                                        .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                        .append(" LEFT JOIN Users U ON ints.STARTERUSERID=U.USERID ")
                                        .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                        .append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end))
                                        ;
                    } else {
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(this.innerSelectStarterInternal)
                                .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                .append(clauses.getInternalStarter());

                    }

                    query.append(this.unionAll);

                    //ENDINTERNAL

                    if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod  || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {
                        // End-side internal rows. The Users join on the ending user is added here
                        // for the same reason as on the starter side.
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery)
                                        .append(endInternalBaseMonth)
                                        .append(this.internalEndJoinQuery)
                                        .append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end))
                                        .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                        .append(" LEFT JOIN Users U ON inte.ENDUSERID=U.USERID ")
                                        .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                        .append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end));
                    }else {
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(this.innerSelectEndInternal)
                                .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                .append(clauses.getInternalEnd())
                        ;

                    }

                }
                break;
            }

            // OUTGOING takes outgoing rows, plus starter-side internal rows when they are shown,
            // as in the other builders.
            case OUTGOING: {
                // OUTGOING
                if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {
                    query.append(selectDatePeriod)
                            .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "OUTGOING")))
                            .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery)
                                    .append(outgoingBaseMonth)
                                    .append(outgoingJoinQuery)
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end))
                                    .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                                    .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end))
                    ;
                } else {
                    query.append(selectDatePeriod)
                            .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "OUTGOING")))
                            .append(this.innerSelectOutgoing)
                    ;
                    query.append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                            .append(clauses.getOutgoing());
                }

                if(isShowInternalCalls) {

                    query.append(this.unionAll);
                    // STARETER INTERNAL
                    if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery)
                                        .append(starterInternalBaseMonth)
                                        .append(internalStarterJoinQuery)
                                        .append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end))
                                        .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                        .append(" LEFT JOIN Users U ON ints.STARTERUSERID=U.USERID ")
                                        .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                        .append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end))
                                        ;
                    } else {
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(this.innerSelectStarterInternal)
                                .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                .append(clauses.getInternalStarter())
                        ;
                    }
                }
                break ;


            }
            // INCOMING takes incoming rows, plus end-side internal rows when they are shown.
            case INCOMING: {
                // INCOMING
                if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {
                    query.append(selectDatePeriod)
                            .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery)
                                    .append(incomingBaseMonth)
                                    .append(incomingJoinQuery)
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end))
                                    .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                                    .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end))
                    ;
                } else {
                    query.append(selectDatePeriod)
                            .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(this.innerSelectIncoming)
                            .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming())
                    ;
                }

                if(isShowInternalCalls) {
                    query.append(this.unionAll);
                    // ENDINTERNAL
                    if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {
                        query.append(selectDatePeriod).append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "ENDINTERNAL"))).append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery).append(this.endInternalBaseMonth).append(this.internalEndJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end)).append(clauses.getInternalEnd().toString().replace("WHERE", " AND ")).append(" LEFT JOIN Users U ON inte.ENDUSERID=U.USERID ").append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end));
                    } else {
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(this.innerSelectEndInternal)
                                .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                .append(clauses.getInternalEnd())
                        ;
                    }

                }
                break ;

            }
            default: {
            }
        }

        // Closing order: the union's GROUP BY (with YEAR when selected), the two levels above it,
        // the WeekdayCounts join for days, and D's GROUP BY with YEAR and DAYCOUNT where carried.
        // Then D, DE (custom columns only), E and F close, followed by G's GROUP BY with the same
        // extra columns and custom names, and G itself. Month, quarter and year periods then join
        // MonthDay on G.DATEPERIOD before the unit filter and ORDER BY.
        query.append(closeInnerAggregateDetail)
                .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? ")B ) C": " ,YEAR )B ) C ").append(isDayDatePeriod ? this.joinDayCount : "")
                                .append(closeOuterDetail)
                .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : " ,YEAR ")
                .append(isDayDatePeriod ? " ,DAYCOUNT" : "")
                .append(request.isHasCustomColumnDefinitions() ? ") D ) DE ) E) F " : ") D ) E) F ")
                .append(this.outerGroupBy)
                .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : " ,YEAR ")
                .append(isDayDatePeriod ? " ,DAYCOUNT " : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                .append(" ) G ")
                .append(isMonthDatePeriod ? crossJoinMonth : isYearDatePeriod ? this.crossJoinYear : isQuarterDatePeriod ? this.crossJoinQuarter : "")
                .append(DateCallReportUtility.unitMinMaxValueFilterWhereClause(request))
                .append(this.orderByy)
                .append(setOrderAndSortDatePeriodDetail(request, false));
;


        // After the named placeholders, every 'yyyy-MM' in the text, including text substituted
        // for :datePeriod, becomes 'MM', so a FORMAT with that pattern yields only the two month
        // digits in this query. The non-detail date period query keeps 'yyyy-MM'.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode", request.getBusyArrayStr()).replace(":datePeriod", datePeriod).replace("yyyy-MM",  "MM"));

        getLogger().debug("QUERY:: "+query.toString());

        return query;

    }

    /**
     * Same quote doubling as escapeLiteral, used by the detail date period builder.
     */
    private static String escapeStringLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Fills level D of the flag report: the flag's column list, each custom formula aliased by its
     * placeholder, and the FROM that left-joins the calendar to ALL_CTE. Any flag other than 1, 2
     * or 3 takes the yearly form.
     */
    private void addEmptyRows (CallListReportNuxtRequest request, Integer flag, StringBuilder query) {

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        if(request.isHasCustomColumnDefinitions()) {
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        if (flag.equals(1)) {
            query.append(selectLesser1day)
                    .append(customColumnFormulasAndNames)
                    .append(fromLesser1day);
        } else if (flag.equals(2)) {
            query.append(selectLesser1month)
                    .append(customColumnFormulasAndNames)
                    .append(fromLesser1month);
        } else if (flag.equals(3)) {
            query.append(selectLesser1year)
                    .append(customColumnFormulasAndNames)
                    .append(fromLesser1year);
        } else {
            query.append(selectGreater1year)
                    .append(customColumnFormulasAndNames)
                    .append(fromGreater1year);
        }
    }

    /**
     * Detail form. With custom columns it first opens a select * level that adds the detail and
     * period custom formulas over the calendar rows, and reportDetailBuilder later closes it as
     * DE. It then opens D with the flag's column list and calendar FROM; any other flag again
     * takes the yearly form.
     */
    private void addEmptyRowsDetail(CallListReportNuxtRequest request, Integer flag, StringBuilder query) {

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if(request.isHasCustomColumnDefinitions()) {
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnDetailFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames
                        .append(", ")
                        .append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL")
                        .append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                customGrandTotalColumnNames
                        .append(", ");
                        if(Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1)) {
                            customGrandTotalColumnNames
                                    .append("ISNULL (SUM(")
                                    .append(customColumnDefinition.getColumnPlaceholderName())
                                    .append("DETAIL")
                                    .append(") OVER () ")
                                    .append(", 0) ");
                        } else {
                            customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                        }
                        customGrandTotalColumnNames
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());

            }
        }

        query
                .append(request.isHasCustomColumnDefinitions() ? from : "")
                .append(request.isHasCustomColumnDefinitions() ? select : "")
                .append(request.isHasCustomColumnDefinitions() ? all : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndDetailNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndNames : "")
                .append(from);

        if (flag.equals(1)) {
            query.append(selectLesser1dayDetail)
                    .append(fromLesser1day);
        } else if (flag.equals(2)) {
            query.append(selectLesser1monthDetail)
                    .append(fromLesser1month);
        } else if (flag.equals(3)) {
            query.append(selectLesser1yearDetail)
                    .append(fromLesser1year);
        } else {
            query.append(selectGreater1yearDetail)
                    .append(fromGreater1year);
        }
    }

    private void addInnerDetail (CallListReportNuxtRequest request, Integer flag, StringBuilder query) {

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if(request.isHasCustomColumnDefinitions()) {
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnDetailFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                // Partition for the custom folding: PERIOD for flags 3 and 4, Date for flags 1 and
                // 2, matching the numbering fragment appended below for the same flag.
                customDetailColumnNames
                        .append(", ")
                        .append(" CASE WHEN RROWNO = @limit THEN SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL")
                        .append(") ")
                        .append((!flag.equals(1) && !flag.equals(2)) ? " OVER (PARTITION BY PERIOD, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE " : " OVER (PARTITION BY Date, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL")
                        .append(" END AS ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                customGrandTotalColumnNames
                        .append(", ");
                        if(Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1)) {
                            customGrandTotalColumnNames
                                    .append("ISNULL (SUM(")
                                    .append(customColumnDefinition.getColumnPlaceholderName())
                                    .append("DETAIL")
                                    .append(") OVER () ")
                                    .append(", 0) ");
                        } else {
                            customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                        }
                        customGrandTotalColumnNames
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());

            }
        }

        if (flag.equals(1)) {
            query.append(lesser1dayDetailInner)
                    .append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                    .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                    .append(fromLesser1monthDetailInner);
        } else if (flag.equals(2)) {
            query.append(lesser1monthDetailInner)
                    .append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                    .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                    .append(fromLesser1monthDetailInner);
        } else if (flag.equals(3)) {
            query.append(lesser1yearDetailInner)
                    .append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                    .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                    .append(fromLesserGreater1yearDetailInner);
        } else {
            query.append(greater1yearDetailInner)
                    .append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                    .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                    .append(fromLesserGreater1yearDetailInner);
        }
    }

    /**
     * Appends the flag's period columns to the outermost GROUP BY; any flag other than 1, 2 or 3
     * gets the Year column alone.
     */
    private void addGroupBy(Integer flag, StringBuilder query) {
        if (flag.equals(1)) {
            query.append(groupByLesser1day);
        } else if (flag.equals(2)) {
            query.append(groupBylesser1month);
        } else if (flag.equals(3)) {
            query.append(groupBylesser1year);
        } else {
            query.append(groupBygreater1year);
        }
    }

    /**
     * Finds the earliest start time among calls that match the filters, with each where text
     * passed through getWhereClauseWithoutDate. ALL reads incoming and outgoing calls, OUTGOING
     * outgoing only, and any other direction incoming only. Internal calls are added through the
     * end-side clause when shown. The filter CTE text opens the statement, so the TOP (1) select
     * is the statement those CTEs belong to.
     */
    @Override
    public String getOldestRecordDate(CallListReportNuxtRequest request) {
        StringBuilder query = new StringBuilder();
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        final String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString());
        final String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString());
        final String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString());

        query.append(clauses.getWithData());
        switch (request.getDirection()) {
            case ALL:
                query
                        .append(selectTop1)
                        .append(incomingQuery)
                        .append(incomingWhereClause)
                        .append(union)
                        .append(outgoingQuery)
                        .append(outgoingWhereClause);
                if(request.isShowInternalCalls()) {
                    query
                            .append(union)
                            .append(internalQuery)
                            .append(internalEndWhereClause);
                }
                query.append(closeSelect)
                        .append(orderBy)
                        .append(asc);
                break;
            case OUTGOING:
                query
                        .append(selectTop1)
                        .append(outgoingQuery)
                        .append(outgoingWhereClause);
                if(request.isShowInternalCalls()) {
                    query
                            .append(union)
                            .append(internalQuery)
                            .append(internalEndWhereClause);
                }
                query.append(closeSelect)
                        .append(orderBy)
                        .append(asc);
                break;
            default:
                query
                        .append(selectTop1)
                        .append(incomingQuery)
                        .append(incomingWhereClause);
                if(request.isShowInternalCalls()) {
                    query
                            .append(union)
                            .append(internalQuery)
                            .append(internalEndWhereClause);
                }
                query.append(closeSelect)
                        .append(orderBy)
                        .append(asc);
                break;
        }

        getLogger().debug("QUERY:: " + query.toString());
        try {
            // queryForObject reads the single column of the TOP (1) row as a String. When no row
            // comes back, Spring throws EmptyResultDataAccessException, and the request's own
            // start is returned instead: getDateStart(), or the first date range's start when that
            // is null.
            return jdbcTemplate.queryForObject(query.toString(), String.class);
        } catch (EmptyResultDataAccessException emptyResultDataAccessException) {
            return Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        }
    }

    /**
     * Same lookup as getOldestRecordDate but ordered DESC, so it returns the latest start time.
     * With no row it falls back to getDateEnd() alone, without consulting getDateRanges().
     */
    @Override
    public String getNewestRecordDate(CallListReportNuxtRequest request) {
        StringBuilder query = new StringBuilder();
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        final String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString());
        final String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString());
        final String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString());

        query.append(clauses.getWithData());
        switch (request.getDirection()) {
            case ALL:
                query
                        .append(selectTop1)
                        .append(incomingQuery)
                        .append(incomingWhereClause)
                        .append(union)
                        .append(outgoingQuery)
                        .append(outgoingWhereClause);
                if(request.isShowInternalCalls()) {
                    query
                            .append(union)
                            .append(internalQuery)
                            .append(internalEndWhereClause);
                }
                query.append(closeSelect)
                        .append(orderBy)
                        .append(desc);
                break;
            case OUTGOING:
                query
                        .append(selectTop1)
                        .append(outgoingQuery)
                        .append(outgoingWhereClause);
                if(request.isShowInternalCalls()) {
                    query
                            .append(union)
                            .append(internalQuery)
                            .append(internalEndWhereClause);
                }
                query.append(closeSelect)
                        .append(orderBy)
                        .append(desc);
                break;
            default:
                query
                        .append(selectTop1)
                        .append(incomingQuery)
                        .append(incomingWhereClause);
                if(request.isShowInternalCalls()) {
                    query
                            .append(union)
                            .append(internalQuery)
                            .append(internalEndWhereClause);
                }
                query.append(closeSelect)
                        .append(orderBy)
                        .append(desc);
                break;
        }

        getLogger().debug("QUERY:: " + query.toString());
        try {
            return jdbcTemplate.queryForObject(query.toString(), String.class);
        } catch (EmptyResultDataAccessException emptyResultDataAccessException) {
            return request.getDateEnd();
        }
    }



    /**
     * Builds the ORDER BY list for the summary grid. sort is the column key matched against fixed
     * names, and request.getSort() supplies only the direction: a leading "-" means DESC, anything
     * else ASC. Only literal column names are appended, never the sort text itself. A null sort
     * takes the fallback ordering, and a null flag throws on first use.
     */
    private StringBuilder setOrderAndSort(final CallListReportNuxtRequest request, String sort , Integer flag) {

        StringBuilder orderKey = new StringBuilder();

        // When no sort key applies, flags 1 and 2 sort by Date, flag 3 by Year then PERIOD, and
        // any other flag by Year. In the detail report this text is the DENSE_RANK ordering, so it
        // also decides which period gets rank 1.
        boolean lesser1Month = flag.equals(1) || flag.equals(2);

        // Each key adds its total column with the direction, then ",PERIOD" as a tiebreak when the
        // detail is a call-type or number-range sub-detail; sort "-cost" with such a detail gives
        // " TOTALCOSTS DESC ,PERIOD ". The custom keys optional1 to optional5 apply only when a
        // definition has that exact placeholder; otherwise the flag fallback is used.
        switch (Objects.requireNonNullElse(sort, "")) {

            case "callCount": {

                orderKey.append(" CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,PERIOD ");
                }
                break;
            }

            case "legCount": {
                orderKey.append(" TOTALLEGS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,PERIOD ");
                }
                break;
            }

            case "cost": {
                orderKey.append(" TOTALCOSTS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,PERIOD ");
                }
                break;
            }

            case "duration": {
                orderKey.append(" TOTALDURATIONS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,PERIOD ");
                }
                break;
            }

            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals( "optional1"))) {
                        orderKey
                                .append(" ")
                                .append("optional1")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC": "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,PERIOD ");
                        }
                    }else if ("optional2".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey.append(" ").append("optional2").append(" ").append(request.getSort().startsWith("-") ? "DESC": "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,PERIOD ");
                        }
                    }else if ("optional3".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey.append(" ").append("optional3").append(" ").append(request.getSort().startsWith("-") ? "DESC": "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,PERIOD ");
                        }
                    } else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey.append(" ").append("optional4").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,PERIOD ");
                        }
                    }else if ("optional5".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey.append(" ").append("optional5").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                            if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                                orderKey.append(" ,PERIOD ");
                            }
                    } else if (lesser1Month) {
                        orderKey.append(" Date asc");
                    }else {
                        if (flag.equals(3)) orderKey.append(" Year asc, PERIOD asc");
                            else
                        orderKey.append(" Year asc");
                    }
                } else if (lesser1Month) {
                    orderKey.append(" Date asc");
                }else {
                    if (flag.equals(3)) orderKey.append(" Year asc, PERIOD asc");
                    else
                        orderKey.append(" Year asc");
                }

                break;
        }

        return orderKey;

    }


    /**
     * Final ORDER BY of the flag detail report. It uses the same keys as setOrderAndSort, but ties
     * break on DETAIL instead of PERIOD. Without a key, date-range sub-details order by YEAR and
     * DETAIL and number-range sub-details by DETAIL before the flag fallback applies. getDetail()
     * must be non-null because equals is called on it.
     */
    private StringBuilder setOrderAndSortDetail(final CallListReportNuxtRequest request, String sort , Integer flag) {

        StringBuilder orderKey = new StringBuilder();
        boolean lesser1Month = flag.equals(1) || flag.equals(2);

        switch (Objects.requireNonNullElse(sort, "")) {

            case "callCount": {

                orderKey.append(" CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,DETAIL ");
                }
                break;
            }

            case "legCount": {
                orderKey.append(" TOTALLEGS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,DETAIL ");
                }
                break;
            }

            case "cost": {
                orderKey.append(" TOTALCOSTS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,DETAIL ");
                }
                break;
            }

            case "duration": {
                orderKey.append(" TOTALDURATIONS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,DETAIL ");
                }
                break;
            }

            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals( "optional1"))) {
                        orderKey
                                .append(" ")
                                .append("optional1")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC": "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,DETAIL ");
                        }
                    }else if ("optional2".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey.append(" ").append("optional2").append(" ").append(request.getSort().startsWith("-") ? "DESC": "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,DETAIL ");
                        }
                    }else if ("optional3".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey.append(" ").append("optional3").append(" ").append(request.getSort().startsWith("-") ? "DESC": "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,DETAIL ");
                        }
                    } else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey.append(" ").append("optional4").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,DETAIL ");
                        }
                    }else if ("optional5".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey.append(" ").append("optional5").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,DETAIL ");
                        }
                    } else if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        orderKey.append(" YEAR,DETAIL ");
                    } else if (DateCallReportUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        orderKey.append(" DETAIL ");
                    } else if (lesser1Month) {
                        orderKey.append(" Date asc");
                    }else {
                        if (flag.equals(3)) orderKey.append(" Year asc, PERIOD asc");
                        else
                            orderKey.append(" Year asc");
                    }
                } else if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    orderKey.append(" YEAR,DETAIL ");
                } else if (DateCallReportUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    orderKey.append(" DETAIL ");
                } else if (lesser1Month) {
                    orderKey.append(" Date asc");
                } else {
                    if (flag.equals(3)) orderKey.append(" Year asc, PERIOD asc");
                    else
                        orderKey.append(" Year asc");
                }

                break;
        }

        return orderKey;

    }



    /**
     * Keys as in setOrderAndSort, without tiebreaks. The fallback orders years by YEAR then
     * DATEPERIOD, since only the years form selects a YEAR column, and any other period by
     * DATEPERIOD ascending.
     */
    private StringBuilder setOrderAndSortDatePeriod(final CallListReportNuxtRequest request, String sort) {

        StringBuilder orderKey = new StringBuilder();

        switch (Objects.requireNonNullElse(sort, "")) {

            case "callCount": {

                orderKey.append(" CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                break;
            }

            case "legCount": {
                orderKey.append(" TOTALLEGS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }

            case "cost": {
                orderKey.append(" TOTALCOSTS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }

            case "duration": {
                orderKey.append(" TOTALDURATIONS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }

            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals( "optional1"))) {
                        orderKey
                                .append(" ")
                                .append("optional1")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC": "ASC");

                    }else if ("optional2".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey.append(" ").append("optional2").append(" ").append(request.getSort().startsWith("-") ? "DESC": "ASC");
                    }else if ("optional3".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey.append(" ").append("optional3").append(" ").append(request.getSort().startsWith("-") ? "DESC": "ASC");
                    }else if ("optional4".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey.append(" ").append("optional4").append(" ").append(request.getSort().startsWith("-") ? "DESC": "ASC");
                    }else if ("optional5".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey.append(" ").append("optional5").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    } else
                    {
                        if (request.getDatePeriod().equals("years"))
                            {orderKey.append("  YEAR,DATEPERIOD ");}

                        else
                        orderKey.append(" DATEPERIOD ASC ");
                    }

                } else {
                    if (request.getDatePeriod().equals("years"))
                    {orderKey.append("  YEAR,DATEPERIOD ");}

                    else
                    orderKey.append(" DATEPERIOD ASC ");
                }

                break;
        }

        return orderKey;

    }





    /**
     * The requested sort key is not used here. With IsDenseRank true the text orders DENSE_RANK,
     * so each distinct DATEPERIOD gets one rank in ascending order; the years form leaves out ASC,
     * which is the default. With false it is the final ORDER BY, which adds DETAIL for
     * number-range sub-details.
     */
    private StringBuilder setOrderAndSortDatePeriodDetail(final CallListReportNuxtRequest request,boolean  IsDenseRank) {

        StringBuilder orderKey = new StringBuilder();

       if (IsDenseRank )
       {
           if (request.getDatePeriod().equals("years"))
           {orderKey.append("  DATEPERIOD ");}

           else
           orderKey.append(" DATEPERIOD ASC ");
       }
       else {
           if (Objects.nonNull(request.getDetail()) && DateCallReportUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
               orderKey.append(" DATEPERIOD, DETAIL ");
           } else {
               orderKey.append(" DATEPERIOD ASC ");
           }
       }
        return orderKey;

    }


    /**
     * Returns a single space when the day list is empty, since CollectionUtils.isEmpty treats null
     * and empty alike. Otherwise it returns an AND with a weekday test on DH.Date, which extends
     * the WHERE of the calendar FROM. Days [1, 5] give IN (1,5), Monday and Friday in the
     * Monday-first numbering; each value's text is written into the SQL as it is.
     */
    private StringBuilder clauseDays(CallListReportNuxtRequest request) {

        StringBuilder condition = new StringBuilder(" ");

        if (!CollectionUtils.isEmpty(request.getDays())) {

            condition.append(" AND ");

            // Shifts DATEPART(WEEKDAY) so that Monday is 1 and Sunday is 7 under the default DATEFIRST
            condition.append(" ((((DATEPART(WEEKDAY, DH.Date) + 6 - 1 ) % 7) + 1) IN ( ");

            // Worked numbers under DATEFIRST 7: Sunday has DATEPART 1, giving ((1 + 5) % 7) + 1 =
            // 7, and Monday has 2, giving (7 % 7) + 1 = 1. This loop joins the chosen numbers with
            // commas.
            for (int i = 0; i < request.getDays().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }

                condition.append(request.getDays().get(i));
            }

            condition.append(")) ");
        }

        return condition;

    }
}
