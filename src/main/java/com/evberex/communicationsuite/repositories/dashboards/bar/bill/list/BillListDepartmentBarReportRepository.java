/*
 * Builds and runs one SQL Server batch that feeds a department bar chart of bill costs.
 * queryBuilder joins the fixed SQL fragments held in the fields with text from the request, the
 * filter and the custom columns. The batch first fills the temp table #billReportGraph with the
 * five leading department ids. It then totals all lines per department and year (and month when
 * the range is monthly), folds every other department into one -1 'Other' bucket and adds
 * per-department grand totals through window sums. getDepartmentBar runs that text and maps each
 * row to a BarChartReportEntity, rounding numbers to the requested digits.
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
import org.springframework.util.StringUtils;

/**
 * queryBuilder only reads the fragments and appends them into a fresh builder on each call, so one
 * instance serves every request. Each fragment opens or closes nested derived tables, so the
 * fragments must stay in the order queryBuilder appends them.
 */
@Repository
@AllArgsConstructor
public class BillListDepartmentBarReportRepository implements LoggerSupport {
    /**
     * Supplies getMonthDiff and minDfiff, whose results decide whether rows are split by month.
     */
    private DateTimeUtility dateTimeUtility;

    /**
     * Opens the top-5 half. It drops any #billReportGraph left in the session so SELECT INTO can
     * create the table again, then opens the DEPARTMENTID-only wrapper and the TOP 5 select. A
     * null DEPARTMENTID becomes COMPANYID + CHECKSUM(DEPARTMENTNAME), so each company's lines
     * without a department rank as their own department.
     */
    private final StringBuilder startTop5Selector = new StringBuilder("IF OBJECT_ID(N'tempdb..#billReportGraph') IS NOT NULL " +
            "    BEGIN  DROP TABLE #billReportGraph " +
            "    END  select * into #billReportGraph from (SELECT DEPARTMENTID " +
            "      FROM (SELECT DISTINCT TOP 5 " +
            "    DEPARTMENTNAME,DEPARTMENTCODE, " +
            "    CASE WHEN DEPARTMENTID IS NULL THEN COMPANYID + CHECKSUM(DEPARTMENTNAME) ELSE DEPARTMENTID END AS DEPARTMENTID, " +
            "    SUM(BILLCOST)           BILLCOST, " +
            "    SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "    SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "    SUM(BILLCOUNT) BILLCOUNT ");

    /**
     * Same as startTop5Selector plus item cost sums. It is used only when the request has a type
     * filter, because ITEMBILLCOST and ITEMDISCOUNTEDCOST exist only after BillItems is joined.
     */
    private final StringBuilder startTop5SelectorItem = new StringBuilder("IF OBJECT_ID(N'tempdb..#billReportGraph') IS NOT NULL " +
            "    BEGIN  DROP TABLE #billReportGraph " +
            "    END  select * into #billReportGraph from (SELECT DEPARTMENTID " +
            "      FROM (SELECT DISTINCT TOP 5 " +
            "    DEPARTMENTNAME,DEPARTMENTCODE, " +
            "    CASE WHEN DEPARTMENTID IS NULL THEN COMPANYID + CHECKSUM(DEPARTMENTNAME) ELSE DEPARTMENTID END AS DEPARTMENTID, " +
            "    SUM(BILLCOST)           BILLCOST, " +
            "    SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "    SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "    SUM(ITEMBILLCOST)           ITEMBILLCOST, " +
            "    SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
            "    SUM(BILLCOUNT) BILLCOUNT ");

    /**
     * Opens a SELECT * layer so custom column formulas can be computed over the inner columns
     * before they are summed; both halves use it.
     */
    private final StringBuilder startOptionalColumnSelector = new StringBuilder(" FROM (SELECT * ");

    /**
     * Per-line select of the first half. A null department, or one named 'Tanımsız', is shown as
     * the company name followed by a fixed suffix, so lines without a department group under their
     * company.
     */
    private final StringBuilder startTop5InnerSelector =
            new StringBuilder(" FROM (SELECT  L.DEPARTMENTID, " +
                    " L.COMPANYID, " +
                    " CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME END AS DEPARTMENTNAME,DEPARTMENTCODE, " +
                    " BILLCOUNT  ");

    /**
     * With BillItems joined, each line repeats once per item. Grouping by L.ID folds these rows
     * back, so item costs are summed while the line's own cost is read once.
     */
    private final StringBuilder itemsBillCostAndDiff =
            new StringBuilder(", L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMBILLCOST, " +
                    " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, IIF(SUM(L.DISCOUNTEDCOST) IS NULL, NULL, SUM(L.COST) - " +
                    "SUM(L.DISCOUNTEDCOST)) AS CALCULATEDDIFF ");

    /**
     * Without items each line is one row, so the difference is taken per row. It stays null
     * whenever DISCOUNTEDCOST is null rather than becoming COST.
     */
    private final StringBuilder linesBillCostAndDiff =
            new StringBuilder(", L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST, " +
                    "IIF(L.DISCOUNTEDCOST IS NULL, NULL, L.COST - L.DISCOUNTEDCOST) AS CALCULATEDDIFF");

    /**
     * Groups the joined rows back to one row per line (L.ID). linesBillCostGroupBy is appended
     * after it so that L.COST and L.DISCOUNTEDCOST may be selected without an aggregate.
     */
    private final StringBuilder groupByTop5A = new StringBuilder("   GROUP BY L.ID, L.DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, BILLCOUNT, L.COMPANYID" +
            ", COMPANYNAME ");

    private final StringBuilder linesBillCostGroupBy = new StringBuilder(", L.COST, L.DISCOUNTEDCOST ");

    /**
     * Closes the per-line select (A) and the custom-column layer (B); the unit filter and
     * groupByTop5B that follow work on the B rows.
     */
    private final StringBuilder closeGroupByTop5A = new StringBuilder(" ) A ) B ");

    /**
     * Closes the BILLCOUNT subquery opened by fromTablesBegin and attaches department and company
     * names. The LEFT JOINs keep lines that have no matching department or company.
     */
    private final StringBuilder joinRemainingTables =
            new StringBuilder(" ) T1   ON L.ID = T1.ID    LEFT JOIN Department D on D.DEPARTMENTID = L.DEPARTMENTID    LEFT JOIN Company C on C.COMPANYID = L.COMPANYID ");

    private final StringBuilder groupByTop5B = new StringBuilder("  GROUP BY DEPARTMENTID, DEPARTMENTNAME, COMPANYID,DEPARTMENTCODE ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Closes the TOP 5 select (C) and the DEPARTMENTID wrapper (D), which ends the SELECT INTO.
     * The second half follows in the same batch and reads the temp table.
     */
    private final StringBuilder closeTop5Queries = new StringBuilder(" ) C) D ");

    /**
     * Outer select of the second half. Window sums partitioned only by DEPARTMENTID repeat a
     * department's total over the whole range on each of its year or month rows. For example, rows
     * with cost 10 and 20 both carry GRANDTOTALBILLCOST 30, which the final ORDER BY uses.
     */
    private final StringBuilder selectQueryBegin =
            new StringBuilder(" SELECT *, SUM(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID)        GRANDTOTALBILLCOUNT, " +
                    "SUM(BILLCOST)   OVER (PARTITION BY DEPARTMENTID)       GRANDTOTALBILLCOST, SUM(DISCOUNTEDCOST) OVER " +
                    "(PARTITION BY DEPARTMENTID) GRANDTOTALDISCOUNTEDCOST, " +
                    "SUM(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID) GRANDTOTALCALCULATEDDIFF ");

    /**
     * Groups the bucketed rows by department and YEAR. queryBuilder appends MONTH here, and after
     * commonGroupBy2, only for monthly ranges.
     */
    private final StringBuilder selectMidQueryBegin = new StringBuilder(" FROM(SELECT  DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, SUM(BILLCOUNT)         BILLCOUNT, " +
            "SUM(BILLCOST)          BILLCOST, SUM(DISCOUNTEDCOST) AS DISCOUNTEDCOST, SUM(CALCULATEDDIFF) AS CALCULATEDDIFF, YEAR ");

    private final StringBuilder selectQueryBeginItem =
            new StringBuilder(" SELECT *, SUM(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID)        GRANDTOTALBILLCOUNT, " +
                    "SUM(BILLCOST)   OVER (PARTITION BY DEPARTMENTID)       GRANDTOTALBILLCOST, SUM(DISCOUNTEDCOST) OVER " +
                    "(PARTITION BY DEPARTMENTID) GRANDTOTALDISCOUNTEDCOST, " +
                    "SUM(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID) GRANDTOTALCALCULATEDDIFF, SUM(ITEMBILLCOST)   OVER (PARTITION BY DEPARTMENTID)       GRANDTOTALITEMBILLCOST," +
                    " SUM(ITEMDISCOUNTEDCOST) OVER " +
                    "(PARTITION BY DEPARTMENTID) GRANDTOTALITEMDISCOUNTEDCOST ");

    private final StringBuilder selectMidQueryBeginItem = new StringBuilder(" FROM(SELECT  DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, SUM(BILLCOUNT)         BILLCOUNT, " +
            "SUM(BILLCOST)          BILLCOST, SUM(DISCOUNTEDCOST) AS DISCOUNTEDCOST, SUM(ITEMBILLCOST)          ITEMBILLCOST," +
            " SUM(ITEMDISCOUNTEDCOST) AS ITEMDISCOUNTEDCOST, SUM(CALCULATEDDIFF) AS CALCULATEDDIFF, YEAR ");

    private final StringBuilder month = new StringBuilder(", MONTH ");

    /**
     * Always derived in the innermost select. The outer layers pass MONTH on only when monthly, so
     * the final result has a MONTH column only then.
     */
    private final StringBuilder monthDatePart = new StringBuilder(", DATEPART(mm, BILLDATE) AS MONTH ");

    /**
     * Puts every department not found in #billReportGraph into id -1 named 'Other'. It recomputes
     * the difference from the summed costs, and the difference is null when DISCOUNTEDCOST is
     * null.
     */
    private final StringBuilder selectQueryWithOther =
            new StringBuilder(" FROM (SELECT  CASE WHEN DEPARTMENTID IN (select DEPARTMENTID FROM #billReportGraph) THEN DEPARTMENTID ELSE -1 END        AS DEPARTMENTID, CASE " +
                    "    WHEN DEPARTMENTID IN (select DEPARTMENTID FROM #billReportGraph) THEN DEPARTMENTNAME " +
                    "    ELSE 'Other' END                                                                              AS DEPARTMENTNAME,DEPARTMENTCODE, BILLCOUNT, " +
                    "BILLCOST, DISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)                                      AS CALCULATEDDIFF, YEAR ");

    private final StringBuilder selectQueryWithOtherItem =
            new StringBuilder(" FROM (SELECT  CASE WHEN DEPARTMENTID IN (select DEPARTMENTID FROM #billReportGraph) THEN DEPARTMENTID ELSE -1 END        AS DEPARTMENTID, CASE " +
                    "    WHEN DEPARTMENTID IN (select DEPARTMENTID FROM #billReportGraph) THEN DEPARTMENTNAME " +
                    "    ELSE 'Other' END                                                                              AS DEPARTMENTNAME,DEPARTMENTCODE, BILLCOUNT, " +
                    "BILLCOST, DISCOUNTEDCOST, ITEMBILLCOST, ITEMDISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)                                      AS CALCULATEDDIFF, YEAR ");

    /**
     * DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) moves every bill date to day 1 of its month; a
     * date on day 17, for example, moves back 16 days. Costs are window-summed per department,
     * company and BILLDATE, and DISTINCT collapses the identical rows this leaves.
     */
    private final StringBuilder selectQueryOrgPartitioned =
            new StringBuilder(" FROM (SELECT DISTINCT DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS               " +
                    " BILLDATE,  DEPARTMENTNAME,DEPARTMENTCODE,  CASE WHEN DEPARTMENTID IS NULL THEN COMPANYID + CHECKSUM(DEPARTMENTNAME) " +
                    "ELSE DEPARTMENTID END AS DEPARTMENTID,  SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE)           BILLCOST, " +
                    " SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,  COMPANYID, BILLDATE) DISCOUNTEDCOST,  BILLCOUNT,  YEAR ");

    private final StringBuilder selectQueryOrgPartitionedItem =
            new StringBuilder(" FROM (SELECT DISTINCT DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS               " +
                    " BILLDATE,  DEPARTMENTNAME,DEPARTMENTCODE,  CASE WHEN DEPARTMENTID IS NULL THEN COMPANYID + CHECKSUM(DEPARTMENTNAME) " +
                    "ELSE DEPARTMENTID END AS DEPARTMENTID,  SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE)           BILLCOST, " +
                    " SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,  COMPANYID, BILLDATE) DISCOUNTEDCOST,  SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID," +
                    "COMPANYID, BILLDATE)           ITEMBILLCOST, " +
                    " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE) ITEMDISCOUNTEDCOST,  BILLCOUNT,  YEAR ");

    /**
     * Second-half counterpart of itemsBillCostAndDiff without the difference, which
     * selectQueryWithOther computes from the sums.
     */
    private final StringBuilder itemsBillCost = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST  ");

    private final StringBuilder linesBillCost = new StringBuilder(", L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST ");

    /**
     * Innermost per-line select of the second half. It labels departments the same way as
     * startTop5InnerSelector, so the names and the CHECKSUM-based ids derived from them match
     * between the halves.
     */
    private final StringBuilder innerSelect =
            new StringBuilder(" FROM (SELECT BILLDATE, L.DEPARTMENTID, L.COMPANYID,  CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME END AS DEPARTMENTNAME,DEPARTMENTCODE, " +
                    "BILLCOUNT, DATEPART(yy, BILLDATE) AS YEAR ");

    /**
     * Counts lines per department, company and BILLDATE in a window and joins that count back to
     * each line by ID as BILLCOUNT. The lines WHERE clause is appended inside this subquery, so
     * only filtered lines are counted.
     */
    private final StringBuilder fromTablesBegin =
            new StringBuilder(" FROM Lines L WITH (NOLOCK)  LEFT JOIN (SELECT ID, COUNT(*) OVER (PARTITION BY " +
                    "DEPARTMENTID, COMPANYID, BILLDATE) AS BILLCOUNT FROM Lines L WITH (NOLOCK) ");

    /**
     * Appended only with a type filter. It multiplies each line by its items, and the L.ID
     * grouping then folds them back.
     */
    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID    LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");

    private final StringBuilder commonGroupBy1 = new StringBuilder("  GROUP BY L.ID, BILLDATE, LINETYPE, L.DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, BILLCOUNT, L.COMPANYID" +
            ", COMPANYNAME ");

    /**
     * Closes the innermost select (A), the month-start select (B) and the Other-bucketing select
     * (C).
     */
    private final StringBuilder closeGroupBy1 = new StringBuilder(" ) A) B) C ");

    private final StringBuilder commonGroupBy2 = new StringBuilder("GROUP BY DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, YEAR ");

    /**
     * Closes the grouping select (D) and the custom-column layer (E), so the outer window select
     * can end with ORDER BY.
     */
    private final StringBuilder closeQuery = new StringBuilder(" ) D ) E ");

    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Computes the two range measures, builds the SQL, runs it with no named parameters (every
     * value is already in the text) and maps each row. Each row is one top department, or the
     * Other bucket, for one year or month.
     */
    public List<BarChartReportEntity> getDepartmentBar(BillListReportRequest request) {
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        int monthDiff = this.dateTimeUtility.getMonthDiff(request);
        Long minDiff = 0L;
        // minDiff stays 0 for non-relative types; the monthly tests in this class pair it with the
        // relative check, so its value only matters for relative types.
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }
        StringBuilder query = queryBuilder(request, minDiff, isRelativeType, monthDiff);

        // Copied into an effectively final local so the row mapper lambda can read it.
        Long finalMinDiff = minDiff;
        return jdbcTemplate.query(query.toString(), new MapSqlParameterSource(), (resultSet, i) -> {
            String name = resultSet.getObject("DEPARTMENTNAME") == null ? null : resultSet.getString("DEPARTMENTNAME");
            // The code is appended in parentheses; for example, name Sales with code S1 gives
            // Sales (S1). A null name stays null even when a code exists.
            if (!StringUtils.isEmpty(resultSet.getString("DEPARTMENTCODE"))) {
                name = name != null ? name.concat(" (").concat(resultSet.getString("DEPARTMENTCODE")).concat(")") : null;
            }
            Double[] optionalValues = {};
            Double[] grandTotalOptionalValues = {};
            int numOptionalColumns = 0;

            if (request.isHasCustomColumnDefinitions()) {
                // At most five custom columns map to optional1 to optional5. Further definitions
                // are still selected by the query but are ignored here.
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                optionalValues = new Double[numOptionalColumns];
                grandTotalOptionalValues = new Double[numOptionalColumns];

                for (int j = 0; j < numOptionalColumns; j++) {
                    String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    Double cValue = resultSet.getObject(columnPlaceholderName) == null ? null
                            : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint()));
                    Double grandTotalValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint()));

                    // A value that is zero after rounding to the requested digits is reported as
                    // null, the same as a missing one.
                    optionalValues[j] = Objects.nonNull(cValue) && cValue.equals(0d) ? null : cValue;
                    grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue) && grandTotalValue.equals(0d) ? null : grandTotalValue;
                }
            }

            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            // Each alias becomes a key in dynamicValues, and grand_total_ plus the alias becomes a
            // key in grandTotalDynamicValues. These keys match the column names that
            // billItemTypeFilterGrandTotal writes.
            if (billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;

                    // Aliases containing itemBillCount are read as integers; all others are read
                    // as doubles rounded to the request's digits.
                    Object columnValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }

            // A null BILLCOUNT falls back to the string -1. Item costs are read only with a type
            // filter, because only then do those columns exist. A zero DISCOUNTEDCOST or
            // ITEMDISCOUNTEDCOST becomes null. MONTH is read only under the exact negation of
            // queryBuilder's monthly flag, since the column is absent otherwise.
            return BarChartReportEntity.builder()
                    .departmentId(resultSet.getInt("DEPARTMENTID"))
                    .departmentName(name)
                    .billCount(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                    .billCost(resultSet.getObject("BILLCOST") == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint())))
                    .itemCost(request.getHasTypeFilter() ? resultSet.getObject("ITEMBILLCOST") == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .itemDiscountedCost(request.getHasTypeFilter() ? (resultSet.getObject("ITEMDISCOUNTEDCOST") == null || resultSet.getObject("ITEMDISCOUNTEDCOST").equals(0d) ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))) : null)
                    .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint())))
                    .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null || resultSet.getObject("DISCOUNTEDCOST").equals(0d) ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())))
                    .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                    .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                    .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                    .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                    .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                    .dynamicValues(dynamicValues)
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .year(resultSet.getInt("YEAR"))
                    .month((request.getDateType() > 7 && (!isRelativeType || finalMinDiff > 527041L) && monthDiff != 12) ? null : resultSet.getShort("MONTH"))
                    .build();
        });
    }

    /**
     * Assembles the batch in two halves that repeat the same joins and WHERE clauses, so the top-5
     * ranking and the chart rows see the same lines. Text from the request, the filter and
     * BillReportsUtility is placed between the field fragments. Each parenthesis opened in one
     * fragment is closed by a later one, so inserting or moving a piece must keep that pairing.
     */
    private StringBuilder queryBuilder(BillListReportRequest request,
                                       Long minDiff,
                                       boolean isRelativeType,
                                       int monthDiff) {

        var filter = new BillReportsFilter();
        StringBuilder result = new StringBuilder();

        // Strips whitespace, then removes every hyphen, so sorts of -cost and cost give the same
        // tempSort; sort always orders descending.
        String tempSort = request.getSort().strip().replace("-", "");
        // True for date types up to 7, for relative ranges whose minDiff is at most 527041, or
        // when monthDiff is 12. It decides whether MONTH is carried through the outer layers and
        // grouped on, and getDepartmentBar's month rule is its negation, so the two must change
        // together.
        boolean monthly = request.getDateType() <= 7 || (isRelativeType && minDiff <= 527041L) || monthDiff == 12;

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customTop5TotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Each definition adds its formula aliased to its placeholder for the SELECT * layers, a
        // SUM under the same name for the top-5 select, and a department window SUM named
        // GRANDTOTAL plus the placeholder. sort and the mapper read those names back.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customTop5TotalColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append(") OVER " +
                                "(PARTITION BY DEPARTMENTID) ")
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
        StringBuilder billItemTypeFilterSum = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();

        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        // The loop runs over getInnerSelect and reads aliases and aggregations at the same
        // position, so the lists must line up and the other two must be at least as long. For
        // example, alias a with aggregation g adds ", g OVER (PARTITION BY DEPARTMENTID)
        // grand_total_a" to the grand-total text.
        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ")
                        .append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterInnerColumns.append(", ")
                        .append(billItemTypeFilter.getInnerSelect().get(idx));
                billItemTypeFilterSumPartitionByOrgDate.append(", ")
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE) ")
                        .append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterSum.append(", ")
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterGrandTotal.append(", ")
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY DEPARTMENTID) ")
                        .append("grand_total_")
                        .append(billItemTypeFilter.getAliases().get(idx));
            }

        }

        // First half: the ranking columns and custom sums, with the per-line select nested inside
        // them. It ends in the BILLCOUNT subquery with the lines WHERE clause, followed by the
        // department and company joins.
        result.append(request.getHasTypeFilter() ? startTop5SelectorItem : startTop5Selector)
                .append(billItemTypeFilterSum)
                .append(request.isHasCustomColumnDefinitions() ? customTop5TotalColumnNames : "")
                .append(startOptionalColumnSelector)
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndNames : "")
                .append(startTop5InnerSelector)
                .append(request.getHasTypeFilter() ? itemsBillCostAndDiff : linesBillCostAndDiff)
                .append(billItemTypeFilterInnerColumns)
                .append(fromTablesBegin)
                .append(filter.getLinesWhereClause(request))
                .append(joinRemainingTables);

        if (request.getHasTypeFilter()) {
            result.append(joinBillItems);
        }
        // The ORDER BY is left open here so sort can name the ranking column. For example, sort
        // billCount adds BILLCOUNT DESC, and TOP 5 keeps the five departments with the most bills.
        result.append(filter.getWhereClause(request))
                .append(groupByTop5A)
                .append(linesBillCostGroupBy)
                .append(closeGroupByTop5A)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false))
                .append(groupByTop5B)
                .append(orderBy);

        sort(request, result, tempSort, false); //orderBy

        // Second half, from the outer window select inward. Each layer adds MONTH when monthly and
        // its share of the type-filter columns, down to the per-line select that derives YEAR and
        // MONTH from BILLDATE.
        result.append(closeTop5Queries).append(request.getHasTypeFilter() ? selectQueryBeginItem : selectQueryBegin)
                .append(billItemTypeFilterGrandTotal)
                .append(request.isHasCustomColumnDefinitions() ? customGrandTotalColumnNames : "")
                .append(startOptionalColumnSelector)
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndNames : "")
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
        if (request.getHasTypeFilter()) {
            result.append(joinBillItems);
        }
        // Grouping by YEAR, and by MONTH when monthly, gives one row per bucket and period. The
        // final ORDER BY is again left open for sort.
        result.append(filter.getWhereClause(request))
                .append(commonGroupBy1)
                .append(linesBillCostGroupBy)
                .append(closeGroupBy1)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false))
                .append(commonGroupBy2)
                .append(monthly ? month : "")
                .append(closeQuery)
                .append(orderBy);
        // This pass prefixes GRANDTOTAL, so the chart orders departments by their total over the
        // range, for example GRANDTOTALBILLCOST DESC.
        sort(request, result, tempSort, true);

        getLogger().debug("QUERY:: " + result);
        return result;
    }

    /**
     * Appends the ORDER BY column for one half. isGrandTotal prefixes GRANDTOTAL, so the same
     * tempSort names either the top-5 column or its window total. Cost, calculated cost and
     * calculated difference all rank by bill cost, and unknown values fall back to BILLCOST DESC.
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort, boolean isGrandTotal) {
        result.append(isGrandTotal ? "GRANDTOTAL" : "");
        switch (tempSort) {
            case "billCount" ->
                    result.append("BILLCOUNT ").append("DESC");
            case "cost", "calculatedCost", "calculatedDiff" ->
                    result.append("BILLCOST ").append("DESC");
            // ITEMBILLCOST and GRANDTOTALITEMBILLCOST exist only in the type-filter fragments, so
            // without a type filter these sorts use bill cost.
            case "itemCost", "itemDiscountedCost" -> {
                if (request.getHasTypeFilter()) {
                    result.append("ITEMBILLCOST ").append("DESC");
                } else {
                    result.append("BILLCOST ").append("DESC");
                }
            }
            default -> {
                // An optionalN sort is used only when some definition really has that placeholder.
                // Otherwise the request falls through to the type-filter aliases, and then to bill
                // cost.
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append("optional1").append(" DESC ");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append("optional2").append(" DESC ");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append("optional3").append(" DESC ");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append("optional4").append(" DESC ");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append("optional5").append(" DESC ");
                    } else if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                // Type-filter grand totals are named grand_total_ plus the alias,
                                // not GRANDTOTAL. In the grand-total pass, the GRANDTOTAL just
                                // appended (10 characters) is therefore swapped; alias x, for
                                // example, gives grand_total_x DESC.
                                int idx = result.lastIndexOf("GRANDTOTAL");
                                if (idx != -1) {
                                    result.replace(idx, idx + 10, "grand_total_");
                                }
                                result.append(alias).append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        // If no alias matched, any prefix already appended stays, and BILLCOST
                        // DESC completes it, giving GRANDTOTALBILLCOST DESC in the second pass.
                        result.append(!isSet ? "BILLCOST DESC" : "");
                    } else {
                        result.append("BILLCOST DESC");
                    }
                } else {
                    // Same alias lookup as the custom-column branch, for requests without custom
                    // columns.
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                int idx = result.lastIndexOf("GRANDTOTAL");
                                if (idx != -1) {
                                    result.replace(idx, idx + 10, "grand_total_");
                                }
                                result.append(alias).append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        result.append(!isSet ? "BILLCOST DESC" : "");
                    } else {
                        result.append("BILLCOST DESC");
                    }
                }
            }
        }
    }

    /**
     * Returns 0.0 or 0 for SQL NULL instead of null, so dynamic values always hold a number.
     * dataType d rounds through Formatter; any other dataType reads an int.
     */
    private Object getFormattedValue(ResultSet resultSet, String columnName, String dataType, Integer decimalPlaces) throws SQLException {
        Object value = resultSet.getObject(columnName);
        if (value == null) {
            if (dataType.equals("d")) {
                return 0.0d;
            }
            return 0;
        }
        if (dataType.equals("d")) {
            return Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnName)), decimalPlaces));
        }
        return resultSet.getInt(columnName);
    }

}
