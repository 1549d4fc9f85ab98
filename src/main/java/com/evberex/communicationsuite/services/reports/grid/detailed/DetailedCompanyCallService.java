/*
 * Builds the company-level detailed call listing report. Each company gets one row of call counts,
 * ratios, durations, personnel figures and cost, and the report adds a grand-total row, per-column
 * visibility flags, drill-down actions and optional bar and pie charts. getCompanyCalls drives the
 * flow in this order: localized headers, saved or default column visibility, hiding by call
 * direction, repository totals, then the paged company rows, and finally buildCharts. buildCharts
 * picks a bar-chart query from the sort column and hands personnel columns to
 * getPersonnelPieChart. Column positions 0 to 23 are shared by headers, visibility keys, grand
 * totals, row cells, the chart switch and getExcelColumnFormat, so they must stay aligned.
 */
package com.evberex.communicationsuite.services.reports.grid.detailed;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedCompanyCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedCompanyCallRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedCompanyCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class DetailedCompanyCallService implements IDetailedCompanyCallService {

    /**
     * Supplies the totals row, the paged company rows and the per-company personnel figures used
     * for the personnel pie chart.
     */
    private IDetailedCompanyCallRepository detailedCompanyCallRepository;
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IUpdateCallTablesService updateCallTablesService;
    private IPropertiesService propertiesService;
    private ICompanyBarReportService companyBarReportService;
    /**
     * Property key whose stored values are joined into the request's busy cause list before any
     * repository query runs.
     */
    private static final String PKEY = "BusyCauseCodes";
    private ReportUtility reportUtility;

    /**
     * Returns a ReportResponse whose data rows, grandTotals and visibility flags are all indexed
     * by header position. When the request length is zero, only totals and record counts are
     * filled in.
     */
    @Override
    public ReportResponse getCompanyCalls(CallListReportRequest reportInput, User user, boolean isExport) {

        final ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();

        ReportResponse result;
        result = new ReportResponse();
        // A single bundle in the user's locale serves three purposes: header text, the text
        // matching for default visibility, and the "Overall_total" label.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Transform header names to display
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.DETAILED_COMPANY_HEADER_NAMES,
                bundle,
                reportInput.getDurationType());

        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(),
                "call-listing-company-list-details");

        // The hide-call-count flag comes from the where clause built from the request filters, and
        // it is applied after the direction rules below.
        Boolean isCallCountHide = FilterSelector.createWhereClause(reportInput).getHideCallCount();

        // Visibility of option buttons get
        JSONObject visibility;
        // Any failure while loading saved column visibility, including the deliberate throw below,
        // falls back to the default visibility map.
        try {
            visibility = reportOptionsService.getColumnVisibility(user.getUserId(),
                    "call-listing-company-list-details");

            // A saved map whose key count differs from the header count is treated as invalid, so
            // a layout saved for another set of columns is never applied.
            if (visibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // The default map is then adjusted by matching header text. Any header containing "%"
            // or one of the listed localized labels starts hidden, so every ratio column is off by
            // default.
            visibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%") ||
                        headers.get(i).contains(bundle.getString("User_unanswered_call_count")) ||
                        headers.get(i).contains(bundle.getString("Short_duration_count")) ||
                        headers.get(i).contains(bundle.getString("Busy_count")) ||
                        headers.get(i).contains(bundle.getString("Fault_counts")) ||
                        headers.get(i).contains(bundle.getString("Unique_personnel_count")) ||
                        headers.get(i).contains(bundle.getString("Avg_duration_personnel"))) {
                    visibility.put(String.valueOf(i), false);
                }
            }
        }

        // Hide columns that do not apply to the selected direction
        if (reportInput.isShowInternalCalls()) {
            // For internal calls the call-count column is hidden. For a "vcr" login its header
            // also becomes "-", which later forces its flag to false whatever the visibility map
            // says.
            visibility.put("1", false);  // hide call count
            headers.set(1,
                    ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(1)); //call count

        }
        // Cost (21) and average cost (22) stay visible only for direction 1 without internal
        // calls. For example, direction 2 hides both, and so does direction 1 with internal calls
        // shown.
        if (reportInput.getDirection() != 1 || reportInput.isShowInternalCalls()) {
            visibility.put("21", false);  // hide cost columns
            visibility.put("22", false);
            headers.set(21,
                    ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(21)); //cost
            headers.set(22,
                    ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(22)); //avg cost
        }
        // The chart link column (23) is hidden for internal calls and for direction 0. The chart
        // action further below is only built for directions 1 and 2.
        if(reportInput.isShowInternalCalls() || reportInput.getDirection() == 0){
            visibility.put("23", false);  // hide chart link column
            headers.set(23,
                    ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(23)); //chart link
        }

        // This check runs last, so a filter that hides call count wins even when no direction rule
        // touched column 1.
        if (isCallCountHide) {
            visibility.put("1", false); // hide call count
        }

        // The daily call table update runs only for non-"vcr" logins. It receives the already
        // adjusted visibility and headers.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, reportInput, visibility, headers, false, bundle);
        }

        // Multiple stored values are joined with commas, for example "a" and "b" become "a,b". An
        // empty result is replaced with "-1" so the request always carries a non-empty list.
        final String busyArray = String
                .join(",", this.propertiesService.getValuesByKey(PKEY));

        reportInput.setBusyArrayStr(StringUtils.isEmpty(busyArray) ? "-1" : busyArray);

        // whether to hide unique personnel count and avg duration personnel
        boolean isUniquePersonnelHidden = Boolean.FALSE.equals(visibility.get("19"))
                && Boolean.FALSE.equals(visibility.get("20"));

        // totals
        final CountsOfReports counts = detailedCompanyCallRepository.getTotal(reportInput, isUniquePersonnelHidden);

        // getTotal above received isUniquePersonnelHidden, which is true only when both column 19
        // and column 20 are explicitly false. The record count comes from the totals row count
        // combined with the top setting, and it is reported as both the filtered and the total
        // count.
        final Long count = ReportHelper.delegateSizeOfReports(counts.getRCount(), reportInput.getTop());
        // Adjusts the request from its top parameter. It is called before the length check and the
        // row query, both of which read reportInput.
        ReportHelper.setLengthWithTopParameter(reportInput);
        ArrayList<Boolean> flags = new ArrayList<>();
        // add user configurations
        ArrayList<String> grandTotal = new ArrayList<>();
        // A single pass builds both the visibility flags and the grand-total cells, so each list
        // ends up with exactly one entry per header.
        for (int i = 0; i < headers.size(); i++) {
            // A header replaced with "-" for a "vcr" login is always invisible, whatever its
            // visibility key says.
            if (headers.get(i).equals("-")) {
                flags.add(false);
            } else {
                // Visibility keys are stringified column indexes such as "0" to "23", matching the
                // keys written above.
                flags.add(Boolean.parseBoolean(visibility.get("" + i).toString()));
            }
            if (i == 0) {
                grandTotal.add(bundle.getString("Overall_total"));

            } else if (i == 1) {
                grandTotal.add(counts.getCallCount().toString());

            } else if (i == 2) {
                grandTotal.add(counts.getLegCount().toString());

            } else if (i == 3) {
                grandTotal.add(counts.getAnsweredCallCount().toString());

            } else if (i == 4) {
                // Ratios arrive as fractions and are scaled to percent before formatting. For
                // example, 0.25f gives "25.0", which is formatted to the requested digits and
                // suffixed with "%".
                grandTotal.add(Formatter.formatFloatingPointPercentage(
                        Float.toString(counts.getAnsweredCallRatio() * 100),
                        reportInput.getDigitsAfterFloatPoint()).concat("%"));

            } else if (i == 5) {
                // Duration sums are truncated to whole longs and then rendered according to the
                // request's duration type and digit count.
                grandTotal.add(
                        DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAnswer10CallSum().longValue()),
                                reportInput.getDurationType(),
                                reportInput.getDigitsAfterFloatPoint()));

            } else if (i == 6) {
                grandTotal.add(counts.getMissedCount().toString());

            } else if (i == 7) {
                grandTotal.add(Formatter.formatFloatingPointPercentage(
                        Float.toString(counts.getMissedCallRatio() * 100),
                        reportInput.getDigitsAfterFloatPoint()).concat("%"));

            } else if (i == 8) {
                grandTotal.add(counts.getUnansweredCallCount().toString());

            } else if (i == 9) {
                grandTotal.add(Formatter.formatFloatingPointPercentage(
                        Float.toString(counts.getUnansweredCallRatio() * 100),
                        reportInput.getDigitsAfterFloatPoint()).concat("%"));

            } else if (i == 10) {
                grandTotal.add(DateTimeUtility.setDurationOfReports(
                        Long.valueOf(counts.getAverageUnansweredTimeSum().longValue()),
                        reportInput.getDurationType(),
                        reportInput.getDigitsAfterFloatPoint()));

            } else if (i == 11) {
                grandTotal.add(counts.getShortDurationCount().toString());

            } else if (i == 12) {
                grandTotal.add(Formatter.formatFloatingPointPercentage(
                        Float.toString(counts.getShortDurationRatio() * 100),
                        reportInput.getDigitsAfterFloatPoint()).concat("%"));

            } else if (i == 13) {
                // Busy count and fault counts are added as returned by the totals object, with no
                // toString conversion.
                grandTotal.add(counts.getBusyCount());

            } else if (i == 14) {
                grandTotal.add(Formatter.formatFloatingPointPercentage(
                        Float.toString(counts.getBusyRatio() * 100),
                        reportInput.getDigitsAfterFloatPoint()).concat("%"));

            } else if (i == 15) {
                grandTotal.add(counts.getFaultCounts());

            } else if (i == 16) {
                grandTotal.add(Formatter.formatFloatingPointPercentage(
                        Float.toString(counts.getFaultRatio() * 100),
                        reportInput.getDigitsAfterFloatPoint()).concat("%"));

            } else if (i == 17) {
                grandTotal.add(DateTimeUtility.setDurationOfReports(counts.getDuration(), reportInput.getDurationType(),
                        reportInput.getDigitsAfterFloatPoint()));

            } else if (i == 18) { // Avg Duration
                grandTotal.add(DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAvgDuration().longValue()),
                        reportInput.getDurationType(),
                        reportInput.getDigitsAfterFloatPoint()));

            } else if (i == 19) { // Unique Personnel Count
                grandTotal.add(counts.getUniquePersonnelCount().toString());

            } else if (i == 20) { // Avg Duration Personnel
                grandTotal
                        .add(DateTimeUtility.setDurationOfReports(
                                Long.valueOf(counts.getAvgDurationPersonnel().longValue()),
                                reportInput.getDurationType(),
                                reportInput.getDigitsAfterFloatPoint()));

            } else if (i == 21) {  // sum cost
                // Cost totals are formatted from their double string form with the same digit
                // count as the other floating cells.
                grandTotal.add(
                        Formatter.formatFloatingPoint(Double.toString(counts.getCost()),
                                reportInput.getDigitsAfterFloatPoint()));

            } else if (i == 22) { // avg cost
                grandTotal.add(
                        Formatter.formatFloatingPoint(Double.toString(counts.getAvgCost()),
                                reportInput.getDigitsAfterFloatPoint()));

            } else {
                // Column 23, the chart link, and any later column get an empty total cell.
                grandTotal.add("");
            }
        }
        // Grand totals are only sent when no top limit is set. A top-N request gets null here.
        result.setGrandTotals(reportInput.getTop() == null ? grandTotal : null);
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);

        // A zero length skips the row query, charts, headers and actions, and returns just the
        // totals and counts set so far.
        if (reportInput.getLength() == 0) {
            return result;
        }

        // Rows are fetched with the same personnel flag used for the totals, so both queries agree
        // on whether personnel figures are computed.
        final List<DetailedCompanyCallEntity> calls = detailedCompanyCallRepository.getCallList(reportInput,
                isUniquePersonnelHidden);

        Long sumDuration = 0L;
        float sumCost = 0.0f;
        Long sumCallCount = 0L;
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();

        for (final DetailedCompanyCallEntity call : calls) {
            // Cost is only meaningful for direction 1. Other directions show zero cost and zero
            // average cost in every row.
            if (reportInput.getDirection() != 1) {
                call.setCost("0");
                call.setAvgCost(0F);
            }
            sumDuration += call.getDuration();
            // A missing cost counts as zero, and the value is parsed from its string form.
            sumCost += call.getCost() != null ? Float.parseFloat(call.getCost()) : 0.00;
            sumCallCount += call.getCallCount();

			// Cells are appended in column order 0 to 23, which must match the header order.
			// Inserting or removing a cell shifts every later column against its header,
			// visibility flag and export format.
			final ArrayList<String> entity = new ArrayList<>();
			entity.add(call.getName());
			entity.add(call.getCallCount().toString());
			entity.add(call.getLegCount().toString());
            entity.add(call.getAnsweredCallCount().toString());
            entity.add(
                    Formatter.formatFloatingPointPercentage(Float.toString(call.getAnsweredCallRatio() * 100),
                            reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getAnswer10CallSum().longValue()),
                    reportInput.getDurationType(),
                    reportInput.getDigitsAfterFloatPoint()));
			entity.add(call.getMissedCount().toString());

            entity.add(
                    Formatter.formatFloatingPointPercentage(Float.toString(call.getMissedCallRatio() * 100),
                            reportInput.getDigitsAfterFloatPoint()).concat("%"));

            entity.add(call.getUnansweredCallCount().toString());

            entity.add(
                    Formatter.formatFloatingPointPercentage(Float.toString(call.getUnansweredCallRatio() * 100),
                            reportInput.getDigitsAfterFloatPoint()).concat("%"));

            entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getAverageUnansweredTimeSum().longValue()),
                    reportInput.getDurationType(),
                    reportInput.getDigitsAfterFloatPoint()));
            // add records
            entity.add(call.getShortDurationCallCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getShortDurationCallRatio() * 100),
                    reportInput.getDigitsAfterFloatPoint()).concat("%"));

            entity.add(call.getBusyCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getBusyRatio() * 100),
                    reportInput.getDigitsAfterFloatPoint()).concat("%"));

            entity.add(call.getFaultCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getFaultRatio() * 100),
                    reportInput.getDigitsAfterFloatPoint()).concat("%"));

            entity.add(DateTimeUtility.setDurationOfReports(call.getDuration(),
                    reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));

            entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getAvgDuration().longValue()),
                    reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));

            // add records
            entity.add(call.getUniquePersonnelCount().toString());
            entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getAvgDurationPersonnel().longValue()),
                    reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));

            // add records
            entity.add(Formatter.formatFloatingPoint(call.getCost(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(call.getAvgCost().toString(),reportInput.getDigitsAfterFloatPoint()));
            // Column 23 holds fixed icon markup that the client uses as the chart drill-down
            // trigger.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            data.add(entity);
            // Each data row gets one action value entry at the same list position, holding the
            // company name as text and its id as value.
            final Map<String, String> company = new HashMap<>();
            final Map<String, Map<String, String>> actions = new HashMap<>();
            company.put("text", call.getName());
            company.put("value", call.getCompanyId().toString());
            actions.put("company", company);
            actionValues.add(actions);
        }
        if (reportInput.getDirection() != 1) {
            counts.setCost(0.0);
            counts.setAvgCost(0.0);
        }
        // The redirect action drills into the company's call list. Its column is the screen
        // position of column 0 after the user's saved column ordering.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail action = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();
        action.setAction("redirect");
        action.setTarget("call-detailed-list-report-company");
        action.setColumn(
                reportOptionsService.getOrderColumn(user, "call-listing-company-list-details", 0));
        action.setValues(actionValues);
        actions.add(action);
        // The chart action is added only for directions 1 and 2 without internal calls. Direction
        // 1 opens the outgoing site dashboard and direction 2 opens the incoming one, and both
        // actions share the same per-row values.
        if ((reportInput.getDirection().equals(1) || reportInput.getDirection().equals(2)) && !reportInput.isShowInternalCalls()) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(
                    reportOptionsService.getOrderColumn(user, "call-listing-company-list-details",23));
            if (reportInput.getDirection() == 1) {
                actionChart.setTarget("dashboard-outgoing-site");
            } else {
                actionChart.setTarget("dashboard-incoming-site");
            }
            actionChart.setValues(actionValues);
            actions.add(actionChart);
        }

        Map<String, Object> chart = buildCharts(reportInput, user, headers, isExport);
        // A chart is attached only when there are data rows and buildCharts produced something.
        // Otherwise an empty list is sent instead of a map.
        result.setChart(!CollectionUtils.isEmpty(data) && !chart.isEmpty() ? chart : new ArrayList<>());
        result.setReportTitle(bundle.getString("Detailed_company_call_title"));
        result.setData(data);
        // Headers are returned in the user's saved column order for this report id.
        result.setHeaders(
                reportOptionsService.getColumnOrderedJSONHeader(headers, user,
                        "call-listing-company-list-details"));
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("call-listing-company-list-details");
        // Freezes one column on each side: the company name on the left and the chart link on the
        // right.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        result.setNumberOfDigitsAfterFloatPoint(reportInput.getDigitsAfterFloatPoint());

        // The start date carries a " | " suffix so the client can show start and end dates side by
        // side.
        result.setStartDate(ReportHelper.getLocalizedDateTime(reportInput.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(reportInput.getDateEnd(), new Locale(user.getLocale())));
        result.setVisibility(flags);
        return result;
    }

    /**
     * Returns an empty map for exports or when the user's showGraph is not 1. Otherwise the sort
     * column index chooses the bar-chart query, and a ratio column shares its count column's query
     * and title. For example, sorting by 4 uses the answered-count data titled with header 3.
     * Unlisted indexes such as 0, 2, 5, 10 and 23 fall to the default call-count chart titled with
     * header 2.
     */
    private Map<String, Object> buildCharts(CallListReportRequest request, User user, ArrayList<String> headers,
                                            boolean isExport) {
        BarReportResponse barReportResponse;
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> pieChartData = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        String title = "";
        if (!isExport && Objects.nonNull(showGraph) && showGraph == 1) {
            switch (request.getOrderColumnIndex()) {
                case 1:
                    barReportResponse = companyBarReportService.getCompanyCallCountData(request, user);
                    title = headers.get(1);
                    break;
                case 3:
                case 4:
                    barReportResponse = companyBarReportService.getCompanyAnsweredCountData(request, user);
                    title = headers.get(3);
                    break;
                case 6:
                case 7:
                    barReportResponse = companyBarReportService.getCompanyUnansweredCountData(request, user);
                    title = headers.get(6);
                    break;
                case 8:
                case 9:
                    barReportResponse = companyBarReportService.getCompanyMissedCountData(request, user);
                    title = headers.get(8);
                    break;
                case 11:
                case 12:
                    barReportResponse = companyBarReportService.getCompanyShortAnsweredCountData(request, user);
                    title = headers.get(11);
                    break;
                case 13:
                case 14:
                    barReportResponse = companyBarReportService.getCompanyBusyCountData(request, user);
                    title = headers.get(13);
                    break;
                case 15:
                case 16:
                    barReportResponse = companyBarReportService.getCompanyFaultCountData(request, user);
                    title = headers.get(15);
                    break;
                case 17:
                case 18:
                    barReportResponse = companyBarReportService.getCompanyDurationData(request, user);
                    title = headers.get(17);
                    break;
                case 19:
                case 20:
                    barReportResponse = companyBarReportService.getCompanyPersonnalData(request, user);
                    title = headers.get(19);
                    break;
                case 21:
                case 22:
                    barReportResponse = companyBarReportService.getCompanyCostData(request, user);
                    title = headers.get(21);
                    break;
                default:
                    barReportResponse = companyBarReportService.getCompanyCountData(request, user);
                    title = headers.get(2);
            }

            // Each bar series becomes one pie slice of [name, combined value]. A blank or null
            // name is shown as "-".
            for (BarChartSeriesEntity barSeriesItem : barReportResponse.getSeries()) {
                ArrayList<Object> pieEntry = new ArrayList<>();
                pieEntry.add(StringUtils.hasLength(barSeriesItem.getName()) ? barSeriesItem.getName() : "-");
                pieEntry.add(ReportUtility.cleanAndCombineSeriesValues(barSeriesItem.getData()));
                pieChartData.add(pieEntry);
            }

            ArrayList<Object> pieChart = new ArrayList<>();
            // Sorting by unique personnel (19) or average duration per personnel (20) builds the
            // pie from a separate repository query instead of from the bar series.
            if (request.getOrderColumnIndex().equals(19)
                    || request.getOrderColumnIndex().equals(20)) {
                final List<DetailedCompanyCallEntity> personnelEntities = detailedCompanyCallRepository
                        .getPersonnelPieChart(request);
                Map<String, Object> chart = getPersonnelPieChart(personnelEntities, user);
                pieChart.add(chart);
            } else {
                // Every other sort column wraps the slices built from the bar series in a cost
                // report response.
                pieChart.add(CostReportResponse.builder().chartData(pieChartData).build());
            }
            // The map keys "pieChart", "barChart" and "report_title" are what the response's chart
            // field carries to the client.
            charts.put("pieChart", pieChart);
            charts.put("barChart", barReportResponse);
            charts.put("report_title", title);
        }
        return charts;
    }

    /**
     * Sorts the given list in place by unique personnel count, largest first. The first five
     * companies become their own slices. For example, counts 9, 8, 7, 6, 5, 4 and 3 give five
     * slices plus "Other" with 7. When showGraph is not 1 the "data_chart" list is returned empty.
     */
    private Map<String, Object> getPersonnelPieChart(final List<DetailedCompanyCallEntity> e, User user) {
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ArrayList<Object> pieData = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            e.sort(Comparator.comparing(DetailedCompanyCallEntity::getUniquePersonnelCount).reversed());
            int i = 0;
            int otherCount = 0;
            // top five companies get their own slice, the rest are summed into "Other"
            while (i < e.size()) {
                DetailedCompanyCallEntity entity = e.get(i);
                if (i < 5) {
                    pieData.add(new ArrayList<>(Arrays.<Serializable>asList(entity.getName(), entity.getUniquePersonnelCount())));
                } else {
                    // Counts are narrowed to int before they are summed into the "Other" slice.
                    otherCount = otherCount + entity.getUniquePersonnelCount().intValue();
                }
                i++;
            }
            // The "Other" slice is added only when companies beyond the top five contribute a
            // positive total, so five or fewer companies produce no "Other" entry.
            if (otherCount > 0) {
                pieData.add(new ArrayList<>(Arrays.<Serializable>asList(bundle.getString("Other"), otherCount)));
            }
        }
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", pieData);
        return pieChart;
    }

    /**
     * Maps column index to export cell format, using the same 0 to 23 positions as the report
     * rows. Columns 0 and 23 have no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> formats = new HashMap<>();
        formats.put(1, ExportCellFormatEnums.INTEGER.getValue()); //call count
        formats.put(2, ExportCellFormatEnums.INTEGER.getValue()); // leg count
        formats.put(3, ExportCellFormatEnums.INTEGER.getValue());
        formats.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
        formats.put(6, ExportCellFormatEnums.INTEGER.getValue()); // missed count
        formats.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
        formats.put(8, ExportCellFormatEnums.INTEGER.getValue());
        formats.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());
        formats.put(13, ExportCellFormatEnums.INTEGER.getValue()); // busy count
        formats.put(11, ExportCellFormatEnums.INTEGER.getValue());
        formats.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
        formats.put(14, ExportCellFormatEnums.PERCENTAGE.getValue());
        formats.put(15, ExportCellFormatEnums.INTEGER.getValue());
        formats.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());

        // The duration columns (5, 10, 17, 18 and 20) follow the duration type: 2 exports as
        // float, 3 as seconds rendered HH:MM:SS, and any other value or null as integer.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                formats.put(5, ExportCellFormatEnums.FLOAT.getValue());
                formats.put(10, ExportCellFormatEnums.FLOAT.getValue());
                formats.put(17, ExportCellFormatEnums.FLOAT.getValue());
                formats.put(18, ExportCellFormatEnums.FLOAT.getValue());
                formats.put(20, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                formats.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                formats.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                formats.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                formats.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                formats.put(20, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                formats.put(5, ExportCellFormatEnums.INTEGER.getValue());
                formats.put(10, ExportCellFormatEnums.INTEGER.getValue());
                formats.put(17, ExportCellFormatEnums.INTEGER.getValue());
                formats.put(18, ExportCellFormatEnums.INTEGER.getValue());
                formats.put(20, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            formats.put(5, ExportCellFormatEnums.INTEGER.getValue());
            formats.put(10, ExportCellFormatEnums.INTEGER.getValue());
            formats.put(17, ExportCellFormatEnums.INTEGER.getValue());
            formats.put(18, ExportCellFormatEnums.INTEGER.getValue());
            formats.put(20, ExportCellFormatEnums.INTEGER.getValue());
        }

        // Unique personnel count is a plain integer, and both cost columns are floats regardless
        // of duration type.
        formats.put(19, ExportCellFormatEnums.INTEGER.getValue());
        formats.put(21, ExportCellFormatEnums.FLOAT.getValue());
        formats.put(22, ExportCellFormatEnums.FLOAT.getValue());
        return formats;
    }

    /**
     * Constructor
     *
     * @param detailedCompanyCallRepository
     * @param headerUtility
     * @param reportOptionsService
     * @param updateCallTablesService
     * @param propertiesService
     * @param companyBarReportService
     * @param reportUtility
     */
    public DetailedCompanyCallService(final IDetailedCompanyCallRepository detailedCompanyCallRepository,
                                      final HeaderUtility headerUtility, final IReportOptionsService reportOptionsService,
                                      final IUpdateCallTablesService updateCallTablesService,
                                      final IPropertiesService propertiesService,
                                      final ICompanyBarReportService companyBarReportService,
                                      final ReportUtility reportUtility) {
        this.detailedCompanyCallRepository = detailedCompanyCallRepository;
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.updateCallTablesService = updateCallTablesService;
        this.propertiesService = propertiesService;
        this.companyBarReportService = companyBarReportService;
        this.reportUtility = reportUtility;
    }
}
