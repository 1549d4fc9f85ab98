/*
 * Builds and runs one dynamic T-SQL batch that reports bills per site, with one pivoted column per
 * month taken from the Dim_Date table. resolveDColumns must run first. It reads the ordered month
 * keys and their display labels from Dim_Date and stores both lists on the request. getBillList
 * then calls query(), which assembles the batch from the fixed fragment fields in a set order and
 * runs it once. Its row mapper reads each month column back by the stored keys. Date types 8 and 9
 * key months by calendar date; every other type keys them by how many months ago they fall from
 * today.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.list.site.date;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.site.date.IBillSiteListDateReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring repository whose only injected state is the JDBC template. The fragment fields are only
 * ever copied or appended into fresh local builders, so the shared instance can build several
 * queries without the fragments changing.
 */
@Repository
public class BillSiteListDateReportRepository implements IBillSiteListDateReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    public BillSiteListDateReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Opens an extra derived table, used only when custom column definitions exist, so custom
     * formulas can refer to the grouped per-site columns by name; closeSelectAll closes it.
     */
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");

    /**
     * Collects month labels as "MonthName Year" joined by ", " in Date order. Callers append the
     * Dim_Date WHERE clause straight after, so the fragment must end at FROM Dim_Date.
     */
    private final StringBuilder declareDisplayColumns = new StringBuilder(" DECLARE @displayColumns nvarchar(max); SELECT @displayColumns = CAST(STRING_AGG(CAST(CONCAT(MonthName, ' ', Year) AS NVARCHAR(MAX)), ', ') WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) FROM Dim_Date ");

    /**
     * Builds the bracketed PIVOT IN list from each Date rendered with CONVERT style 120. The order
     * by Date must match the raw list so pivot columns and labels line up.
     */
    private final StringBuilder declareQuotedColumns = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); SELECT @Columns = CAST(STRING_AGG(CAST(QUOTENAME(CONVERT(NVARCHAR, Date, 120)) AS NVARCHAR(MAX)), ', ')  WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) FROM Dim_Date ");

    private final StringBuilder declareQuotedColumnsMonthsAgo = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); DECLARE @currentDate DATE = GETDATE(); SELECT @Columns = STRING_AGG(CAST(QUOTENAME(CONVERT(NVARCHAR, DATEDIFF(MONTH, Date, @currentDate))) AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY Date) FROM Dim_Date ");

    /**
     * Same keys as the quoted list but without brackets. These are the names resolveDColumns
     * returns, the row mapper reads, and declareSums splits.
     */
    private final StringBuilder declareRawColumns = new StringBuilder(" DECLARE @rawColumns nvarchar(max); SELECT @rawColumns = CAST( STRING_AGG(CAST(CONVERT(NVARCHAR, Date, 120) AS NVARCHAR(MAX)), ', ') WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) FROM Dim_Date ");

    private final StringBuilder declareRawColumnsMonthsAgo = new StringBuilder(" DECLARE @rawColumns nvarchar(max); SELECT @rawColumns = STRING_AGG(CAST(CONVERT(NVARCHAR, DATEDIFF(MONTH, Date, @currentDate)) AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY Date) FROM Dim_Date ");

    /**
     * For every raw key k, builds "SUM([k]) OVER () AS [SUMk]", a total across all result rows per
     * month. The mapper reads these as "SUM" + key. The temp table is dropped first so the batch
     * can run again in the same session.
     */
    private final StringBuilder declareSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL DROP TABLE #aggColumnsBuilder CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); INSERT INTO #aggColumnsBuilder SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', '[SUM', RTRIM(LTRIM(value)), ']') FROM STRING_SPLIT(@rawColumns, ',') DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder) ");

    private final StringBuilder declareGroupedSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL DROP TABLE #groupAggColumnBuilder  CREATE TABLE #groupAggColumnBuilder(ColumnValue NVARCHAR(MAX));  INSERT INTO #groupAggColumnBuilder  SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY SITEID, COMPANYID) AS ', '[', RTRIM(LTRIM(value)), ']')  FROM STRING_SPLIT(@rawColumns, ',')  DECLARE @groupedSums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #groupAggColumnBuilder) ");

    private final StringBuilder declareDynamicPivotQuery = new StringBuilder(" DECLARE @DynamicPivotQuery NVARCHAR(MAX); SET @DynamicPivotQuery =' DECLARE @currentDate DATE = GETDATE();' +  N' SELECT *, ' + @sums + N', COUNT(*) OVER () RCOUNT ");

    /**
     * Used instead of the real grand totals when billCount is pivoted. The mapper still calls
     * getDouble on these three names in that case, so the columns must exist.
     */
    private final StringBuilder zeroGrandTotal = new StringBuilder(",  0 GRANDTOTALBILLCOST, 0 GRANDTOTALDISCOUNTEDCOST, 0 GRANDTOTALCALCULATEDDIFF ");

    /**
     * Zero item grand totals, appended only with a type filter. In that case the mapper reads both
     * names.
     */
    private final StringBuilder zeroGrandTotalItemCost = new StringBuilder(" ,0 GRANDTOTALITEMBILLCOST,0 GRANDTOTALITEMDISCOUNTEDCOST ");

    /**
     * Grand totals across all site rows. sumOfColumns drops whichever one matches the pivoted
     * measure, because PIVOT consumes that column.
     */
    private final StringBuilder sumOfBillCount = new StringBuilder(", SUM(BILLCOUNT) OVER () GRANDTOTALBILLCOUNT ");
    private final StringBuilder sumOfBillCost = new StringBuilder(", SUM(BILLCOST) OVER () GRANDTOTALBILLCOST ");
    private final StringBuilder sumOfDiscountedCost = new StringBuilder(", SUM(DISCOUNTEDCOST) OVER () GRANDTOTALDISCOUNTEDCOST ");
    private final StringBuilder sumOfCalculatedCost = new StringBuilder(", SUM(CALCULATEDDIFF) OVER () GRANDTOTALCALCULATEDDIFF ");

    private final StringBuilder sumOfItemBillCost = new StringBuilder(", SUM(ITEMBILLCOST) OVER () GRANDTOTALITEMBILLCOST ");
    private final StringBuilder sumOfItemDiscountedCost = new StringBuilder(", SUM(ITEMDISCOUNTEDCOST) OVER () GRANDTOTALITEMDISCOUNTEDCOST ");

    private final StringBuilder selectGroupedSum = new StringBuilder(" FROM (SELECT SITEID, COMPANYID, SITENAME, SITECODE,  ' + @groupedSums + N' ");

    /**
     * Each measure summed per site and company under its original name. The outer GROUP BY then
     * folds the per-line rows of a site into one, since every line carries identical sums.
     */
    private final StringBuilder sumOfBillCountPartition = new StringBuilder(", SUM(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) BILLCOUNT ");
    private final StringBuilder sumOfBillCostPartition = new StringBuilder(", SUM(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID) BILLCOST ");
    private final StringBuilder sumOfDiscountedCostPartition = new StringBuilder(", SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) DISCOUNTEDCOST ");
    private final StringBuilder sumOfItemBillCostPartition = new StringBuilder(", SUM(ITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) ITEMBILLCOST ");
    private final StringBuilder sumOfItemDiscountedCostPartition = new StringBuilder(", SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) ITEMDISCOUNTEDCOST ");
    private final StringBuilder sumOfCalculatedCostPartition = new StringBuilder(", SUM(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) CALCULATEDDIFF ");

    private final StringBuilder billCount = new StringBuilder(", BILLCOUNT ");
    private final StringBuilder billCost = new StringBuilder(", BILLCOST ");
    private final StringBuilder discountedCost = new StringBuilder(", DISCOUNTEDCOST ");
    private final StringBuilder calculatedCost = new StringBuilder(", CALCULATEDDIFF ");
    private final StringBuilder itemBillCost = new StringBuilder(", ITEMBILLCOST ");
    private final StringBuilder itemDiscountedCost = new StringBuilder(", ITEMDISCOUNTEDCOST ");

    /**
     * Opens two derived tables: the first is closed as B and pivoted, the second wraps the
     * DISTINCT line query closed as A.
     */
    private final StringBuilder midSelects = new StringBuilder("FROM (SELECT * FROM ( ");

    private final StringBuilder startInnerQuery = new StringBuilder(" SELECT DISTINCT ");

    private final StringBuilder lineType2 = new StringBuilder("'' WHEN LINETYPE=2 THEN ''");

    private final StringBuilder lineType3 = new StringBuilder("'' WHEN LINETYPE=3 THEN ''");

    private final StringBuilder lineType4 = new StringBuilder("'' WHEN LINETYPE=4 THEN ''");

    private final StringBuilder lineType5 = new StringBuilder("'' WHEN LINETYPE=5 THEN ''");

    private final StringBuilder closeLineTypes = new StringBuilder("'' END AS LINETYPE, ");

    /**
     * Gives each line the same months-ago key Dim_Date produced, so PIVOT FOR BillMonth can match
     * it. query() adds it only for relative date types.
     */
    private final StringBuilder selectBillMonth = new StringBuilder(" CONVERT(NVARCHAR, DATEDIFF(MONTH, BILLDATE, @currentDate)) AS BillMonth, ");

    /**
     * DATEADD(DAY, 1 - DAY(d), d) moves every bill date to the first of its month (day 17 minus 16
     * days gives day 1), so all lines of one month land in one pivot column. A missing or
     * placeholder site name falls back to a company-based name. CALCULATEDDIFF is cost minus
     * discounted cost.
     */
    private final StringBuilder remainingInnerQuery = new StringBuilder(" DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) BILLDATE, L.SITEID, L.COMPANYID, CASE WHEN S.SITENAME IS NULL OR S.SITENAME = ''Tanımsız'' THEN CONCAT(COMPANYNAME, '', ???'') ELSE S.SITENAME END AS SITENAME,SITECODE, L.ID AS LINEID, L.COST BILLCOST, L.DISCOUNTEDCOST, L.COST - L.DISCOUNTEDCOST AS CALCULATEDDIFF, BILLCOUNT ");

    /**
     * These aggregates are valid only together with the groupBy fragment. query() adds both, and
     * the item join, under the same type-filter check.
     */
    private final StringBuilder remainingQueryItem = new StringBuilder(" ,SUM(BI.COST) AS ITEMBILLCOST , SUM(BI.DISCOUNTEDCOST) AS ITEMDISCOUNTEDCOST ");


    /**
     * BILLCOUNT is the number of lines sharing site, company and bill date, computed in a
     * subquery. query() appends the lines WHERE clause right after this, so only filtered lines
     * are counted.
     */
    private final StringBuilder fromTables = new StringBuilder(" FROM Lines L WITH (NOLOCK)  LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY L.SITEID, L.COMPANYID, L.BILLDATE) AS BILLCOUNT  FROM Lines L WITH (NOLOCK) ");

    /**
     * Closes the count subquery as T1 and joins site and company rows. Both are left joins, so
     * lines without a match are kept.
     */
    private final StringBuilder fromTables2 = new StringBuilder(" ) T1  ON L.ID = T1.ID LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID LEFT JOIN Company C on C.COMPANYID = L.COMPANYID ");


    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID    LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");

    /**
     * Lists every non-aggregated column of the inner select, as the item SUMs require.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY BILLDATE, DOMESTICCOSTLIMIT, L.ID, L.SITEID, L.COMPANYID, SITENAME, SITECODE, L.COST,L.DISCOUNTEDCOST, BILLCOUNT, COMPANYNAME ");

    /**
     * Closes the DISTINCT query as A and its wrapper as B; PIVOT then applies to B.
     */
    private final StringBuilder closeInnerQuery = new StringBuilder(" ) A ) B ");

    /**
     * The measure placed inside SUM( is looked up by the request's pivot column key. The remaining
     * columns of B become PIVOT's implicit grouping.
     */
    private final StringBuilder pivot = new StringBuilder(" PIVOT ( SUM( ");

    private final StringBuilder closePivot = new StringBuilder(" ) FOR BILLDATE IN (' + @Columns + ') ) PVT ");

    /**
     * Relative-date form, pivoting on the BillMonth key added by selectBillMonth.
     */
    private final StringBuilder closePivotMonthsAgo = new StringBuilder(" ) FOR BillMonth IN (' + @Columns + ') ) PVT ");

    /**
     * Closes the per-site select opened by selectGroupedSum. The min/max filter and GROUP BY that
     * follow therefore apply at the outer level.
     */
    private final StringBuilder closeBeforeSum = new StringBuilder(" ) C ");

    /**
     * Grouping also by every month column collapses the identical per-line rows of a site into one
     * row. The window sums then see one row per site.
     */
    private final StringBuilder groupByAll = new StringBuilder(" GROUP BY SITEID, COMPANYID, SITENAME, SITECODE, ' + @Columns + ' ");

    private final StringBuilder closeSelectAll = new StringBuilder(" ) C ");

    /**
     * Runs the assembled string. The declared column lists are spliced in as text, so the pivot's
     * column set is fixed when the string is built.
     */
    private final StringBuilder exec = new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");


    @Override
    public void resolveDColumns(BillListReportRequest request) throws UnprocessableEntityException {
        // With no pivot measure, nothing is queried and both lists stay as they were.
        if (!StringUtils.hasLength(request.getCustomDateColumn())) return;
        BillReportsFilter filter = new BillReportsFilter();

        // Date types 8 and 9 use calendar-date keys; all others use months-ago keys.
        boolean nonRelativeDate = request.getDateType().equals(8) || request.getDateType().equals(9);
        StringBuilder queryCurrentDate = new StringBuilder("DECLARE @currentDate DATE = GETDATE(); ");
        // Relative keys need @currentDate declared before declareRawColumnsMonthsAgo refers to it,
        // hence the prefix. new StringBuilder copies the field, so the shared fragment is not
        // altered.
        StringBuilder query = new StringBuilder(nonRelativeDate ? declareRawColumns : queryCurrentDate.append(declareRawColumnsMonthsAgo));
        query
                    .append(filter.getDimDateClause(request))
                    .append(" SELECT @rawColumns ");
        getLogger().debug("QUERY:: " + query);

        String dates;
        try {
            // STRING_AGG always returns one row. When Dim_Date matches nothing it returns NULL,
            // which the check below turns into the same "Invalid Date" error.
            dates = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        if (dates == null) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // Splits on commas and strips the space from the ", " separator. A relative range ordered
        // by Date ascending yields e.g. "2, 1, 0", giving keys 2, 1 and 0.
        request.setCustomRawDateColumnList(Arrays.stream(dates.split(","))
                .map(String::strip)
                .toList());

        // Labels use the same Dim_Date filter and the same order by Date, so the i-th label
        // belongs to the i-th raw key.
        query = new StringBuilder(declareDisplayColumns);
        query
                .append(filter.getDimDateClause(request))
                .append(" SELECT @displayColumns ");

        getLogger().debug("QUERY:: " + query);

        try {
            dates = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        request.setCustomDisplayDateColumnList(Arrays.stream(dates.split(","))
                .map(String::strip)
                .toList());
    }

    @Override
    public List<BillListReport> getBillList(ResourceBundle bundle, BillListReportRequest request, boolean showBillDate) {
        return jdbcTemplate.query(query(request, bundle, showBillDate).toString(), new MapSqlParameterSource(), (rs, rowNum) -> {

            // getObject is checked first because getString and getLong cannot tell SQL NULL apart
            // from a real value; getLong returns 0 for NULL.
            String name = rs.getObject("SITENAME") == null ? null : rs.getString("SITENAME");
            Long value = rs.getObject("SITEID") == null ? null : rs.getLong("SITEID");

            String[] optionalValues = new String[]{};
            String[] grandTotalOptionalValues = new String[]{};
            int numOptionalColumns = 0;

            // At most five custom columns are read, matching the builder's optional1 to optional5
            // slots. Definitions beyond the fifth are selected but not mapped.
            if (request.isHasCustomColumnDefinitions()) {
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                optionalValues = new String[numOptionalColumns];
                grandTotalOptionalValues = new String[numOptionalColumns];
                for (int j = 0; j < numOptionalColumns; j++) {
                    String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    // A column whose display name contains "%" is formatted as a rate, both for
                    // the row value and for its GRANDTOTAL-prefixed total.
                    boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                    if (isRate) {
                        optionalValues[j] = CustomColumnBuilder.formatRateValue(rs.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                        grandTotalOptionalValues[j] = CustomColumnBuilder.formatRateValue(rs.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                    } else {
                        // A Double zero is shown as null rather than formatted. equals(0D) matches
                        // only a Double, so a zero returned as another numeric type is still
                        // formatted.
                        optionalValues[j] = rs.getObject(columnPlaceholderName) == null ? null :
                                rs.getObject(columnPlaceholderName).equals(0D) ?
                                        null :
                                        Formatter.formatFloatingPoint(String.valueOf(rs.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                        grandTotalOptionalValues[j] = rs.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null :
                                rs.getObject("GRANDTOTAL" + columnPlaceholderName).equals(0D) ?
                                        null :
                                        Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                    }
                }
            }

            // Insertion order keeps the month keys in Dim_Date order for display.
            Map<String, Object> datePivotValues = new LinkedHashMap<>();
            List<Object> grandTotalDatePivotEntities = new ArrayList<>();
            for (String date : request.getCustomRawDateColumnList()) {
                // Bill counts are kept as returned; every other measure is formatted with the
                // requested number of decimals. Null cells stay null.
                Object v = (rs.getObject(date) != null && !request.getCustomDateColumn().equals("billCount")) ?
                        Formatter.formatFloatingPoint(String.valueOf(rs.getDouble(date)), request.getDigitsAfterFloatPoint()) :
                        rs.getObject(date);
                datePivotValues.put(date, v);
                // Reads the across-sites month total that declareSums aliased as "SUM" + key.
                v = (rs.getObject("SUM" + date) != null && !request.getCustomDateColumn().equals("billCount")) ?
                        Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("SUM" + date)), request.getDigitsAfterFloatPoint()) :
                        rs.getObject("SUM" + date);
                grandTotalDatePivotEntities.add(v);
            }

            return BillListReport.builder()
                    .organization(
                            new ResultSetProcessor() {
                                // Export requests get the bare site name. Screen requests get
                                // actionable data carrying the site id for linking.
                                @Override
                                public Object process() throws SQLException {
                                    if (Objects.nonNull(request.getExportDefinition())) {
                                        return name;
                                    } else {
                                        return ActionableData.builder()
                                                .text(name)
                                                .values(ReportUtility.buildActionableDataValue("organization", "site", name, value))
                                                .build();
                                    }
                                }
                            }.process()
                    )
                    .organizationId(value)
                    .itemCost(request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemCost") ? rs.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .itemDiscountedCost(request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemDiscountedCost") ? rs.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .cost(!request.getCustomDateColumn().equals("cost") && !request.getCustomDateColumn().equals("billCount") && rs.getObject("BILLCOST") != null ? Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .domesticCostLimit(!request.getCustomDateColumn().equals("calculatedDiff") && !request.getCustomDateColumn().equals("billCount") && rs.getObject("CALCULATEDDIFF") != null ? Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()) : null)
                    .calculatedCost(!request.getCustomDateColumn().equals("calculatedCost") && !request.getCustomDateColumn().equals("billCount") && rs.getObject("DISCOUNTEDCOST") != null ? Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .billCount(
                        (request.getCustomDateColumn().equals("billCount") ? null : rs.getObject("BILLCOUNT") == null ? null : String.valueOf(rs.getInt("BILLCOUNT")))
                    )
                    .rCount(rs.getLong("RCOUNT"))
                    .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                    .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                    .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                    .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                    .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                    .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                    .grandTotalBillCount(request.getCustomDateColumn().equals("billCount") ? null : String.valueOf(rs.getInt("GRANDTOTALBILLCOUNT")))
                    .grandTotalBillCost(request.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalItemBillCost(request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemCost") ? Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .grandTotalItemDiscountedCost(request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemDiscountedCost") ? Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .grandTotalDiscountedCost(request.getCustomDateColumn().equals("calculatedCost") ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(request.getCustomDateColumn().equals("calculatedDiff") ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .datePivot(datePivotValues)
                    .grandTotalDatePivot(grandTotalDatePivotEntities)
                    .build();
        });
    }

    /**
     * Lets the organization cell be computed inline in the builder chain while still allowing
     * SQLException.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

    /**
     * Assembles the full batch. The order of appends fixes the nesting of derived tables, so
     * fragments cannot be reordered on their own.
     */
    private StringBuilder query(BillListReportRequest request, ResourceBundle bundle, boolean showDate) {
        BillReportsFilter filter = new BillReportsFilter();
        // Filter clauses are rendered once and then spliced into the literal. Their single quotes
        // are doubled at the splice so they survive inside the dynamic string.
        String filters = filter.getWhereClause(request).toString();
        String dimDateFilters = filter.getDimDateClause(request).toString();

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Each definition adds "formula placeholder" to the select over grouped sites, and
        // "grandTotalFormula GRANDTOTALplaceholder" to the outermost select. The mapper reads them
        // under those names.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder result = new StringBuilder();

        boolean nonRelativeDate = request.getDateType().equals(8) || request.getDateType().equals(9);
        // A leading "-" marks descending order. tempSort keeps the bare key for matching, while
        // sort() still checks the original for the direction.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        boolean isItemOrder = (request.getSort().strip().replace("-", "").equals("itemCost"));
        boolean isItemDiscountedOrder = (request.getSort().strip().replace("-", "").equals("itemDiscountedCost"));

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // Item cost columns only exist with a type filter; otherwise fall back to site order
        if ((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter()) {
            // The comment above holds because the item SUM columns are added only under a type
            // filter.
            tempSort = "organization";
        }

        // Quoted and raw key lists get the same Dim_Date filter, so PIVOT columns, sums and mapper
        // keys agree.
        result
                .append(nonRelativeDate ? declareQuotedColumns : declareQuotedColumnsMonthsAgo)
                .append(dimDateFilters)
                .append(nonRelativeDate ? declareRawColumns : declareRawColumnsMonthsAgo)
                .append(dimDateFilters)
                .append(declareSums)
                .append(declareGroupedSums)
                .append(declareDynamicPivotQuery)
                .append(sumOfColumns(request))
                .append(customGrandTotalColumnNames)
                .append(request.isHasCustomColumnDefinitions() ? fromSelectAll : "")
                .append(customColumnFormulasAndNames)
                .append(selectGroupedSum)
                .append(groupedSumOfColumns(request))
                .append(midSelects)
                .append(startInnerQuery)
                .append(!nonRelativeDate ? selectBillMonth : "")
                .append(remainingInnerQuery)
                .append(request.getHasTypeFilter() ? remainingQueryItem : "")
                .append(fromTables)
                .append(filter.getLinesWhereClause(request).toString().replace("'", "''"))
                .append(fromTables2);
        // The item join and its GROUP BY follow the same flag as the item SUM columns; all three
        // must appear together.
        if (request.getHasTypeFilter()) result.append(joinBillItems);
        result.append(filters.replace("'", "''"));
        if (request.getHasTypeFilter()) result.append(groupBy);
        // The pivoted measure is looked up by the request's pivot key. The quoted and months-ago
        // endings must match the key type declared at the start.
        result
                .append(closeInnerQuery)
                .append(pivot)
                .append(BillReportsUtility.BILL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn()))
                .append(nonRelativeDate ? closePivot : closePivotMonthsAgo)
                .append(closeBeforeSum)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false))
                .append(groupByAll)
                .append(columns(request))
                .append(request.isHasCustomColumnDefinitions() ? closeSelectAll : "");

        // Every branch of sort() appends an ORDER BY, which the OFFSET ... FETCH below requires in
        // T-SQL.
        sort(request, result, tempSort, false);
        long size = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean exists = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage()) > request.getTop();
        // Paging is applied to the site rows after the window sums, so RCOUNT and all grand totals
        // cover the whole result, not just the page.
        result
                .append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");

        // Closes the string literal opened in declareDynamicPivotQuery.
        result.append("' ");

        result.append(exec);

        getLogger().debug("QUERY:: " + result);
        return result;
    }

    /**
     * Returns the grand-total select items, minus the one for the pivoted measure. For "cost", the
     * BILLCOST total is cut out and the mapper skips GRANDTOTALBILLCOST. For "billCount", fixed
     * zero totals are returned instead. The removal by replace relies on each fragment's text
     * appearing once.
     */
    private String sumOfColumns(BillListReportRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) return "";
        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns
                .append(sumOfBillCount)
                .append(sumOfBillCost)
                .append(sumOfDiscountedCost)
                .append(sumOfCalculatedCost)
                .append(request.getHasTypeFilter() ? sumOfItemBillCost : "")
                .append(request.getHasTypeFilter() ? sumOfItemDiscountedCost : "");

        switch (request.getCustomDateColumn()) {
            case "billCount":
                return zeroGrandTotal.toString() + (request.getHasTypeFilter() ? zeroGrandTotalItemCost.toString() : "");
            case "cost":
                return sumOfColumns.toString().replace(sumOfBillCost.toString(), "");
            case "calculatedCost":
                return sumOfColumns.toString().replace(sumOfDiscountedCost.toString(), "");
            case "calculatedDiff":
                return sumOfColumns.toString().replace(sumOfCalculatedCost.toString(), "");
            case "itemCost":
                return sumOfColumns.toString().replace(sumOfItemBillCost.toString(), "");
            case "itemDiscountedCost":
                return sumOfColumns.toString().replace(sumOfItemDiscountedCost.toString(), "");
            default:
                return sumOfColumns.toString();
        }
    }

    /**
     * Returns the bare measure names for GROUP BY, minus the pivoted one. It keeps the grouping in
     * step with the per-site sums.
     */
    private String columns(BillListReportRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) return "";
        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns
                .append(billCount)
                .append(billCost)
                .append(discountedCost)
                .append(calculatedCost)
                .append(request.getHasTypeFilter() ? itemBillCost : "")
                .append(request.getHasTypeFilter() ? itemDiscountedCost : "");

        switch (request.getCustomDateColumn()) {
            case "billCount":
                return sumOfColumns.toString().replace(billCount.toString(), "");
            case "cost":
                return sumOfColumns.toString().replace(billCost.toString(), "");
            case "calculatedCost":
                return sumOfColumns.toString().replace(discountedCost.toString(), "");
            case "calculatedDiff":
                return sumOfColumns.toString().replace(calculatedCost.toString(), "");
            case "itemCost":
                return sumOfColumns.toString().replace(itemBillCost.toString(), "");
            case "itemDiscountedCost":
                return sumOfColumns.toString().replace(itemDiscountedCost.toString(), "");
            default:
                return sumOfColumns.toString();
        }
    }

    /**
     * Returns the per-site measure sums, minus the pivoted measure. Any measure added here must
     * also be added to columns(), or the outer GROUP BY no longer covers it.
     */
    private String groupedSumOfColumns(BillListReportRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) return "";
        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns
                .append(sumOfBillCountPartition)
                .append(sumOfBillCostPartition)
                .append(sumOfDiscountedCostPartition)
                .append(sumOfCalculatedCostPartition)
                .append(request.getHasTypeFilter() ? sumOfItemBillCostPartition : "")
                .append(request.getHasTypeFilter() ? sumOfItemDiscountedCostPartition : "");

        switch (request.getCustomDateColumn()) {
            case "billCount":
                return sumOfColumns.toString().replace(sumOfBillCountPartition.toString(), "");
            case "cost":
                return sumOfColumns.toString().replace(sumOfBillCostPartition.toString(), "");
            case "calculatedCost":
                return sumOfColumns.toString().replace(sumOfDiscountedCostPartition.toString(), "");
            case "calculatedDiff":
                return sumOfColumns.toString().replace(sumOfCalculatedCostPartition.toString(), "");
            case "itemCost":
                return sumOfColumns.toString().replace(sumOfItemBillCostPartition.toString(), "");
            case "itemDiscountedCost":
                return sumOfColumns.toString().replace(sumOfItemDiscountedCostPartition.toString(), "");
            default:
                return sumOfColumns.toString();
        }
    }

    /**
     * Maps the sort key to an ORDER BY on the final select. Keys match the mapper's field names,
     * e.g. calculatedCost sorts DISCOUNTEDCOST and domesticCostLimit sorts CALCULATEDDIFF.
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        switch (tempSort) {
            case "organization":
                result
                        .append(" ORDER BY SITENAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "billDate":
                // query() passes false, so billDate sorts fall back to SITENAME.
                if (showDate) {
                    result
                            .append(" ORDER BY BILLDATE ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                } else {
                    result
                            .append(" ORDER BY SITENAME ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                break;
            case "cost":
                result
                        .append(" ORDER BY BILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "calculatedCost":
                result
                        .append(" ORDER BY DISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticCostLimit":
                result
                        .append(" ORDER BY CALCULATEDDIFF ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "itemCost":
                result
                        .append(" ORDER BY ITEMBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result
                        .append(" ORDER BY ITEMDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            default:
                // A month key is bracketed into ORDER BY only when it equals one of the raw keys
                // from resolveDColumns.
                if (StringUtils.hasLength(request.getCustomDateColumn()) && !CollectionUtils.isEmpty(request.getCustomRawDateColumnList())
                        && request.getCustomRawDateColumnList().stream().anyMatch(rawDate -> rawDate.equals(tempSort.strip()))) {
                    result
                            .append(" ORDER BY [")
                            .append(tempSort)
                            .append("]")
                            .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else if (request.isHasCustomColumnDefinitions()) {
                    // An optional column is sortable only when a definition uses that placeholder;
                    // otherwise the sort falls back to SITENAME ascending, whatever the requested
                    // direction.
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else {
                        result.append(" ORDER BY SITENAME ASC");
                    }
                } else {
                    result.append(" ORDER BY SITENAME ASC");
                }
        }
    }
}
