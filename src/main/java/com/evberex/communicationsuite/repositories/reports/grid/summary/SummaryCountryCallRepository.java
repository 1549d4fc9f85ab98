/*
 * Builds T-SQL text for a country summary report of call records, runs it and maps each result row
 * into a SummaryCountryCallEntity. getCallCountryList uses queryDelegator, which totals outgoing
 * and/or incoming calls per country, adds window-function grand totals and pages with
 * OFFSET/FETCH. getCallCountryDetail uses reportDetailQueryDelegator, which splits each country's
 * totals by a detail dimension, ranks countries with DENSE_RANK so all detail rows of one country
 * share a rank, and pages on that rank. Both append the fragment fields in a fixed nesting order,
 * so every opening parenthesis in a fragment must meet its closing one in a later fragment.
 * sortDenseRank, sortDetails and setOrderAndSort turn the request's sort key into ORDER BY text.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCountryCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryCountryCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import com.evberex.communicationsuite.utilities.reports.CityCallReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CountryCallReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * A Spring repository wired through its constructor. It keeps no per-request state: each query is
 * built in a fresh local StringBuilder, and the fragment fields are only ever read.
 */
@Repository
public class SummaryCountryCallRepository implements ISummaryCountryCallRepository, LoggerSupport {

    /**
     * Runs the finished SQL text. No parameters are bound, so every value is already written into
     * the string.
     */
    private JdbcTemplate jdbcTemplate;
    private ReportUtility utility;
    /**
     * Supplies dayDiff, the day count between the start and end dates. The month and quarter
     * detail query passes it on to dateReportUtility.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Produces the where clause passed through getWhereClauseWithoutDate and the three date
     * fragments spliced into the month and quarter detail query.
     */
    private DateReportUtility dateReportUtility;
    /**
     * Read only when the request's date type is 8, to look up the "ArchiveDate" property that
     * replaces the start date.
     */
    private IPropertiesRepository propertiesRepository;

    /**
     * Values of request.getDirection(). 0 unions outgoing and incoming calls; 1 and 2 each query
     * one table.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Every call shares these fragments, so they must never be modified. They are only passed to
     * append, and templates holding :detail are copied through toString().replace before the copy
     * is edited.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Outermost select of the list query. Its window functions run after the WHERE of the same
     * select but before OFFSET/FETCH. So RCOUNT and the grand totals cover every filtered country,
     * not just the rows on the current page.
     */
    private final StringBuilder grandTotal = new StringBuilder("SELECT * ,COUNT(*) OVER() AS RCOUNT, SUM(CALLCOUNT) OVER()  AS GRANDTOTALCALLCOUNT, SUM(LEGCOUNT) OVER()  AS GRANDTOTALLEGCOUNT, " +
            "SUM(DURATION) OVER()  AS GRANDTOTALDURATION, SUM(COST) OVER()  AS GRANDTOTALCOST ");
    /**
     * Totals the per-table rows again by country, so with direction ALL a country found in both
     * tables becomes one row. For example, 3 outgoing calls plus 2 incoming calls give CALLCOUNT
     * 5. The 1 = 0 test never holds, so LEGCOUNT is always the plain sum.
     */
    private final StringBuilder queryBegin = new StringBuilder(" SELECT cou.COUNTRYNAME AS COUNTRYNAME, SUM(cou.CALLCOUNT) AS CALLCOUNT, SUM(cou.DURATION) AS DURATION, SUM(cou.COST) AS COST," +
            " CASE WHEN 1 = 0 THEN 0 ELSE SUM(cou.LEGCOUNT) END AS LEGCOUNT, cou.COUNTRYCODE AS COUNTRYCODE FROM ( ");
    /**
     * Per-country totals over incoming calls. LEGCOUNT counts every row, and CALLCOUNT counts only
     * rows with LEGORDER = 1, so a call with three legs adds 3 to LEGCOUNT and 1 to CALLCOUNT. The
     * LEFT JOIN keeps calls whose code has no country row; ISNULL names them ''.
     */
    private final StringBuilder incomingBaseQuery = new StringBuilder(" ISNULL(co.COUNTRYNAME, '') AS COUNTRYNAME, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT, " +
            "SUM(ic.DURATION) AS DURATION, SUM(ic.COST) AS COST, COUNT(*) AS  LEGCOUNT, ic.COUNTRYCODE AS COUNTRYCODE FROM Incomingcalls ic LEFT JOIN country co ON ic.COUNTRYCODE = co.COUNTRYCODE ");
    /**
     * Outgoing counterpart of incomingBaseQuery, reading Outgoingcalls through alias oc. The where
     * clause from clauses.getOutgoing() is appended right after it, so it must use that alias.
     */
    private final StringBuilder outgoingBaseQuery = new StringBuilder(" ISNULL(co.COUNTRYNAME,'') AS COUNTRYNAME,CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT, " +
            "SUM(oc.DURATION) AS DURATION, SUM(oc.COST) AS COST,COUNT(*) AS  LEGCOUNT, oc.COUNTRYCODE AS COUNTRYCODE FROM Outgoingcalls oc LEFT JOIN country co ON oc.COUNTRYCODE = co.COUNTRYCODE ");
    /**
     * Closes the subquery opened by queryBegin and groups the union's rows by country name and
     * code.
     */
    private final StringBuilder baseQueryEnd = new StringBuilder(" ) cou GROUP BY cou.COUNTRYNAME, cou.COUNTRYCODE");
    /**
     * Closes the custom-column select and the grand-total select opened at the start of
     * queryDelegator. The value filter, ORDER BY and paging follow it.
     */
    private final StringBuilder baseQueryEnd2 = new StringBuilder(" ) c ) D ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * Follows the incoming where clause. groupByOc does the same for outgoing rows with alias oc.
     */
    private final StringBuilder groupByIc = new StringBuilder("GROUP BY co.COUNTRYNAME, ic.COUNTRYCODE, co.COUNTRYNAME ");
    private final StringBuilder groupByOc = new StringBuilder("GROUP BY co.COUNTRYNAME, oc.COUNTRYCODE, co.COUNTRYNAME ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    /**
     * Outermost select of the detail query. RCOUNT is the highest dense rank, which is the number
     * of countries. The grand totals sum the per-detail columns over all rows before the DENSERANK
     * page filter applies.
     */
    private final StringBuilder startCountQuery = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) OVER ()       RCOUNT, SUM(LEGCOUNTDETAIL) OVER ()  GRANDTOTALLEGCOUNT, " +
            "SUM(CALLCOUNTDETAIL) OVER () GRANDTOTALCALLCOUNT, SUM(DURATIONDETAIL) OVER ()  GRANDTOTALDURATION, SUM(COSTDETAIL) OVER ()      GRANDTOTALCOST ");
    private final StringBuilder startQuery = new StringBuilder(" FROM (SELECT COUNTRYNAME,COUNTRYCODE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL, SUM(LEGCOUNTDETAIL)                                    LEGCOUNTDETAIL, SUM(CALLCOUNTDETAIL)                                   CALLCOUNTDETAIL, SUM(DURATIONDETAIL)                                    DURATIONDETAIL, SUM(COSTDETAIL)                                        COSTDETAIL, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Used for day, hour, month and quarter breakdowns, where every DETAIL value is kept and none
     * are folded together.
     */
    private final StringBuilder startQueryWithoutDiger = new StringBuilder(" FROM (SELECT COUNTRYNAME,COUNTRYCODE, DETAIL, SUM(LEGCOUNTDETAIL)                                    LEGCOUNTDETAIL, SUM(CALLCOUNTDETAIL)                                   CALLCOUNTDETAIL, SUM(DURATIONDETAIL)                                    DURATIONDETAIL, SUM(COSTDETAIL)                                        COSTDETAIL, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Left open on purpose. The ORDER BY from sortDenseRank and the closing parenthesis in year or
     * midQuery must follow it directly.
     */
    private final StringBuilder denseRank = new StringBuilder(", DENSE_RANK() OVER (");
    private final StringBuilder year = new StringBuilder(" ) DENSERANK,YEAR FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY COUNTRYCODE)                AS DISTINCTCOUNT" +
            " FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COUNTRYCODE ORDER BY COUNTRYCODE) AS ROWNO ");
    /**
     * Reduces the base rows to one distinct row per country, DETAIL and YEAR. Per-detail sums are
     * partitioned by all three, and per-country totals by COUNTRYCODE alone, so every detail row
     * also carries its country's totals.
     */
    private final StringBuilder midSumYear = new StringBuilder(" FROM (SELECT DISTINCT COUNTRYCODE,COUNTRYNAME, DETAIL,YEAR, SUM(LEGCOUNT) OVER (PARTITION BY COUNTRYCODE, DETAIL,YEAR)  LEGCOUNTDETAIL, SUM(CALLCOUNT) OVER (PARTITION BY COUNTRYCODE, DETAIL,YEAR)" +
            " CALLCOUNTDETAIL, SUM(DURATION) OVER (PARTITION BY COUNTRYCODE, DETAIL,YEAR)  DURATIONDETAIL, SUM(COST) OVER (PARTITION BY COUNTRYCODE, DETAIL,YEAR)      COSTDETAIL, SUM(LEGCOUNT) OVER (PARTITION BY COUNTRYCODE)          LEGCOUNT, SUM(CALLCOUNT) " +
            "OVER (PARTITION BY COUNTRYCODE)         CALLCOUNT, SUM(DURATION) OVER (PARTITION BY COUNTRYCODE)          DURATION, SUM(COST) OVER (PARTITION BY COUNTRYCODE)              COST FROM (  ");
    /**
     * Prepended to the month templates so each union branch exposes YEAR for midSumYear and for
     * the final ordering.
     */
    private final StringBuilder yearQuery = new StringBuilder(" d.YEAR  AS YEAR,");
    private final StringBuilder midQuery = new StringBuilder(" ) DENSERANK FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY COUNTRYCODE)                AS DISTINCTCOUNT FROM " +
            "(SELECT *, ROW_NUMBER() OVER (PARTITION BY COUNTRYCODE ORDER BY COUNTRYCODE) AS ROWNO ");
    /**
     * Same as midSumYear without YEAR. Per-detail sums are partitioned by country and DETAIL only,
     * and the totals by country alone.
     */
    private final StringBuilder midSum = new StringBuilder(" FROM (SELECT DISTINCT COUNTRYCODE,COUNTRYNAME, DETAIL, SUM(LEGCOUNT) OVER (PARTITION BY COUNTRYCODE, DETAIL)  LEGCOUNTDETAIL, SUM(CALLCOUNT) OVER (PARTITION BY COUNTRYCODE, DETAIL) CALLCOUNTDETAIL," +
            " SUM(DURATION) OVER (PARTITION BY COUNTRYCODE, DETAIL)  DURATIONDETAIL, SUM(COST) OVER (PARTITION BY COUNTRYCODE, DETAIL)      COSTDETAIL, SUM(LEGCOUNT) OVER (PARTITION BY COUNTRYCODE)          LEGCOUNT, " +
            "SUM(CALLCOUNT) OVER (PARTITION BY COUNTRYCODE)         CALLCOUNT, SUM(DURATION) OVER (PARTITION BY COUNTRYCODE)          DURATION, SUM(COST) OVER (PARTITION BY COUNTRYCODE)              COST FROM (  ");
    /**
     * Month and quarter base rows for incoming calls. Every Dim_Date row is paired with every
     * country through ON 1=1, then narrowed to countries that have incoming calls by the distinct
     * subquery, whose WHERE is finished by appended text. COUNT(ic.ID) skips the NULLs of
     * unmatched joins, so a period with no calls still yields a row with LEGCOUNT 0, and ISNULL
     * gives DURATION and COST 0.
     */
    private final StringBuilder incomingBaseDetailMonth = new StringBuilder(" ISNULL(co.COUNTRYNAME, '')  AS COUNTRYNAME,  :detail AS DETAIL, COUNT(ic.ID)            AS LEGCOUNT, CASE WHEN 1 = 0 " +
            "THEN 0 ELSE SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT,ISNULL(SUM(DURATION) ,0)     AS DURATION, ISNULL(SUM(COST) ,0)        AS COST, co.COUNTRYCODE AS COUNTRYCODE " +
            "FROM Dim_Date d JOIN Country co ON 1=1 JOIN (SELECT DISTINCT COUNTRYCODE FROM Incomingcalls ic1 WHERE ");
    /**
     * Outgoing counterpart of incomingBaseDetailMonth. The caller closes its distinct subquery
     * with alias occ instead of icd.
     */
    private final StringBuilder outgoingBaseDetailMonth = new StringBuilder(" ISNULL(co.COUNTRYNAME, '')  AS COUNTRYNAME,  :detail AS DETAIL, COUNT(oc.ID)            AS LEGCOUNT, CASE WHEN 1 = 0 " +
            "THEN 0 ELSE SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT, ISNULL(SUM(DURATION) ,0)     AS DURATION, ISNULL(SUM(COST) ,0)        AS COST, co.COUNTRYCODE AS COUNTRYCODE " +
            "FROM Dim_Date d JOIN Country co ON 1=1 JOIN (SELECT DISTINCT COUNTRYCODE FROM Outgoingcalls oc1 WHERE ");
    /**
     * Non-calendar detail rows for incoming calls. :detail is replaced with the detail column
     * expression, and the detail table join is appended before the where clause.
     */
    private final StringBuilder incomingBaseDetail = new StringBuilder(" ISNULL(co.COUNTRYNAME, '')  AS COUNTRYNAME,  :detail AS DETAIL, COUNT(*) AS     LEGCOUNT, CASE WHEN 1 = 0 " +
            "THEN 0 ELSE SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT,SUM(DURATION)     AS DURATION, SUM(COST)         AS COST, co.COUNTRYCODE AS COUNTRYCODE " +
            "FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN country co ON ic.COUNTRYCODE = co.COUNTRYCODE ");
    private final StringBuilder outgoingBaseDetail = new StringBuilder(" ISNULL(co.COUNTRYNAME, '')  AS COUNTRYNAME,  :detail AS DETAIL, COUNT(*) AS      LEGCOUNT, CASE WHEN 1 = 0 " +
            "THEN 0 ELSE SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT, SUM(DURATION)     AS DURATION, SUM(COST)         AS COST, co.COUNTRYCODE AS COUNTRYCODE " +
            "FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN country co ON oc.COUNTRYCODE = co.COUNTRYCODE ");
    /**
     * getRowDetailGroupByClause's output is appended right after this text and extends the
     * grouping with the detail column.
     */
    private final StringBuilder innerGroupBy = new StringBuilder("GROUP BY COUNTRYNAME,DURATION,COST, co.COUNTRYCODE");
    /**
     * Closers pair with openers from the inside out. A closes the base rows and AB adds one level
     * only when custom columns bring their own wrapping select. closeBaseMid closes the remaining
     * three inner levels, and closeAll closes the startQuery and startCountQuery levels.
     */
    private final StringBuilder closeBase = new StringBuilder(" ) A ");
    private final StringBuilder closeCustomColumns = new StringBuilder(" ) AB ");
    private final StringBuilder closeBaseMid = new StringBuilder(" ) B) C) D ");
    private final StringBuilder closeQuery = new StringBuilder(" GROUP BY COUNTRYNAME,COUNTRYCODE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Pairs with startQueryWithoutDiger for day and hour breakdowns, keeping each DETAIL value as
     * its own group.
     */
    private final StringBuilder closeQueryWithoutDiger = new StringBuilder(" GROUP BY COUNTRYNAME,COUNTRYCODE,  DETAIL, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Month and quarter grouping keeps YEAR, so the same month in two different years stays
     * separate.
     */
    private final StringBuilder closeQueryYear = new StringBuilder(" GROUP BY COUNTRYNAME,COUNTRYCODE,  DETAIL,YEAR, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    private final StringBuilder closeAll = new StringBuilder(" ) E) F ");
    /**
     * Left open after the lower bound. getArrangedDateAddString with mode 2 supplies the upper
     * bound of each date's window right after it.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(" LEFT JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");
    private final StringBuilder incomingJoinQuery = new StringBuilder(" LEFT JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");


    /**
     * Runs the list query and maps each row. Codes and names are read through getObject first
     * because getInt returns 0 for SQL NULL, which would look like a real code of 0.
     */
    @Override
    public List<SummaryCountryCallEntity> getCallCountryList(CallListReportNuxtRequest request) {
        StringBuilder query = queryDelegator(request);
        return jdbcTemplate.query(query.toString(),(rs, rowNum) -> {
            final Integer countryCode = rs.getObject("COUNTRYCODE") == null ? null : rs.getInt("COUNTRYCODE");
            final String countryName = rs.getObject("COUNTRYNAME") == null ? null : rs.getString("COUNTRYNAME");
            // At most five custom columns are mapped, because the entity has slots optional1 to
            // optional5 only.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(),
                    5);
            ReportModel tmp = new ReportModel();
            // Fills tmp's value collectors from the current row. The optional fields below read
            // only the first numOptionalColumns entries of each collector, so a short collector is
            // never indexed past that count.
            CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, true, false);
            return SummaryCountryCallEntity.builder()
                    .cost(Formatter.formatFloatingPoint(rs.getString("COST"), request.getDigitsAfterFloatPoint()))
                    .callCount(rs.getInt("CALLCOUNT"))
                    .legCount(rs.getInt("LEGCOUNT"))
                    .duration(DateTimeUtility.setDurationOfReports(Long.valueOf(rs.getInt("DURATION")), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .country(ActionableData.builder()
                            .text(countryName)
                            .values(ReportUtility.buildActionableDataValue("location", "country", countryCode))
                            .build())
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .grandTotalCallCount(rs.getInt("GRANDTOTALCALLCOUNT"))
                    .grandTotalLegCount(rs.getInt("GRANDTOTALLEGCOUNT"))
                    .grandTotalCost(rs.getString("GRANDTOTALCOST"))
                    .grandTotalDuration(rs.getLong("GRANDTOTALDURATION"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .rCount(rs.getLong("RCOUNT"))
                    .chart("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>")
                    .build();
        });
    }

    /**
     * Runs the detail query and maps each row. A row carries per-country totals, per-detail
     * values, grand totals, and the DENSERANK and DISTINCTCOUNT columns that drive paging and
     * grouping of rows by country.
     */
    @Override
    public List<SummaryCountryCallEntity> getCallCountryDetail(CallListReportNuxtRequest request) {
        var query = this.reportDetailQueryDelegator(request);
        // Only month and quarter breakdowns select a YEAR column. YEAR is read only in those cases
        // and left null otherwise, because reading it when absent would fail.
        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        return jdbcTemplate.query(query.toString(),(rs, rowNum) ->{
                final Integer countryCode = rs.getObject("COUNTRYCODE") == null ? null : rs.getInt("COUNTRYCODE");
                final String countryName = rs.getObject("COUNTRYNAME") == null ? null : rs.getString("COUNTRYNAME");
                int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(),
                        5);
                ReportModel tmp = new ReportModel();
                CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, true, false);
                // When internal calls are shown, every call count is set to 0 instead of being
                // read. DURATION values are mapped twice: once formatted for display by
                // setDurationOfReports, and once raw as a long in durationL and durationLDetail.
                return SummaryCountryCallEntity.builder()
                        .country(ActionableData.builder()
                                .text(countryName)
                                .values(ReportUtility.buildActionableDataValue("location", "country", countryCode))
                                .build())
                        .legCount(rs.getInt("LEGCOUNT"))
                        .callCount(request.isShowInternalCalls() ? 0 : rs.getInt("CALLCOUNT"))
                        .year(!isMonthBreakdown && !(isQuarterBreakdown) ?
                                null : rs.getInt("YEAR"))
                        .countryCode(rs.getInt("COUNTRYCODE"))
                        .duration(DateTimeUtility.setDurationOfReports(rs.getLong("DURATION"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .durationL(rs.getLong("DURATION"))
                        .cost(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("COST")), request.getDigitsAfterFloatPoint()))
                        .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                        .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                        .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                        .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                        .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                        .detail(rs.getString("DETAIL"))
                        .legCountDetail(rs.getLong("LEGCOUNTDETAIL"))
                        .callCountDetail(request.isShowInternalCalls() ? 0 : rs.getLong("CALLCOUNTDETAIL"))
                        .durationDetail(DateTimeUtility.setDurationOfReports(rs.getLong("DURATIONDETAIL"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .durationLDetail(rs.getLong("DURATIONDETAIL"))
                        .costDetail(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("COSTDETAIL")), request.getDigitsAfterFloatPoint()))
                        .optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                        .optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                        .optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                        .optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                        .optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)
                        .legCountGrandTotal(rs.getLong("GRANDTOTALLEGCOUNT"))
                        .callCountGrandTotal(request.isShowInternalCalls() ? 0 : rs.getLong("GRANDTOTALCALLCOUNT"))
                        .durationGrandTotal(DateTimeUtility.setDurationOfReports(rs.getLong("GRANDTOTALDURATION"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .costGrandTotal(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALCOST")), request.getDigitsAfterFloatPoint()))
                        .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                        .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                        .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                        .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                        .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                        .chart("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>")
                        .rCount(rs.getLong("RCOUNT"))
                        .distinctCount(rs.getInt("DISTINCTCOUNT"))
                        .denseRank(rs.getInt("DENSERANK"))
                        .build();
        });
    }

    /**
     * Builds the list query. Layers from the outside in: grand-total select, custom-column select,
     * then the per-country aggregate over the outgoing and/or incoming rows. The value filter,
     * ORDER BY and OFFSET/FETCH paging follow.
     */
    private StringBuilder queryDelegator(CallListReportNuxtRequest request) {
        StringBuilder query = new StringBuilder();
        // Builds where clauses for both tables from the request. getOutgoing() and getIncoming()
        // are spliced unchanged after the FROM of the matching base query.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        // A leading '-' marks descending order and is stripped before matching the column name.
        // setOrderAndSort checks request.getSort() again for the direction. A null sort is allowed
        // here and ends up ordered by COUNTRYNAME.
        String tempSort = request.getSort();
        if(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        // Either 1 or 0 replaces any :hidecallcount token in the finished text.
        int isHide = 0;
        if(clauses.getHideCallCount()) {
            isHide = 1;
        }
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // For a definition with placeholder optional1, formula F and grand-total formula G, this
        // yields ", F optional1" for the custom select and ", G GRANDTOTALoptional1" for the
        // grand-total select.
        if(request.isHasCustomColumnDefinitions()){
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // The custom formulas sit one level above queryBegin so they can refer to the aggregated
        // country columns. The grand-total formulas sit above them so they can in turn refer to
        // the custom columns.
        query.append(grandTotal)
                .append(customGrandTotalColumnNames)
                .append(from)
                .append(select)
                .append(all)
                .append(customColumnFormulasAndNames)
                .append(from)
                .append(queryBegin);

        // Each case supplies the per-table aggregate with its where clause and group-by, then
        // closes the levels opened above. ALL joins the outgoing and incoming aggregates with
        // UNION ALL inside queryBegin's subquery.
        switch (request.getDirection()) {
            case OUTGOING:
                query.append(select)
                        .append(outgoingBaseQuery)
                        .append(clauses.getOutgoing())
                        .append(groupByOc)
                        .append(baseQueryEnd)
                        .append(baseQueryEnd2);
                break;
            case INCOMING:
                query.append(select)
                        .append(incomingBaseQuery)
                        .append(clauses.getIncoming())
                        .append(groupByIc)
                        .append(baseQueryEnd)
                        .append(baseQueryEnd2);
                break;
            // Both branches share the country table alias co, but each has its own GROUP BY before
            // the UNION ALL, so each side is totalled on its own first.
            case ALL:
                query.append(select)
                        .append(outgoingBaseQuery)
                        .append(clauses.getOutgoing())
                        .append(groupByOc)
                        .append(union)
                        .append(select)
                        .append(incomingBaseQuery)
                        .append(clauses.getIncoming())
                        .append(groupByIc)
                        .append(baseQueryEnd)
                        .append(baseQueryEnd2);
                break;
            default:
                query = new StringBuilder();
                break;
        }

        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !(request.getPage().equals(1)) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();
        // The filter and sort apply to the outermost select, where the custom column values and
        // grand totals already exist. That is why sorting by a placeholder such as optional2
        // resolves. OFFSET and FETCH values come from ReportHelper, and T-SQL needs the ORDER BY
        // in front of them.
        query.append(CountryCallReportsUtility.unitMinMaxValueFilterWhereClause(request))
                .append(orderBy)
                .append(setOrderAndSort(request, tempSort))
                .append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");
        // The replacement runs on the finished text, so a token coming from any fragment or where
        // clause is covered.
        query = new StringBuilder(query.toString().replace(":hidecallcount", isHide + ""));

        // The full SQL is logged at debug level.
        getLogger().debug("QUERY::" + query);

        return query;
    }

    /**
     * Builds the detail query. Layers from the outside in: grand totals; grouped rows with 'DIGER'
     * folding and DENSE_RANK; RROWNO capping; ROW_NUMBER per country; optional custom formulas;
     * per-detail window sums; and the per-table base rows.
     */
    private StringBuilder reportDetailQueryDelegator(CallListReportNuxtRequest request) {
        // Unlike queryDelegator, this reads the sort without a null check, so a null sort throws
        // NullPointerException here. getDetail() is dereferenced the same way just below.
        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();
        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        boolean isHoursBreakdown = request.getDetail().equals("hours");
        boolean isDaysBreakdown = request.getDetail().equals("days");

        // Dates are expected as "date time" strings: index 0 is the date and index 1 the time.
        // Explicit start and end dates take priority over the first entry of getDateRanges.
        String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ");
        String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : request.getDateRanges().get(0).getEndDate().split(" ");
        // For date type 8 the start date becomes the stored "ArchiveDate" value, and the original
        // time is kept. The request is updated before createWhereClause runs below, so the where
        // clauses already use the new start.
        if(request.getDateType() == 8) {
            start[0] = propertiesRepository.findByKey("ArchiveDate").getValue();
            request.setDateStart(start[0] + " " + start[1]);
        }

        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder valueFilters = CountryCallReportsUtility.unitMinMaxValueFilterWhereClause(request);
        // Day span between the two date parts. It is passed unchanged to every
        // getArrangedDateAddString call.
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
        // the distinct-country subqueries use the aliases ic1 / oc1
        String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString()).replaceAll("\\bic\\.", "ic1.");
        // \b matches only where oc is not preceded by a word character. So "oc.COST" becomes
        // "oc1.COST", while an alias such as "xoc." is left alone.
        String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString()).replaceAll("\\boc\\.", "oc1.");
        // A null hide flag counts as not hidden, giving 0.
        int isHide = Boolean.TRUE.equals(clauses.getHideCallCount()) ? 1 : 0;
        // Five separate builders are needed because each custom column shows up in different forms
        // at five different levels of the query.
        StringBuilder query = new StringBuilder();
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if(request.isHasCustomColumnDefinitions()){
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                // For placeholder optional1, formula F and detail formula FD, this first piece is
                // ", FD optional1DETAIL". The next pieces add ", F optional1" to the custom
                // select, ", optional1" and ", SUM(optional1DETAIL) optional1DETAIL" to the
                // grouped select, and the grand total to startCountQuery.
                customColumnFormulasAndDetailNames.append(", ")
                        .append(customColumnDefinition.getColumnDetailFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");

                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customDetailColumnNames.append(", ")
                        .append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL")
                        .append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");

                customGrandTotalColumnNames.append(", ");
                // Total type 1 sums the per-detail values over all rows, and ISNULL turns an empty
                // result into 0. Any other or null type uses the definition's own grand-total
                // formula.
                if(Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1)) {
                    customGrandTotalColumnNames.append("ISNULL (SUM(")
                            .append(customColumnDefinition.getColumnPlaceholderName())
                            .append("DETAIL")
                            .append(") OVER () ")
                            .append(", 0) ");
                }
                else
                {
                    customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                }
                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // @limit is request.getRow(), or 5 when that is null. callType and callDir details always
        // use 20. With row 3 the text starts " DECLARE @limit int = 3; " and continues with
        // clauses.getWithData() and the grand-total select.
        query.append(declareLimit).append(!request.getDetail().equals("callType")
                && !request.getDetail().equals("callDir") ? Objects.nonNull(request.getRow()) ? request.getRow() : 5 : 20).append("; ")
                .append(clauses.getWithData())
                .append(startCountQuery)
                .append(request.isHasCustomColumnDefinitions() ? customGrandTotalColumnNames : "")
                .append((isDaysBreakdown || isMonthBreakdown || isQuarterBreakdown || isHoursBreakdown) ? startQueryWithoutDiger : startQuery);

        // The custom placeholders are plain columns in this grouped select, so the same names are
        // appended to its GROUP BY near the end.
        query.append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                .append(denseRank);

        // Must come after denseRank and before year or midQuery, which close the OVER clause that
        // this call fills.
        this.sortDenseRank(request, query, tempSort);
        // Only month and quarter breakdowns carry YEAR up through these layers. Other details use
        // midQuery, which has no YEAR.
        query.append((isMonthBreakdown || isQuarterBreakdown) ? year : midQuery);
        // When custom columns exist, an extra select wraps midSum's output and computes each
        // formula and detail formula per row. closeCustomColumns closes it.
        query.append(request.isHasCustomColumnDefinitions() ? from : "")
                .append(request.isHasCustomColumnDefinitions() ? select : "")
                .append(request.isHasCustomColumnDefinitions() ? all : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndDetailNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndNames : "");
        // The window sums must match the choice made at 359: midSumYear partitions by YEAR and
        // supplies the YEAR column that the outer layers select.
        query.append((isMonthBreakdown || isQuarterBreakdown) ? midSumYear : midSum);

        // Each direction branch produces one base select. Month and quarter breakdowns use the
        // calendar join; other details use the plain table with the detail join. ALL emits both
        // branches joined by UNION ALL.
        switch (request.getDirection()) {
            case OUTGOING:
                query.append(select);
                if (isMonthBreakdown || isQuarterBreakdown) {
                    // After the mode-1 date text, the distinct subquery's where clause is
                    // continued with AND, so a leading WHERE is swapped out. The calendar rows are
                    // then left-joined to outgoing calls between each date and the mode-2 bound,
                    // matched on country. The full where clause and the mode-3 text are added to
                    // that join condition. replace changes every WHERE in the clause, not only the
                    // first.
                    query.append(yearQuery)
                            .append(outgoingBaseDetailMonth.toString().replace(":detail", CountryCallReportsUtility.getRowDetailColumnName(request, "OUTGOING")))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                            .append(") occ ON co.COUNTRYCODE = occ.COUNTRYCODE")
                            .append(outgoingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND co.COUNTRYCODE = oc.COUNTRYCODE")
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    // :detail becomes the outgoing detail expression. The detail table join sits
                    // between the FROM and the where clause so that the clause can filter on
                    // joined columns.
                    query.append(outgoingBaseDetail.toString().replace(":detail", CountryCallReportsUtility.getRowDetailColumnName(request, "OUTGOING")))
                            .append(CountryCallReportsUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                            .append(clauses.getOutgoing());
                }
                // The detail group-by text extends the grouping, so each country yields one row
                // per detail value.
                query.append(innerGroupBy)
                        .append(CountryCallReportsUtility.getRowDetailGroupByClause(request.getDetail()));
                break;
            case INCOMING:
                query.append(select);
                // Same calendar construction as the outgoing branch, using alias ic in the join,
                // ic1 in the distinct subquery and icd as its name.
                if (isMonthBreakdown || isQuarterBreakdown) {
                    query.append(yearQuery)
                            .append(incomingBaseDetailMonth.toString().replace(":detail", CountryCallReportsUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                            .append(") icd ON co.COUNTRYCODE = icd.COUNTRYCODE")
                            .append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND co.COUNTRYCODE = ic.COUNTRYCODE")
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(incomingBaseDetail.toString().replace(":detail", CountryCallReportsUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(CountryCallReportsUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming());
                }
                query.append(innerGroupBy)
                        .append(CountryCallReportsUtility.getRowDetailGroupByClause(request.getDetail()));
                break;
            // ALL builds the outgoing branch exactly as OUTGOING does, then the incoming branch as
            // INCOMING does. midSum's window sums then merge both directions for each country and
            // DETAIL.
            case ALL:
                query.append(select);
                if (isMonthBreakdown || isQuarterBreakdown) {
                    query.append(yearQuery)
                            .append(outgoingBaseDetailMonth.toString().replace(":detail", CountryCallReportsUtility.getRowDetailColumnName(request, "OUTGOING")))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                            .append(") occ ON co.COUNTRYCODE = occ.COUNTRYCODE")
                            .append(outgoingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND co.COUNTRYCODE = oc.COUNTRYCODE")
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(outgoingBaseDetail.toString().replace(":detail", CountryCallReportsUtility.getRowDetailColumnName(request, "OUTGOING")))
                            .append(CountryCallReportsUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                            .append(clauses.getOutgoing());
                }
                query.append(innerGroupBy)
                        .append(CountryCallReportsUtility.getRowDetailGroupByClause(request.getDetail()));
                query.append(union);

                query.append(select);
                if (isMonthBreakdown || isQuarterBreakdown) {
                    query.append(yearQuery)
                            .append(incomingBaseDetailMonth.toString().replace(":detail", CountryCallReportsUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                            .append(") icd ON co.COUNTRYCODE = icd.COUNTRYCODE")
                            .append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND co.COUNTRYCODE = ic.COUNTRYCODE")
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(incomingBaseDetail.toString().replace(":detail", CountryCallReportsUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(CountryCallReportsUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming());
                }

                query.append(innerGroupBy)
                        .append(CountryCallReportsUtility.getRowDetailGroupByClause(request.getDetail()));
                break;
            default:
                query = new StringBuilder();
                break;
        }
        // These closers must mirror the openers appended above. valueFilters then becomes the
        // WHERE of the grouped select and filters rows before the GROUP BY and ranking.
        query.append(closeBase)
                .append(request.isHasCustomColumnDefinitions() ? closeCustomColumns : "")
                .append(closeBaseMid)
                .append(valueFilters);
        // Day and hour details keep each DETAIL value, month and quarter details also group by
        // YEAR, and all others group by the 'DIGER' CASE. This matches the select list chosen at
        // 347.
        query.append((isDaysBreakdown || isHoursBreakdown) ? closeQueryWithoutDiger : (isMonthBreakdown || isQuarterBreakdown) ? closeQueryYear : closeQuery);
        // Custom placeholder columns join the GROUP BY before the two outermost levels are closed.
        query.append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                .append(closeAll);

        // count is the page size from delegateSizeOfReports. A page holds whole countries because
        // the filter below is on DENSERANK, not on rows.
        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existTop = Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();
        // Page p covers ranks (p - 1) * count + 1 through count * p; with count 10 and page 3 that
        // is 21 to 30. When top is set and perPage * page exceeds it, the upper bound becomes top:
        // perPage 10, page 3 and top 25 give 21 to 25.
        query.append(" WHERE DENSERANK BETWEEN ")
                .append((request.getPage() - 1) * count +1)
                .append(" AND ")
                .append(existTop ? request.getTop() : (count) * request.getPage());
        // sortDetails always starts an ORDER BY on the outermost select, so the YEAR key below can
        // be appended after a comma.
        sortDetails(request, query, tempSort);

        // For month details, YEAR is added as the last sort key.
        if(CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))){
            query.append(", YEAR ");
        }

        // Runs on the finished text, so a :hidecallcount token from any fragment or clause is
        // replaced.
        query = new StringBuilder(query.toString().replace(":hidecallcount", isHide + ""));
        // The isDebugEnabled check skips building the long log string when debug logging is off.
        if(this.getLogger().isDebugEnabled()){
            this.getLogger().debug("QUERY:: " + query);
        }

        return query;
    }

    /**
     * Writes the ORDER BY inside DENSE_RANK's OVER clause. CALLCOUNT, LEGCOUNT, DURATION and COST
     * are per-country totals, the same on all of a country's rows, so every detail row of a
     * country gets the same rank. COUNTRYCODE as the second key gives two countries with equal
     * totals different ranks.
     */
    private void sortDenseRank(CallListReportNuxtRequest request, StringBuilder query, String tempSort) {
        // tempSort has the '-' removed. The direction comes from request.getSort(): "-cost" gives
        // ORDER BY COST DESC, COUNTRYCODE.
        switch (tempSort){
            case "country":
                query.append(" ORDER BY COUNTRYNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COUNTRYCODE ");
                break;
            case "callCount":
                query.append(" ORDER BY CALLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COUNTRYCODE ");
                break;
            case "legCount":
                query.append(" ORDER BY LEGCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COUNTRYCODE ");
                break;
            case "duration":
                query.append(" ORDER BY DURATION ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COUNTRYCODE ");
                break;
            case "cost":
                query.append(" ORDER BY COST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COUNTRYCODE ");
                break;
            default:
                // An optionalN sort is used only when some custom column definition has that
                // placeholder. Otherwise, and when there are no definitions, ranking falls back to
                // COUNTRYNAME ascending.
                if(request.isHasCustomColumnDefinitions()){
                    if("optional1".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))){
                        query.append(" ORDER BY ")
                                .append("optional1")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", COUNTRYCODE ");
                    }
                    else if("optional2".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))){
                        query.append(" ORDER BY ")
                                .append("optional2")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", COUNTRYCODE ");
                    }
                    else if("optional3".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))){
                        query.append(" ORDER BY ")
                                .append("optional3")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", COUNTRYCODE ");
                    }
                    else if("optional4".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))){
                        query.append(" ORDER BY ")
                                .append("optional4")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", COUNTRYCODE ");
                    }
                    else if("optional5".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))){
                        query.append(" ORDER BY ")
                                .append("optional5")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", COUNTRYCODE ");
                    }
                    else {
                        query.append(" ORDER BY COUNTRYNAME ");
                    }
                }
                else {
                    query.append(" ORDER BY COUNTRYNAME ");
                }
                break;
        }
    }

    /**
     * Writes the final ORDER BY. The first key follows the rank order, and the next keys depend on
     * which detail sets contain request.getDetail(). A detail in none of them adds a per-detail
     * key in the same direction (DETAIL for country, the matching DETAIL column for totals).
     * Call-type details add DETAIL, and COUNTRYCODE comes last so each country's rows stay
     * together.
     */
    private void sortDetails(CallListReportNuxtRequest request, StringBuilder query, String tempSort) {

        switch (tempSort){
            case "country":
                query.append(" ORDER BY COUNTRYNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                // Only the country sort orders quarter details by YEAR and then DETAIL.
                if(CityCallReportsUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))){
                    query.append(", DETAIL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                } else if(CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(", YEAR,DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                query.append(", COUNTRYCODE ");
                break;
            case "callCount":
                query.append(" ORDER BY CALLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                // The total sorts order ties within a country by the matching per-detail column,
                // for example CALLCOUNTDETAIL in the same direction as CALLCOUNT.
                if(CountryCallReportsUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))){
                    query.append(", CALLCOUNTDETAIL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                } else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                {
                    query.append(" ,DETAIL ");
                }
                query.append(", COUNTRYCODE ");
                break;
            case "legCount":
                query.append(" ORDER BY LEGCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if(CountryCallReportsUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))){
                    query.append(", LEGCOUNTDETAIL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                } else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                {
                    query.append(" ,DETAIL ");
                }
                query.append(", COUNTRYCODE ");
                break;
            case "duration":
                query.append(" ORDER BY DURATION ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if(CountryCallReportsUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))){
                    query.append(", DURATIONDETAIL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                } else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                {
                    query.append(" ,DETAIL ");
                }
                query.append(", COUNTRYCODE ");
                break;
            case "cost":
                query.append(" ORDER BY COST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if(CountryCallReportsUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))){
                    query.append(", COSTDETAIL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                } else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                {
                    query.append(" ,DETAIL ");
                }
                query.append(", COUNTRYCODE ");
                break;
            default:
                // On the custom-column path, the chosen key is followed by COSTDETAIL for ordinary
                // details, or by DETAIL for call-type and number-range details.
                if(request.isHasCustomColumnDefinitions()){
                    if("optional1".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))){
                        query.append(" ORDER BY ")
                                .append("optional1")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if("optional2".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))){
                        query.append(" ORDER BY ")
                                .append("optional2")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if("optional3".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))){
                        query.append(" ORDER BY ")
                                .append("optional3")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if("optional4".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))){
                        query.append(" ORDER BY ")
                                .append("optional4")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if("optional5".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))){
                        query.append(" ORDER BY ")
                                .append("optional5")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else {
                        query.append(" ORDER BY COUNTRYNAME ");
                    }
                    if(CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                            CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                            CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) && CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))){
                        query.append(", COSTDETAIL ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    } else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) ||
                    CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                    {
                        query.append(" ,DETAIL ");
                    }
                    query.append(query.toString().contains("COUNTRYNAME") ? "" : ", COUNTRYNAME ");
                }
                else {
                    // Without custom columns the fallback is COUNTRYNAME. Quarter details then add
                    // YEAR and DETAIL, and call-type and number-range details add DETAIL.
                    query.append(" ORDER BY COUNTRYNAME ");
                    if (CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(", YEAR,DETAIL ");
                    } else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) ||
                            CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(" ,DETAIL ");
                    }
                }
                break;
        }
    }

    /**
     * Returns only the sort keys for the list query; the caller writes ORDER BY itself. A null
     * sort is mapped to "" so the switch cannot throw, and the default, COUNTRYNAME ascending,
     * applies.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
        StringBuilder orderKey = new StringBuilder();
        switch (Objects.requireNonNullElse(sort, "")){
            case "country":
                orderKey.append(" COUNTRYNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "callCount":
                orderKey.append(" CALLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "legCount":
                orderKey.append(" LEGCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "cost":
                orderKey.append(" COST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "duration":
                orderKey.append(" DURATION ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            default:
                // Custom placeholders can be sorted on here because the outermost list select
                // includes them through SELECT *.
                if(request.isHasCustomColumnDefinitions()){
                    if("optional1".equals(sort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))){
                        orderKey.append(" ")
                                .append("optional1")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if("optional2".equals(sort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))){
                        orderKey.append(" ")
                                .append("optional2")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if("optional3".equals(sort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))){
                        orderKey.append(" ")
                                .append("optional3")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if("optional4".equals(sort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))){
                        orderKey.append(" ")
                                .append("optional4")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if("optional5".equals(sort) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))){
                        orderKey.append(" ")
                                .append("optional5")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else {
                        orderKey.append(" COUNTRYNAME ");
                    }
                } else {
                    orderKey.append(" COUNTRYNAME ");
                }
                break;
        }
        return orderKey;
    }

    /**
     * All collaborators arrive through this constructor, so the query methods need no other setup
     * before they are called.
     */
    public SummaryCountryCallRepository(final JdbcTemplate jdbcTemplate,
                                        final ReportUtility utility,
                                        final DateTimeUtility dateTimeUtility,
                                        final DateReportUtility dateReportUtility,
                                        final IPropertiesRepository propertiesRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.utility = utility;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
        this.propertiesRepository =propertiesRepository;
    }
}
