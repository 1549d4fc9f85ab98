/*
 * Builds the bill list report by site for the grid endpoint: it checks the request's numeric
 * options, loads column metadata, picks one of several bill repositories to fetch rows, and
 * assembles a GridResponse with data, grouped detail rows, grand totals, charts and warnings.
 * getBillReport drives the flow. factory chooses the repository from the request's detail and
 * filter settings, and buildGrandTotal reads totals carried on the first returned row. buildCharts
 * turns bar responses from barFactory or barBreakFactory into pie and bar chart entries. The same
 * BillListReportRequest is prepared by several helpers before factory reads it, so the order of
 * those calls matters.
 */
package com.evberex.communicationsuite.services.reports.grid.bill.list;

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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.site.date.IBillSiteListDateReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.site.BillLinesSiteListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.site.BillSiteListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.site.date.BillSiteListDateReportRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.list.BillListSiteBarReportService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.list.BillSiteBreakdownBarReportService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.list.IBillSiteListReportService;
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

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service bean that keeps only its collaborators in fields; every list, set and flag used
 * for a request is local to getBillReport, so one call does not share state with another.
 */
@Service
public class BillSiteListReportService extends BaseService implements IBillSiteListReportService, LoggerSupport {

    /**
     * Supplies the report metadata entity for the request and page: the column attributes and the
     * fixed-left column count.
     */
    private ReportUtility reportUtility;
    private BillReportsUtility billReportsUtility;
    /**
     * Looks up the user's permissions for the discount and bill item type settings pages; these
     * are passed to the warning builders.
     */
    private IPermissionsService permissionsService;
    /**
     * Read only to get the active profiles, which decide whether billing warnings are computed.
     */
    private Environment environment;
    /**
     * Bar chart source for the report with no breakdown or with a date breakdown; barFactory picks
     * the method.
     */
    private BillListSiteBarReportService billListSiteBarReportService;
    /**
     * Bar chart source for the other breakdowns, chosen by barBreakFactory, and of the line-count
     * pie for line-related breakdowns.
     */
    private BillSiteBreakdownBarReportService billSiteBreakdownBarReportService;
    /**
     * Used only to call resolveDColumns on the request before data is fetched; the date repository
     * that returns rows is instead obtained by class inside factory.
     */
    private IBillSiteListDateReportRepository billSiteListDateReportRepository;

    /**
     * Checks the numeric options, prepares the request, builds the meta block, fetches rows
     * through factory, then fills totals, detail groups, charts and warnings. Several conditions
     * return early with a partly filled response: favourite GSM report ids with no GSM number,
     * onlyChart, and onlyCountsAndTotals. Throws InvalidParameterException for malformed top or
     * digit values.
     */
    @Override
    public GridResponse<ReportModel> getBillReport(BillListReportRequest request, String pageId) throws UnprocessableEntityException, InvalidParameterException {
        // The current user comes from the request context; its locale selects the messages bundle
        // for every label below, and its id drives the two permission lookups.
        User user = ContextManager.get().getUser();
        // Holds the dense-rank keys already checked by ReportUtility.isVisited, so that each
        // dense-rank group adds a single row to data.
        Set<String> entities = new HashSet<>();
        List<BillListReport> data = new ArrayList<>();
        // detailList collects the cell rows of the current dense-rank group, rowDetail collects
        // the finished groups, and others holds the group's pending Other row until the group is
        // closed.
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Both permissions are fetched up front, although they are used only when a warning is
        // built at the end.
        Permission discountPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.discounts");
        Permission itemPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.bill-item-types");
        // The pattern accepts an optional plus sign, an optional integer part with a dot, then
        // digits: 12, +3 and .5 pass, while -1, 1e3 and 3. fail. The check runs on toString of
        // each value, and a null value skips its check.
        if ((Objects.nonNull(request.getTop()) && !request.getTop().toString().matches("^[+]?(?:\\d*\\.)?\\d+$")) ||
                (Objects.nonNull(request.getDigitsAfterFloatPoint()) && !request.getDigitsAfterFloatPoint().toString().matches("^[+]?(?:\\d*\\.)?\\d+$"))) {
            throw new InvalidParameterException("Please enter positive and numeric value");
        }
        // This call, resolveDColumns and setAppLevelAdjustments all receive the request before
        // factory runs, so the repositories see whatever they set on it; moving them after the
        // fetch would change what is queried.
        ReportHelper.setLengthWithTopParameter(request);
        var reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        billSiteListDateReportRepository.resolveDColumns(request);
        billReportsUtility.setAppLevelAdjustments(request, bundle, reportMetaDataEntity);
        // Finds the column whose trimmed value is billDate; if none exists, a new Attribute is
        // used and its visible flag decides.
        Attribute billDateAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("billDate")).findAny().orElseGet(Attribute::new);
        // The bill date counts as shown when its visible flag is null or 1, while 0 hides it. The
        // flag is passed to every repository query and also gates the bar chart.
        boolean showBillDate = billDateAttr.getVisible() == null || billDateAttr.getVisible() == 1;

        // The meta block is built before any data is fetched, so every early return still carries
        // headers and metadata. fixLeft is kept only when it is below the number of attributes: 3
        // with 5 columns stays 3, but 5 with 5 columns becomes null. digitsAfterFloatPoint falls
        // back to 0 when absent.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(
                        Meta.builder()
                                .type(BillListReport.class)
                                .name(Objects.isNull(request.getDetail()) ? bundle.getString("bill_list_site_meta_name") : billReportsUtility.getSiteMetaName(request, bundle))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                                .dateRange(ReportHelper.formattedDateRange(request, user))
                                .styleMap(BillReportsUtility.getBillExcelFormat(request))
                                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                                .rowDetail(Attribute.builder().text(billReportsUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                                .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        // Favourite GSM report ids with no GSM number give an empty page: empty data and grand
        // totals, null details and a total of 0. No repository is queried.
        if (Objects.nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds().isEmpty() && (Objects.isNull(request.getGsmNo()) || request.getGsmNo().isEmpty())) {
            gridResponse.setData(new ArrayList<>());
            gridResponse.setDetails(null);
            gridResponse.setGrandTotals(new ArrayList<>());
            gridResponse.getMeta().setTotal(0L);
            return gridResponse;
        }

        // The fetched rows serve every later step: data, totals, detail groups, charts and the
        // warning check.
        List<BillListReport> billListReportList = factory(request, bundle, showBillDate);
        List<String> grandTotals;

        // With no breakdown, the fetched rows become the data as they are; with a breakdown, they
        // are also regrouped into cell rows in the else branch.
        if (Objects.isNull(request.getDetail())) {

            // The row count is carried on the first row as rCount, or 0 for an empty list.
            // ReportHelper.delegateSizeOfReports combines it with top to give the total shown in
            // meta.
            Long totalCount = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(billListReportList) ? 0L : billListReportList.get(0).getRCount(), request.getTop());
            // onlyChart returns just the chart map, leaving grand totals, total and data unset.
            if (Objects.nonNull(request.getOnlyChart()) && request.getOnlyChart()) {
                Map<String, Object> charts = this.buildCharts(request, billListReportList, user, showBillDate);
                gridResponse.setChart(charts);

                return gridResponse;
            }
            // Grand totals are set before the onlyCountsAndTotals return, so a counts-only
            // response still has them; at the end they are kept only when top is null.
            grandTotals = this.buildGrandTotal(request, bundle, billListReportList);

            gridResponse.setGrandTotals(grandTotals);
            gridResponse.getMeta().setTotal(totalCount);

            // A counts-and-totals request returns here with the total and grand totals but no data
            // or charts.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
                return gridResponse;
        } else {

            // The breakdown branch runs the same count, chart and totals steps, then builds the
            // grouped detail rows.
            Long totalCount = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(billListReportList) ? 0L : billListReportList.get(0).getRCount(), request.getTop());
            if (Objects.nonNull(request.getOnlyChart()) && request.getOnlyChart()) {
                Map<String, Object> charts = this.buildCharts(request, billListReportList, user, showBillDate);
                gridResponse.setChart(charts);

                return gridResponse;
            }
            grandTotals = this.buildGrandTotal(request, bundle, billListReportList);

            gridResponse.setGrandTotals(grandTotals);
            gridResponse.getMeta().setTotal(totalCount);

            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
                return gridResponse;

            // p holds the previous row's dense rank as a string and count the number of rows
            // visited so far; together they detect group boundaries and the last row.
            String p = "";
            int count = 0;
            for (BillListReport billListReport : billListReportList) {
                List<String> detail = new ArrayList<>();

                // A row goes into data only when its type is not DIGER and ReportUtility.isVisited
                // returns FALSE for its dense-rank key against the entities set, so a group's
                // first non-DIGER row stands for that group.
                if (!"DIGER".equals(billListReport.getType()) && Boolean.FALSE.equals(ReportUtility.isVisited(billListReport.getDenseRank().toString(), entities))) {
                    // The copy carries only the fields the grouped grid shows. A calculatedDiff of
                    // exactly 0.0 becomes null so the cell is empty; any other value, null
                    // included, is copied as it is.
                    BillListReport tmp = BillListReport.builder()
                            .organization(billListReport.getOrganization())
                            .organizationId(billListReport.getOrganizationId())
                            .lineCount(billListReport.getLineCount())
                            .billCount(billListReport.getBillCount())
                            .costDetail(billListReport.getCostDetail())
                            .itemCostDetail(billListReport.getItemCostDetail())
                            .itemDiscountedCostDetail(billListReport.getItemDiscountedCostDetail())
                            .calculatedCostDetail(billListReport.getCalculatedCostDetail())
                            .calculatedDiffDetail(billListReport.getCalculatedDiffDetail())
                            .type1NullCheck(billListReport.getType1NullCheck())
                            .type(billListReport.getType())
                            .billDate(billListReport.getBillDate())
                            .cost(billListReport.getCost())
                            .calculatedCost(billListReport.getCalculatedCost())
                            .itemCost(billListReport.getItemCost())
                            .itemDiscountedCost(billListReport.getItemDiscountedCost())
                            .calculatedDiff(Objects.nonNull(billListReport.getCalculatedDiff()) && billListReport.getCalculatedDiff().equals(0D) ? null : billListReport.getCalculatedDiff())
                            .distinctCount(billListReport.getDistinctCount())
                            .denseRank(billListReport.getDenseRank())
                            .build();

                    // Dynamic item-type values are copied only when a bill item type filter is
                    // present.
                    if (request.getBillItemTypeFilter() != null) {
                        tmp.setDynamicValues(billListReport.getDynamicValues());
                    }

                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        // At most five optional columns exist. With 2 definitions, optional1 and
                        // optional2 are copied and optional3 to optional5 are set to null; with 7
                        // definitions, all five are copied.
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                        tmp.setOptional1(numOptionalColumns >= 1 ? billListReport.getOptional1() : null);
                        tmp.setOptional2(numOptionalColumns >= 2 ? billListReport.getOptional2() : null);
                        tmp.setOptional3(numOptionalColumns >= 3 ? billListReport.getOptional3() : null);
                        tmp.setOptional4(numOptionalColumns >= 4 ? billListReport.getOptional4() : null);
                        tmp.setOptional5(numOptionalColumns >= 5 ? billListReport.getOptional5() : null);
                    }

                    data.add(tmp);
                }

                // count is raised for every row, DIGER rows included, so it reaches the list size
                // exactly on the last row.
                count++;
                // The first cell is the row label. A null or ? type shows the localized Unknown
                // text, and a DIGER row shows the localized Other text with a remaining count:
                // distinctCount 12 and no row setting give 12 - 4 = 8, so Other (8); with row 6 it
                // is 12 - 5 = 7.
                if (Objects.isNull(billListReport.getType()) || billListReport.getType().equals("?")) {
                    detail.add(bundle.getString("Unknown"));
                } else {
                    if (billListReport.getType().equals("DIGER")) {
                        detail.add(bundle.getString("Other") + " (" + (billListReport.getDistinctCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")");
                    } else {
                        detail.add(billListReport.getType());
                    }
                }

                // Cell order is fixed: label, line count, bill count (blank for DIGER rows), an
                // empty cell, cost, calculated cost, calculated difference, item cost and item
                // discounted cost, then dynamic values and optional columns. buildGrandTotal emits
                // its totals in the same order.
                detail.add(billListReport.getLineCountDetail());
                detail.add(!"DIGER".equals(billListReport.getType()) ? billListReport.getBillCountDetail() : "");
                detail.add("");
                // Each cost cell is an empty string when the value is null or parses to zero, so
                // 0.00 becomes empty. A non-numeric string would make Double.parseDouble throw
                // NumberFormatException.
                detail.add(!Objects.isNull(billListReport.getCostDetail()) && Double.parseDouble(billListReport.getCostDetail()) != 0 ? billListReport.getCostDetail() : "");
                detail.add(!Objects.isNull(billListReport.getCalculatedCostDetail()) && Double.parseDouble(billListReport.getCalculatedCostDetail()) != 0 ? billListReport.getCalculatedCostDetail() : "");
                detail.add(!Objects.isNull(billListReport.getCalculatedDiffDetail()) && Double.parseDouble(billListReport.getCalculatedDiffDetail()) != 0 ? billListReport.getCalculatedDiffDetail() : "");
                detail.add(!Objects.isNull(billListReport.getItemCostDetail()) && Double.parseDouble(billListReport.getItemCostDetail()) != 0 ? billListReport.getItemCostDetail() : "");
                detail.add(!Objects.isNull(billListReport.getItemDiscountedCostDetail()) && Double.parseDouble(billListReport.getItemDiscountedCostDetail()) != 0 ? billListReport.getItemDiscountedCostDetail() : "");

                BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                if (billItemTypeFilter != null) {
                    // Dynamic detail values are appended as strings, in the iteration order of the
                    // map that getDynamicValuesDetail returns.
                    detail.addAll(billListReport.getDynamicValuesDetail().values().stream().map(Object::toString).toList());
                }

                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                    // getOptionalDetail is called for columns 1 up to the capped count, so each
                    // row gets exactly that many optional cells.
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = billReportsUtility.getOptionalDetail(billListReport, i);
                        detail.add(optionalDetail);
                    }
                }

                // When the dense rank changes, the previous group is closed: its pending Other
                // row, if any, is added last and the group list moves into rowDetail. The first
                // row skips this because p is still empty.
                if (!p.equals("") && !billListReport.getDenseRank().toString().equals(p)) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }

                // A row whose label equals the computed Other text is held in others instead of
                // being added in place, so it always ends its group; a second such row in the same
                // group replaces the first. Dense ranks 1, 1, 1, 2 where the second row is DIGER
                // give the groups [row1, row3, row2] and [row4].
                if (detail.get(0).equals(bundle.getString("Other") + " (" + (billListReport.getDistinctCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")")) {
                    others = new ArrayList<>(detail);
                } else {
                    detailList.add(detail);
                }

                p = billListReport.getDenseRank().toString();
                // After the last row, the open group is closed in the same way. An empty result
                // never enters the loop, so rowDetail stays empty.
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
        String[] activeProfiles = this.environment.getActiveProfiles();
        // Only the first active profile is checked, if there is one. Warnings are
        // not computed under too_many_request.
        if (activeProfiles.length == 0 || Boolean.FALSE.equals(activeProfiles[0].equalsIgnoreCase("too_many_request"))) {
            // isWarning returns a marker string; only warningItem and warningCost are acted on
            // below.
            warning = billReportsUtility.isWarning(request, reportMetaDataEntity, billListReportList);
        }

        // Charts are built for the full response unless the chart icon is hidden or a tariff
        // filter is set; in those cases the chart entry is null.
        boolean isTariffFilter = Objects.nonNull(request.getTariffValues());
        Map<String, Object> charts = null;
        if (!request.isHideChartIcon() && !isTariffFilter) {
            charts = this.buildCharts(request, billListReportList, user, showBillDate);
        }

        gridResponse.setChart(charts);
        // With no breakdown, the raw rows are returned and details stay null. With a breakdown,
        // data holds one row per dense-rank group and details holds the grouped cell rows.
        gridResponse.setData(Objects.isNull(request.getDetail()) ? new ArrayList<>(billListReportList) : new ArrayList<>(data));
        gridResponse.setDetails(Objects.isNull(request.getDetail()) ? null : rowDetail);
        // Grand totals are cleared when top is set, although they were assigned earlier.
        gridResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);
        // warningItem builds item-type warnings with the bill item type permission, warningCost
        // builds cost warnings with the discount permission, and any other result leaves warnings
        // null.
        gridResponse.setWarnings(Objects.nonNull(warning) && warning.equals("warningItem") ?
                billReportsUtility.buildWarnings(bundle, itemPermission)
                : Objects.nonNull(warning) && warning.equals("warningCost") ?
                billReportsUtility.buildCostWarnings(bundle, discountPermission) : null);

        return gridResponse;
    }

    /**
     * Reads every grand total from the first row, where the repositories carry them, and returns
     * cells in the same order as the detail rows. An empty row list gives an empty list.
     */
    private List<String> buildGrandTotal(BillListReportRequest request, ResourceBundle bundle, List<BillListReport> billListReportList) {
        List<String> grandTotals = new ArrayList<>();
        if (!billListReportList.isEmpty()) {
            BillListReport firstReport = billListReportList.get(0);
            // Null totals become empty strings. Discounted cost, calculated difference and item
            // discounted cost are also blanked when they parse to zero, while line count, bill
            // count, bill cost and item bill cost keep a zero as it is.
            grandTotals = new ArrayList<>(Arrays.asList(
                    bundle.getString("Overall_total"),
                    firstReport.getGrandTotalLineCount() == null ? "" : firstReport.getGrandTotalLineCount(),
                    firstReport.getGrandTotalBillCount() == null ? "" : firstReport.getGrandTotalBillCount(),
                    "",
                    firstReport.getGrandTotalBillCost() == null ? "" : firstReport.getGrandTotalBillCost(),
                    firstReport.getGrandTotalDiscountedCost() != null &&
                            Double.parseDouble(firstReport.getGrandTotalDiscountedCost()) != 0 ? firstReport.getGrandTotalDiscountedCost() : "",
                    firstReport.getGrandTotalCalculatedDiff() != null &&
                            Double.parseDouble(firstReport.getGrandTotalCalculatedDiff()) != 0 ? firstReport.getGrandTotalCalculatedDiff() : "",
                    firstReport.getGrandTotalItemBillCost() == null ? "" : firstReport.getGrandTotalItemBillCost(),
                    firstReport.getGrandTotalItemDiscountedCost() != null &&
                            Double.parseDouble(firstReport.getGrandTotalItemDiscountedCost()) != 0 ? firstReport.getGrandTotalItemDiscountedCost() : ""
            ));

            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                // One cell per filter alias, looked up under grand_total_ plus the alias. A
                // missing key gives an empty string, and computeIfAbsent also stores that empty
                // string in the row's map; a null or empty map gives an empty string for every
                // alias.
                for (String alias : billItemTypeFilter.getAliases()) {
                    grandTotals.add(CollectionUtils.isEmpty(firstReport.getGrandTotalDynamicValues()) ? "" : String.valueOf(firstReport.getGrandTotalDynamicValues().computeIfAbsent("grand_total_" + alias, k -> "")));
                }
            }

            if (request.isHasCustomColumnDefinitions()) {
                List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                // getOptionalGrandTotal is called once per optional column, capped at five,
                // matching the optional cells in the detail rows.
                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = billReportsUtility.getOptionalGrandTotal(firstReport, i);
                    grandTotals.add(optionalDetail);
                }
            }

            // Date pivot totals are appended only for a report with no breakdown that has a custom
            // date column; null entries become empty strings.
            if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.isNull(request.getDetail())) {
                for (Object entity : firstReport.getGrandTotalDatePivot()) {
                    grandTotals.add(Objects.nonNull(entity) ? entity.toString() : "");
                }
            }
        }
        return grandTotals;
    }

    /**
     * Returns a map that may hold pieChart, barChart and chart_title. It returns null for
     * favourite GSM reports and an empty map when the user's showGraph is not 1 or no branch
     * applies. The first branch serves the date breakdown and the report with none, through
     * barFactory; the second serves other breakdowns, through barBreakFactory.
     */
    private Map<String, Object> buildCharts(BillListReportRequest request, List<BillListReport> billListReportList, User user, boolean showBillDate) {
        // The bundle is resolved again from the user's locale; here it is used only for the
        // line-count chart title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();

        if (Objects.nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds().isEmpty()) {
            return null;
        }

        Integer showGraph = user.getShowGraph();
        boolean hidePie = false;

        // When the sort is on a custom column, the pie is hidden if that column's formula holds a
        // slash followed by a bracketed term: [cost] / [lineCount] matches, [cost] + [tax] does
        // not. The sort key is compared to placeholder names after every - is removed and the key
        // is stripped.
        if (request.isHasCustomColumnDefinitions()) {
            Pattern pattern = Pattern.compile("/\\s*\\[.*?]");
            CustomColumnDefinition sortCustomColumn = request.getCustomColumnDefinitions().stream()
                    .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                    .findFirst().orElse(null);

            if (Objects.nonNull(sortCustomColumn)) {
                Matcher matcher = pattern.matcher(sortCustomColumn.getColumnFormula());
                hidePie = matcher.find();
            }
        }

        boolean hasNegativeValue = false;

        // A chart needs some spread: more than one distinct organization id, or a range where
        // ChronoUnit.MONTHS.between gives more than 1. A missing start or end date defaults to
        // now, so with both missing the count is 0. Dates must match yyyy-MM-dd HH:mm:ss, or
        // LocalDateTime.parse throws DateTimeParseException.
        var orgCount = billListReportList.stream().map(BillListReport::getOrganizationId).distinct().count();
        var formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        var startDate = request.getDateStart() != null ? LocalDateTime.parse(request.getDateStart(), formatterDate) : LocalDateTime.now();
        var endDate = request.getDateEnd() != null ? LocalDateTime.parse(request.getDateEnd(), formatterDate) : LocalDateTime.now();
        var dateCount = ChronoUnit.MONTHS.between(startDate, endDate);
        var hasMultipleOrgDate = orgCount > 1 || dateCount > 1;

        // First branch: graphs are enabled for the user, the report has no breakdown or a date
        // breakdown, there is at least one row, and there is more than one organization or month.
        if (
                (Objects.nonNull(showGraph) && showGraph.equals(1)) &&
                ((Objects.isNull(request.getDetail()) || request.getDetail().equals("date"))) &&
                (!CollectionUtils.isEmpty(billListReportList) &&
                (hasMultipleOrgDate))
        ) {
            // The sort key with every - removed picks the bar source, and trimZeroEdges is applied
            // to the response before its series are read.
            BarReportResponse barReportResponse = this.barFactory(request, user, request.getSort().strip().replace("-", ""));
            ReportUtility.trimZeroEdges(barReportResponse, request);

            // Pie slices come from the series only when several organizations exist. Each slice is
            // a name, or - when the name is blank, plus the combined series value.
            if (orgCount > 1) {
                for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                    ArrayList<Object> chartEntityValues = new ArrayList<>();
                    chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                    chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));

                    chartList.add(chartEntityValues);
                    // Only the combined value can be a Double. One negative slice is enough to
                    // drop the pie, because hasNegativeValue then stays true; the break leaves
                    // only the inner loop.
                    for (Object value : chartEntityValues) {
                        if (value instanceof Double && (double) value < 0) {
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
            // The bar chart also needs more than one month and a visible bill date column.
            if (dateCount > 1 && showBillDate) {
                charts.put("barChart", barReportResponse);
            }
            // The title is added only when a chart was added, so an otherwise empty map stays
            // empty.
            if (!CollectionUtils.isEmpty(charts)) {
                charts.put("chart_title", barReportResponse.getReportTitle());
            }
        } else if ((Objects.nonNull(showGraph) && showGraph.equals(1)) && (Objects.nonNull(request.getDetail()) && !request.getDetail().equals("date"))) {
            List<String> subDetails = List.of("title", "linetype", "userType");
            boolean isLineRelated = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
            // For the title, linetype and userType breakdowns sorted by line count with the bill
            // date hidden, the pie comes directly from getLineCountBar under a localized title,
            // and the method returns at once.
            if (!showBillDate && isLineRelated && request.getSort().strip().replace("-", "").equals("lineCount")) {
                charts.put("pieChart", this.billSiteBreakdownBarReportService.getLineCountBar(request, user));
                charts.put("chart_title", bundle.getString("bill_detail_site_header_lineCount"));
                return charts;
            }

            // Unlike the first branch, slices are built for every series whatever the number of
            // organizations.
            BarReportResponse barReportResponse = this.barBreakFactory(request, user, request.getSort().strip().replace("-", ""));
            ReportUtility.trimZeroEdges(barReportResponse, request);

            for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));

                chartList.add(chartEntityValues);
                for (Object value : chartEntityValues) {
                    if (value instanceof Double && (double) value < 0) {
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
     * Maps the sort key to a bar chart for the report with no breakdown. Bill count and plain cost
     * columns have fixed sources, and item costs use the item bar only with a type filter. Other
     * keys use an optional column bar when a custom column has that placeholder, the dynamic
     * columns bar when the key is a filter alias, and otherwise the cost bar; optional3 with no
     * matching definition falls back to getBillCostBar.
     */
    private BarReportResponse barFactory(BillListReportRequest request, User user, String sort) {
        return switch (sort) {
            case "billCount" -> this.billListSiteBarReportService.getBillCountBar(request, user);
            case "cost", "calculatedCost", "calculatedDiff" -> this.billListSiteBarReportService.getBillCostBar(request, user);
            case "itemCost", "itemDiscountedCost" -> request.getHasTypeFilter() ? this.billListSiteBarReportService.getBillItemCostBar(request, user) : this.billListSiteBarReportService.getBillCostBar(request, user);
            default -> {
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        yield this.billListSiteBarReportService.getOptional1Bar(request, user);
                    } else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        yield this.billListSiteBarReportService.getOptional2Bar(request, user);
                    } else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        yield this.billListSiteBarReportService.getOptional3Bar(request, user);
                    } else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        yield this.billListSiteBarReportService.getOptional4Bar(request, user);
                    } else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        yield this.billListSiteBarReportService.getOptional5Bar(request, user);
                    } else {
                        if (request.getBillItemTypeFilter() != null && request.getBillItemTypeFilter().getAliases().contains(sort)) {
                            yield this.billListSiteBarReportService.getDynamicColumnsBar(request, user);
                        } else {
                            yield this.billListSiteBarReportService.getBillCostBar(request, user);
                        }
                    }
                } else if (request.getBillItemTypeFilter() != null) {
                    if (!request.getBillItemTypeFilter().getAliases().contains(sort)) {
                        yield this.billListSiteBarReportService.getBillCostBar(request, user);
                    } else {
                        yield this.billListSiteBarReportService.getDynamicColumnsBar(request, user);
                    }
                }
                yield this.billListSiteBarReportService.getBillCostBar(request, user);
            }
        };
    }

    /**
     * notItem is true for the title, linetype, userType and date breakdowns. With a type filter
     * and any other breakdown, the item cost bar is returned whatever the sort. Otherwise routing
     * follows barFactory, except that bill count gets a count bar only when notItem holds, and
     * dynamic columns are used only then.
     */
    private BarReportResponse barBreakFactory(BillListReportRequest request, User user, String sort) {
        List<String> subDetails = List.of("title", "linetype", "userType", "date");
        var notItem = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
        if (request.getHasTypeFilter() && !notItem) {
            return this.billSiteBreakdownBarReportService.getItemBillCostBar(request, user);
        }
        return switch (sort) {
            case "billCount" -> notItem ? this.billSiteBreakdownBarReportService.getBillCountBar(request, user) : this.billSiteBreakdownBarReportService.getBillCostBar(request, user);
            case "cost", "calculatedCost", "calculatedDiff" -> this.billSiteBreakdownBarReportService.getBillCostBar(request, user);
            case "itemCost", "itemDiscountedCost" -> request.getHasTypeFilter() ? this.billSiteBreakdownBarReportService.getItemBillCostBar(request, user) : this.billSiteBreakdownBarReportService.getBillCostBar(request, user);
            default -> {
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        yield this.billSiteBreakdownBarReportService.getOptional1Bar(request, user);
                    } else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        yield this.billSiteBreakdownBarReportService.getOptional2Bar(request, user);
                    } else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        yield this.billSiteBreakdownBarReportService.getOptional3Bar(request, user);
                    } else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        yield this.billSiteBreakdownBarReportService.getOptional4Bar(request, user);
                    } else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        yield this.billSiteBreakdownBarReportService.getOptional5Bar(request, user);
                    } else {
                        if (notItem && request.getBillItemTypeFilter() != null && request.getBillItemTypeFilter().getAliases().contains(sort)) {
                            yield this.billSiteBreakdownBarReportService.getDynamicColumnsBar(request, user);
                        } else {
                            yield this.billSiteBreakdownBarReportService.getBillCostBar(request, user);
                        }
                    }
                } else if (notItem && request.getBillItemTypeFilter() != null) {
                    if (!request.getBillItemTypeFilter().getAliases().contains(sort)) {
                        yield this.billSiteBreakdownBarReportService.getBillCostBar(request, user);
                    } else {
                        yield this.billSiteBreakdownBarReportService.getDynamicColumnsBar(request, user);
                    }
                }
                yield this.billSiteBreakdownBarReportService.getBillCostBar(request, user);
            }
        };
    }

    /**
     * Chooses the repository and query. With no breakdown, a custom date column uses the date
     * repository, which also takes the bundle; otherwise the lines repository is used without a
     * type filter and the site repository with one. With a breakdown, the Billitemtype levels,
     * Billitem or a type filter use the site repository's detail query, and any other value uses
     * the lines repository's. Repositories are obtained through getBean on each call.
     */
    private List<BillListReport> factory(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {
        if (Objects.isNull(request.getDetail())) {
            if (StringUtils.hasLength(request.getCustomDateColumn())) {
                return getBean(BillSiteListDateReportRepository.class).getBillList(bundle, request, showBillDate);
            }
            else {
                return !request.getHasTypeFilter() ? getBean(BillLinesSiteListReportRepository.class).getBillList(request, showBillDate)
                        : getBean(BillSiteListReportRepository.class).getBillList(request, showBillDate);
            }
        } else {
            return (request.getDetail().equals("Billitemtype_L1") || request.getDetail().equals("Billitemtype_L2")
                    || request.getDetail().equals("Billitemtype_L3") || request.getDetail().equals("Billitem") || request.getHasTypeFilter())
                    ? getBean(BillSiteListReportRepository.class).getBillDetail(request, bundle, showBillDate) : getBean(BillLinesSiteListReportRepository.class).getBillDetail(request, bundle, showBillDate);
        }
    }

    /**
     * Spring injects every collaborator through this constructor, the only one the class declares.
     */
    public BillSiteListReportService(final ReportUtility reportUtility, final BillReportsUtility billReportsUtility,
            final IPermissionsService permissionsService, final Environment environment,
            final BillListSiteBarReportService billListSiteBarReportService,
            final BillSiteBreakdownBarReportService billSiteBreakdownBarReportService,
            final IBillSiteListDateReportRepository billSiteListDateReportRepository) {
        this.reportUtility = reportUtility;
        this.billReportsUtility = billReportsUtility;
        this.permissionsService = permissionsService;
        this.environment = environment;
        this.billListSiteBarReportService = billListSiteBarReportService;
        this.billSiteBreakdownBarReportService = billSiteBreakdownBarReportService;
        this.billSiteListDateReportRepository = billSiteListDateReportRepository;
    }
}
