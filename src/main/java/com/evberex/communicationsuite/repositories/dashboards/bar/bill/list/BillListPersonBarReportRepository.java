/*
 * Builds and runs one SQL Server batch that returns per-user bill totals for a bar chart, keeping
 * the five leading phone numbers and folding every other number into a single 'Other' bar.
 * queryBuilder first writes a step that fills the session temp table #billReportGraph with the top
 * five GSMNO values, ranked by the requested sort column. It then appends a second select that
 * reads the Lines data again, relabels every GSMNO not in that table as USERID -1, sums by user,
 * year and optionally month, and adds per-user grand totals through window sums. sort and
 * sortTotal choose the ORDER BY for each step, and getPersonBar maps each returned row into a
 * BarChartReportEntity rounded to the requested precision.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar.bill.list;

import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Lombok generates a constructor over the two non-final fields, through which the date utility and
 * JDBC template are supplied. The SQL fragment fields below are set once and are only ever passed
 * to append, so the instance keeps no per-request state.
 */
@Repository
@AllArgsConstructor
public class BillListPersonBarReportRepository implements LoggerSupport {
    /**
     * Supplies the month span and the minDfiff value that together decide whether the result is
     * broken down by month.
     */
    private DateTimeUtility dateTimeUtility;
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Opens the first step: drops a leftover #billReportGraph from this session, then selects into
     * it only the GSMNO of the first five ranked groups. Item-type sums and custom sums are
     * appended right after this prefix and before its FROM.
     */
    private final StringBuilder startTop5Selector = new StringBuilder("IF OBJECT_ID(N'tempdb..#billReportGraph') IS NOT NULL " +
            "    BEGIN " +
            " DROP TABLE #billReportGraph " +
            "    END " +
            " select * into #billReportGraph from " +
            "(SELECT GSMNO " +
            "      FROM (SELECT DISTINCT TOP 5 " +
            "    FIRSTNAME, " +
            "    USERID, " +
            "    GSMNO, " +
            "    SUM(BILLCOST)           BILLCOST, " +
            "    SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "    SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "    SUM(BILLCOUNT) BILLCOUNT ");
    /**
     * Prefix used with a type filter; it also sums ITEMBILLCOST and ITEMDISCOUNTEDCOST, which
     * exist only when joinBillItems is part of the inner query.
     */
    private final StringBuilder startTop5SelectorItem = new StringBuilder("IF OBJECT_ID(N'tempdb..#billReportGraph') IS NOT NULL " +
            "    BEGIN " +
            " DROP TABLE #billReportGraph " +
            "    END " +
            " select * into #billReportGraph from " +
            "(SELECT GSMNO " +
            "      FROM (SELECT DISTINCT TOP 5 " +
            "    FIRSTNAME, " +
            "    USERID, " +
            "    GSMNO, " +
            "    SUM(BILLCOST)           BILLCOST, " +
            "    SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "    SUM(ITEMBILLCOST)           ITEMBILLCOST, " +
            "    SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
            "    SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "    SUM(BILLCOUNT) BILLCOUNT ");
    /**
     * Wraps the inner select so that custom column formulas can refer to its named columns; used
     * in both steps.
     */
    private final StringBuilder startOptionalColumnSelector = new StringBuilder(" FROM (SELECT * ");
    /**
     * Innermost row source of the ranking step: one row per user, number and bill date, with year
     * and month split out, and lines with USERID 0 or null given a fixed label in place of
     * FIRSTNAME.
     */
    private final StringBuilder startTop5InnerSelector = new StringBuilder("   FROM (SELECT  L.USERID,  GSMNO,  CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME, DATEPART(yy, BILLDATE) AS YEAR, DATEPART(mm, BILLDATE) AS MONTH, BILLCOUNT  ");
    /**
     * Costs for type-filtered ranking: the line's own cost and discounted cost plus the sums of
     * its joined bill items. CALCULATEDDIFF stays null without a discounted cost; cost 120 and
     * discounted 90 give 30.
     */
    private final StringBuilder itemsBillCostAndDiff = new StringBuilder(", L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST, " +
            "SUM(BI.COST) ITEMBILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
            "IIF(L.DISCOUNTEDCOST IS NULL, NULL, L.COST - L.DISCOUNTEDCOST) AS CALCULATEDDIFF ");
    /**
     * L.COST and L.DISCOUNTEDCOST are selected unaggregated in both variants, which is why
     * linesBillCostGroupBy is always appended to the GROUP BY.
     */
    private final StringBuilder linesBillCostAndDiff = new StringBuilder(", L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST, " +
            "IIF(L.DISCOUNTEDCOST IS NULL, NULL, L.COST - L.DISCOUNTEDCOST) AS CALCULATEDDIFF");
    /**
     * BILLDATE is part of the key, so item sums stay per user, number and bill date before the
     * per-number totals.
     */
    private final StringBuilder groupByTop5A = new StringBuilder("  GROUP BY L.USERID, FIRSTNAME, BILLCOUNT, GSMNO,BILLDATE ");
    private final StringBuilder linesBillCostGroupBy = new StringBuilder(", L.COST, L.DISCOUNTEDCOST ");
    /**
     * Closes subqueries A and B; the second step reuses it to close its two innermost levels.
     */
    private final StringBuilder closeGroupByTop5A = new StringBuilder(" ) A ) B ");
    /**
     * Ranking groups give one total per user, name and GSMNO, so the top five are chosen per phone
     * number rather than per user.
     */
    private final StringBuilder groupByTop5B = new StringBuilder("  GROUP BY USERID, FIRSTNAME, GSMNO ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * First-step orders, picked by sort(); all are descending, so TOP 5 keeps the groups with the
     * largest values.
     */
    private final StringBuilder billCostColumnOrder = new StringBuilder(" BILLCOST DESC ");
    private final StringBuilder billCountColumnOrder = new StringBuilder(" BILLCOUNT DESC ");
    private final StringBuilder itemCostColumnOrder = new StringBuilder(" ITEMBILLCOST DESC ");
    private final StringBuilder itemDiscountedCostColumnOrder = new StringBuilder(" ITEMDISCOUNTEDCOST DESC ");
    private final StringBuilder discountedCostColumnOrder = new StringBuilder(" DISCOUNTEDCOST DESC ");
    private final StringBuilder calculatedDiffColumnOrder = new StringBuilder(" CALCULATEDDIFF DESC ");
    /**
     * Closes the GSMNO projection (C) and the wrapper (D) that feeds SELECT INTO.
     */
    private final StringBuilder closeTop5Queries = new StringBuilder(" ) C) D ");
    /**
     * Final select of the second step: keeps each per-period row and adds the user's totals over
     * all periods as GRANDTOTAL columns. Every 'Other' row carries USERID -1, so that bucket gets
     * a single grand total.
     */
    private final StringBuilder selectQueryBegin = new StringBuilder(" SELECT *, SUM(BILLCOUNT) OVER (PARTITION BY USERID)        GRANDTOTALBILLCOUNT, SUM(BILLCOST)   OVER (PARTITION BY USERID)       GRANDTOTALBILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY USERID) GRANDTOTALDISCOUNTEDCOST, SUM(CALCULATEDDIFF) OVER (PARTITION BY USERID) GRANDTOTALCALCULATEDDIFF ");
    /**
     * Sums per user and year; MONTH is added to this list and to the GROUP BY only for monthly
     * output.
     */
    private final StringBuilder selectMidQueryBegin = new StringBuilder(" FROM(SELECT  USERID, FIRSTNAME, SUM(BILLCOUNT)         BILLCOUNT, SUM(BILLCOST)          BILLCOST, SUM(DISCOUNTEDCOST) AS DISCOUNTEDCOST, SUM(CALCULATEDDIFF) AS CALCULATEDDIFF, YEAR ");
    /**
     * Item variant of the final select, adding grand totals for the two item cost columns.
     */
    private final StringBuilder selectQueryBeginItem = new StringBuilder(" SELECT *, SUM(BILLCOUNT) OVER (PARTITION BY USERID)        GRANDTOTALBILLCOUNT, SUM(BILLCOST)   OVER (PARTITION BY USERID)       GRANDTOTALBILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY USERID) GRANDTOTALDISCOUNTEDCOST, SUM(ITEMBILLCOST)   OVER (PARTITION BY USERID)       GRANDTOTALITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY USERID) GRANDTOTALITEMDISCOUNTEDCOST, SUM(CALCULATEDDIFF) OVER (PARTITION BY USERID) GRANDTOTALCALCULATEDDIFF ");
    private final StringBuilder selectMidQueryBeginItem = new StringBuilder(" FROM(SELECT  USERID, FIRSTNAME, SUM(BILLCOUNT)         BILLCOUNT, SUM(BILLCOST)          BILLCOST, SUM(DISCOUNTEDCOST) AS DISCOUNTEDCOST, SUM(ITEMBILLCOST)          ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) AS ITEMDISCOUNTEDCOST, SUM(CALCULATEDDIFF) AS CALCULATEDDIFF, YEAR ");
    /**
     * When monthly is true, this is appended at four points: the per-user sums, the relabel
     * select, the month-start select and the final GROUP BY. All four must agree, or the select
     * list and the GROUP BY no longer match.
     */
    private final StringBuilder month = new StringBuilder(", MONTH ");
    /**
     * Always emitted in the innermost second-step select, so MONTH is available below even when
     * the outer levels leave it out.
     */
    private final StringBuilder monthDatePart = new StringBuilder(", DATEPART(mm, BILLDATE) AS MONTH ");

    /**
     * Any row whose GSMNO is not in #billReportGraph becomes USERID -1 with the name 'Other',
     * which merges all numbers outside the top five into one bar. CALCULATEDDIFF is recomputed
     * here from the summed costs.
     */
    private final StringBuilder selectQueryWithOther = new StringBuilder(" FROM (SELECT  CASE WHEN GSMNO IN (select GSMNO FROM #billReportGraph) THEN USERID ELSE -1 END        AS USERID, CASE     WHEN GSMNO IN (select GSMNO FROM #billReportGraph) THEN FIRSTNAME     ELSE 'Other' END                                                                              AS FIRSTNAME, BILLCOUNT, BILLCOST, DISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)                                      AS CALCULATEDDIFF, YEAR ");
    private final StringBuilder selectQueryWithOtherItem = new StringBuilder(" FROM (SELECT  CASE WHEN GSMNO IN (select GSMNO FROM #billReportGraph) THEN USERID ELSE -1 END        AS USERID, CASE     WHEN GSMNO IN (select GSMNO FROM #billReportGraph) THEN FIRSTNAME     ELSE 'Other' END                                                                              AS FIRSTNAME, BILLCOUNT, BILLCOST, DISCOUNTEDCOST, ITEMBILLCOST, ITEMDISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)                                      AS CALCULATEDDIFF, YEAR ");
    /**
     * Shifts each BILLDATE to the first day of its month: day 17 moves by 1 - 17 = -16 days. Costs
     * are summed per GSMNO and source BILLDATE through window sums, and DISTINCT collapses the
     * repeated rows each partition produces.
     */
    private final StringBuilder selectQueryOrgPartitioned = new StringBuilder(" FROM (SELECT DISTINCT DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS                " +
            "BILLDATE, " +
            " FIRSTNAME, GSMNO, " +
            " USERID, " +
            " SUM(BILLCOST) OVER (PARTITION BY GSMNO, BILLDATE)           BILLCOST, " +
            " SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE) DISCOUNTEDCOST, " +
            " BILLCOUNT, " +
            " YEAR ");
    private final StringBuilder selectQueryOrgPartitionedItem = new StringBuilder(" FROM (SELECT DISTINCT DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS                " +
            "BILLDATE, " +
            " FIRSTNAME, GSMNO, " +
            " USERID, " +
            " SUM(BILLCOST) OVER (PARTITION BY GSMNO, BILLDATE)           BILLCOST, " +
            " SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE) DISCOUNTEDCOST, " +
            " SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO, BILLDATE)           ITEMBILLCOST, " +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE) ITEMDISCOUNTEDCOST, " +
            " BILLCOUNT, " +
            " YEAR ");
    /**
     * Innermost source of the second step. It has the same per-line shape as the ranking step but
     * keeps BILLDATE for the month shift done above it.
     */
    private final StringBuilder innerSelect = new StringBuilder(" FROM (SELECT BILLDATE, L.USERID,  CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME, GSMNO, BILLCOUNT, DATEPART(yy, BILLDATE) AS YEAR ");
    private final StringBuilder itemsBillCost = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST  ");
    private final StringBuilder linesBillCost = new StringBuilder(", L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST ");
    /**
     * Both steps read Lines through this pair. T1 counts the rows per GSMNO and bill date as
     * BILLCOUNT, and the lines where clause from BillReportsFilter is placed inside T1, so it
     * limits which rows are counted.
     */
    private final StringBuilder fromTablesBegin = new StringBuilder(" FROM Lines L WITH (NOLOCK) " +
            " LEFT JOIN (SELECT ID, COUNT(*) OVER (PARTITION BY GSMNO,BILLDATE) AS BILLCOUNT FROM Lines L WITH (NOLOCK) ");
    /**
     * Closes T1 and joins Users for FIRSTNAME; the optional bill item joins and then the general
     * where clause follow.
     */
    private final StringBuilder joinRemainingTables = new StringBuilder(" ) T1 " +
            "  ON L.ID = T1.ID " +
            "  LEFT JOIN Users U on U.USERID = L.USERID ");
    /**
     * Appended only with a type filter; these joins are what make the ITEM columns and the
     * item-type filter columns resolvable.
     */
    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID " +
            "   LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");
    /**
     * Second-step grouping includes L.ID, so each line stays a separate row until the month-level
     * sums.
     */
    private final StringBuilder commonGroupBy1 = new StringBuilder(" GROUP BY L.ID, BILLDATE, LINETYPE, L.USERID, FIRSTNAME, BILLCOUNT, GSMNO ");
    private final StringBuilder closeGroupBy1 = new StringBuilder(" ) C ");
    private final StringBuilder commonGroupBy2 = new StringBuilder("GROUP BY USERID, FIRSTNAME, YEAR ");
    /**
     * Closes the per-user grouping (D) and the custom formula wrapper (E) under the final select.
     */
    private final StringBuilder closeQuery = new StringBuilder(" ) D" +
            " ) E ");
    /**
     * Second-step orders, picked by sortTotal(); they rank by the per-user grand totals.
     */
    private final StringBuilder totalBillCostColumnOrder = new StringBuilder(" GRANDTOTALBILLCOST DESC ");
    private final StringBuilder totalCalculatedDiffColumnOrder = new StringBuilder(" GRANDTOTALCALCULATEDDIFF DESC ");
    private final StringBuilder totalDiscountedCostColumnOrder = new StringBuilder(" GRANDTOTALDISCOUNTEDCOST DESC ");
    private final StringBuilder totalDiscountedItemBillCostColumnOrder = new StringBuilder(" GRANDTOTALITEMDISCOUNTEDCOST DESC ");
    private final StringBuilder totalItemBillCostColumnOrder = new StringBuilder(" GRANDTOTALITEMBILLCOST DESC ");
    private final StringBuilder totalBillCountColumnOrder = new StringBuilder(" GRANDTOTALBILLCOUNT DESC ");

    /**
     * Builds the batch, runs it and maps each row to one bar entry per user and period.
     * isRelativeType, minDiff and monthDiff are computed once and passed to queryBuilder. The
     * month rule in the mapper repeats the same test, so both sides agree on whether MONTH is
     * present.
     */
    public List<BarChartReportEntity> getPersonBar(final BillListReportRequest request) {
        var isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        var customColumnWithCustomDate = Objects.nonNull(request.getCustomDateColumn()) && Objects.nonNull(request.getCustomFormulas());
        var monthDiff = dateTimeUtility.getMonthDiff(request);
        // Stays 0 for non-relative date types. Only relative types get the span from minDfiff plus
        // one, which is later compared against 527041.
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()))
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        var query = queryBuilder(request, minDiff, isRelativeType, monthDiff);

        // Effectively final copy, so the row mapper lambda can read it.
        Long finalMinDiff = minDiff;
        // An empty parameter source is passed, so the built text must contain no named parameters.
        return jdbcTemplate.query(query.toString(), new MapSqlParameterSource(), (resultSet, i) -> {
            Double[] optionalValues = {};
            Double[] grandTotalOptionalValues = {};
            int numOptionalColumns = 0;

            // Custom columns are read only when queryBuilder added them, which is not the case
            // when both a custom date column and custom formulas are set. At most five are read,
            // one for each of optional1 to optional5.
            if (!customColumnWithCustomDate && request.isHasCustomColumnDefinitions()) {
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);

                optionalValues = new Double[numOptionalColumns];
                grandTotalOptionalValues = new Double[numOptionalColumns];

                for (int j = 0; j < numOptionalColumns; j++) {
                    String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();

                    // A null column stays null; otherwise the value is rounded through Formatter
                    // to the requested digits. The grand total is read from the column that
                    // queryBuilder named GRANDTOTAL plus the placeholder name.
                    var cValue = resultSet.getObject(columnPlaceholderName) == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint()));
                    var grandTotalValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint()));

                    // A value of exactly zero is reported as null, in the same way as
                    // calculatedCost below.
                    optionalValues[j] = Objects.nonNull(cValue) && cValue.equals(Double.valueOf(0)) ? null : cValue;
                    grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue) && grandTotalValue.equals(Double.valueOf(0)) ? null : grandTotalValue;
                }
            }

            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();

            // Each alias gives one per-row value and one grand_total_ value. Aliases containing
            // itemBillCount are read as integers and the rest as rounded doubles; missing values
            // become zero, not null.
            var billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;

                    Object columnValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());

                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }

            // A null BILLCOUNT becomes the string -1. Item costs are read only with a type filter,
            // because those columns exist only then, and DISCOUNTEDCOST equal to zero becomes
            // null. month is null exactly when queryBuilder's monthly flag is false, since MONTH
            // is then absent from the outer select.
            return BarChartReportEntity.builder()
                    .userId(resultSet.getInt("USERID"))
                    .userName(resultSet.getString("FIRSTNAME"))
                    .billCount(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                    .billCost(resultSet.getObject("BILLCOST") == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint())))
                    .itemCost(request.getHasTypeFilter() ? resultSet.getObject("ITEMBILLCOST") == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .itemDiscountedCost(request.getHasTypeFilter() ? resultSet.getObject("ITEMDISCOUNTEDCOST") != null && !resultSet.getObject("ITEMDISCOUNTEDCOST").equals(Double.valueOf(0)) ? Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null : null)
                    .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint())))
                    .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") != null && !resultSet.getObject("DISCOUNTEDCOST").equals(Double.valueOf(0)) ? Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null).optional2(numOptionalColumns >= 2 ? optionalValues[1] : null).optional3(numOptionalColumns >= 3 ? optionalValues[2] : null).optional4(numOptionalColumns >= 4 ? optionalValues[3] : null).optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                    .dynamicValues(dynamicValues)
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .year(resultSet.getInt("YEAR")).month(request.getDateType() > 7 && (!isRelativeType || finalMinDiff > 527041) && monthDiff != 12 ? null : resultSet.getShort("MONTH"))
                    .build();
        });
    }

    /**
     * Concatenates the two-step batch. Appends run in SQL text order, so each fragment must close
     * what the earlier ones opened. The custom-column and item-type pieces are built first because
     * each is placed at several levels.
     */
    private StringBuilder queryBuilder(final BillListReportRequest request, Long minDiff, boolean isRelativeType, int monthDiff) {
        BillReportsFilter filter = new BillReportsFilter();
        var query = new StringBuilder();
        boolean isCustomDateColumn = Objects.nonNull(request.getCustomDateColumn());
        boolean customColumnWithCustomDate = Objects.nonNull(request.getCustomDateColumn()) && Objects.nonNull(request.getCustomFormulas());

        // tempSort is the key for both ORDER BY choices. It is the custom date column name if one
        // is given; otherwise it is the sort field with minus signs removed, so '-billCount'
        // becomes 'billCount'.
        String tempSort;
        if (Objects.nonNull(request.getCustomDateColumn())) {
            tempSort = request.getCustomDateColumn();
        } else {
            tempSort = request.getSort().strip().replace("-", "");
        }

        // item columns only exist with a type filter, so fall back to the default ordering
        boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost") || request.getSort().strip().replace("-", "").equals("itemDiscountedCost");
        // 'organization' matches no case in sort or sortTotal, so it ends at the bill cost default
        // unless a custom column or alias has that name. This override applies even when a custom
        // date column was chosen.
        if (isItemOrder && !request.getHasTypeFilter())
            tempSort = "organization";

        // monthly decides whether MONTH is selected and grouped. It is true for date types up to
        // 7, relative ranges with minDiff up to 527041, or a span of 12 months. Date type 9 with a
        // non-relative range and monthDiff 6 gives yearly rows only.
        boolean monthly = request.getDateType() <= 7 || (isRelativeType && minDiff <= 527041) || monthDiff == 12;

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customTop5TotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        // Each definition feeds three of these builders. The formula with its placeholder name
        // goes into the inner wrapper, a SUM per name into the ranking, and a SUM OVER USERID
        // named GRANDTOTAL plus the name into the final select, which getPersonBar reads back.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());

                customTop5TotalColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append(") ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append(") OVER (PARTITION BY USERID) ").append("GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
        StringBuilder billItemTypeFilterSum = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        var billItemTypeFilter = request.getBillItemTypeFilter();

        // Loops over the innerSelect indices and reads aliases and aggregations at the same index,
        // so both lists must be at least that long. The aggregations feed three levels: window
        // sums per GSMNO and date, plain group sums, and per-user grand totals prefixed
        // grand_total_.
        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                billItemTypeFilterSumPartitionByOrgDate.append(", ").append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY GSMNO, BILLDATE) ").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterSum.append(", ").append(billItemTypeFilter.getAggregations().get(idx)).append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY USERID) ").append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
            }
        }

        // First step: the ranking query that fills #billReportGraph. Custom sums and formulas are
        // left out under the same rule that getPersonBar uses when reading them.
        query
                .append(request.getHasTypeFilter() ? startTop5SelectorItem : startTop5Selector)
                .append(billItemTypeFilterSum)
                .append(!customColumnWithCustomDate && request.isHasCustomColumnDefinitions() ?
                        customTop5TotalColumnNames : "")
                .append(startOptionalColumnSelector)
                .append(!customColumnWithCustomDate && request.isHasCustomColumnDefinitions() ?
                        customColumnFormulasAndNames : "")
                .append(startTop5InnerSelector)
                .append(request.getHasTypeFilter() ? itemsBillCostAndDiff : linesBillCostAndDiff)
                .append(billItemTypeFilterInnerColumns)
                .append(fromTablesBegin)
                .append(filter.getLinesWhereClause(request))
                .append(joinRemainingTables);

        if (request.getHasTypeFilter())
            query.append(joinBillItems);

        // The unit min/max filter is placed after B and filters its rows before they are summed
        // per GSMNO. The Bar variant is used when a custom date column is set.
        query
                .append(filter.getWhereClause(request))
                .append(groupByTop5A)
                .append(linesBillCostGroupBy)
                .append(closeGroupByTop5A)
                .append(isCustomDateColumn ? BillReportsUtility.unitMinMaxValueFilterWhereClauseBar(request, true, false) : BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false))
                .append(groupByTop5B)
                .append(orderBy);

        // The ranking column must exist in the first-step select list, or TOP 5 cannot order by
        // it.
        sort(request, query, tempSort);

        query.append(closeTop5Queries);

        // Second step: reads the same Lines data again, relabels numbers outside the temp table as
        // Other, then sums per user and period with grand totals. MONTH is added at each level
        // only when monthly is true.
        query
                .append(request.getHasTypeFilter() ? selectQueryBeginItem : selectQueryBegin)
                .append(billItemTypeFilterGrandTotal)
                .append(!customColumnWithCustomDate && request.isHasCustomColumnDefinitions() ?
                        customGrandTotalColumnNames : "")
                .append(startOptionalColumnSelector)
                .append(!customColumnWithCustomDate && request.isHasCustomColumnDefinitions() ?
                        customColumnFormulasAndNames : "")
                .append(request.getHasTypeFilter() ? selectMidQueryBeginItem : selectMidQueryBegin)
                .append(monthly ? month : "")
                .append(billItemTypeFilterSum)
                .append(request.getHasTypeFilter() ? selectQueryWithOtherItem : selectQueryWithOther)
                .append(monthly ? month : "")
                .append(billItemTypeFilterColumns)
                .append(request.getHasTypeFilter() ? selectQueryOrgPartitionedItem : selectQueryOrgPartitioned)
                .append(monthly ? month : "")
                .append(billItemTypeFilterSumPartitionByOrgDate)
                .append(innerSelect)
                .append(billItemTypeFilterInnerColumns)
                .append(request.getHasTypeFilter() ? itemsBillCost : linesBillCost)
                .append(monthDatePart)
                .append(fromTablesBegin)
                .append(filter.getLinesWhereClause(request))
                .append(joinRemainingTables);

        if (request.getHasTypeFilter())
            query.append(joinBillItems);

        // The min/max filter lands in different places here. With a custom date column, it filters
        // per-GSMNO month rows before the Other relabel. Otherwise it comes after C and filters
        // relabeled rows before the per-user grouping.
        query
                .append(filter.getWhereClause(request))
                .append(commonGroupBy1)
                .append(linesBillCostGroupBy)
                .append(closeGroupByTop5A)
                .append(isCustomDateColumn ? BillReportsUtility.unitMinMaxValueFilterWhereClauseBar(request, true, false) : "")
                .append(closeGroupBy1)
                .append(isCustomDateColumn ? "" : BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false))
                .append(commonGroupBy2)
                .append(monthly ? month : "")
                .append(closeQuery)
                .append(orderBy);

        // The final order uses grand totals, so users are ranked by their overall figure rather
        // than by a single period.
        sortTotal(request, query, tempSort);

        // Logs the full SQL text at debug level.
        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Appends the first-step ORDER BY for tempSort; 'calculatedCost' ranks by DISCOUNTEDCOST. Any
     * other key is tried as optional1 to optional5, which count only if a custom column definition
     * uses that placeholder name, and then as an item-type alias. Anything still unmatched,
     * 'billCost' included, ranks by BILLCOST.
     */
    private void sort(final BillListReportRequest request, final StringBuilder result, final String tempSort) {
        switch (tempSort) {
            case "billCount":
                result.append(billCountColumnOrder);
                break;
            case "calculatedCost":
                result.append(discountedCostColumnOrder);
                break;
            case "calculatedDiff":
                result.append(calculatedDiffColumnOrder);
                break;
            case "itemCost":
                result.append(itemCostColumnOrder);
                break;
            case "itemDiscountedCost":
                result.append(itemDiscountedCostColumnOrder);
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    // An optional key without a matching definition falls through to the alias
                    // check and then to BILLCOST.
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append("optional1").append(" DESC ");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append("optional2").append(" DESC ");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append("optional3").append(" DESC ");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append("optional4").append(" DESC ");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append("optional5").append(" DESC ");
                    } else if (request.getBillItemTypeFilter() != null) {
                        var billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        // Aliases are compared exactly and the first match wins. It orders by the
                        // alias column itself, which the first step summed under that name.
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(alias).append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        result.append(!isSet ? billCostColumnOrder : "");
                    } else result.append(billCostColumnOrder);
                } else if (request.getBillItemTypeFilter() != null) {
                    var billItemTypeFilter = request.getBillItemTypeFilter();
                    boolean isSet = false;
                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(tempSort)) {
                            result.append(alias).append(" DESC");
                            isSet = true;
                            break;
                        }
                    }
                    result.append(!isSet ? billCostColumnOrder : "");
                } else result.append(billCostColumnOrder);
                break;
        }
    }

    /**
     * Mirrors sort for the final select, but uses the GRANDTOTAL columns and the grand_total_
     * alias columns. Optional keys still order by the per-row optional column, not by its grand
     * total.
     */
    private void sortTotal(final BillListReportRequest request, final StringBuilder result, final String tempSort) {
        switch (tempSort) {
            case "billCount":
                result.append(totalBillCountColumnOrder);
                break;
            case "calculatedCost":
                result.append(totalDiscountedCostColumnOrder);
                break;
            case "calculatedDiff":
                result.append(totalCalculatedDiffColumnOrder);
                break;
            case "itemCost":
                result.append(totalItemBillCostColumnOrder);
                break;
            case "itemDiscountedCost":
                result.append(totalDiscountedItemBillCostColumnOrder);
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append("optional1").append(" DESC ");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append("optional2").append(" DESC ");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append("optional3").append(" DESC ");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append("optional4").append(" DESC ");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append("optional5").append(" DESC ");
                    } else if (request.getBillItemTypeFilter() != null) {
                        var billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                // The prefix matches the name that billItemTypeFilterGrandTotal
                                // gave this alias in queryBuilder.
                                result.append("grand_total_").append(alias).append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        result.append(!isSet ? totalBillCostColumnOrder : "");
                    } else result.append(totalBillCostColumnOrder);
                } else if (request.getBillItemTypeFilter() != null) {
                    var billItemTypeFilter = request.getBillItemTypeFilter();
                    boolean isSet = false;
                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(tempSort)) {
                            result.append("grand_total_").append(alias).append(" DESC");
                            isSet = true;
                            break;
                        }
                    }
                    result.append(!isSet ? totalBillCostColumnOrder : "");
                } else result.append(totalBillCostColumnOrder);
                break;
        }
    }

    /**
     * Reads a dynamic alias column. dataType 'd' returns the value rounded through Formatter as a
     * Double, and any other dataType returns an int. A null column becomes 0.0 or 0 instead of
     * null, so dynamic values always carry a number.
     */
    private Object getFormattedValue(ResultSet resultSet, String columnName, String dataType, Integer decimalPlaces) throws SQLException {
        Object value = resultSet.getObject(columnName);
        if (value == null) {
            if (dataType.equals("d")) {
                return 0.0;
            }
            return 0;
        }
        if (dataType.equals("d")) {
            return Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnName)), decimalPlaces));
        }
        return resultSet.getInt(columnName);
    }
}
