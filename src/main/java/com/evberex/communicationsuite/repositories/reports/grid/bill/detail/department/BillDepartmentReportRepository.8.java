package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.department.IBillDepartmentReportRepository;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Reads the department-level bill detail report and maps each row into a BillDetailReport with
 * detail, total and grand total values.
 */
@Repository
public class BillDepartmentReportRepository implements IBillDepartmentReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * showBillDate is only a request to show dates; the effective flag is showDate below.
     * digitsAfterFloatPoint may be null.
     */
    @Override
    public List<BillDetailReport> getBillDetail(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {

        // When the breakdown is already by "date", the separate bill date column is suppressed
        // even if the caller asked for it. The query builder still receives showBillDate
        // unchanged, so the BILLDATE column is selected either way, and only its reading depends
        // on showDate.
        boolean showDate = showBillDate && !"date".equals(request.getDetail());
        List<String> subDetails = List.of("title", "linetype", "userType", "date");
        // This is an exact, case-sensitive match against the four sub-detail keys, and a null or
        // empty detail gives false. It decides whether the cost columns survive when a type filter
        // is active: with a filter and no breakdown, cost, calculated diff and calculated cost are
        // left null.
        boolean isBreakdown = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
        // Fallback precision of 0 for the duration columns when the request gives none. The cost
        // and internet columns pass the request value through as is.
        Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // Localized labels are bound as named parameters, so the built query can refer to
        // :discount and :bulkDiscount without concatenating text. A missing bundle key throws
        // before any query runs.
        mapParams.addValue("discount", bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));

        // The row mapper runs once per result row and builds one report entry per row.
        return jdbcTemplate.query(detailQueryBuilder(request, showBillDate, bundle).toString(), mapParams, (resultSet, i) -> {

            // getObject is checked first because JDBC getLong/getString return 0 or null for SQL
            // NULL. The check keeps a missing department id as null instead of 0.
            String name = resultSet.getObject("DEPARTMENTNAME") == null ? null : resultSet.getString("DEPARTMENTNAME");
            Long value = resultSet.getObject("DEPARTMENTID") == null ? null : resultSet.getLong("DEPARTMENTID");
            // There are three outcomes: the actual date, "-" when a date is expected but the row
            // has none, and "" when no date column is shown.
            String billDate = showDate ? resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE") : "";

            // At most five optional columns are filled. Extra custom definitions are ignored, and
            // with no custom definitions every optional field stays null.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            // tmp is only a scratch holder. resolveOptionalColumnValues fills its three collector
            // arrays from this row, and the builder below copies from them. Indexes are guarded by
            // numOptionalColumns so the arrays are never read past the count.
            BillDetailReport tmp = new BillDetailReport();
            resolveOptionalColumnValues(request, tmp, resultSet);

            // LinkedHashMap keeps the filter's alias order, so dynamic columns come out in the
            // order the filter lists them.
            Map<String, Object> dynamicDetailValues = new LinkedHashMap<>();
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                // The alias list comes from the type filter. With no filter, all three dynamic
                // maps stay empty rather than null.
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;
                    String totalPlaceholder = "total_" + alias;
                    // Each alias reads three columns. For alias "x" they are x, total_x and
                    // grand_total_x. Aliases containing "itemBillCount" get an empty format code
                    // instead of "d".
                    Object detailValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object columnValue = getFormattedValue(resultSet, totalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    dynamicDetailValues.put(alias, detailValue);
                    dynamicValues.put(alias, columnValue);
                    // The grand total map is keyed by the prefixed name "grand_total_<alias>",
                    // while the detail and total maps use the bare alias.
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }

            // Each row carries three levels at once: the department detail (plain names), the
            // per-row totals (TOTAL*) and the report-wide grand totals (GRANDTOTAL*), repeated on
            // every row. In detail and total fields, null or zero usage values become null rather
            // than "0", and a missing bill count becomes "-1". Grand totals are read without null
            // checks, so SQL NULL there becomes 0. Line counts are blank whenever a bill date is
            // shown.
            return BillDetailReport.builder()

                    /* Organization columns */
                    .organization(((ResultSetProcessor) () -> {
                        // Exports get the plain department name. Screen output gets a clickable
                        // value, which carries the bill date as a custom range when dates are
                        // shown.
                        if (Objects.nonNull(request.getExportDefinition())) {
                            return name;
                        } else if (showDate) {
                            return MultipleActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "department", name, value, billDate))
                                    .build();
                        } else {
                            return ActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildActionableDataValue("organization", "department", name, value))
                                    .build();
                        }
                    }).process())
                    .organizationId(value)
                    .organizationCode(resultSet.getObject("DEPARTMENTCODE") == null ? "" : resultSet.getString("DEPARTMENTCODE"))
                    .lineCountDetail(resultSet.getObject("LINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("LINECOUNT")) : "")
                    .billCountDetail(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                    .costDetail(request.getHasTypeFilter() && (!isBreakdown) ? null : resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))

                    // ITEM COST DETAIL
                    .itemCostDetail(request.getHasTypeFilter() ? (resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                    // ITEM DISCOUNTED COST DETAIL
                    .itemDiscountedCostDetail(request.getHasTypeFilter() ? (resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)

                    .calculatedDiffDetail(request.getHasTypeFilter() && (!isBreakdown) ? null : ((resultSet.getObject("CALCULATEDDIFF") == null) ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint())))
                    .calculatedCostDetail(request.getHasTypeFilter() && (!isBreakdown) ? null : ((resultSet.getObject("DISCOUNTEDCOST") == null) ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())))
                    .interCompanyDetail((resultSet.getObject("INTERCOMPANY") != null) && (resultSet.getDouble("INTERCOMPANY") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")), digit)), request.getDurationType(), digit)) : null)
                    .domesticCallDetail((resultSet.getObject("DOMESTICCALL") != null) && (resultSet.getDouble("DOMESTICCALL") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")), digit)), request.getDurationType(), digit)) : null)
                    .domesticSmsDetail((resultSet.getObject("DOMESTICSMS") != null) && (resultSet.getInt("DOMESTICSMS") != 0) ? String.valueOf(resultSet.getInt("DOMESTICSMS")) : null)
                    .domesticInternetDetail((resultSet.getObject("DOMESTICINTERNET") != null) && (resultSet.getDouble("DOMESTICINTERNET") != 0) ? ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("DOMESTICINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .roamingCallDetail((resultSet.getObject("ROAMINGCALL") != null) && (resultSet.getDouble("ROAMINGCALL") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")), digit)), request.getDurationType(), digit)) : null)
                    .roamingSmsDetail((resultSet.getObject("ROAMINGSMS") != null) && (resultSet.getInt("ROAMINGSMS") != 0) ? String.valueOf(resultSet.getInt("ROAMINGSMS")) : null)
                    .roamingInternetDetail((resultSet.getObject("ROAMINGINTERNET") != null) && (resultSet.getDouble("ROAMINGINTERNET") != 0) ? ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("ROAMINGINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .daysAbroadDetail(String.valueOf(resultSet.getInt("DAYSABROAD")))
                    .abroadCallDetail((resultSet.getObject("ABROADCALL") != null) && (resultSet.getDouble("ABROADCALL") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")), digit)), request.getDurationType(), digit)) : null)
                    .abroadSmsDetail((resultSet.getObject("ABROADSMS") != null) && (resultSet.getInt("ABROADSMS") != 0) ? String.valueOf(resultSet.getInt("ABROADSMS")) : null)

                    /* Optional table columns (detail) */

                    .optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                    .optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                    .optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                    .optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                    .optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)
                    .dynamicValuesDetail(dynamicDetailValues)

                    /* Static Data Columns */
                    .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                    .type((resultSet.getObject("TYPE") == null) ? "-" : resultSet.getString("TYPE"))
                    .billDate(((ResultSetProcessor) () -> showDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "").process().toString())
                    .lineCount(resultSet.getObject("TOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("TOTALLINECOUNT")) : "")
                    .billCount(resultSet.getObject("TOTALBILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
                    .cost(resultSet.getObject("TOTALBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .calculatedDiff(resultSet.getObject("TOTALCALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    // ITEM COST
                    .itemCost(request.getHasTypeFilter() ? (resultSet.getObject("TOTALITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                    // ITEM DISCOUNTED COST
                    .itemDiscountedCost(request.getHasTypeFilter() ? (resultSet.getObject("TOTALITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .calculatedCost(resultSet.getObject("TOTALDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .interCompany((resultSet.getObject("TOTALINTERCOMPANY") != null) && (resultSet.getDouble("TOTALINTERCOMPANY") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALINTERCOMPANY")), digit)), request.getDurationType(), digit)) : null)
                    .domesticCall((resultSet.getObject("TOTALDOMESTICCALL") != null) && (resultSet.getDouble("TOTALDOMESTICCALL") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALDOMESTICCALL")), digit)), request.getDurationType(), digit)) : null)
                    .domesticSms((resultSet.getObject("TOTALDOMESTICSMS") != null) && (resultSet.getInt("TOTALDOMESTICSMS") != 0) ? String.valueOf(resultSet.getInt("TOTALDOMESTICSMS")) : null)
                    .domesticInternet((resultSet.getObject("TOTALDOMESTICINTERNET") != null) && (resultSet.getDouble("TOTALDOMESTICINTERNET") != 0) ? ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("TOTALDOMESTICINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .roamingCall((resultSet.getObject("TOTALROAMINGCALL") != null) && (resultSet.getDouble("TOTALROAMINGCALL") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALROAMINGCALL")), digit)), request.getDurationType(), digit)) : null)
                    .roamingSms((resultSet.getObject("TOTALROAMINGSMS") != null) && (resultSet.getInt("TOTALROAMINGSMS") != 0) ? String.valueOf(resultSet.getInt("TOTALROAMINGSMS")) : null)
                    .roamingInternet((resultSet.getObject("TOTALROAMINGINTERNET") != null) && (resultSet.getDouble("TOTALROAMINGINTERNET") != 0) ? ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("TOTALROAMINGINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .daysAbroad(String.valueOf(resultSet.getInt("TOTALDAYSABROAD")))
                    .abroadCall((resultSet.getObject("TOTALABROADCALL") != null) && (resultSet.getDouble("TOTALABROADCALL") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALABROADCALL")), digit)), request.getDurationType(), digit)) : null)
                    .abroadSms((resultSet.getObject("TOTALABROADSMS") != null) && (resultSet.getInt("TOTALABROADSMS") != 0) ? String.valueOf(resultSet.getInt("TOTALABROADSMS")) : null)

                    // Optional columns
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .dynamicValues(dynamicValues)

                    .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                    .denseRank(resultSet.getInt("DENSERANK"))
                    .rCount(resultSet.getLong("RCOUNT"))

                    /* Optional Grand Totals*/
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)

                    /* Grand totals */
                    .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")) : "")
                    .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                    .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalInternationalSms(String.valueOf(resultSet.getInt("GRANDTOTALABROADSMS")))
                    .grandTotalInternationalCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALABROADCALL")), digit)), request.getDurationType(), digit))

                    // ITEM COST
                    .grandTotalItemBillCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                    // ITEM DISCOUNTED COST
                    .grandTotalItemDiscountedCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)

                    .grandTotalRoamingCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALROAMINGCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalRoamingSms(String.valueOf(resultSet.getInt("GRANDTOTALROAMINGSMS")))
                    .grandTotalRoamingInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalDaysAbroad(String.valueOf(resultSet.getInt("GRANDTOTALDAYSABROAD")))
                    .grandTotalDomesticCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALDOMESTICCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalDomesticSms(String.valueOf(resultSet.getInt("GRANDTOTALDOMESTICSMS")))
                    .grandTotalDomesticInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALDOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalInterCompany(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALINTERCOMPANY")), digit)), request.getDurationType(), digit))
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .build();
        });
    }

    /**
     * Lets inline lambdas call ResultSet methods that throw SQLException, which a plain Supplier
     * cannot. The cast at each use picks this interface as the lambda's target type.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

}
