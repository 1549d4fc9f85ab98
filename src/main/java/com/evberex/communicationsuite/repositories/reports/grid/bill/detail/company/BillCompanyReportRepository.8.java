package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.IBillCompanyReportRepository;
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

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class BillCompanyReportRepository implements IBillCompanyReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;
    // Lets an inline lambda that reads the result set compute a single value.
    @FunctionalInterface
    interface ResultSetProcessor {
        /**
         * process declares SQLException so that lambda bodies can call ResultSet getters. The
         * result is Object, so callers cast or call toString as needed.
         */
        Object process() throws SQLException;
    }
    /**
     * Builds the company-level bill detail grid. Each returned row carries its own detail values,
     * its group totals and the report grand totals. The bundle must contain "Discount" and
     * "Bulk_discount".
     */
    @Override
    public List<BillDetailReport> getBillDetail(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {

        // When the detail is "date", showDate is false even if the caller asked for bill dates.
        // BILLDATE is then never read, billDate is "", and the organization cell uses the plain
        // link instead of the date-range link. detailQueryBuilder still receives the raw
        // showBillDate flag, not showDate.
        boolean showDate = showBillDate && !"date".equals(request.getDetail());
        List<String> subDetails = List.of("title", "linetype", "userType", "date");
        // hasLength is checked first so that equals is never called on a null detail. The match is
        // exact and case-sensitive, so "lineType" is not a breakdown. When a type filter is set
        // and this is false, the cost, calculated diff and calculated cost detail fields are null.
        boolean isBreakdown = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
        // A null digit count becomes 0 here. Only the duration columns use this fallback. Cost,
        // dynamic and data-size columns pass request.getDigitsAfterFloatPoint() as it is.
        Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // The SQL refers to these localized labels as :discount and :bulkDiscount. If either key
        // is missing from the bundle, getString throws MissingResourceException before any query
        // runs.
        mapParams.addValue("discount",  bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount",  bundle.getString("Bulk_discount"));
        // Each result row becomes one BillDetailReport. Every row is read for its detail columns,
        // its TOTAL* columns and its GRANDTOTAL* columns. The SQL must return each column name
        // read below, or getObject throws SQLException. BILLDATE is needed only when showDate is
        // true. The ITEM* columns are needed only when a type filter is set. SQLExceptions thrown
        // inside this mapper are translated by the Spring template into its own data access
        // exceptions.
        return jdbcTemplate.query(detailQueryBuilder(request, showBillDate, bundle).toString(), mapParams, (RowMapper<BillDetailReport>) (resultSet, i) -> {
            // getObject is checked first because JDBC getters return 0 or null-equivalents for SQL
            // NULL. This keeps a missing name or id as null instead of 0.
            final String name = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
            final Long value = resultSet.getObject("COMPANYID") == null ? null : resultSet.getLong("COMPANYID");
            // An empty string means the date column is hidden. A "-" means the date column is
            // shown but this row has no date.
            final String billDate = showDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "";
            // At most five custom columns map onto optional1..optional5, and any extra definitions
            // are ignored. For example, 7 definitions give 5, and 3 definitions fill optional1..3
            // and leave 4 and 5 null. Without custom definitions, every optional field is null.
            final int numOptionalColumns =
                    request.isHasCustomColumnDefinitions()
                            ? Math.min(request.getCustomColumnDefinitions().size(), 5)
                            : 0;

            final BillDetailReport tmp = new BillDetailReport();
            // tmp is only a holder. After this call, only its detail, total and grand-total
            // collector arrays are read, indexed 0 to numOptionalColumns - 1.
            resolveOptionalColumnValues(request, tmp, resultSet);

            // Insertion order follows the alias order of the filter, so dynamic columns keep that
            // order in the output.
            final Map<String, Object> dynamicDetailValues = new LinkedHashMap<>();
            final Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            // Without a bill item type filter, all three dynamic maps stay empty.
            if (billItemTypeFilter != null) {
                // Each alias reads three columns: the alias itself, total_<alias> and
                // grand_total_<alias>. For alias "x", these are x, total_x and grand_total_x.
                // Aliases containing "itemBillCount" get the "" format type, and all others get
                // "d".
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;
                    String totalPlaceholder = "total_" + alias;

                    Object detailValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object columnValue = getFormattedValue(resultSet, totalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());

                    dynamicDetailValues.put(alias, detailValue);
                    dynamicValues.put(alias, columnValue);
                    // The grand-total map is keyed by the prefixed column name, while the detail
                    // and total maps use the bare alias.
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }


            // These rules hold throughout the chain. A null BILLCOUNT or TOTALBILLCOUNT becomes
            // "-1". A null or zero usage value (call, SMS, internet, intercompany) becomes null
            // rather than "0". Line counts are "" whenever the date is shown. DAYSABROAD and the
            // GRANDTOTAL* fields are read with getInt or getDouble without a null check, so SQL
            // NULL there comes out as 0.
            return BillDetailReport.builder()
                    .organization(((ResultSetProcessor) () -> {

                        // An export gets the bare company name. With a visible date, the cell
                        // carries a link built with the bill date as a custom range. Otherwise it
                        // carries a plain company link. In all three cases, name and value may be
                        // null.
                        if (Objects.nonNull(request.getExportDefinition()))
                            return (name);
                        else if (showDate)
                            return MultipleActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "company", name, value, billDate))
                                    .build();
                        else
                            return ActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildActionableDataValue("organization", "company", name, value))
                                    .build();
                    }).process())

                    .organizationId(value)
                    .organizationCode(
                            resultSet.getObject("COMPANYCODE") == null ? ""
                                    : resultSet.getString("COMPANYCODE")
                    )
                    .lineCountDetail(
                            resultSet.getObject("LINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("LINECOUNT")) : "")
                    .billCountDetail(
                            resultSet.getObject("BILLCOUNT") == null ? "-1"
                                    : String.valueOf(resultSet.getInt("BILLCOUNT"))
                    )
                    .costDetail(request.getHasTypeFilter() && !isBreakdown ? null
                            : resultSet.getObject("BILLCOST") == null ? null
                            : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint())
                    )
                    .itemCostDetail(
                            request.getHasTypeFilter() ? (
                                    resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint())
                            ) : null
                    )
                    .itemDiscountedCostDetail(
                            request.getHasTypeFilter() ? (
                                    resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())
                            ) : null
                    )

                    .calculatedDiffDetail(request.getHasTypeFilter() && !isBreakdown ? null
                            : resultSet.getObject("CALCULATEDDIFF") == null ? null
                            : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .calculatedCostDetail(request.getHasTypeFilter() && !isBreakdown ? null
                            : resultSet.getObject("DISCOUNTEDCOST") == null ? null
                            : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())
                    )
                    .interCompanyDetail(
                            resultSet.getObject("INTERCOMPANY") == null || (resultSet.getDouble("INTERCOMPANY") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")), digit)), request.getDurationType(), digit)
                    )
                    .domesticCallDetail(
                            resultSet.getObject("DOMESTICCALL") == null || (resultSet.getDouble("DOMESTICCALL") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")), digit)), request.getDurationType(), digit)
                    )
                    .domesticSmsDetail(
                            resultSet.getObject("DOMESTICSMS") == null || (resultSet.getInt("DOMESTICSMS") == 0) ? null
                                    : String.valueOf(resultSet.getInt("DOMESTICSMS")))

                    .itemCost(request.getHasTypeFilter() ? (
                            resultSet.getObject("TOTALITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint())
                    ) : null)

                    .itemDiscountedCost(request.getHasTypeFilter() ? (
                            resultSet.getObject("TOTALITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())
                    ) : null)

                    .domesticInternetDetail(
                            resultSet.getObject("DOMESTICINTERNET") == null || (resultSet.getDouble("DOMESTICINTERNET") == 0) ? null
                                    : ReportUtility.readableInternetSize(resultSet.getDouble("DOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                    )
                    .roamingCallDetail(
                            resultSet.getObject("ROAMINGCALL") == null || (resultSet.getDouble("ROAMINGCALL") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")), digit)), request.getDurationType(), digit)
                    )
                    .roamingSmsDetail(
                            resultSet.getObject("ROAMINGSMS") == null || (resultSet.getInt("ROAMINGSMS") == 0) ? null
                                    : String.valueOf(resultSet.getInt("ROAMINGSMS")))
                    .roamingInternetDetail(
                            resultSet.getObject("ROAMINGINTERNET") == null || (resultSet.getDouble("ROAMINGINTERNET") == 0) ? null
                                    : ReportUtility.readableInternetSize(resultSet.getDouble("ROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                    )
                    .daysAbroadDetail(
                            String.valueOf(resultSet.getInt("DAYSABROAD")))
                    .abroadCallDetail(
                            resultSet.getObject("ABROADCALL") == null || (resultSet.getDouble("ABROADCALL") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")), digit)), request.getDurationType(), digit)
                    )
                    .abroadSmsDetail(resultSet.getObject("ABROADSMS") == null || (resultSet.getInt("ABROADSMS") == 0) ? null
                            : String.valueOf(resultSet.getInt("ABROADSMS")))
                    .optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                    .optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                    .optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                    .optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                    .optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)
                    .dynamicValuesDetail(dynamicDetailValues)
                    .type1NullCheck(
                            resultSet.getInt("TYPE1NULLCHECK")
                    )
                    .type(
                            resultSet.getObject("TYPE") == null ? "-"
                                    : resultSet.getString("TYPE")
                    )
                    .billDate(((ResultSetProcessor) () -> {
                        // This follows the same rule as billDate above. It yields "" when dates
                        // are hidden and "-" when a shown date is NULL.
                        if (showDate)
                            return (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE"));
                        else
                            return "";
                    }).process().toString())
                    .lineCount(
                            resultSet.getObject("TOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("TOTALLINECOUNT")) : "")
                    .billCount(
                            resultSet.getObject("TOTALBILLCOUNT") == null ? "-1"
                                    : String.valueOf(resultSet.getInt("TOTALBILLCOUNT"))
                    )
                    .cost(
                            resultSet.getObject("TOTALBILLCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")), request.getDigitsAfterFloatPoint())
                    )
                    .calculatedDiff(
                            resultSet.getObject("TOTALCALCULATEDDIFF") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint())
                    )


                    .calculatedCost(
                            resultSet.getObject("TOTALDISCOUNTEDCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())
                    )
                    .interCompany(
                            resultSet.getObject("TOTALINTERCOMPANY") == null || (resultSet.getDouble("TOTALINTERCOMPANY") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALINTERCOMPANY")), digit)), request.getDurationType(), digit)
                    )
                    .domesticCall(
                            resultSet.getObject("TOTALDOMESTICCALL") == null || (resultSet.getDouble("TOTALDOMESTICCALL") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALDOMESTICCALL")), digit)), request.getDurationType(), digit)
                    )
                    .domesticSms(
                            resultSet.getObject("TOTALDOMESTICSMS") == null || (resultSet.getInt("TOTALDOMESTICSMS") == 0) ? null
                                    : String.valueOf(resultSet.getInt("TOTALDOMESTICSMS")))
                    .domesticInternet(
                            resultSet.getObject("TOTALDOMESTICINTERNET") == null || (resultSet.getDouble("TOTALDOMESTICINTERNET") == 0) ? null
                                    : ReportUtility.readableInternetSize(resultSet.getDouble("TOTALDOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                    )

                    .roamingCall(
                            resultSet.getObject("TOTALROAMINGCALL") == null || (resultSet.getDouble("TOTALROAMINGCALL") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALROAMINGCALL")), digit)), request.getDurationType(), digit)
                    )
                    .roamingSms(
                            resultSet.getObject("TOTALROAMINGSMS") == null || (resultSet.getInt("TOTALROAMINGSMS") == 0) ? null
                                    : String.valueOf(resultSet.getInt("TOTALROAMINGSMS")))
                    .roamingInternet(
                            resultSet.getObject("TOTALROAMINGINTERNET") == null || (resultSet.getDouble("TOTALROAMINGINTERNET") == 0) ? null
                                    : ReportUtility.readableInternetSize(resultSet.getDouble("TOTALROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                    )
                    .daysAbroad(
                            String.valueOf(resultSet.getInt("TOTALDAYSABROAD")))
                    .abroadCall(
                            resultSet.getObject("TOTALABROADCALL") == null || (resultSet.getDouble("TOTALABROADCALL") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALABROADCALL")), digit)), request.getDurationType(), digit)
                    )
                    .abroadSms(resultSet.getObject("TOTALABROADSMS") == null || (resultSet.getInt("TOTALABROADSMS") == 0) ? null
                            : String.valueOf(resultSet.getInt("TOTALABROADSMS")))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .dynamicValues(dynamicValues)
                    .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                    .denseRank(resultSet.getInt("DENSERANK"))
                    .rCount(resultSet.getLong("RCOUNT"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")) : "")
                    .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                    .grandTotalItemBillCost(request.getHasTypeFilter() ? (Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .grandTotalItemDiscountedCost(request.getHasTypeFilter() ? (Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .grandTotalBillCost((Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint())))
                    .grandTotalDiscountedCost((Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalInternationalSms(String.valueOf(resultSet.getInt("GRANDTOTALABROADSMS")))
                    .grandTotalInternationalCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALABROADCALL")), digit)), request.getDurationType(), digit))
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


}
