/*
 * Builds the per-organization bill report grid for the current user. The grid is either one flat
 * row per organization, optionally pivoted by a custom date column, or, when the request names a
 * detail dimension, one summary row per organization plus grouped breakdown lines.
 * getBillSiteReport drives the work: it passes the request to several preparing helpers, loads
 * report metadata and picks a repository query through factory. It then derives grand totals from
 * the first fetched row with buildGrandTotal and charts with buildCharts. buildCharts turns the
 * sort column into a sort key and hands it to getBar for flat and date views or to
 * getBarForBreakdown for other detail views. The request object is the shared state, carried from
 * preparation through fetching, totals and chart selection.
 */
package com.evberex.communicationsuite.services.reports.grid.bill.detail;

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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.site.date.IBillSiteDateReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site.BillSiteReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site.date.BillSiteDateReportRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.detail.BillDetailSiteBarReportService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.detail.BillSiteDetailBreakdownBarReportService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.detail.IBillSiteReportService;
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

import lombok.RequiredArgsConstructor;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose final fields are injected through the Lombok-generated constructor; no
 * per-request data is kept in fields, so all working data lives in local variables of the report
 * method.
 */
@Service
@RequiredArgsConstructor
public class BillSiteReportService extends BaseService implements IBillSiteReportService, LoggerSupport {
    /**
     * Supplies the report metadata (columns, fixLeft) from the request, page id and user.
     */
    private final ReportUtility reportUtility;

    private final BillReportsUtility          billReportsUtility;

    /**
     * Used only for the two permission lookups whose results feed the warning builders.
     */
    private final IPermissionsService         permissionsService;

    /**
     * Its active profiles decide whether warnings are computed at all.
     */
    private final Environment environment;

    /**
     * Bar data for flat and date views, chosen per sort key by getBar.
     */
    private final BillDetailSiteBarReportService                billDetailSiteBarReportService;

    /**
     * Breakdown chart data for other detail views, chosen by getBarForBreakdown, plus the line
     * count chart.
     */
    private final BillSiteDetailBreakdownBarReportService       billSiteDetailBreakdownBarReportService;

    /**
     * Receives the request through resolveDColumns before any rows are fetched.
     */
    private final IBillSiteDateReportRepository billSiteDateReportRepository;

    /**
     * The steps run in this order: read user and permissions, prepare the request, read metadata
     * and bill-date visibility, build the meta header, fetch rows, compute total count and grand
     * totals, then assemble grouped detail lines when a detail dimension is set. Heat-map bounds,
     * warnings and charts come last. Three conditions end the work early: favorite report ids
     * without a GSM number, onlyChart, and onlyCountsAndTotals.
     */
    @Override
    public GridResponse<ReportModel> getBillSiteReport(final BillListReportRequest request, final String pageId) throws UnprocessableEntityException {
        // The user's locale selects the messages bundle used for every translated label, including
        // the Other, Unknown and Overall_total texts.
        final User                        user = ContextManager.get().getUser();
        // Dense ranks already turned into a summary row; checked before each summary so the
        // summary list holds one row per rank group.
        final Set<String>                 entities = new HashSet<>();
        final List<BillDetailReport>       data = new ArrayList<>();
        List<List<String>>                detailList = new ArrayList<>();
        List<List<List<String>>>          rowDetail = new ArrayList<>();
        List<String>                      others = new ArrayList<>(); //this is for Other row
        // Dense rank of the previous detail row as text; the empty starting value means no row has
        // been seen yet, so the first row never closes a group.
        String p;
        final ResourceBundle              bundle = java.util.ResourceBundle.getBundle("messages", new java.util.Locale(user.getLocale()));

        // Both permissions are read before any early return, but only the warning step at the end
        // uses them: item-type warnings take the bill-item-types permission and cost warnings take
        // the discounts permission.
        final Permission itemPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.bill-item-types");
        final Permission discountPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.discounts");

        // These helpers all receive the request before factory reads it, so whatever they set on
        // it is in place when rows, totals and charts are built.
        ReportHelper.setLengthWithTopParameter(request);

        final ReportMetaDataEntity    reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);

        billSiteDateReportRepository.resolveDColumns(request);

        billReportsUtility.setAppLevelAdjustments(request, bundle, reportMetaDataEntity);

        // True for the bill-item-type row details; in that case the inter-company, domestic,
        // roaming and abroad cells of each breakdown line are left blank.
        final boolean isBillItemDetail = Objects.nonNull(request.getDetail()) && BillReportsUtility.BILL_LIST_ORG_ROW_DETAIL_BILL_ITEM_TYPES.contains(request.getDetail());

        // Finds the billDate column by its trimmed value; when no attribute matches, a fresh
        // Attribute stands in so the visibility check below still has an object to read.
        Attribute billDateAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().trim().equals("billDate"))
                .findAny()
                .orElseGet(Attribute::new);

        // A null visibility counts as shown and so does 1; any other value, for example 0, hides
        // it. The flag is passed to the repositories and gates the bar chart in buildCharts.
        boolean showBillDate = Objects.isNull(billDateAttr.getVisible()) || billDateAttr.getVisible() == 1;

        // The meta name falls back to the plain site title when no detail is set. fixLeft is kept
        // only when it points inside the column list: with 10 attributes a fixLeft of 3 is kept,
        // while 10 or more becomes null. A missing digitsAfterFloatPoint becomes 0.
        final GridResponse<ReportModel> gridResponse = GridResponse.<ReportModel>builder()
                .meta(Meta.builder()
                        .type(BillDetailReport.class)
                        .name(Objects.isNull(request.getDetail()) ? bundle.getString("bill_details_site_meta_name") : billReportsUtility.getSiteMetaName(request, bundle))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(BillReportsUtility.getBillExcelFormat(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder()
                                .text(billReportsUtility.getRowDetailName(request, bundle))
                                .value("rowDetail")
                                .build())
                        .build())
                .headers((List)reportMetaDataEntity.getAttributes())
                .build();

        // Favorite report ids with no GSM number yield an empty grid with a zero total before
        // factory fetches any rows; no charts are built in this case.
        if (Objects.nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds().isEmpty()
                && (Objects.isNull(request.getGsmNo()) || request.getGsmNo().isEmpty())) {
            gridResponse.setData(new ArrayList<>());
            gridResponse.setDetails(null);
            gridResponse.setGrandTotals(new ArrayList<>());
            gridResponse.getMeta().setTotal(0L);
            return gridResponse;
        }

        // factory picks the query from the detail and custom date column settings; the grouping
        // loop below forms groups from consecutive rows, so it depends on the repository returning
        // rows of the same dense rank next to each other.
        List<BillDetailReport>           billDetailReportList = factory(request, bundle, showBillDate);

        Long                          totalCount;
        List<String>                  grandTotals;

        // Rows handled so far by the detail loop; when it equals the list size the current row is
        // the last one and the final group is flushed.
        int count = 0;
        Map<String, Object> charts;
        // Without a detail dimension the fetched rows are returned as they are; only totals,
        // charts and heat-map bounds are derived from them.
        if (Objects.isNull(request.getDetail())) {
            // The total comes from the rCount of the first row, or 0 for an empty list, and is
            // passed with top to ReportHelper.delegateSizeOfReports.
            totalCount = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(billDetailReportList) ?
                    0L : billDetailReportList.get(0).getRCount(), request.getTop());
            // onlyChart returns the chart map alone, without grand totals, total count or data.
            if (Objects.nonNull(request.getOnlyChart()) && request.getOnlyChart()) {
                charts = buildCharts(request, billDetailReportList, user, showBillDate);
                gridResponse.setChart(charts);
                return gridResponse;
            }
            grandTotals = buildGrandTotal(request, bundle, billDetailReportList);
            gridResponse.setGrandTotals(grandTotals);
            gridResponse.getMeta().setTotal(totalCount);
            // onlyCountsAndTotals returns here with the grand totals kept even when top is set,
            // unlike the final response, where top clears them.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return gridResponse;
            }
        }
        else{
            // Same count, chart-only and totals steps as the flat branch; the grouping loop after
            // them runs only for detail views.
            totalCount = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(billDetailReportList) ?
                    0L :
                    billDetailReportList.get(0).getRCount(), request.getTop());

            if (Objects.nonNull(request.getOnlyChart()) && request.getOnlyChart()) {
                charts = buildCharts(request, billDetailReportList, user, showBillDate);
                gridResponse.setChart(charts);
                return gridResponse;
            }
            grandTotals = buildGrandTotal(request, bundle, billDetailReportList);
            gridResponse.setGrandTotals(grandTotals);
            gridResponse.getMeta().setTotal(totalCount);
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return gridResponse;
            }

            p = "";
            // Each row adds one breakdown line to the group of its dense rank, and the first
            // non-DIGER row of a rank also adds a summary row to data.
            for (BillDetailReport billDetailReport : billDetailReportList) {
                final List<String> detail = new ArrayList<>();
                // DIGER rows are the folded remainder and never become summaries, so if a group
                // starts with one, its summary is taken from the next row of that rank;
                // ReportUtility.isVisited decides from entities whether the rank was already seen.
                if (!"DIGER".equals(billDetailReport.getType()) && Boolean.FALSE.equals(ReportUtility.isVisited(billDetailReport.getDenseRank().toString(), entities))) {
                    // The summary copies the organization identity, the counts, the detail totals
                    // and the main cost and usage values; dynamic and optional values are copied
                    // below, only when the request uses them.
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
                            .itemCostDetail(billDetailReport.getItemCostDetail())
                            .itemDiscountedCostDetail(billDetailReport.getItemDiscountedCostDetail())
                            .roamingSmsDetail(billDetailReport.getRoamingSmsDetail())
                            .roamingInternetDetail(billDetailReport.getRoamingInternetDetail())
                            .daysAbroadDetail(billDetailReport.getDaysAbroadDetail())
                            .abroadCallDetail(billDetailReport.getAbroadCallDetail())
                            .abroadSmsDetail(billDetailReport.getAbroadSmsDetail())
                            .type1NullCheck(billDetailReport.getType1NullCheck())
                            .type(billDetailReport.getType())
                            .billDate(billDetailReport.getBillDate())
                            .cost(billDetailReport.getCost())
                            .calculatedCost(billDetailReport.getCalculatedCost())
                            .calculatedDiff(billDetailReport.getCalculatedDiff())
                            .interCompany(billDetailReport.getInterCompany())
                            .domesticCall(billDetailReport.getDomesticCall())
                            .domesticSms(billDetailReport.getDomesticSms())
                            .domesticInternet(billDetailReport.getDomesticInternet())
                            .roamingCall(billDetailReport.getRoamingCall())
                            .roamingSms(billDetailReport.getRoamingSms())
                            .roamingInternet(billDetailReport.getRoamingInternet())
                            .daysAbroad(billDetailReport.getDaysAbroad())
                            .abroadCall(billDetailReport.getAbroadCall())
                            .itemCost(billDetailReport.getItemCost())
                            .itemDiscountedCost(billDetailReport.getItemDiscountedCost())
                            .abroadSms(billDetailReport.getAbroadSms())
                            .distinctCount(billDetailReport.getDistinctCount())
                            .denseRank(billDetailReport.getDenseRank())
                            .build();

                    // Dynamic bill-item-type values are carried only when a filter defines them.
                    if(request.getBillItemTypeFilter() != null)
                        tmp.setDynamicValues(billDetailReport.getDynamicValues());

                    // At most five custom columns exist. With 3 definitions, optional1 to
                    // optional3 are copied and optional4 and optional5 stay null; with 7
                    // definitions the count is capped at 5.
                    if (request.isHasCustomColumnDefinitions()) {
                        final List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        tmp.setOptional1(numOptionalColumns >= 1 ? billDetailReport.getOptional1() : null);
                        tmp.setOptional2(numOptionalColumns >= 2 ? billDetailReport.getOptional2() : null);
                        tmp.setOptional3(numOptionalColumns >= 3 ? billDetailReport.getOptional3() : null);
                        tmp.setOptional4(numOptionalColumns >= 4 ? billDetailReport.getOptional4() : null);
                        tmp.setOptional5(numOptionalColumns >= 5 ? billDetailReport.getOptional5() : null);
                    }
                    data.add(tmp);
                }
                // Counted for every row, DIGER rows included, so the last-row check below fires on
                // the final row.
                count++;
                // Label rules: a null type or "?" becomes the translated Unknown, and DIGER
                // becomes Other with the number of entries it folds in, computed as distinctCount
                // minus (row - 1), or minus 4 when row is absent. With distinctCount 12 and row 6
                // the label reads Other (7); with row absent it reads Other (8).
                if (!Objects.isNull(billDetailReport.getType()) && !billDetailReport.getType().equals("?"))
                    if (billDetailReport.getType().equals("DIGER"))
                        detail.add(bundle.getString("Other") + " (" + (billDetailReport.getDistinctCount() - (Objects.nonNull(request.getRow()) ?
                                (request.getRow() - 1) : 4)) + ")");
                    else
                        detail.add(billDetailReport.getType());
                else
                    detail.add(bundle.getString("Unknown"));

                // The empty cells keep the breakdown line aligned with the header columns;
                // buildGrandTotal puts blanks at the same two positions.
                detail.add(""); // empty item note

                detail.add(billDetailReport.getLineCountDetail());
                // DIGER lines leave the bill count blank.
                detail.add(!"DIGER".equals(billDetailReport.getType()) ? billDetailReport.getBillCountDetail() : "");

                detail.add(""); // empty highest cost bill

                // Cost values arrive as numeric strings and are blanked when they parse to zero,
                // so "0.00" shows as an empty cell; a non-numeric string would raise
                // NumberFormatException here.
                detail.add(!Objects.isNull(billDetailReport.getCostDetail()) && Double.parseDouble(billDetailReport.getCostDetail()) != 0.0 ?
                        billDetailReport.getCostDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getCalculatedCostDetail()) && Double.parseDouble(billDetailReport.getCalculatedCostDetail()) != 0.0 ?
                        billDetailReport.getCalculatedCostDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getCalculatedDiffDetail()) && Double.parseDouble(billDetailReport.getCalculatedDiffDetail()) != 0.0 ?
                        billDetailReport.getCalculatedDiffDetail() : "");

                // The item cost columns follow the same zero-to-blank rule.
                detail.add(!Objects.isNull(billDetailReport.getItemCostDetail()) && Double.parseDouble(billDetailReport.getItemCostDetail()) != 0.0 ? billDetailReport.getItemCostDetail() : "");
                detail.add(!Objects.isNull(billDetailReport.getItemDiscountedCostDetail()) && Double.parseDouble(billDetailReport.getItemDiscountedCostDetail()) != 0.0 ? billDetailReport.getItemDiscountedCostDetail() : "");

                // Usage cells are blank when null or when isBillItemDetail is true.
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

                // Dynamic detail values are appended after the fixed cells, in the iteration order
                // of the row's detail map.
                final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                if (billItemTypeFilter != null){
                    detail.addAll(billDetailReport.getDynamicValuesDetail().values().stream().map(Object::toString).toList());
                }

                // Custom column cells come after the dynamic ones, one per definition up to five,
                // each built by BillReportsUtility.getOptionalDetail from its 1-based index.
                if (request.isHasCustomColumnDefinitions()) {
                    final List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = billReportsUtility.getOptionalDetail(billDetailReport, i);
                        detail.add(optionalDetail);
                    }
                }
                // A change of dense rank closes the previous group: its held-back Other line is
                // appended last, then the group joins rowDetail and a new group starts. With ranks
                // 1, 1, 1 (DIGER), 2, the first rank-2 row closes group 1 as [item, item, Other].
                if (!p.equals("") && !billDetailReport.getDenseRank().toString().equals(p)) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
                // The Other line is recognized by rebuilding its label with the same formula, so
                // any line whose first cell equals that text is held back instead of being added
                // in place.
                if (detail.get(0).equals(bundle.getString("Other") + " (" + (billDetailReport.getDistinctCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")")) {
                    others = new ArrayList<>(detail); //this is for keeping Other row the last in every group. pattern: Group 1 Item 1 Item 2 Other
                }
                else {
                    detailList.add(detail);
                }
                p = billDetailReport.getDenseRank().toString();
                // The last row has no following rank change to close its group, so the group and
                // any pending Other line are flushed here. An empty list never enters the loop and
                // leaves rowDetail empty.
                if (billDetailReportList.size() == count) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                }
            }
        }

        // Heat-map bounds are computed only for the flat date-pivot view and only when the whole
        // result fits on one page: with perPage 50 and a total of 40 they are set, while with a
        // total of 60 they are not.
        if(Objects.isNull(request.getDetail())
            && StringUtils.hasLength(request.getCustomDateColumn()) && request.getPerPage() >= totalCount){
                Map<String, Object> minMaxValues = BillReportsUtility.getHeatMapMinMaxValues(billDetailReportList, BillDetailReport::getDatePivot);

                gridResponse.getMeta().setMaxValue(minMaxValues.get("maxValue"));
                gridResponse.getMeta().setMinValue(minMaxValues.get("minValue"));
        }

        // Warnings are skipped only when the first active profile is too_many_request, compared
        // case-insensitively; later profiles are not checked, and with no active profile warnings
        // are computed.
        String warning = null;
        final String[] activeProfiles = environment.getActiveProfiles();
        if(activeProfiles.length == 0 || Boolean.FALSE.equals(activeProfiles[0].equalsIgnoreCase("too_many_request"))) {
            warning = billReportsUtility.isWarning(request, reportMetaDataEntity, billDetailReportList);
        }
        // Any tariff values, or hideChartIcon, leave the chart map null.
        final boolean isTariffFilter = Objects.nonNull(request.getTariffValues());
        charts = null;
        if (!request.isHideChartIcon() && !isTariffFilter) {
            charts = buildCharts(request, billDetailReportList, user, showBillDate);
        }
        gridResponse.setChart(charts);
        // Flat views return all fetched rows and a null details list; detail views return the
        // summary rows as data and the grouped breakdown lines as details.
        gridResponse.setData(Objects.isNull(request.getDetail()) ? new ArrayList<>(billDetailReportList) : new ArrayList<>(data));
        gridResponse.setDetails(Objects.isNull(request.getDetail()) ? null : rowDetail);
        // When top is set, the grand totals are dropped from the final response.
        gridResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);
        // isWarning yields a marker string: warningItem produces item-type warnings and
        // warningCost produces cost warnings. Any other value, including null, leaves warnings
        // null.
        gridResponse.setWarnings(
                Objects.nonNull(warning) && warning.equals("warningItem")?
                        billReportsUtility.buildWarnings(bundle, itemPermission)
                        : Objects.nonNull(warning) && warning.equals("warningCost")?
                        billReportsUtility.buildCostWarnings(bundle, discountPermission)
                        : null
        );
        return gridResponse;
    }


    /**
     * Builds the Overall_total row as strings, in the same column order as a breakdown line:
     * label, blank item note, line count, bill count, blank highest cost bill, then the cost
     * columns, the usage columns and the dynamic, custom and date-pivot cells. All totals are read
     * from the first row only, and an empty row list gives an empty list.
     */
    private List<String> buildGrandTotal(final BillListReportRequest request, final ResourceBundle bundle, final List<BillDetailReport> billListReportList) {
        final List<String> grandTotals = new ArrayList<>();

        if (!billListReportList.isEmpty()) {
            BillDetailReport firstReport = billListReportList.get(0);
            // Null line and bill counts become blanks. Discounted cost, calculated difference and
            // item discounted cost are blanked when they parse to zero, while bill cost and the
            // usage totals are passed through as they are.
            grandTotals.addAll(Arrays.asList(
                    bundle.getString("Overall_total"),
                    "",  // Empty item note
                    Objects.isNull(firstReport.getGrandTotalLineCount()) ? "" : firstReport.getGrandTotalLineCount(),
                    Objects.isNull(firstReport.getGrandTotalBillCount()) ? "" :firstReport.getGrandTotalBillCount(),
                    "",  // Empty highest cost bill
                    firstReport.getGrandTotalBillCost(),
                    firstReport.getGrandTotalDiscountedCost() != null && Double.parseDouble(firstReport.getGrandTotalDiscountedCost()) != 0.0 ? firstReport.getGrandTotalDiscountedCost() : "",
                    firstReport.getGrandTotalCalculatedDiff() != null && Double.parseDouble(firstReport.getGrandTotalCalculatedDiff()) != 0.0 ? firstReport.getGrandTotalCalculatedDiff() : "",
                    Objects.isNull(firstReport.getGrandTotalItemBillCost()) ? "" : firstReport.getGrandTotalItemBillCost(),
                    firstReport.getGrandTotalItemDiscountedCost() != null && Double.parseDouble(firstReport.getGrandTotalItemDiscountedCost()) != 0.0 ? firstReport.getGrandTotalItemDiscountedCost() : "",
                    firstReport.getGrandTotalInterCompany(),
                    firstReport.getGrandTotalDomesticCall(),
                    firstReport.getGrandTotalDomesticSms(),
                    firstReport.getGrandTotalDomesticInternet(),
                    firstReport.getGrandTotalRoamingCall(),
                    firstReport.getGrandTotalRoamingSms(),
                    firstReport.getGrandTotalRoamingInternet(),
                    firstReport.getGrandTotalDaysAbroad(),
                    firstReport.getGrandTotalInternationalCall(),
                    firstReport.getGrandTotalInternationalSms()
            ));
            // One cell per filter alias, read under the key grand_total_ followed by the alias.
            // computeIfAbsent stores an empty string in the row's map for a missing key, so that
            // map gains an entry for every alias it lacked. A null or empty map gives a blank for
            // each alias.
            final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if(billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    grandTotals.add(CollectionUtils.isEmpty(firstReport.getGrandTotalDynamicValues()) ? "" :
                            firstReport.getGrandTotalDynamicValues().computeIfAbsent("grand_total_" + alias, k -> "").toString());
                }
            }

            // Custom column totals come from BillReportsUtility.getOptionalGrandTotal for indexes
            // 1 up to the number of definitions, capped at 5.
            if (request.isHasCustomColumnDefinitions()) {
                final List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = billReportsUtility.getOptionalGrandTotal(firstReport, i);
                    grandTotals.add(optionalDetail);
                }
            }

            // Date-pivot totals are appended only in the flat view with a custom date column; null
            // entries become blanks, so the cell count stays the same.
            if(StringUtils.hasLength(request.getCustomDateColumn()) && Objects.isNull(request.getDetail())){
                for (final Object entity : firstReport.getGrandTotalDatePivot()) {
                    grandTotals.add(Objects.nonNull(entity) ? entity.toString() : "");
                }
            }
        }

        return grandTotals;
    }

    /**
     * Returns null when favorite report ids are set, and an empty map when the user's showGraph is
     * not 1 or neither branch applies. Keys used are pieChart, barChart and chart_title;
     * chart_title is added only after another chart was added, except in the line count path,
     * which sets its own title.
     */
    private Map<String, Object> buildCharts(final BillListReportRequest request, final List<BillDetailReport> billListReportList, final User user, final boolean showBillDate) {
        final ResourceBundle bundle = java.util.ResourceBundle.getBundle("messages", new java.util.Locale(user.getLocale()));
        final Map<String, Object>                       charts = new HashMap<>();
        final ArrayList<Object>                         chartList = new ArrayList<>();
        if (Objects.nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds().isEmpty()) {
            return null;
        }
        final Integer showGraph = user.getShowGraph();

        // getCostOrder is true for any detail other than the line-related title, linetype and
        // userType dimensions.
        List<String> subDetails = List.of("title", "linetype","userType");
        boolean getCostOrder = StringUtils.hasLength(request.getDetail()) && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail));
        // A sort string carries a minus sign for descending order; every minus is removed before
        // comparing, so -itemCost and itemCost both match.
        boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost");
        boolean isCostSort = request.getSort().strip().replace("-", "").equals("cost");
        boolean hasNegativeValue = false;
        boolean isCustomColumnOrder = false;
        boolean hidePie = false;

        // A sort on a custom column whose formula has a slash followed by optional spaces and a
        // bracketed term hides the pie chart; a formula such as a / [b] matches, a * [b] does not.
        if (request.isHasCustomColumnDefinitions()) {
            final Pattern               pattern = Pattern.compile("/\\s*\\[.*?]");
            isCustomColumnOrder = request.getCustomColumnDefinitions().stream()
                    .anyMatch(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-","").strip()));

            final CustomColumnDefinition sortCustomColumn = request.getCustomColumnDefinitions().stream()
                    .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-","").strip()))
                    .findFirst()
                    .orElse(null);
            if (Objects.nonNull(sortCustomColumn)) {
                final Matcher   matcher = pattern.matcher(sortCustomColumn.getColumnFormula());
                hidePie = matcher.find();
            }
        }


        // Counts distinct organization ids among the fetched rows; a null id counts as one value.
        long orgCount = billListReportList.stream()
                .map(BillDetailReport::getOrganizationId)
                .distinct()
                .count();

        // A missing start or end date defaults to now, and a string not in yyyy-MM-dd HH:mm:ss
        // form raises DateTimeParseException. ChronoUnit.MONTHS counts only whole months, so a
        // range shorter than two full months gives dateCount 0 or 1 and no bar chart.
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime startDate = Objects.nonNull(request.getDateStart()) ? LocalDateTime.parse(request.getDateStart(), formatterDate) : LocalDateTime.now();
        LocalDateTime endDate = Objects.nonNull(request.getDateEnd()) ? LocalDateTime.parse(request.getDateEnd(), formatterDate) : LocalDateTime.now();

        long dateCount = ChronoUnit.MONTHS.between(startDate, endDate);

        // Flat and date views chart only with more than one organization or a range over one
        // month.
        boolean hasMultipleOrgDate = orgCount > 1 || dateCount > 1;

        // Sort key trace: without a type filter, a non-line detail or an itemCost sort charts
        // cost, so a -billCount sort under such a detail still charts cost; a custom column sort
        // is kept as is. A non-line detail with a type filter and a cost sort charts itemCost.
        // Otherwise the sort itself, minus its signs, is the key.
        String sortKey;
        if ((getCostOrder && !request.getHasTypeFilter()) || (isItemOrder && !request.getHasTypeFilter())) {
            sortKey = isCustomColumnOrder ? request.getSort().strip().replace("-", "") : "cost";
        } else if (getCostOrder && isCostSort) {
            sortKey = "itemCost";
        } else {
            sortKey = request.getSort().strip().replace("-","");
        }

        // Flat and date views chart only when graphs are on for the user, rows exist and there is
        // more than one organization or month. The pie needs more than one organization; the bar
        // needs more than one month with the bill date shown.
        if (Objects.nonNull(showGraph) && showGraph.equals(1) &&
                (Objects.isNull(request.getDetail()) || request.getDetail().equals("date")) && !CollectionUtils.isEmpty(billListReportList) && hasMultipleOrgDate){
            final BarReportResponse barReportResponse = getBar(request, user, sortKey);
            ReportUtility.trimZeroEdges(barReportResponse, request);
            if (orgCount > 1) {
                // Each series becomes a [name, value] pair, with "-" for a blank name and the data
                // combined by ReportUtility.cleanAndCombineSeriesValues. Any negative Double
                // suppresses the pie; the break only leaves the inner loop, so the remaining
                // series are still collected.
                for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                    final ArrayList<Object> chartEntityValues = new ArrayList<>();
                    chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                    chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                    chartList.add(chartEntityValues);
                    for (Object value : chartEntityValues) {
                        if (value instanceof Double && (Double) value < 0) {
                            hasNegativeValue = true;
                            break;
                        }
                    }
                }
                if (!hasNegativeValue && !hidePie) {
                    final ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                    pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                    charts.put("pieChart", pieChart);
                }
            }
            if (dateCount > 1 && showBillDate) {
                charts.put("barChart", barReportResponse);
            }
            if (!CollectionUtils.isEmpty(charts)) {
                charts.put("chart_title", barReportResponse.getReportTitle());
            }
        } else if (Objects.nonNull(showGraph) && showGraph.equals(1) && Objects.nonNull(request.getDetail()) && !request.getDetail().equals("date")){
            List<String> lineSubDetails = List.of("title", "linetype", "userType");
            boolean isLineRelated = StringUtils.hasLength(request.getDetail()) && lineSubDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

            // Line-related details sorted by lineCount with the bill date hidden return only the
            // line count chart, stored under pieChart with its own translated title.
            if (!showBillDate && isLineRelated && request.getSort().strip().replace("-", "").equals("lineCount")) {
                charts.put("pieChart", billSiteDetailBreakdownBarReportService.getLineCountBar(request, user));
                charts.put("chart_title", bundle.getString("bill_detail_site_header_lineCount"));
                return charts;
            }

            // getCostOrder is passed on so the breakdown fallbacks can prefer item cost when a
            // type filter is set.
            final BarReportResponse barReportResponse = getBarForBreakdown(request, user, sortKey, getCostOrder);
            ReportUtility.trimZeroEdges(barReportResponse, request);

            // Same pair building and negative check as in the flat branch; here the pie does not
            // depend on the organization count.
            for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                final ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));

                chartList.add(chartEntityValues);
                for (Object value : chartEntityValues) {
                    if (value instanceof Double && (Double) value < 0) {
                        hasNegativeValue = true;
                        break;
                    }
                }
            }
            if (!hasNegativeValue && !hidePie) {
                final ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                charts.put("pieChart", pieChart);
            }
            if (dateCount > 1 && showBillDate) {
                charts.put("barChart", barReportResponse);
            }
            if (!CollectionUtils.isEmpty(charts)) {
                charts.put("chart_title", barReportResponse.getReportTitle());
            }
        }
        return charts;
    }

    /**
     * Maps a sort key to the flat-view bar source; named count and usage keys map one to one. Cost
     * and any unknown key fall to the default: optional1 to optional5 are used only if a custom
     * definition has that placeholder, a filter alias uses the dynamic column chart, and anything
     * else uses bill cost.
     */
    private BarReportResponse getBar(final BillListReportRequest request, final User user, final String sortKey) {
        switch (sortKey) {
            case "billCount" -> {
                return billDetailSiteBarReportService.getBillCountBar(request, user);
            }
            case "domesticCall" -> {
                return billDetailSiteBarReportService.getDomesticCallBar(request, user);
            }
            case "domesticSms" -> {
                return billDetailSiteBarReportService.getDomesticSmsBar(request, user);
            }
            case "domesticInternet" -> {
                return billDetailSiteBarReportService.getDomesticInternetBar(request, user);
            }
            case "interCompany" -> {
                return billDetailSiteBarReportService.getInterCompanyBar(request, user);
            }
            case "roamingCall" -> {
                return billDetailSiteBarReportService.getRoamingCallBar(request, user);
            }
            case "roamingSms" -> {
                return billDetailSiteBarReportService.getRoamingSmsBar(request, user);
            }
            case "roamingInternet" -> {
                return billDetailSiteBarReportService.getRoamingInternetBar(request, user);
            }
            case "abroadCall" -> {
                return billDetailSiteBarReportService.getAbroadCallBar(request, user);
            }
            case "abroadSms" -> {
                return billDetailSiteBarReportService.getAbroadSmsBar(request, user);
            }
            case "itemCost" -> {
                return billDetailSiteBarReportService.getItemBillCost(request, user);
            }
            default -> {
                // With custom definitions present, a key such as optional3 without a matching
                // definition falls through to the alias check and then to bill cost.
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sortKey) && request.getCustomColumnDefinitions().
                            stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        return billDetailSiteBarReportService.getOptional1Bar(request, user);
                    } else if ("optional2".equals(sortKey) && request.getCustomColumnDefinitions().
                            stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        return billDetailSiteBarReportService.getOptional2Bar(request, user);
                    } else if ("optional3".equals(sortKey) && request.getCustomColumnDefinitions().
                            stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        return billDetailSiteBarReportService.getOptional3Bar(request, user);
                    } else if ("optional4".equals(sortKey) && request.getCustomColumnDefinitions().
                            stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        return billDetailSiteBarReportService.getOptional4Bar(request, user);
                    } else if ("optional5".equals(sortKey) && request.getCustomColumnDefinitions().
                            stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        return billDetailSiteBarReportService.getOptional5Bar(request, user);
                    } else if (request.getBillItemTypeFilter() != null &&
                            request.getBillItemTypeFilter().getAliases().contains(sortKey) ){
                        return billDetailSiteBarReportService.getDynamicColumnsBar(request, user);
                    }
                    else {
                        return billDetailSiteBarReportService.getBillCostBar(request, user);
                    }
                } else if (request.getBillItemTypeFilter() != null ){
                    if(!request.getBillItemTypeFilter().getAliases().contains(sortKey)){
                        return billDetailSiteBarReportService.getBillCostBar(request, user);
                    }
                    else{
                        return billDetailSiteBarReportService.getDynamicColumnsBar(request, user);
                    }
                } else {
                    return billDetailSiteBarReportService.getBillCostBar(request, user);
                }
            }
        }
    }

    /**
     * Breakdown counterpart of getBar, backed by the breakdown service. itemCostOrder, which is
     * getCostOrder, changes the fallbacks: filter aliases are charted only when it is false, and
     * when it is true with a type filter the default becomes item bill cost. For example, a
     * non-line detail with a type filter and sort -lineCount gives key lineCount, which reaches
     * the default and returns the item bill cost chart.
     */
    private BarReportResponse getBarForBreakdown(final BillListReportRequest request, final User user, final String sortKey, boolean itemCostOrder) {
        switch (sortKey) {
            case "billCount" -> {
                return billSiteDetailBreakdownBarReportService.getBillCountBar(request, user);
            }
            case "domesticCall" -> {
                return billSiteDetailBreakdownBarReportService.getDomesticCallBar(request, user);
            }
            case "domesticSms" -> {
                return billSiteDetailBreakdownBarReportService.getDomesticSmsBar(request, user);
            }
            case "domesticInternet" -> {
                return billSiteDetailBreakdownBarReportService.getDomesticInternetBar(request, user);
            }
            case "interCompany" -> {
                return billSiteDetailBreakdownBarReportService.getInterCompanyBar(request, user);
            }
            case "roamingCall" -> {
                return billSiteDetailBreakdownBarReportService.getRoamingCallBar(request, user);
            }
            case "roamingSms" -> {
                return billSiteDetailBreakdownBarReportService.getRoamingSmsBar(request, user);
            }
            case "roamingInternet" -> {
                return billSiteDetailBreakdownBarReportService.getRoamingInternetBar(request, user);
            }
            case "abroadCall" -> {
                return billSiteDetailBreakdownBarReportService.getAbroadCallBar(request, user);
            }
            case "abroadSms" -> {
                return billSiteDetailBreakdownBarReportService.getAbroadSmsBar(request, user);
            }
            case "itemCost" -> {
                return billSiteDetailBreakdownBarReportService.getItemBillCost(request, user);
            }
            default -> {
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sortKey) &&request.getCustomColumnDefinitions().
                            stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        return billSiteDetailBreakdownBarReportService.getOptional1Bar(request, user);
                    } else if ("optional2".equals(sortKey) &&request.getCustomColumnDefinitions().
                            stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        return billSiteDetailBreakdownBarReportService.getOptional2Bar(request, user);
                    } else if ("optional3".equals(sortKey) &&request.getCustomColumnDefinitions().
                            stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        return billSiteDetailBreakdownBarReportService.getOptional3Bar(request, user);
                    } else if ("optional4".equals(sortKey) &&request.getCustomColumnDefinitions().
                            stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        return billSiteDetailBreakdownBarReportService.getOptional4Bar(request, user);
                    } else if ("optional5".equals(sortKey) &&request.getCustomColumnDefinitions().
                            stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        return billSiteDetailBreakdownBarReportService.getOptional5Bar(request, user);
                    }  else if (!itemCostOrder && request.getBillItemTypeFilter() != null &&
                            request.getBillItemTypeFilter().getAliases().contains(sortKey)){
                        return billSiteDetailBreakdownBarReportService.getDynamicColumnsBar(request, user);
                    }
                    else {
                        return  itemCostOrder && request.getHasTypeFilter() ?
                                billSiteDetailBreakdownBarReportService.getItemBillCost(request, user)
                                : billSiteDetailBreakdownBarReportService.getBillCostBar(request, user);
                    }
                } else if (!itemCostOrder && request.getBillItemTypeFilter() != null ){
                    if(!request.getBillItemTypeFilter().getAliases().contains(sortKey)){
                        return billSiteDetailBreakdownBarReportService.getBillCostBar(request, user);
                    }
                    else{
                        return billSiteDetailBreakdownBarReportService.getDynamicColumnsBar(request, user);
                    }
                } else {
                    return  itemCostOrder && request.getHasTypeFilter() ?
                            billSiteDetailBreakdownBarReportService.getItemBillCost(request, user)
                            : billSiteDetailBreakdownBarReportService.getBillCostBar(request, user);
                }
            }
        }
    }

    /**
     * Picks the query: without a detail, a custom date column selects the date-pivot repository
     * and otherwise the site list query runs; with a detail, the site repository's breakdown query
     * is used. Each repository is obtained through getBean on every call.
     */
    private List<BillDetailReport> factory(final BillListReportRequest request, final ResourceBundle bundle, final boolean showBillDate) {
        if (Objects.isNull(request.getDetail())) {
            if (StringUtils.hasLength(request.getCustomDateColumn())) {
                return this.getBean(BillSiteDateReportRepository.class).getBillList(bundle, request, showBillDate);
            }
            return this.getBean(BillSiteReportRepository.class).getBillList(request, showBillDate);
        }
        else {
            return this.getBean(BillSiteReportRepository.class).getBillDetail(request, bundle, showBillDate);
        }
    }
}
