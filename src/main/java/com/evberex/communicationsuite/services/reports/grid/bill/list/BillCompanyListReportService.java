/*
 * Builds the company bill list grid report for the current user. It checks the numeric request
 * parameters, derives the report metadata and a response skeleton, then lets factory pick one of
 * three repositories to fetch the rows. From those rows it fills in the grand totals, the summary
 * data and, in detail mode, detail rows grouped by dense rank, plus warnings and charts. Some
 * requests return early: favourite GSM reports with no GSM number, chart-only requests, and
 * counts-and-totals-only requests. buildCharts hands bar chart data to barFactory or
 * barBreakFactory, which choose a bar service call from the sort column.
 */
package com.evberex.communicationsuite.services.reports.grid.bill.list;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.company.date.IBillCompanyListDateReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.company.BillCompanyListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.company.BillLinesCompanyListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.company.date.BillCompanyListDateReportRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.list.BillCompanyBreakdownBarReportService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.list.BillListCompanyBarReportService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.list.IBillCompanyListReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;

import java.security.InvalidParameterException;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Lombok generates a constructor for the final fields below, and Spring autowires it. The
 * repositories used for the main queries are not fields; factory fetches them with getBean.
 */
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class BillCompanyListReportService extends BaseService implements IBillCompanyListReportService, LoggerSupport {
    private final ReportUtility reportUtility;
    private final BillReportsUtility billReportsUtility;
    private final IPermissionsService permissionsService;
    /**
     * Read only to check the active Spring profiles, which decides whether warnings are computed.
     */
    private final Environment environment;
    private final BillListCompanyBarReportService billListCompanyBarReportService;
    private final BillCompanyBreakdownBarReportService billCompanyBreakdownBarReportService;
    /**
     * Used only to call resolveDColumns on the request before any query runs.
     */
    private final IBillCompanyListDateReportRepository billCompanyListDateReportRepository;

    @Override
    public GridResponse<ReportModel> getBillReport(BillListReportRequest request, String pageId) throws UnprocessableEntityException, InvalidParameterException {

        // The request context supplies the user, whose locale, id and showGraph flag drive
        // messages, permissions and charts.
        final User user = ContextManager.get().getUser();
        Set<String> entities = new HashSet<>();
        List<BillListReport> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();
        // The locale string becomes the language of the Locale used to load the "messages" bundle,
        // so every label, including "Other" and "Unknown", comes out in the user's language.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Both permissions are fetched up front but only used when building item or cost warnings
        // at the end.
        Permission discountPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.discounts");
        Permission itemPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.bill-item-types");

        // Top and digitsAfterFloatPoint must be unsigned or plus-signed numbers, with an optional
        // decimal part. For example, "5", "+2.5" and ".5" pass, while "-1" and "1e3" fail. A null
        // value skips its check.
        if ((Objects.nonNull(request.getTop()) && !request.getTop().toString().matches("^[+]?(?:\\d*\\.)?\\d+$")) ||
                (Objects.nonNull(request.getDigitsAfterFloatPoint()) && !request.getDigitsAfterFloatPoint().toString().matches("^[+]?(?:\\d*\\.)?\\d+$"))) {
            throw new InvalidParameterException("Please enter positive and numeric value");
        }
        // These four calls all take the request and run before factory, which reads the request to
        // choose and run its query. Keep them ahead of the query when reordering.
        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        billCompanyListDateReportRepository.resolveDColumns(request);
        billReportsUtility.setAppLevelAdjustments(request, bundle, reportMetaDataEntity);

        // Matches attributes whose trimmed value is "billDate". If none exists, a fresh Attribute
        // stands in so the visibility check below still has an object to read.
        Attribute billDateAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().trim().equals("billDate"))
                .findAny()
                .orElseGet(Attribute::new);
        // The bill date counts as shown when its visibility is null or 1. For example, a visible
        // value of 0 hides it, and that hidden state changes repository arguments and chart
        // choices later.
        boolean showBillDate = Objects.isNull(billDateAttr.getVisible()) || billDateAttr.getVisible() == 1;

        // The response skeleton is built before any query, so every early return below carries the
        // same meta and headers. The name uses a fixed bundle key without detail and a
        // utility-built name with detail.
        final GridResponse<ReportModel> gridResponse = GridResponse.<ReportModel>builder()
                .meta(Meta.builder()
                        .type(BillListReport.class)
                        .name(request.getDetail() == null ? bundle.getString("bill_list_company_meta_name") : billReportsUtility.getCompanyMetaName(request, bundle))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(BillReportsUtility.getBillExcelFormat(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0)
                        .rowDetail(Attribute.builder()
                                .text(billReportsUtility.getRowDetailName(request, bundle))
                                .value("rowDetail")
                                .build())
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        // A favourite-report request without a GSM number returns an empty grid with total 0, and
        // no repository query runs.
        if (Objects.nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds().isEmpty() && (Objects.isNull(request.getGsmNo()) || request.getGsmNo().isEmpty())) {
            gridResponse.setData(new ArrayList<>());
            gridResponse.setDetails(null);
            gridResponse.setGrandTotals(new ArrayList<>());
            gridResponse.getMeta().setTotal(0L);

            return gridResponse;
        }

        // Runs the only data query of the method; its result feeds totals, data, details, warnings
        // and charts.
        List<BillListReport> billListReportList = factory(request, bundle, showBillDate);

        // Assigned in both branches below before any path reaches the final setters, so it is
        // never read unassigned.
        final List<String> grandTotals;

        if (Objects.isNull(request.getDetail())) {

            // The total row count comes from rCount on the first row, with 0 for an empty list.
            // ReportHelper.delegateSizeOfReports then combines it with top.
            final Long totalCount = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(billListReportList) ? 0L : billListReportList.get(0).getRCount().longValue(), request.getTop());

            // A chart-only request returns here before grand totals and the total count are set,
            // so the response carries only meta, headers and charts.
            if (Objects.nonNull(request.getOnlyChart()) && request.getOnlyChart()) {
                Map<String, Object> charts = buildCharts(request, billListReportList, user, showBillDate);
                gridResponse.setChart(charts);
                return gridResponse;
            }
            grandTotals = buildGrandTotal(request, bundle, billListReportList);
            gridResponse.setGrandTotals(grandTotals);
            gridResponse.getMeta().setTotal(totalCount);

            // A counts-and-totals request stops after totals and count, so data, details, warnings
            // and charts stay unset.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return gridResponse;
            }
        } else {
            // Detail mode begins the same way as the summary branch: total count, chart-only
            // return and grand totals. It then walks the rows to build summary data and grouped
            // detail rows.
            final Long totalCount = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(billListReportList) ? 0L : billListReportList.get(0).getRCount().longValue(), request.getTop());

            if (Objects.nonNull(request.getOnlyChart()) && request.getOnlyChart()) {
                Map<String, Object> charts = buildCharts(request, billListReportList, user, showBillDate);
                gridResponse.setChart(charts);
                return gridResponse;
            }

            grandTotals = buildGrandTotal(request, bundle, billListReportList);
            gridResponse.setGrandTotals(grandTotals);
            gridResponse.getMeta().setTotal(totalCount);


            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return gridResponse;
            }

            // Holds the previous row's dense rank as a string, and is empty until the first row is
            // seen. The count of rows processed tells the loop when it reaches the last row, so
            // the final group can be flushed.
            String p = "";
            int count = 0;
            for (BillListReport billListReport : billListReportList) {
                List<String> detail = new ArrayList<>();
                // One summary row per dense rank goes into data: the first non-"DIGER" row for
                // which ReportUtility.isVisited reports the rank as unseen in the entities set.
                // "DIGER" rows never become summary rows.
                if (!"DIGER".equals(billListReport.getType()) && Boolean.FALSE.equals(ReportUtility.isVisited(billListReport.getDenseRank().toString(), entities))) {
                    // The copy carries the per-row and detail-string fields but none of the grand
                    // total fields. Dynamic and optional values are added only when the request
                    // asks for them.
                    BillListReport tmp = BillListReport.builder()
                            .organization(billListReport.getOrganization())
                            .organizationId(billListReport.getOrganizationId())
                            .lineCount(billListReport.getLineCount())
                            .billCount(billListReport.getBillCount())
                            .costDetail(billListReport.getCostDetail())
                            .calculatedCostDetail(billListReport.getCalculatedCostDetail())
                            .calculatedDiffDetail(billListReport.getCalculatedDiffDetail())
                            .itemCostDetail(billListReport.getItemCostDetail())
                            .itemDiscountedCostDetail(billListReport.getItemDiscountedCostDetail())
                            .type1NullCheck(billListReport.getType1NullCheck())
                            .type(billListReport.getType())
                            .billDate(billListReport.getBillDate())
                            .cost(billListReport.getCost())
                            .calculatedCost(billListReport.getCalculatedCost())
                            .itemCost(billListReport.getItemCost())
                            .itemDiscountedCost(billListReport.getItemDiscountedCost())
                            .calculatedDiff(billListReport.getCalculatedDiff())
                            .distinctCount(billListReport.getDistinctCount())
                            .denseRank(billListReport.getDenseRank())
                            .build();
                    if (request.getBillItemTypeFilter() != null) {
                        tmp.setDynamicValues(billListReport.getDynamicValues());
                    }
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        // At most five custom columns map to optional1 to optional5. For example,
                        // 3 definitions copy optional1 to optional3 and null out optional4 and
                        // optional5. Eight definitions still stop at optional5.
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                        tmp.setOptional1(numOptionalColumns >= 1 ? billListReport.getOptional1() : null);
                        tmp.setOptional2(numOptionalColumns >= 2 ? billListReport.getOptional2() : null);
                        tmp.setOptional3(numOptionalColumns >= 3 ? billListReport.getOptional3() : null);
                        tmp.setOptional4(numOptionalColumns >= 4 ? billListReport.getOptional4() : null);
                        tmp.setOptional5(numOptionalColumns >= 5 ? billListReport.getOptional5() : null);
                    }
                    data.add(tmp);
                }
                count++;
                // Builds the first cell of each detail row. A null or "?" type shows the localized
                // Unknown label. "DIGER" shows Other with a count of distinctCount minus (row −
                // 1), or minus 4 when row is null. For example, distinctCount 12 with row 6 gives
                // "Other (7)".
                if (!Objects.isNull(billListReport.getType()) && !billListReport.getType().equals("?")) {
                    if (billListReport.getType().equals("DIGER")) {
                        detail.add(bundle.getString("Other") + " (" + (billListReport.getDistinctCount() - ((Objects.nonNull(request.getRow())) ? request.getRow() - 1 : 4)) + ")");
                    } else {
                        detail.add(billListReport.getType());
                    }
                } else {
                    detail.add(bundle.getString("Unknown"));
                }
                // The detail cells follow the same positions as the grand total row: line count,
                // bill count (blank for "DIGER"), a fixed blank column, then five cost columns.
                detail.add(billListReport.getLineCountDetail());
                detail.add(!"DIGER".equals(billListReport.getType()) ? billListReport.getBillCountDetail() : "");
                detail.add("");
                // Each cost detail string is parsed as a double, and a zero value is shown as an
                // empty cell. A non-numeric string would throw NumberFormatException out of the
                // report.
                detail.add(!Objects.isNull(billListReport.getCostDetail()) && Double.parseDouble(billListReport.getCostDetail()) != 0 ? billListReport.getCostDetail() : "");
                detail.add(!Objects.isNull(billListReport.getCalculatedCostDetail()) && Double.parseDouble(billListReport.getCalculatedCostDetail()) != 0 ? billListReport.getCalculatedCostDetail().toString() : "");
                detail.add(!Objects.isNull(billListReport.getCalculatedDiffDetail()) && Double.parseDouble(billListReport.getCalculatedDiffDetail()) != 0 ? billListReport.getCalculatedDiffDetail() : "");
                detail.add(!Objects.isNull(billListReport.getItemCostDetail()) && Double.parseDouble(billListReport.getItemCostDetail()) != 0 ? billListReport.getItemCostDetail() : "");
                detail.add(!Objects.isNull(billListReport.getItemDiscountedCostDetail()) && Double.parseDouble(billListReport.getItemDiscountedCostDetail()) != 0 ? billListReport.getItemDiscountedCostDetail() : "");

                BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                if (billItemTypeFilter != null) {
                    // Dynamic detail values are appended in the iteration order of the row's map,
                    // after the fixed columns and before the optional ones.
                    detail.addAll(billListReport.getDynamicValuesDetail().values().stream().map(Object::toString).toList());
                }
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        // Appends the formatted optional column i for this row, using the same cap
                        // of five as the summary copy above.
                        String optionalDetail = billReportsUtility.getOptionalDetail(billListReport, i);
                        detail.add(optionalDetail);
                    }
                }

                // a new dense rank closes the previous group; its "other" row goes last
                if (!p.equals("")) {
                    // Dense ranks are compared as strings, so a group closes whenever this row's
                    // rank text differs from the previous row's.
                    if (!billListReport.getDenseRank().toString().equals(p)) {
                        if (!CollectionUtils.isEmpty(others)) {
                            detailList.add(others);
                            others = new ArrayList<>();
                        }
                        rowDetail.add(detailList);
                        detailList = new ArrayList<>();
                    }
                }
                // Rebuilds the same Other label as above to spot the "DIGER" row. That row is held
                // in others so it is placed after the regular rows of its group instead of in
                // arrival order. A later "DIGER" row in the same group replaces the held one.
                if (detail.get(0).equals(bundle.getString("Other") + " (" + (billListReport.getDistinctCount() - ((Objects.nonNull(request.getRow())) ? request.getRow() - 1 : 4)) + ")")) {
                    others = new ArrayList<>(detail);
                } else {
                    detailList.add(detail);
                }
                p = billListReport.getDenseRank().toString();
                // Only the last iteration reaches this point. It flushes any held Other row and
                // the open group, because no further rank change will close them.
                if (billListReportList.size() == count) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                }
            }
        }
        String warning = null;
        String[] activeProfiles = environment.getActiveProfiles();
        // Warnings are computed unless the first active profile is "too_many_request", in any
        // letter case. With no active profile they are always computed.
        if (activeProfiles.length == 0 || Boolean.FALSE.equals(activeProfiles[0].equalsIgnoreCase("too_many_request"))) {
            warning = billReportsUtility.isWarning(request, reportMetaDataEntity, billListReportList);
        }
        // A tariff filter or a hidden chart icon leaves charts null. Otherwise buildCharts runs
        // here, even in detail mode.
        final boolean isTariffFilter = Objects.nonNull(request.getTariffValues());
        Map<String, Object> charts = null;
        if (!request.isHideChartIcon() && !isTariffFilter) {
            charts = buildCharts(request, billListReportList, user, showBillDate);
        }
        gridResponse.setChart(charts);
        // Summary mode returns the repository rows as they are. Detail mode returns the
        // one-per-rank copies and the grouped detail rows.
        gridResponse.setData(Objects.isNull(request.getDetail()) ? new ArrayList<>(billListReportList) : new ArrayList<>(data));
        gridResponse.setDetails(Objects.isNull(request.getDetail()) ? null : rowDetail);
        // Grand totals are dropped whenever top is set, even though they were built and may have
        // been returned by the counts-only path above.
        gridResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);
        // Only the two warning codes "warningItem" and "warningCost" produce warnings, built with
        // the item-type or discount permission. Any other value, or null, leaves warnings null.
        gridResponse.setWarnings(Objects.nonNull(warning) && warning.equals("warningItem") ? billReportsUtility.buildWarnings(bundle, itemPermission) :
                Objects.nonNull(warning) && warning.equals("warningCost") ? billReportsUtility.buildCostWarnings(bundle, discountPermission) : null);

        return gridResponse;
    }

    /**
     * Builds the overall total row from the grand total fields of the first row, in the same
     * column positions as the detail cells. An empty row list gives an empty totals list.
     */
    private List<String> buildGrandTotal(BillListReportRequest request, ResourceBundle bundle, List<BillListReport> billListReportList) {
        List<String> grandTotals = new ArrayList<>();
        if (!billListReportList.isEmpty()) {
            BillListReport firstReport = billListReportList.get(0);
            // Null totals become empty cells. The discounted cost, calculated difference and item
            // discounted cost also blank out when they parse to zero, while bill cost and item
            // bill cost are kept even at zero.
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                    firstReport.getGrandTotalLineCount() == null ? "" : firstReport.getGrandTotalLineCount(),
                    firstReport.getGrandTotalBillCount() == null ? "" : firstReport.getGrandTotalBillCount(),
                    "",
                    firstReport.getGrandTotalBillCost() == null ? "" : firstReport.getGrandTotalBillCost(),
                    (firstReport.getGrandTotalDiscountedCost() != null && Double.parseDouble(firstReport.getGrandTotalDiscountedCost()) != 0) ? firstReport.getGrandTotalDiscountedCost() : "",
                    (firstReport.getGrandTotalCalculatedDiff() != null && Double.parseDouble(firstReport.getGrandTotalCalculatedDiff()) != 0) ? firstReport.getGrandTotalCalculatedDiff() : "",
                    firstReport.getGrandTotalItemBillCost() == null ? "" : firstReport.getGrandTotalItemBillCost(),
                    (firstReport.getGrandTotalItemDiscountedCost() != null && Double.parseDouble(firstReport.getGrandTotalItemDiscountedCost()) != 0) ? firstReport.getGrandTotalItemDiscountedCost() : ""));

            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {

                for (String alias : billItemTypeFilter.getAliases()) {
                    // One cell per filter alias, in alias order, read from the "grand_total_" plus
                    // alias key. Because computeIfAbsent is used, a missing key is stored into the
                    // row's map with an empty string as its value.
                    grandTotals.add(CollectionUtils.isEmpty(firstReport.getGrandTotalDynamicValues()) ? "" : firstReport.getGrandTotalDynamicValues().computeIfAbsent("grand_total_" + alias, k -> "").toString());
                }

            }

            if (request.isHasCustomColumnDefinitions()) {
                List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = billReportsUtility.getOptionalGrandTotal(firstReport, i);
                    grandTotals.add(optionalDetail);
                }

            }

            // Date pivot totals are appended only in summary mode with a custom date column. A
            // null pivot entry becomes an empty cell.
            if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.isNull(request.getDetail())) {
                for (Object entity : firstReport.getGrandTotalDatePivot()) {
                    grandTotals.add(Objects.nonNull(entity) ? entity.toString() : "");
                }
            }

        }
        return grandTotals;
    }

    /**
     * Returns a map that can hold "pieChart", "barChart" and "chart_title". It returns null for
     * favourite reports and an empty map when neither chart branch applies, for example when the
     * user's showGraph is not 1.
     */
    private Map<String, Object> buildCharts(BillListReportRequest request, List<BillListReport> billListReportList, User user, boolean showBillDate) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();

        if (Objects.nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds().isEmpty()) {
            return null;
        }

        Integer showGraph = user.getShowGraph();
        boolean hasNegativeValue = false;
        boolean hidePie = false;

        // The pie chart is hidden when the sort column is a custom column whose formula contains a
        // slash before a bracketed term, such as "[cost] / [lines]". This needs a non-null sort. A
        // leading "-" marks descending order and is stripped before matching.
        if (request.isHasCustomColumnDefinitions()) {
            Pattern pattern = Pattern.compile("/\\s*\\[.*?]");
            CustomColumnDefinition sortCustomColumn = request.getCustomColumnDefinitions().stream()
                    .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(null);
            if (Objects.nonNull(sortCustomColumn)) {
                Matcher matcher = pattern.matcher(sortCustomColumn.getColumnFormula());
                hidePie = matcher.find();
            }
        }

        // get distinct organization and compare with distinct dates
        long orgCount = billListReportList.stream().map(BillListReport::getOrganizationId).distinct().count();

        // Missing start or end dates fall back to now. dateCount counts whole months between them.
        // For example, a range starting on the 1st of one month and ending on the 15th two months
        // later gives 2, which counts as multiple dates.
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime startDate = Objects.nonNull(request.getDateStart()) ? LocalDateTime.parse(request.getDateStart(), formatterDate) : LocalDateTime.now();
        LocalDateTime endDate = Objects.nonNull(request.getDateEnd()) ? LocalDateTime.parse(request.getDateEnd(), formatterDate) : LocalDateTime.now();
        long dateCount = ChronoUnit.MONTHS.between(startDate, endDate);
        boolean hasMultipleOrgDate = (orgCount > 1) || (dateCount > 1);

        // The summary or date-detail charts need showGraph 1, at least one row, and either more
        // than one organization or more than one month.
        if (Objects.nonNull(showGraph) && showGraph.equals(1) && (Objects.isNull(request.getDetail()) || request.getDetail().equals("date")) && !CollectionUtils.isEmpty(billListReportList) && hasMultipleOrgDate) {
            final BarReportResponse barReportResponse = this.barFactory(request, user, request.getSort().strip().replace("-", ""));
            ReportUtility.trimZeroEdges(barReportResponse, request);
            // A pie slice per bar series, made of the series name or "-" and its combined value,
            // is built only when more than one organization is present. A negative combined value
            // suppresses the pie.
            if (orgCount > 1) {
                for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                    ArrayList<Object> chartEntityValues = new ArrayList<>();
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
                    ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                    pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                    charts.put("pieChart", pieChart);
                }
            }
            // The bar chart needs more than one month and a visible bill date column. For example,
            // dateCount 1 gives no bar chart even with several organizations.
            if (dateCount > 1 && showBillDate) {
                charts.put("barChart", barReportResponse);
            }
            // The title is added only when some chart was added, so the map stays empty rather
            // than holding only a title.
            if (!CollectionUtils.isEmpty(charts)) {
                charts.put("chart_title", barReportResponse.getReportTitle());
            }

        } else if (Objects.nonNull(showGraph) && showGraph.equals(1) && Objects.nonNull(request.getDetail()) && !request.getDetail().equals("date")) {
            List<String> subDetails = List.of("title","linetype","userType");
            boolean isLineRelated = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
            // When the bill date is hidden, the detail is title, linetype or userType, and the
            // sort is lineCount, the line count breakdown goes under "pieChart" with its own
            // title, and the method returns at once.
            if (!showBillDate && isLineRelated && request.getSort().strip().replace("-", "").equals("lineCount")) {
                charts.put("pieChart", this.billCompanyBreakdownBarReportService.getLineCountBar(request, user));
                charts.put("chart_title", bundle.getString("bill_detail_company_header_lineCount"));
                return charts;
            }
            // Builds one pie slice per series of the breakdown bar, with the same negative-value
            // and formula checks as the summary branch.
            final BarReportResponse barReportResponse = barBreakFactory(request, user, request.getSort().strip().replace("-", ""));
            ReportUtility.trimZeroEdges(barReportResponse, request);

            for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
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
                ArrayList<CostReportResponse> pieChart = new ArrayList<>();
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
     * Maps the sort column, with "-" already stripped, to a company bar service call. Any sort
     * that is not a known column, including null-like cases handled by default, falls back to the
     * cost bar.
     */
    private BarReportResponse barFactory(BillListReportRequest request, User user, String sort) {
        return switch (sort) {
            case "billCount" -> this.billListCompanyBarReportService.getBillCountBar(request, user);
            case "cost", "calculatedCost", "calculatedDiff" -> this.billListCompanyBarReportService.getBillCostBar(request, user);
            // Item cost sorts use the item cost bar only when the request has a type filter, and
            // the plain cost bar otherwise.
            case "itemCost", "itemDiscountedCost" ->
                    request.getHasTypeFilter() ? this.billListCompanyBarReportService.getBillItemCostBar(request, user) : this.billListCompanyBarReportService.getBillCostBar(request, user);
            default -> {
                // With custom columns, this block always yields. optionalN is chosen only when
                // some definition has that placeholder; otherwise a matching filter alias gives
                // the dynamic bar, and anything else gives the cost bar. The code after it runs
                // only without custom columns.
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        yield this.billListCompanyBarReportService.getOptional1Bar(request, user);
                    } else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        yield this.billListCompanyBarReportService.getOptional2Bar(request, user);
                    } else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        yield this.billListCompanyBarReportService.getOptional3Bar(request, user);
                    } else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        yield this.billListCompanyBarReportService.getOptional4Bar(request, user);
                    } else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        yield this.billListCompanyBarReportService.getOptional5Bar(request, user);
                    } else if (request.getBillItemTypeFilter() != null && request.getBillItemTypeFilter().getAliases().contains(sort)) {
                        yield this.billListCompanyBarReportService.getDynamicColumnsBar(request, user);
                    } else {
                        yield this.billListCompanyBarReportService.getBillCostBar(request, user);
                    }
                }
                if (request.getBillItemTypeFilter() != null) {
                    if (request.getBillItemTypeFilter().getAliases().contains(sort)) {
                        yield this.billListCompanyBarReportService.getDynamicColumnsBar(request, user);
                    } else {
                        yield this.billListCompanyBarReportService.getBillCostBar(request, user);
                    }
                } else {
                    yield this.billListCompanyBarReportService.getBillCostBar(request, user);
                }
            }
        };
    }

    /**
     * Picks the breakdown bar service call. notItem is true for the title, linetype, userType and
     * date details. Any other detail combined with a type filter returns the item cost bar
     * whatever the sort.
     */
    private BarReportResponse barBreakFactory(BillListReportRequest request, User user, String sort) {
        List<String> subDetails = List.of("title", "linetype", "userType", "date");
        boolean notItem = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
        if (request.getHasTypeFilter() && !notItem) {
            return this.billCompanyBreakdownBarReportService.getItemBillCostBar(request, user);
        }
        return switch (sort) {
            case "billCount" ->
                    notItem ? this.billCompanyBreakdownBarReportService.getBillCountBar(request, user) : this.billCompanyBreakdownBarReportService.getBillCostBar(request, user);
            case "cost", "calculatedCost", "calculatedDiff" -> this.billCompanyBreakdownBarReportService.getBillCostBar(request, user);
            // By this point a type filter implies notItem, because the non-notItem case returned
            // above.
            case "itemCost", "itemDiscountedCost" ->
                    request.getHasTypeFilter() ? this.billCompanyBreakdownBarReportService.getItemBillCostBar(request, user) : this.billCompanyBreakdownBarReportService.getBillCostBar(request, user);
            default -> {
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        yield this.billCompanyBreakdownBarReportService.getOptional1Bar(request, user);
                    } else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        yield this.billCompanyBreakdownBarReportService.getOptional2Bar(request, user);
                    } else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        yield this.billCompanyBreakdownBarReportService.getOptional3Bar(request, user);
                    } else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        yield this.billCompanyBreakdownBarReportService.getOptional4Bar(request, user);
                    } else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        yield this.billCompanyBreakdownBarReportService.getOptional5Bar(request, user);
                    } else if (notItem && request.getBillItemTypeFilter() != null && request.getBillItemTypeFilter().getAliases().contains(sort)) {
                        yield this.billCompanyBreakdownBarReportService.getDynamicColumnsBar(request, user);
                    } else {
                        yield this.billCompanyBreakdownBarReportService.getBillCostBar(request, user);
                    }
                }
                if (notItem && request.getBillItemTypeFilter() != null) {
                    if (request.getBillItemTypeFilter().getAliases().contains(sort)) {
                        yield this.billCompanyBreakdownBarReportService.getDynamicColumnsBar(request, user);
                    } else {
                        yield this.billCompanyBreakdownBarReportService.getBillCostBar(request, user);
                    }
                } else {
                    yield this.billCompanyBreakdownBarReportService.getBillCostBar(request, user);
                }
            }
        };
    }

    /**
     * Chooses the repository and query from the request. A subscriber value of NO_DATA always uses
     * the lines repository with the bill date flag forced to false, whatever the detail.
     */
    private List<BillListReport> factory(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {
        if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers().equals((short) SubscriberEnums.NO_DATA.getValue())) {
            return getBean(BillLinesCompanyListReportRepository.class).getBillList(request, false);
        } else if (Objects.isNull(request.getDetail())) {
            // In summary mode a custom date column takes priority, then the absence of a type
            // filter picks the lines repository. A type filter picks the company repository.
            if (StringUtils.hasLength(request.getCustomDateColumn())) {
                return getBean(BillCompanyListDateReportRepository.class).getBillList(bundle, request, showBillDate);
            } else if (!request.getHasTypeFilter()) {
                return getBean(BillLinesCompanyListReportRepository.class).getBillList(request, showBillDate);
            } else {
                return getBean(BillCompanyListReportRepository.class).getBillList(request, showBillDate);
            }
        } else {
            // The bill item levels L1 to L3, "Billitem", or any type filter route detail queries
            // to the company repository; every other detail uses the lines repository.
            if (request.getDetail().equals("Billitemtype_L1") || request.getDetail().equals("Billitemtype_L2") || request.getDetail().equals("Billitemtype_L3") || request.getDetail().equals("Billitem") || request.getHasTypeFilter()) {
                return getBean(BillCompanyListReportRepository.class).getBillDetail(request, bundle, showBillDate);
            } else {
                return getBean(BillLinesCompanyListReportRepository.class).getBillDetail(request, bundle, showBillDate);
            }
        }
    }
}
