package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.site.IBillSiteReportRepository;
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
 * Maps each row of the site bill detail query to one BillDetailReport. A row carries its own
 * values, the columns prefixed TOTAL and GRANDTOTAL, and the DISTINCTCOUNT, DENSERANK and RCOUNT
 * columns, so every row holds both its detail and the totals shown beside it.
 */
@Repository
public class BillSiteReportRepository implements IBillSiteReportRepository, LoggerSupport {

    //region FIELDS

    //// Service
    private NamedParameterJdbcTemplate jdbcTemplate;

    //endregion  --


    @FunctionalInterface
    interface ResultSetProcessor{
        /**
         * This is used instead of Supplier so that a branching block can run inline inside the
         * builder chain and still throw SQLException, which the row mapper lambda is allowed to
         * throw.
         */
        Object process() throws SQLException;
    }

    /**
     * The detail query is built per call from the request, the bundle and isUserSiteGroup. The row
     * mapper below runs once per returned row. The bundle must hold the keys "Discount" and
     * "Bulk_discount", or ResourceBundle.getString throws before any query runs.
     */
    @Override
    public List<BillDetailReport> getBillDetail(BillListReportRequest billListReportRequest,
                                                ResourceBundle bundle, boolean isUserSiteGroup) {


        // the bill date is not shown separately when the breakdown is already by date
        boolean showBillDate = isUserSiteGroup && (
                !"date".equals(billListReportRequest.getDetail())
        );

        // subBillDetail is true only when detail equals one of these four values exactly, with
        // case counting. When a type filter is set, the row cost, calculated diff and calculated
        // cost are filled only if subBillDetail is true; otherwise they stay null.
        List<String> subBillDetails = List.of("title", "linetype", "userType", "date");
        // hasLength is checked first because the match calls equals on getDetail(). Without the
        // check, a null detail would throw inside the stream.
        boolean subBillDetail = StringUtils.hasLength(billListReportRequest.getDetail())
                && (subBillDetails.stream().anyMatch(s -> billListReportRequest.getDetail().equals(s)));

        // Duration columns use this value, which becomes 0 when the request gives no precision.
        // The other formatted columns pass getDigitsAfterFloatPoint() as it is.
        Integer digit = Objects.nonNull(billListReportRequest.getDigitsAfterFloatPoint()) ?
                billListReportRequest.getDigitsAfterFloatPoint() : 0;

        // These two named parameters carry localized labels into the SQL, so the query text can
        // compare against or output them in the user's language.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("discount", bundle.getString("Discount"));
        params.addValue("bulkDiscount", bundle.getString("Bulk_discount"));

        return jdbcTemplate.query(detailQueryBuilder(billListReportRequest, isUserSiteGroup, bundle).toString(),
                params, (resultSet, row) -> {
                    // getObject is checked before getLong because getLong returns 0 for SQL NULL.
                    // This way a missing site id stays null instead of becoming site 0.
                    String siteName = resultSet.getObject("SITENAME") == null ? null : resultSet.getString("SITENAME");
                    Long siteId = resultSet.getObject("SITEID") == null ? null : resultSet.getLong("SITEID");

                    // When the bill date is shown, NULL becomes "-". When it is not shown, the
                    // value is "" and the column is never read.
                    String billDate = showBillDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "";

                    // initiating report values
                    int customValueSize = !billListReportRequest.isHasCustomColumnDefinitions() ? 0 : Math.min(billListReportRequest.getCustomColumnDefinitions().size(), 5);
                    // tmp is only a carrier. resolveOptionalColumnValues fills its collector
                    // arrays, which feed optionalNDetail, optionalN and grandTotalOptionalN.
                    // customValueSize is capped at 5 to match those five slots. Each slot is read
                    // only below that size, so fewer definitions leave the later slots null.
                    BillDetailReport tmp = new BillDetailReport();
                    // DINAMIC FILTER COLUMNS
                    resolveOptionalColumnValues(billListReportRequest, tmp, resultSet);

                    // This map holds the grand total per alias and is keyed by the full
                    // "grand_total_<alias>" column name. The other two maps are keyed by the bare
                    // alias. LinkedHashMap keeps the filter's alias order in all three maps.
                    Map<String, Object> billIntemDetailReport = new LinkedHashMap<>();

                    // This map holds the row's own value per alias, read from the column named
                    // exactly as the alias.
                    Map<String, Object> billItemDetailReport = new LinkedHashMap<>();
                    // This map holds the "total_<alias>" column per alias.
                    Map<String, Object> itemReport = new LinkedHashMap<>();
                    BillItemTypeFilter billItemTypeFilter = billListReportRequest.getBillItemTypeFilter();
                    // Without a type filter, all three maps stay empty, and so do the dynamic
                    // columns.
                    if (billItemTypeFilter != null) {
                        for (String itemTypeFilter : billItemTypeFilter.getAliases()) {
                            String grandTotalColumnName = "grand_total_" + itemTypeFilter;
                            String totalColumnName = "total_" + itemTypeFilter;
                            // Aliases containing "itemBillCount" pass an empty format argument;
                            // all others pass "d". The same choice is applied to the row, total
                            // and grand total reads of that alias.
                            Object billItemDetailColumnValue = getFormattedValue(resultSet, itemTypeFilter,
                                    itemTypeFilter.contains("itemBillCount") ? "" : "d", billListReportRequest.getDigitsAfterFloatPoint());
                            Object billItemColumnValue = getFormattedValue(resultSet, totalColumnName,
                                    itemTypeFilter.contains("itemBillCount")
                                            ? "" : "d", billListReportRequest.getDigitsAfterFloatPoint());
                            Object billItemColumnGrandTotalValue = getFormattedValue(resultSet, grandTotalColumnName,
                                    itemTypeFilter.contains("itemBillCount")
                                            ? "" : "d", billListReportRequest.getDigitsAfterFloatPoint());
                            billItemDetailReport.put(itemTypeFilter, billItemDetailColumnValue);
                            itemReport.put(itemTypeFilter, billItemColumnValue);
                            billIntemDetailReport.put(grandTotalColumnName, billItemColumnGrandTotalValue);
                        }
                    }

                    // Empty values follow fixed rules. A NULL bill count becomes "-1". A NULL line
                    // count becomes "". Line counts are also "" whenever the bill date is shown.
                    // NULL costs become null. Usage values that are NULL or exactly 0 become null,
                    // so the cell stays blank. Days abroad and the grand totals are read without a
                    // NULL check, so SQL NULL shows as 0 there. Item cost columns are filled only
                    // when a type filter is set. Durations are first rounded to digit places and
                    // then converted by setDurationOfBillReports using the request's duration
                    // type.
                    return BillDetailReport.builder()
                            .organization(
                                    ((ResultSetProcessor) () -> {
                                        // Exports get the plain site name. The grid gets
                                        // actionable data, which links the site for drill-down.
                                        if (Objects.nonNull(billListReportRequest.getExportDefinition()))
                                            return siteName;
                                        // With the bill date shown, the link also carries billDate
                                        // as a custom range, so the drill-down opens on that bill
                                        // period.
                                        if (showBillDate)
                                            return MultipleActionableData.builder()
                                                    .text(siteName)
                                                    .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "site",
                                                            siteName, siteId, billDate))
                                                    .build();
                                        // Without a bill date, the link carries only the site name
                                        // and id.
                                        return ActionableData.builder()
                                                .text(siteName)
                                                .values(ReportUtility.buildActionableDataValue("organization", "site", siteName, siteId))
                                                .build();
                                    }).process()
                            )
                            .organizationId(siteId)
                            .organizationCode(resultSet.getObject("SITECODE") == null ? "" : resultSet.getString("SITECODE"))
                            .lineCountDetail(resultSet.getObject("LINECOUNT") == null ? "" : showBillDate ? "" : String.valueOf(resultSet.getInt("LINECOUNT")))
                            .billCountDetail(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                            .costDetail(billListReportRequest.getHasTypeFilter().booleanValue() && !subBillDetail ? null : resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .itemCostDetail(billListReportRequest.getHasTypeFilter().booleanValue() ? resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), billListReportRequest.getDigitsAfterFloatPoint()) : null)
                            .itemDiscountedCostDetail(billListReportRequest.getHasTypeFilter().booleanValue() ? resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), billListReportRequest.getDigitsAfterFloatPoint()) : null)
                            .calculatedDiffDetail(billListReportRequest.getHasTypeFilter().booleanValue() && !subBillDetail ? null : resultSet.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .calculatedCostDetail(billListReportRequest.getHasTypeFilter().booleanValue() && !subBillDetail ? null : resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .interCompanyDetail(resultSet.getObject("INTERCOMPANY") == null || resultSet.getDouble("INTERCOMPANY") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")), digit)), billListReportRequest.getDurationType(), digit))
                            .domesticCallDetail(resultSet.getObject("DOMESTICCALL") == null || resultSet.getDouble("DOMESTICCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .domesticSmsDetail(resultSet.getObject("DOMESTICSMS") == null || resultSet.getInt("DOMESTICSMS") == 0 ? null : String.valueOf(resultSet.getInt("DOMESTICSMS")))
                            .domesticInternetDetail(resultSet.getObject("DOMESTICINTERNET") == null || resultSet.getDouble("DOMESTICINTERNET") == 0 ? null : ReportUtility.readableInternetSize(resultSet.getDouble("DOMESTICINTERNET"), billListReportRequest.getDataUnit(), billListReportRequest.getDigitsAfterFloatPoint()))
                            .itemCost(billListReportRequest.getHasTypeFilter().booleanValue() ? resultSet.getObject("TOTALITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")), billListReportRequest.getDigitsAfterFloatPoint()) : null)
                            .itemDiscountedCost(billListReportRequest.getHasTypeFilter().booleanValue() ? resultSet.getObject("TOTALITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")), billListReportRequest.getDigitsAfterFloatPoint()) : null)
                            .roamingCallDetail(resultSet.getObject("ROAMINGCALL") == null || resultSet.getDouble("ROAMINGCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .roamingSmsDetail(resultSet.getObject("ROAMINGSMS") == null || resultSet.getInt("ROAMINGSMS") == 0 ? null : String.valueOf(resultSet.getInt("ROAMINGSMS")))
                            .roamingInternetDetail(resultSet.getObject("ROAMINGINTERNET") == null || resultSet.getDouble("ROAMINGINTERNET") == 0 ? null : ReportUtility.readableInternetSize(resultSet.getDouble("ROAMINGINTERNET"), billListReportRequest.getDataUnit(), billListReportRequest.getDigitsAfterFloatPoint()))
                            .daysAbroadDetail(String.valueOf(resultSet.getInt("DAYSABROAD")))
                            .abroadCallDetail(resultSet.getObject("ABROADCALL") == null || resultSet.getDouble("ABROADCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .abroadSmsDetail(resultSet.getObject("ABROADSMS") == null || resultSet.getInt("ABROADSMS") == 0 ? null : String.valueOf(resultSet.getInt("ABROADSMS")))
                            .optional1Detail(customValueSize >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                            .optional2Detail(customValueSize >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                            .optional3Detail(customValueSize >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                            .optional4Detail(customValueSize >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                            .optional5Detail(customValueSize >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)
                            .dynamicValuesDetail(billItemDetailReport)

                            .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                            .type(resultSet.getObject("TYPE") == null ? "-" : resultSet.getString("TYPE"))
                            .billDate(
                                    ((ResultSetProcessor) () -> {
                                        // This applies the same rule as billDate above and reads
                                        // BILLDATE again, so "-" for NULL and "" when the date is
                                        // not shown.
                                        if (showBillDate)
                                            return resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE");
                                        return "";
                                    }).process().toString()
                            )
                            .lineCount(resultSet.getObject("TOTALLINECOUNT") == null ? "" : showBillDate ? "" : String.valueOf(resultSet.getInt("TOTALLINECOUNT")))
                            .billCount(resultSet.getObject("TOTALBILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
                            .cost(resultSet.getObject("TOTALBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .calculatedDiff(resultSet.getObject("TOTALCALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .calculatedCost(resultSet.getObject("TOTALDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .interCompany(resultSet.getObject("TOTALINTERCOMPANY") == null || resultSet.getDouble("TOTALINTERCOMPANY") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALINTERCOMPANY")), digit)), billListReportRequest.getDurationType(), digit))
                            .domesticCall(resultSet.getObject("TOTALDOMESTICCALL") == null || resultSet.getDouble("TOTALDOMESTICCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALDOMESTICCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .domesticSms(resultSet.getObject("TOTALDOMESTICSMS") == null || resultSet.getInt("TOTALDOMESTICSMS") == 0 ? null : String.valueOf(resultSet.getInt("TOTALDOMESTICSMS")))
                            .domesticInternet(resultSet.getObject("TOTALDOMESTICINTERNET") == null || resultSet.getDouble("TOTALDOMESTICINTERNET") == 0 ? null : ReportUtility.readableInternetSize(resultSet.getDouble("TOTALDOMESTICINTERNET"), billListReportRequest.getDataUnit(), billListReportRequest.getDigitsAfterFloatPoint()))
                            .roamingCall(resultSet.getObject("TOTALROAMINGCALL") == null || resultSet.getDouble("TOTALROAMINGCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALROAMINGCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .roamingSms(resultSet.getObject("TOTALROAMINGSMS") == null || resultSet.getInt("TOTALROAMINGSMS") == 0 ? null : String.valueOf(resultSet.getInt("TOTALROAMINGSMS")))
                            .roamingInternet(resultSet.getObject("TOTALROAMINGINTERNET") == null || resultSet.getDouble("TOTALROAMINGINTERNET") == 0 ? null : ReportUtility.readableInternetSize(resultSet.getDouble("TOTALROAMINGINTERNET"), billListReportRequest.getDataUnit(), billListReportRequest.getDigitsAfterFloatPoint()))
                            .daysAbroad(String.valueOf(resultSet.getInt("TOTALDAYSABROAD")))
                            .abroadCall(resultSet.getObject("TOTALABROADCALL") == null || resultSet.getDouble("TOTALABROADCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALABROADCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .abroadSms(resultSet.getObject("TOTALABROADSMS") == null || resultSet.getInt("TOTALABROADSMS") == 0 ? null : String.valueOf(resultSet.getInt("TOTALABROADSMS")))
                            .optional1(customValueSize >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                            .optional2(customValueSize >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                            .optional3(customValueSize >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                            .optional4(customValueSize >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                            .optional5(customValueSize >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                            .dynamicValues(itemReport)

                            .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                            .denseRank(resultSet.getInt("DENSERANK"))
                            .rCount(resultSet.getLong("RCOUNT"))

                            .grandTotalOptional1(customValueSize >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                            .grandTotalOptional2(customValueSize >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                            .grandTotalOptional3(customValueSize >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                            .grandTotalOptional4(customValueSize >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                            .grandTotalOptional5(customValueSize >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                            .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") == null ? "" : showBillDate ? "" : String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")))
                            .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                            .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .grandTotalItemBillCost(billListReportRequest.getHasTypeFilter().booleanValue() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), billListReportRequest.getDigitsAfterFloatPoint()) : null)
                            .grandTotalItemDiscountedCost(billListReportRequest.getHasTypeFilter().booleanValue() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), billListReportRequest.getDigitsAfterFloatPoint()) : null)
                            .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .grandTotalInternationalSms(String.valueOf(resultSet.getInt("GRANDTOTALABROADSMS")))
                            .grandTotalInternationalCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALABROADCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .grandTotalRoamingCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALROAMINGCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .grandTotalRoamingSms(String.valueOf(resultSet.getInt("GRANDTOTALROAMINGSMS")))
                            .grandTotalRoamingInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALROAMINGINTERNET"), billListReportRequest.getDataUnit(), billListReportRequest.getDigitsAfterFloatPoint()))
                            .grandTotalDaysAbroad(String.valueOf(resultSet.getInt("GRANDTOTALDAYSABROAD")))
                            .grandTotalDomesticCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALDOMESTICCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .grandTotalDomesticSms(String.valueOf(resultSet.getInt("GRANDTOTALDOMESTICSMS")))
                            .grandTotalDomesticInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALDOMESTICINTERNET"), billListReportRequest.getDataUnit(), billListReportRequest.getDigitsAfterFloatPoint()))
                            .grandTotalInterCompany(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALINTERCOMPANY")), digit)), billListReportRequest.getDurationType(), digit))
                            .grandTotalDynamicValues(billIntemDetailReport)
                            .build();
                }
        );
    }

}
