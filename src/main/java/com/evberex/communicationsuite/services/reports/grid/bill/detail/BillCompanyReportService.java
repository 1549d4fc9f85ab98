/*
 * Builds the company-level bill grid report: header metadata, the rows, grand totals, per-group
 * detail rows, heat-map bounds, cost or item warnings, and pie and bar charts.
 * getBillCompanyReport first adjusts the request in place (length from top, D columns, app-level
 * adjustments), then calls factory to pick a repository and fetch rows. It then derives totals
 * with buildGrandTotal and charts with buildCharts. buildCharts chooses a sort key and asks getBar
 * or getBarForBreakdown for the matching bar series. Per-request state lives only in local
 * variables; the injected fields are collaborators.
 */
package com.evberex.communicationsuite.services.reports.grid.bill.detail;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.date.IBillCompanyDateReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company.BillCompanyReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company.date.BillCompanyDateReportRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.detail.BillCompanyDetailBreakdownBarReportService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.detail.BillDetailCompanyBarReportService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.detail.IBillCompanyReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service bean whose dependencies all come through the constructor Lombok generates from
 * the fields below. The row repositories are not injected; factory looks them up with getBean on
 * each call.
 */
@Service
@AllArgsConstructor
public class BillCompanyReportService extends BaseService implements IBillCompanyReportService, LoggerSupport {
    /**
     * Loads the report metadata (attributes, fixLeft) that shapes the headers and the metadata
     * passed to the other utilities.
     */
    private ReportUtility reportUtility;
    /**
     * Applies app-level adjustments to the request, supplies localized names and optional column
     * values, and decides which warning, if any, the response carries.
     */
    private BillReportsUtility billReportsUtility;
    /**
     * Used only to fetch the two page permissions that are passed into the warning builders.
     */
    private IPermissionsService permissionsService;
    /**
     * The active profiles read here decide whether the warning check runs at all.
     */
    private Environment environment;
    /**
     * Supplies bar series for the summary view and for the date detail, through getBar.
     */
    private BillDetailCompanyBarReportService billDetailCompanyBarReportService;

    /**
     * Supplies bar series and the line-count pie for every detail other than date, through
     * buildCharts and getBarForBreakdown.
     */
    private BillCompanyDetailBreakdownBarReportService billCompanyDetailBreakdownBarReportService;

    /**
     * Its resolveDColumns call changes the request before metadata adjustments and the row query
     * run. Keep it ahead of factory.
     */
    private IBillCompanyDateReportRepository billCompanyDateReportRepository;

    /**
     * Returns the grid for one request and page. In summary mode (no detail) the rows are returned
     * as fetched. In detail mode the first non-"DIGER" row of each dense rank becomes a summary
     * row, and every row also becomes a string list in details, grouped by dense rank. The
     * onlyChart and onlyCountsAndTotals flags end the method early with partial responses.
     */
    @Override
    public GridResponse<ReportModel> getBillCompanyReport(BillListReportRequest request, String pageId) throws UnprocessableEntityException {
        // The user's locale selects the messages bundle, and the user id scopes both permission
        // lookups.
        User user = ContextManager.get().getUser();

        // Dense ranks already checked through ReportUtility.isVisited. A row becomes a summary row
        // only when that check returns FALSE for its rank.
        Set<String> entities = new HashSet<>();
        // Summary rows for detail mode, one per dense rank that passes the visited check.
        List<BillDetailReport> data = new ArrayList<>();
        // Detail rows of the group being built. When the dense rank changes, this list is pushed
        // into rowDetail and replaced.
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        // Holds the pending "Other" row of the current group, so it is appended after the group's
        // other rows, whatever order the rows arrived in.
        List<String> others = new ArrayList<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Both permissions are fetched up front even though they are only read when a warning is
        // produced.
        Permission itemPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.bill-item-types");
        Permission discountPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.discounts");
        // Changes the request's length from its top setting. It must run before the metadata and
        // the row query read the request.
        ReportHelper.setLengthWithTopParameter(request);

        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        billCompanyDateReportRepository.resolveDColumns(request);

        // Changes the request and the metadata using the localized bundle, so it must come before
        // the headers and meta name are built from them.
        billReportsUtility.setAppLevelAdjustments(request, bundle, reportMetaDataEntity);

        // When the detail is one of the bill item type details, every usage column (inter-company
        // through abroad SMS) in the detail rows is left blank.
        boolean isBillItemDetail = Objects.nonNull(request.getDetail()) && BillReportsUtility.BILL_LIST_ORG_ROW_DETAIL_BILL_ITEM_TYPES.contains(request.getDetail());

        // A missing billDate attribute gives an empty Attribute, and its null visible flag counts
        // as shown.
        Attribute billDateAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("billDate")).findAny().orElseGet(Attribute::new);

        // For example, visible 0 hides the bill date. That false then reaches the repository
        // through factory and suppresses bar charts in buildCharts.
        boolean showBillDate = Objects.isNull(billDateAttr.getVisible()) || billDateAttr.getVisible() == 1;

        // The response shell is built before any data is fetched, so every early return below
        // still carries the metadata and headers. For example, fixLeft 3 with 10 attributes stays
        // 3, while fixLeft 10 or higher becomes null. A missing digitsAfterFloatPoint defaults to
        // 0.
        GridResponse<ReportModel> gridResponse = GridResponse.<ReportModel>builder()
                .meta(Meta.builder()
                        .type(BillDetailReport.class)
                        .name(Objects.isNull(request.getDetail()) ? bundle.getString("bill_details_company_meta_name") : billReportsUtility.getCompanyMetaName(request, bundle))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(BillReportsUtility.getBillExcelFormat(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder()
                                .text(billReportsUtility.getRowDetailName(request, bundle))
                                .value("rowDetail")
                                .build()).build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        // Favorite report ids with no GSM numbers return an empty grid with total 0 and skip the
        // query. buildCharts returns null for the same favorite ids.
        if (Objects.nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds().isEmpty() && (Objects.isNull(request.getGsmNo()) || request.getGsmNo().isEmpty())) {
            gridResponse.setData(new ArrayList<>());
            gridResponse.setDetails(null);
            gridResponse.setGrandTotals(new ArrayList<>());
            gridResponse.getMeta().setTotal(0L);
            return gridResponse;
        }

        // factory chooses the repository and query by subscribers, detail and custom date column.
        List<BillDetailReport> billDetailReportList = this.factory(request, bundle, showBillDate);
        Long totalCount;
        List<String> grandTotals;

        // Summary mode: no per-group detail rows are built, and the rows are returned as they
        // come.
        if (Objects.isNull(request.getDetail())) {
            // The total is read from the first row's rCount and passed with top to
            // ReportHelper.delegateSizeOfReports. An empty result counts as 0.
            totalCount = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(billDetailReportList) ? 0L : billDetailReportList.get(0).getRCount(), request.getTop());

            // A chart-only request returns here without grand totals or a total count set on the
            // response.
            if (Objects.nonNull(request.getOnlyChart()) && request.getOnlyChart()) {
                Map<String, Object> charts = this.buildCharts(request, billDetailReportList, user, showBillDate);
                gridResponse.setChart(charts);
                return gridResponse;
            }

            // Computed before the onlyCountsAndTotals exit, so a counts-only response still
            // carries the totals.
            grandTotals = this.buildGrandTotal(request, bundle, billDetailReportList);

            gridResponse.setGrandTotals(grandTotals);
            gridResponse.getMeta().setTotal(totalCount);

            // Returns the total and grand totals with no data, no charts and no warnings.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
                return gridResponse;
        } else {
            // Detail mode repeats the same count, chart-only and counts-only steps before grouping
            // the rows.
            totalCount = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(billDetailReportList) ? 0L : billDetailReportList.get(0).getRCount(), request.getTop());

            if (Objects.nonNull(request.getOnlyChart()) && request.getOnlyChart()) {
                Map<String, Object> charts = this.buildCharts(request, billDetailReportList, user, showBillDate);
                gridResponse.setChart(charts);
                return gridResponse;
            }

            grandTotals = this.buildGrandTotal(request, bundle, billDetailReportList);

            gridResponse.setGrandTotals(grandTotals);
            gridResponse.getMeta().setTotal(totalCount);

            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
                return gridResponse;

            // p is the previous row's dense rank as text. The empty string marks the first row, so
            // no group is closed before it.
            String p = "";
            int count = 0;
            // A group closes whenever the dense rank changes, so rows of one rank must arrive next
            // to each other, or they split into several groups.
            for (BillDetailReport billDetailReport : billDetailReportList) {
                List<String> detail = new ArrayList<>();

                // "DIGER" rows never become summary rows, so each summary row describes the first
                // regular row of its rank.
                if (!"DIGER".equals(billDetailReport.getType()) && Boolean.FALSE.equals(ReportUtility.isVisited(billDetailReport.getDenseRank().toString(), entities))) {
                    // Copies the row's fields into a new summary row. A calculatedDiff of exactly
                    // 0.0 becomes null, while 12.5 is kept.
                    BillDetailReport tmp = BillDetailReport.builder()
                            .organization(billDetailReport.getOrganization())
                            .organizationId(billDetailReport.getOrganizationId())
                            .organizationCode(billDetailReport.getOrganizationCode())
                            .lineCount(billDetailReport.getLineCount())
                            .billCount(billDetailReport.getBillCount())
                            .costDetail(billDetailReport.getCostDetail())
                            .calculatedCostDetail(billDetailReport.getCalculatedCostDetail())
                            .calculatedDiffDetail(billDetailReport.getCalculatedDiffDetail())
                            .interCompanyDetail(billDetailReport.getInterCompanyDetail())
                            .domesticCallDetail(billDetailReport.getDomesticCallDetail())
                            .domesticSmsDetail(billDetailReport.getDomesticSmsDetail())
                            .domesticInternetDetail(billDetailReport.getDomesticInternetDetail())
                            .roamingCallDetail(billDetailReport.getRoamingCallDetail())
                            .roamingSmsDetail(billDetailReport.getRoamingSmsDetail())
                            .roamingInternetDetail(billDetailReport.getRoamingInternetDetail())
                            .daysAbroadDetail(billDetailReport.getDaysAbroadDetail())
                            .abroadCallDetail(billDetailReport.getAbroadCallDetail())
                            .abroadSmsDetail(billDetailReport.getAbroadSmsDetail())
                            .type1NullCheck(billDetailReport.getType1NullCheck())
                            .type(billDetailReport.getType())
                            .itemCostDetail(billDetailReport.getItemCostDetail())
                            .itemDiscountedCostDetail(billDetailReport.getItemDiscountedCostDetail())
                            .billDate(billDetailReport.getBillDate())
                            .cost(billDetailReport.getCost())
                            .calculatedCost(billDetailReport.getCalculatedCost())
                            .calculatedDiff((Objects.nonNull(billDetailReport.getCalculatedDiff()) && billDetailReport.getCalculatedDiff().equals(0.0)) ? null : billDetailReport.getCalculatedDiff())
                            .interCompany(billDetailReport.getInterCompany())
                            .domesticCall(billDetailReport.getDomesticCall())
                            .domesticSms(billDetailReport.getDomesticSms())
                            .domesticInternet(billDetailReport.getDomesticInternet())
                            .roamingCall(billDetailReport.getRoamingCall())
                            .roamingSms(billDetailReport.getRoamingSms())
                            .roamingInternet(billDetailReport.getRoamingInternet())
                            .daysAbroad(billDetailReport.getDaysAbroad())
                            .abroadCall(billDetailReport.getAbroadCall())
                            .abroadSms(billDetailReport.getAbroadSms())
                            .itemCost(billDetailReport.getItemCost())
                            .itemDiscountedCost(billDetailReport.getItemDiscountedCost())
                            .distinctCount(billDetailReport.getDistinctCount())
                            .denseRank(billDetailReport.getDenseRank())
                            .build();

                    // Dynamic values are only carried over when a bill item type filter is active,
                    // matching the extra headers that filter adds.
                    if (request.getBillItemTypeFilter() != null)
                        tmp.setDynamicValues(billDetailReport.getDynamicValues());

                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        // No more than five optional columns are kept. With 7 definitions all five
                        // are kept; with 2, optional1 and optional2 are copied and optional3 to
                        // optional5 are set to null.
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                        tmp.setOptional1(numOptionalColumns >= 1 ? billDetailReport.getOptional1() : null);
                        tmp.setOptional2(numOptionalColumns >= 2 ? billDetailReport.getOptional2() : null);
                        tmp.setOptional3(numOptionalColumns >= 3 ? billDetailReport.getOptional3() : null);
                        tmp.setOptional4(numOptionalColumns >= 4 ? billDetailReport.getOptional4() : null);
                        tmp.setOptional5(numOptionalColumns >= 5 ? billDetailReport.getOptional5() : null);

                    }
                    data.add(tmp);
                }
                // Counts every row, "DIGER" rows included, so the last-row check below fires on
                // the final row of the list.
                count++;
                //first detail
                if (Objects.isNull(billDetailReport.getType()) || billDetailReport.getType().equals("?")) {
                    detail.add(bundle.getString("Unknown"));
                } else if (billDetailReport.getType().equals("DIGER")) {
                    detail.add(bundle.getString("Other") + " (" + (billDetailReport.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
                } else {
                    detail.add(billDetailReport.getType());
                }
                // The blank second and fifth cells keep each detail row aligned with the grand
                // total layout built in buildGrandTotal.
                detail.add("");
                detail.add(billDetailReport.getLineCountDetail());
                // Bill count is left blank for the "DIGER" row.
                detail.add(!"DIGER".equals(billDetailReport.getType()) ? billDetailReport.getBillCountDetail() : "");
                detail.add("");
                // A cost value that parses to zero becomes blank, so "0.00" shows as empty while
                // "15.20" is kept. A value that is not a number makes Double.parseDouble throw
                // NumberFormatException.
                detail.add(!Objects.isNull(billDetailReport.getCostDetail()) && Double.parseDouble(billDetailReport.getCostDetail()) != 0 ? billDetailReport.getCostDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getCalculatedCostDetail()) && Double.parseDouble(billDetailReport.getCalculatedCostDetail()) != 0 ? billDetailReport.getCalculatedCostDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getCalculatedDiffDetail()) && Double.parseDouble(billDetailReport.getCalculatedDiffDetail()) != 0 ? billDetailReport.getCalculatedDiffDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getItemCostDetail()) && Double.parseDouble(billDetailReport.getItemCostDetail()) != 0 ? billDetailReport.getItemCostDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getItemDiscountedCostDetail()) && Double.parseDouble(billDetailReport.getItemDiscountedCostDetail()) != 0 ? billDetailReport.getItemDiscountedCostDetail() : "");
                // Usage columns are blank when the value is null or when the detail is a bill item
                // type detail.
                detail.add(!Objects.isNull(billDetailReport.getInterCompanyDetail()) && !isBillItemDetail ? billDetailReport.getInterCompanyDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getDomesticCallDetail()) && !isBillItemDetail ? billDetailReport.getDomesticCallDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getDomesticSmsDetail()) && !isBillItemDetail ? billDetailReport.getDomesticSmsDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getDomesticInternetDetail()) && !isBillItemDetail ? billDetailReport.getDomesticInternetDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getRoamingCallDetail()) && !isBillItemDetail ? billDetailReport.getRoamingCallDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getRoamingSmsDetail()) && !isBillItemDetail ? billDetailReport.getRoamingSmsDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getRoamingInternetDetail()) && !isBillItemDetail ? billDetailReport.getRoamingInternetDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getDaysAbroadDetail()) && !isBillItemDetail ? billDetailReport.getDaysAbroadDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getAbroadCallDetail()) && !isBillItemDetail ? billDetailReport.getAbroadCallDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getAbroadSmsDetail()) && !isBillItemDetail ? billDetailReport.getAbroadSmsDetail() : "");

                BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                if (billItemTypeFilter != null) {
                    // Dynamic detail values are appended in the map's iteration order. They must
                    // line up with the filter's alias columns.
                    detail.addAll(billDetailReport.getDynamicValuesDetail().values().stream().map(Object::toString).toList());
                }

                // The same limit of five optional columns as for the summary row.
                // billReportsUtility formats each value by its index from 1 to that limit.
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = billReportsUtility.getOptionalDetail(billDetailReport, i);
                        detail.add(optionalDetail);
                    }
                }

                // When the dense rank differs from the previous row's, the pending Other row goes
                // to the end of the closing group, and the group is pushed to rowDetail.
                if (!p.equals("")) {
                    if (!billDetailReport.getDenseRank().toString().equals(p)) {
                        if (!CollectionUtils.isEmpty(others)) {
                            detailList.add(others);
                            others = new ArrayList<>();
                        }
                        rowDetail.add(detailList);
                        detailList = new ArrayList<>();
                    }
                }

                // The Other label is rebuilt and compared with the first cell, so only a row
                // labelled exactly like the "DIGER" case is held back as the pending Other row.
                if (detail.get(0).equals(bundle.getString("Other") + " (" + (billDetailReport.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")"))
                    others = new ArrayList<>(detail);
                else
                    detailList.add(detail);

                // Recorded after the group check, so the next row is compared against this row's
                // rank.
                p = billDetailReport.getDenseRank().toString();

                // On the last row, the pending Other row and the open group are flushed. Without
                // this the final group would be lost.
                if (billDetailReportList.size() == count) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                }
            }
        }

        // Heat-map bounds are set only in summary mode with a custom date column, and only when
        // one page holds every row. For example, perPage 50 with a total of 30 qualifies; perPage
        // 20 with a total of 30 does not.
        if (Objects.isNull(request.getDetail()) && StringUtils.hasLength(request.getCustomDateColumn()) && (request.getPerPage() >= totalCount)) {
            Map<String, Object> minMaxValues = BillReportsUtility.getHeatMapMinMaxValues(
                    billDetailReportList,
                    BillDetailReport::getDatePivot);

            gridResponse.getMeta().setMaxValue(minMaxValues.get("maxValue"));
            gridResponse.getMeta().setMinValue(minMaxValues.get("minValue"));
        }

        // warning stays null when the check is skipped, so setWarnings below receives null.
        String warning = null;
        String[] activeProfiles = environment.getActiveProfiles();
        // Warnings are computed unless the first active profile is too_many_request, and also
        // with no active profile.
        if (activeProfiles.length == 0 || Boolean.FALSE.equals(activeProfiles[0].equalsIgnoreCase("too_many_request")))
            warning = billReportsUtility.isWarning(request, reportMetaDataEntity, billDetailReportList);

        // A tariff filter suppresses charts in the full response, as does a hidden chart icon. In
        // either case the chart field is set to null.
        boolean isTariffFilter = Objects.nonNull(request.getTariffValues());
        Map<String, Object> charts = null;

        if (!request.isHideChartIcon() && !isTariffFilter)
            charts = this.buildCharts(request, billDetailReportList, user, showBillDate);

        gridResponse.setChart(charts);
        // Summary mode returns all fetched rows. Detail mode returns only the summary rows
        // collected in data.
        gridResponse.setData(Objects.isNull(request.getDetail()) ? new ArrayList<>(billDetailReportList) : new ArrayList<>(data));
        gridResponse.setDetails(Objects.isNull(request.getDetail()) ? null : rowDetail);
        // A request with top set gets no grand totals in the full response.
        gridResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);
        // "warningItem" builds item warnings with the bill item type permission, and "warningCost"
        // builds cost warnings with the discount permission. Any other value, or null, leaves
        // warnings null.
        gridResponse.setWarnings(Objects.nonNull(warning) && warning.equals("warningItem") ? billReportsUtility.buildWarnings(bundle, itemPermission) : Objects.nonNull(warning) && warning.equals("warningCost") ? billReportsUtility.buildCostWarnings(bundle, discountPermission) : null);
        return gridResponse;
    }

    /**
     * Reads every grand total from the first row only. An empty list returns an empty list. The
     * order of cells matches the detail rows: title, blank, line count, bill count, blank, costs,
     * then usage columns, dynamic aliases, optional columns and date pivots.
     */
    private List<String> buildGrandTotal(BillListReportRequest request, ResourceBundle bundle, List<BillDetailReport> billListReportList) {
        List<String> grandTotals = new ArrayList<>();

        if (!billListReportList.isEmpty()) {
            BillDetailReport firstReport = billListReportList.get(0);

            // Line count, bill count and item bill cost show null as blank. Discounted cost,
            // calculated difference and item discounted cost also show zero as blank, so "0"
            // prints as empty.
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),//title
                    "",                                                                                                                                  //ignore first column
                    firstReport.getGrandTotalLineCount() == null ? "" : firstReport.getGrandTotalLineCount(),                                                      //número
                    firstReport.getGrandTotalBillCount() == null ? "" : firstReport.getGrandTotalBillCount(),                                                      //Bill total
                    "",                                                                                                                                  //ignore
                    firstReport.getGrandTotalBillCost(),
                    firstReport.getGrandTotalDiscountedCost() != null && Double.parseDouble(firstReport.getGrandTotalDiscountedCost()) != 0 ? firstReport.getGrandTotalDiscountedCost() : "",                    //Cost
                    firstReport.getGrandTotalCalculatedDiff() != null && Double.parseDouble(firstReport.getGrandTotalCalculatedDiff()) != 0 ? firstReport.getGrandTotalCalculatedDiff() : "",                    //Calculated diff
                    firstReport.getGrandTotalItemBillCost() == null ? "" : firstReport.getGrandTotalItemBillCost(),
                    firstReport.getGrandTotalItemDiscountedCost() != null && Double.parseDouble(firstReport.getGrandTotalItemDiscountedCost()) != 0 ? firstReport.getGrandTotalItemDiscountedCost() : "",        //Cost from details
                    firstReport.getGrandTotalInterCompany(),
                    firstReport.getGrandTotalDomesticCall(),//Domestic
                    firstReport.getGrandTotalDomesticSms(),
                    firstReport.getGrandTotalDomesticInternet(),
                    firstReport.getGrandTotalRoamingCall(),//Roaming
                    firstReport.getGrandTotalRoamingSms(),
                    firstReport.getGrandTotalRoamingInternet(),
                    firstReport.getGrandTotalDaysAbroad(),//Roaming details
                    firstReport.getGrandTotalInternationalCall(),
                    firstReport.getGrandTotalInternationalSms()));//International
            // Adds one cell per alias, looked up under "grand_total_" plus the alias. For alias
            // "x" the key is "grand_total_x". computeIfAbsent also stores "" in the row's map for
            // any alias that is missing from it.
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    grandTotals.add(CollectionUtils.isEmpty(firstReport.getGrandTotalDynamicValues()) ?
                            "" : firstReport.getGrandTotalDynamicValues().computeIfAbsent("grand_total_" + alias, k -> "").toString());
                }
            }

            // Optional grand totals follow the same limit of five columns as the detail rows.
            if (request.isHasCustomColumnDefinitions()) {
                List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = billReportsUtility.getOptionalGrandTotal(firstReport, i);
                    grandTotals.add(optionalDetail);
                }
            }
            // Date pivot totals are added only in summary mode with a custom date column, matching
            // the extra date headers. A null entry becomes blank.
            if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.isNull(request.getDetail())) {
                for (Object entity : firstReport.getGrandTotalDatePivot()) {
                    grandTotals.add(Objects.nonNull(entity) ? entity.toString() : "");
                }
            }
        }

        return grandTotals;
    }

    /**
     * Returns null for favorite report requests. Otherwise it returns a map with any of pieChart,
     * barChart and chart_title. The map is empty when the user's graph setting is not 1 or neither
     * branch applies.
     */
    private Map<String, Object> buildCharts(BillListReportRequest request, List<BillDetailReport> billListReportList, User user, boolean showBillDate) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();

        if (Objects.nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds().isEmpty())
            return null;

        Integer showGraph = user.getShowGraph();
        // getCostOrder is true when a detail is set that is not title, linetype, userType or date.
        final List<String> subDetails = List.of("title", "linetype", "userType", "date");
        boolean getCostOrder = StringUtils.hasLength(request.getDetail()) && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail));
        boolean hasNegativeValue = false;
        boolean isCustomColumnOrder = false;
        boolean hidePie = false;

        // request.getSort() is read without a null check here and below, so a sort value must be
        // present. The sort counts as a custom column when, without "-" and surrounding spaces, it
        // equals a placeholder name.
        if (request.isHasCustomColumnDefinitions()) {
            // The pie is hidden when the sorted custom column's formula has a slash, optional
            // whitespace, then a bracketed part.
            Pattern pattern = Pattern.compile("/\\s*\\[.*?]");
            isCustomColumnOrder = request.getCustomColumnDefinitions().stream().anyMatch(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()));
            CustomColumnDefinition sortCustomColumn = request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(null);
            if (Objects.nonNull(sortCustomColumn)) {
                Matcher matcher = pattern.matcher(sortCustomColumn.getColumnFormula());
                hidePie = matcher.find();
            }
        }

        // Every "-" is removed before comparing, so "-itemCost" and "itemCost" both count as item
        // ordering.
        boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost");
        boolean isCostSort = request.getSort().strip().replace("-", "").equals("cost");
        // Counts distinct organization ids in the fetched rows, so more than one lets a pie of
        // organizations be built.
        long orgCount = billListReportList.stream().map(BillDetailReport::getOrganizationId).distinct().count();
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Dates must match "yyyy-MM-dd HH:mm:ss", or LocalDateTime.parse throws. A missing date
        // falls back to the current time.
        LocalDateTime startDate = Objects.nonNull(request.getDateStart()) ? LocalDateTime.parse(request.getDateStart(), formatterDate) : LocalDateTime.now();
        LocalDateTime endDate = Objects.nonNull(request.getDateEnd()) ? LocalDateTime.parse(request.getDateEnd(), formatterDate) : LocalDateTime.now();
        // Whole months between start and end. Two ends three months apart give 3; a range shorter
        // than a month gives 0.
        long dateCount = ChronoUnit.MONTHS.between(startDate, endDate);
        boolean hasMultipleOrgDate = (orgCount > 1) || (dateCount > 1);
        String sortKey;

        // For example, sort "-itemCost" with no detail, no type filter and no custom column gives
        // "cost". A detail outside the four line-related values, with a type filter and sort
        // "cost", gives "itemCost". Any other case uses the sort without "-" and surrounding
        // spaces.
        if ((getCostOrder && !request.getHasTypeFilter()) || (isItemOrder && !request.getHasTypeFilter())) {
            sortKey = isCustomColumnOrder ? request.getSort().strip().replace("-", "") : "cost";
        } else if (getCostOrder && isCostSort) {
            sortKey = "itemCost";
        } else {
            sortKey = request.getSort().strip().replace("-", "");
        }

        // The organization and date branch needs the user's graph setting at 1, no detail or the
        // date detail, at least one row, and either several organizations or more than one month.
        if (Objects.nonNull(showGraph) && showGraph.equals(1) && (Objects.isNull(request.getDetail()) || request.getDetail().equals("date")) && !CollectionUtils.isEmpty(billListReportList) && hasMultipleOrgDate) {

            BarReportResponse barReportResponse = this.getBar(request, user, sortKey);

            // The series pass through ReportUtility.trimZeroEdges with the request before being
            // read.
            ReportUtility.trimZeroEdges(barReportResponse, request);

            // The pie needs more than one organization. Each entry is the series name, or "-" when
            // it is empty, followed by the series values combined by ReportUtility.
            if (orgCount > 1) {
                for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                    ArrayList<Object> chartEntityValues = new ArrayList<>();
                    chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                    chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                    chartList.add(chartEntityValues);
                    // Once a negative Double is found the flag stays set for the remaining series,
                    // and no pie is added.
                    for (Object value : chartEntityValues) {
                        if (value instanceof Double && (Double) value < 0.0) {
                            hasNegativeValue = true;
                            break; // Exit the loop once a negative value is found
                        }
                    }
                }

                if (Boolean.FALSE.equals(hasNegativeValue) && Boolean.FALSE.equals(hidePie)) {
                    ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                    pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                    charts.put("pieChart", pieChart);
                }
            }

            // The bar chart needs more than one month in range and a visible bill date.
            if ((dateCount > 1) && showBillDate) {
                charts.put("barChart", barReportResponse);
            }

            // The title is set only when a pie or bar chart was added, so the map stays empty
            // otherwise.
            if (!CollectionUtils.isEmpty(charts)) {
                charts.put("chart_title", barReportResponse.getReportTitle());
            }
        } else if (Objects.nonNull(showGraph) && showGraph.equals(1) && Objects.nonNull(request.getDetail()) && !request.getDetail().equals("date")) {

            // Breakdown branch for any detail other than date. The graph setting must be 1, but
            // rows may be empty and no organization or month count is needed.
            final List<String> lineSubDetails = List.of("title", "linetype", "userType");
            boolean isLineRelated = StringUtils.hasLength(request.getDetail()) && lineSubDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

            // A line-related detail with a hidden bill date and a lineCount sort returns a
            // line-count pie with a localized title and no bar chart.
            if (!showBillDate && isLineRelated && request.getSort().strip().replace("-", "").equals("lineCount")) {
                charts.put("pieChart", billCompanyDetailBreakdownBarReportService.getLineCountBar(request, user));
                charts.put("chart_title", bundle.getString("bill_detail_company_header_lineCount"));
                return charts;
            }
            // getCostOrder tells the breakdown choice whether item cost ordering applies.
            BarReportResponse barReportResponse = this.getBarForBreakdown(request, user, sortKey, getCostOrder);

            ReportUtility.trimZeroEdges(barReportResponse, request);

            // Unlike the first branch, the pie here is built whatever the organization count. The
            // same negative-value and custom-formula rules apply.
            for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                chartList.add(chartEntityValues);
                for (Object value : chartEntityValues) {
                    if (value instanceof Double && (Double) value < 0.0) {
                        hasNegativeValue = true;
                        break; // Exit the loop once a negative value is found
                    }
                }
            }

            if (Boolean.FALSE.equals(hasNegativeValue) && Boolean.FALSE.equals(hidePie)) {
                ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                charts.put("pieChart", pieChart);
            }

            // As above, the bar chart needs more than one month and a visible bill date.
            if ((dateCount > 1) && showBillDate) {
                charts.put("barChart", barReportResponse);
            }

            if (!CollectionUtils.isEmpty(charts)) {
                charts.put("chart_title", barReportResponse.getReportTitle());
            }
        }

        return charts;
    }

    /**
     * Maps the sort key to a summary bar series. Keys with no case, such as "cost", go to the
     * default branch.
     */
    private BarReportResponse getBar(BillListReportRequest request, User user, String sortKey) {

        switch (sortKey) {
            case "billCount" -> {
                return billDetailCompanyBarReportService.getBillCountBar(request, user);
            }
            case "domesticCall" -> {
                return billDetailCompanyBarReportService.getDomesticCallBar(request, user);
            }
            case "domesticSms" -> {
                return billDetailCompanyBarReportService.getDomesticSmsBar(request, user);
            }
            case "domesticInternet" -> {
                return billDetailCompanyBarReportService.getDomesticInternetBar(request, user);
            }
            case "interCompany" -> {
                return billDetailCompanyBarReportService.getInterCompanyBar(request, user);
            }
            case "roamingCall" -> {
                return billDetailCompanyBarReportService.getRoamingCallBar(request, user);
            }
            case "roamingSms" -> {
                return billDetailCompanyBarReportService.getRoamingSmsBar(request, user);
            }
            case "roamingInternet" -> {
                return billDetailCompanyBarReportService.getRoamingInternetBar(request, user);
            }
            case "abroadCall" -> {
                return billDetailCompanyBarReportService.getAbroadCallBar(request, user);
            }
            case "abroadSms" -> {
                return billDetailCompanyBarReportService.getAbroadSmsBar(request, user);
            }
            case "itemCost" -> {
                return billDetailCompanyBarReportService.getItemBillCost(request, user);
            }
            default -> {
                if (request.isHasCustomColumnDefinitions()) {
                    // An optional key is charted only when that placeholder is among the custom
                    // column definitions. For example, "optional3" with no such definition falls
                    // through to the alias check, then to bill cost.
                    if ("optional1".equals(sortKey) && (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))))
                        return billDetailCompanyBarReportService.getOptional1Bar(request, user);
                    else if ("optional2".equals(sortKey) && (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))))
                        return billDetailCompanyBarReportService.getOptional2Bar(request, user);
                    else if ("optional3".equals(sortKey) && (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))))
                        return billDetailCompanyBarReportService.getOptional3Bar(request, user);
                    else if ("optional4".equals(sortKey) && (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))))
                        return billDetailCompanyBarReportService.getOptional4Bar(request, user);
                    else if ("optional5".equals(sortKey) && (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))))
                        return billDetailCompanyBarReportService.getOptional5Bar(request, user);
                    else if (request.getBillItemTypeFilter() != null && request.getBillItemTypeFilter().getAliases().contains(sortKey))
                        return billDetailCompanyBarReportService.getDynamicColumnsBar(request, user);
                    else
                        return billDetailCompanyBarReportService.getBillCostBar(request, user);
                } else {
                    // Without custom columns, only a bill item type alias selects the dynamic
                    // columns series; any other key charts bill cost.
                    if (request.getBillItemTypeFilter() != null) {
                        if (!request.getBillItemTypeFilter().getAliases().contains(sortKey)) {
                            return billDetailCompanyBarReportService.getBillCostBar(request, user);
                        } else {
                            return billDetailCompanyBarReportService.getDynamicColumnsBar(request, user);
                        }
                    } else {
                        return billDetailCompanyBarReportService.getBillCostBar(request, user);
                    }
                }
            }
        }
    }

    /**
     * Same mapping as getBar but over the breakdown service. itemCostOrder (getCostOrder from
     * buildCharts) blocks the dynamic columns series, and with a type filter it turns the final
     * fallback into item cost.
     */
    private BarReportResponse getBarForBreakdown(BillListReportRequest request, User user, String sortKey, boolean itemCostOrder) {

        switch (sortKey) {
            case "billCount" -> {
                return billCompanyDetailBreakdownBarReportService.getBillCountBar(request, user);
            }
            case "domesticCall" -> {
                return billCompanyDetailBreakdownBarReportService.getDomesticCallBar(request, user);
            }
            case "domesticSms" -> {
                return billCompanyDetailBreakdownBarReportService.getDomesticSmsBar(request, user);
            }
            case "domesticInternet" -> {
                return billCompanyDetailBreakdownBarReportService.getDomesticInternetBar(request, user);
            }
            case "interCompany" -> {
                return billCompanyDetailBreakdownBarReportService.getInterCompanyBar(request, user);
            }
            case "roamingCall" -> {
                return billCompanyDetailBreakdownBarReportService.getRoamingCallBar(request, user);
            }
            case "roamingSms" -> {
                return billCompanyDetailBreakdownBarReportService.getRoamingSmsBar(request, user);
            }
            case "roamingInternet" -> {
                return billCompanyDetailBreakdownBarReportService.getRoamingInternetBar(request, user);
            }
            case "abroadCall" -> {
                return billCompanyDetailBreakdownBarReportService.getAbroadCallBar(request, user);
            }
            case "abroadSms" -> {
                return billCompanyDetailBreakdownBarReportService.getAbroadSmsBar(request, user);
            }
            case "itemCost" -> {
                return billCompanyDetailBreakdownBarReportService.getItemBillCost(request, user);
            }
            default -> {
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sortKey) && (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))))
                        return billCompanyDetailBreakdownBarReportService.getOptional1Bar(request, user);
                    else if ("optional2".equals(sortKey) && (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))))
                        return billCompanyDetailBreakdownBarReportService.getOptional2Bar(request, user);
                    else if ("optional3".equals(sortKey) && (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))))
                        return billCompanyDetailBreakdownBarReportService.getOptional3Bar(request, user);
                    else if ("optional4".equals(sortKey) && (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))))
                        return billCompanyDetailBreakdownBarReportService.getOptional4Bar(request, user);
                    else if ("optional5".equals(sortKey) && (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))))
                        return billCompanyDetailBreakdownBarReportService.getOptional5Bar(request, user);
                    else if (!itemCostOrder && request.getBillItemTypeFilter() != null && request.getBillItemTypeFilter().getAliases().contains(sortKey))
                        return billCompanyDetailBreakdownBarReportService.getDynamicColumnsBar(request, user);
                    else
                        // To prevent itemCost sort error
                        return itemCostOrder && request.getHasTypeFilter() ?
                                billCompanyDetailBreakdownBarReportService.getItemBillCost(request, user)
                                : billCompanyDetailBreakdownBarReportService.getBillCostBar(request, user);
                }
                // Reached only without custom column definitions, because the block above always
                // returns.
                if (!itemCostOrder && request.getBillItemTypeFilter() != null) {
                    if (!request.getBillItemTypeFilter().getAliases().contains(sortKey)) {
                        return billCompanyDetailBreakdownBarReportService.getBillCostBar(request, user);
                    } else {
                        return billCompanyDetailBreakdownBarReportService.getDynamicColumnsBar(request, user);
                    }
                }
                // To prevent itemCost sort error
                else return itemCostOrder && request.getHasTypeFilter() ?
                        billCompanyDetailBreakdownBarReportService.getItemBillCost(request, user)
                        : billCompanyDetailBreakdownBarReportService.getBillCostBar(request, user);
            }
        }
    }

    /**
     * Subscribers equal to NO_DATA always use the plain list query with showBillDate false.
     * Otherwise, summary mode uses the date repository when a custom date column is set and the
     * plain list otherwise, and detail mode uses the detail query. Only the date repository and
     * the detail query receive the bundle.
     */
    private List<BillDetailReport> factory(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {
        if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers().equals((short) SubscriberEnums.NO_DATA.getValue()))
            return this.getBean(BillCompanyReportRepository.class).getBillList(request, false);

        else if (Objects.isNull(request.getDetail())) {
            if (StringUtils.hasLength(request.getCustomDateColumn())) {
                return this.getBean(BillCompanyDateReportRepository.class).getBillList(bundle, request, showBillDate);
            } else {
                return this.getBean(BillCompanyReportRepository.class).getBillList(request, showBillDate);
            }
        } else
            return this.getBean(BillCompanyReportRepository.class).getBillDetail(request, bundle, showBillDate);
    }
}
