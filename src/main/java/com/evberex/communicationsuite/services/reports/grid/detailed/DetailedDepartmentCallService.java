/*
 * Builds the detailed department call grid report: localized headers, per-user column visibility,
 * overall totals, one row per department, redirect and chart actions, and optional bar and pie
 * charts, plus the Excel cell formats for an export. getDepartmentCalls prepares headers and
 * visibility first, then applies the direction and internal-call rules to both. It writes the busy
 * cause code list onto the request before the repository is queried for totals and then for the
 * page of rows. Charts are built last through buildCharts, which may call getPersonnelPieChart.
 * Column indices 0 to 23 act as a shared contract across headers, visibility keys, grand totals,
 * row cells, chart cases and Excel formats, so moving a column means changing each of them.
 */
package com.evberex.communicationsuite.services.reports.grid.detailed;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedDepartmentCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentCallRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedDepartmentCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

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

/**
 * Spring service; all collaborators arrive through the constructor, and the fields are only read
 * after that.
 */
@Service
public class DetailedDepartmentCallService implements IDetailedDepartmentCallService {
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IUpdateCallTablesService updateCallTablesService;
    private IDetailedDepartmentCallRepository detailedDepartmentCallRepository;
    private IPropertiesService propertiesService;
    private IDepartmentBarReportService departmentBarReportService;
    private ReportUtility reportUtility;

    /**
     * Property key whose values are joined with commas and put on the request as the busy cause
     * code list the repository queries use.
     */
    private static final String PKEY = "BusyCauseCodes";

    @Override
    public ReportResponse getDepartmentCalls(CallListReportRequest reportInput, User user, boolean isExport) {
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ReportResponse result = new ReportResponse();
        // The locale bundle supplies the header names and the exact texts matched in the
        // default-visibility fallback. ResourceBundle.getString throws MissingResourceException
        // for an absent key.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        /** Populate column names for the report using resource bundle and duration type from user input*/
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.DETAILED_DEPARTMENT_HEADER_NAMES, bundle,
                reportInput.getDurationType());
        /** Close the headers with companydefault*/
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "call-listing-department-list-details");

        // Keyed by column index as a string ("0", "1", ...), with Boolean values; later code reads
        // and writes it by these index keys.
        JSONObject columnVisibility;
        /** Retrieve column visibility options for the user from report options service*/
        try {
            // Stored options are used only when they have exactly one entry per header.
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "call-listing-department-list-details");
            // A size mismatch is turned into an exception so it takes the same fallback path as a
            // failure inside the options service. Any exception from getColumnVisibility therefore
            // also ends in default visibility.
            if(columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // Fallback visibility starts from the defaults for this header count. It then hides
            // every column whose localized header contains "%" or one of the listed secondary
            // metric labels, so the match depends on the bundle texts.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());

            //hide percentage and secondary count/duration columns by default
            for(int i=0; i<headers.size();i++){
                if(headers.get(i).contains("%") || headers.get(i).contains(bundle.getString("Busy_count")) || headers.get(i).contains(bundle.getString("Fault_counts")) || headers.get(i).contains(bundle.getString("Short_duration_count")) || headers.get(i).contains(bundle.getString("User_unanswered_call_count")) ||
                headers.get(i).contains(bundle.getString("Unique_personnel_count")) || headers.get(i).contains(bundle.getString("Avg_duration_personnel"))){
                    // Example: if header 4 reads "Answered %", key "4" becomes false while its
                    // neighbouring count column keeps its default.
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        /** Check if call count should be hidden based on user input*/
        Boolean isCallCountHide = FilterSelector.createWhereClause(reportInput).getHideCallCount();
        /** Check if internal calls should be shown based on user input*/
        if (reportInput.isShowInternalCalls()) {
            // Internal calls hide the call count column (index 1). For the "vcr" login type the
            // header is also replaced with "-", and the loop below forces any "-" header to
            // invisible whatever the stored options say.
            columnVisibility.put("1", false);
            headers.set(1, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(1));
        }

        /** Hide cost columns unless call direction is "from the company" and internal calls are not shown */
        if (reportInput.getDirection() != 1  || reportInput.isShowInternalCalls()) {
            // Cost (21) and average cost (22) stay visible only for direction 1 without internal
            // calls. Example: direction 2 hides both, and with internal calls shown, direction 1
            // hides them too.
            columnVisibility.put("21", false);
            columnVisibility.put("22", false);
            headers.set(21, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(21));
            headers.set(22, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(22));
        }
        /** Hide the chart column for internal calls or direction 0 */
        if (reportInput.isShowInternalCalls() || reportInput.getDirection() == 0) {
            // The chart icon column (23) is hidden for internal calls or direction 0, matching the
            // rule below that adds the chart action only for directions 1 and 2.
            columnVisibility.put("23", false);
            headers.set(23, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(23));
        }
        // Applied after the direction rules; this only hides column 1 and never renames its
        // header.
        if (isCallCountHide) {
            columnVisibility.put("1", false);
        }
        /** Run call table update daily based on user input, column visibility options, and call count visibility options*/

        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            // Skipped for the "vcr" login type. Otherwise it gets the final visibility and
            // headers, so it runs after every visibility rule above.
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, reportInput, columnVisibility, headers, false, bundle);
        }
        /** Prepare input for call list report request*/
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));

        // No configured busy cause codes gives an empty join. Substituting "-1" keeps the list
        // non-empty. Example: values "17" and "34" give "17,34"; no values give "-1".
        if(StringUtils.isEmpty(busyArray)){
            busyArray = "-1";
        }

        // Must happen before getTotal and getCallList, which receive this request.
        reportInput.setBusyArrayStr(busyArray);

        // True only when both unique-personnel columns (19 and 20) are explicitly false; a single
        // hidden one keeps the personnel data in the queries.
        boolean isUniquePersonnelHidden = Boolean.FALSE.equals(columnVisibility.get("19")) && Boolean.FALSE.equals(columnVisibility.get("20"));
        /** Retrieve counts of reports based on user input and unique personnel visibility options*/
        CountsOfReports counts = detailedDepartmentCallRepository.getTotal(reportInput, isUniquePersonnelHidden);
        /** Delegate size of reports*/
        Long count = ReportHelper.delegateSizeOfReports(counts.getRCount(), reportInput.getTop());
        // Runs after the record count is derived from the raw count and top, and before
        // getLength() decides on the early return and the row query.
        ReportHelper.setLengthWithTopParameter(reportInput);
        // Built alongside the grand totals in the same index loop, so both lists have exactly one
        // entry per header.
        ArrayList<Boolean> visibility = new ArrayList<>();
        ArrayList<String> grandTotals = new ArrayList<>();
        // Each index adds one visibility flag and one total cell. A "-" header forces false.
        // Otherwise the stored value's text goes through Boolean.parseBoolean, so anything but
        // "true" (ignoring case) counts as hidden.
        for(int i=0;i<headers.size();i++){
            if(headers.get(i).equals("-")){
                visibility.add(false);
            }else{
                visibility.add(Boolean.parseBoolean(columnVisibility.get(""+i).toString()));
            }
            if(i==0){
                // Column 0 is the name column, so its total cell shows the localized overall-total
                // label.
                grandTotals.add(bundle.getString("Overall_total"));
            }else if(i==1){
                grandTotals.add(counts.getCallCount().toString());
            }else if(i==2){
                grandTotals.add(counts.getLegCount().toString());
            }else if(i==3){
                grandTotals.add(counts.getAnsweredCallCount().toString());
            }else if(i==4){
                // Ratios are fractions, scaled by 100 before formatting. Example: 0.25f gives
                // "25.0", formatted to the requested number of decimals, then "%" is appended.
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio() * 100),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            }else if(i==5){
                // Duration cells are rendered through the user's duration type and decimals, the
                // same way as the matching row cells.
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getAnswer10CallSum().longValue(),reportInput.getDurationType(),reportInput.getDigitsAfterFloatPoint()));
            }else if(i==6){
                grandTotals.add(counts.getMissedCount().toString());
            }else if(i==7){
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getMissedCallRatio() * 100),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            }else if(i==8){
                grandTotals.add(counts.getUnansweredCallCount().toString());
            }else if(i==9){
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio() * 100),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            }else if(i==10){
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getAverageUnansweredTimeSum().longValue(), reportInput.getDurationType(),reportInput.getDigitsAfterFloatPoint()));
            }else if(i==11){
                grandTotals.add(counts.getShortDurationCount().toString());
            }else if(i==12){
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getShortDurationRatio() * 100),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            }else if(i==13){
                // The busy count and fault count totals are added as returned, with no toString
                // call like the neighbouring counts.
                grandTotals.add(counts.getBusyCount());
            }else if(i==14){
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio() * 100),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            }else if(i==15){
                grandTotals.add(counts.getFaultCounts());
            }else if(i==16){
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio() * 100),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            }else if(i==17){
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getDuration(),reportInput.getDurationType(),reportInput.getDigitsAfterFloatPoint()));
            }else if(i==18){
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getAvgDuration().longValue(),reportInput.getDurationType(),reportInput.getDigitsAfterFloatPoint()));
            }else if(i==19){
                grandTotals.add(counts.getUniquePersonnelCount().toString());
            }else if(i==20){
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getAvgDurationPersonnel().longValue(),reportInput.getDurationType(),reportInput.getDigitsAfterFloatPoint()));
            }else if(i==21){
                // Cost totals are formatted from the repository values; column 23 and any higher
                // index fall to the empty cell below.
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(counts.getCost()),reportInput.getDigitsAfterFloatPoint()));
            }else if(i==22){
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(counts.getAvgCost()),reportInput.getDigitsAfterFloatPoint()));
            }else{
                grandTotals.add("");
            }
        }

        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top limit is set; with a top limit the client gets
        // null.
        result.setGrandTotals(reportInput.getTop() == null ?  grandTotals : null);
        // A zero page length skips the row query, charts and actions, so the response carries only
        // counts and totals.
        if(reportInput.getLength() == 0){
            return result;
        }
        /** Retrieve detailed department call list based on user input and unique personnel visibility options*/
        List<DetailedDepartmentCallEntity> calls = detailedDepartmentCallRepository.getCallList(reportInput, isUniquePersonnelHidden);
        /** Initialize sums for duration, cost, and call count*/
        Long sumDuration = 0L;
        float sumCost= (float) 0;
        Long sumCallCount = 0L;
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        /** Loop through each call in the list and prepare entity object for the report*/
        for( DetailedDepartmentCallEntity call : calls){
            /** Check if call direction is not "from the company", set cost and average cost to 0*/
            if(reportInput.getDirection() != 1){
                // Example: with direction 2, a row's cost becomes "0" and its average cost becomes
                // 0f before cells 21 and 22 are formatted.
                call.setCost("0");
                call.setAvgCost(0f);
            }
            /** Add call duration, cost, and call count to sums*/
            sumDuration +=call.getDuration();
            // A null cost adds zero, so it cannot fail Float.parseFloat.
            sumCost += call.getCost() != null ? Float.parseFloat(call.getCost()) : 0d;
            sumCallCount += call.getCallCount();
            /** Populate entity object with call details*/
            ArrayList<String> entity = new ArrayList<>();
            // Cells are added in header index order 0 to 23; changing this order misaligns the row
            // with its headers, visibility flags and Excel formats.
            entity.add(call.getName());
            entity.add(call.getCallCount().toString());
            entity.add(call.getLegCount().toString());
            entity.add(call.getAnsweredCallCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getAnsweredCallRatio() * 100),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(DateTimeUtility.setDurationOfReports(call.getAnswer10CallSum().longValue(), reportInput.getDurationType(),reportInput.getDigitsAfterFloatPoint()));
            entity.add(call.getMissedCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getMissedCallRatio() * 100),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getUnansweredCallCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getUnansweredCallRatio() * 100),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(DateTimeUtility.setDurationOfReports(call.getAverageUnansweredTimeSum().longValue(), reportInput.getDurationType(),reportInput.getDigitsAfterFloatPoint()));
            entity.add(call.getShortDurationCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getShortDurationRatio() * 100),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getBusyCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getBusyRatio() * 100),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getFaultCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getFaultRatio() * 100),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(DateTimeUtility.setDurationOfReports(call.getDuration(),reportInput.getDurationType(),reportInput.getDigitsAfterFloatPoint()));
            entity.add(DateTimeUtility.setDurationOfReports(call.getAvgDuration().longValue(),reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(call.getUniquePersonnelCount().toString());
            entity.add(DateTimeUtility.setDurationOfReports(call.getAvgDurationPersonnel().longValue(),reportInput.getDurationType(),reportInput.getDigitsAfterFloatPoint()));
            // The cost is formatted from its string form, while the average cost goes through
            // toString first.
            entity.add(Formatter.formatFloatingPoint(call.getCost(),reportInput.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(call.getAvgCost().toString(), reportInput.getDigitsAfterFloatPoint()));
            // Column 23 holds only a pie-chart icon link; a click on it is handled through the
            // redirect-chart action, which targets this column.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            /** Add entity object to report data*/
            data.add(entity);

            /** Create a map of action buttons for the record*/
            Map<String, Map<String, String>> actions = new HashMap<>();
            // Each row gets a "department" entry holding the display name and the department id.
            // actionValues stays index-aligned with data, and both actions share it.
            Map<String, String> department = new HashMap<>();
            department.put("text", call.getName());
            department.put("value", call.getDepartmentId().toString());
            actions.put("department", department);
            actionValues.add(actions);
        }
        /** Check if call direction is not "from the company", set total cost and average cost to 0*/
        if (reportInput.getDirection() != 1) {
            counts.setCost(0.0);
            counts.setAvgCost(0.0);
        }

        /** Prepare actions for the report*/
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        // The redirect action always applies; its column is the user's ordered position of
        // original column 0, so clicks on the name cell open the per-department call list.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-list-report-department");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-department-list-details", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        // The chart action exists only for direction 1 or 2 without internal calls. Direction 1
        // targets the outgoing dashboard and direction 2 the incoming one; its column is the
        // ordered position of column 23.
        if ((reportInput.getDirection().equals(1) || reportInput.getDirection().equals(2)) && !reportInput.isShowInternalCalls()) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-department-list-details", 23));
            if (reportInput.getDirection() == 1) {
                actionChart.setTarget("dashboard-outgoing-department");
            } else {
                actionChart.setTarget("dashboard-incoming-department");
            }
            actionChart.setValues(actionValues);
            actions.add(actionChart);
        }

        // Built after the rows; it returns an empty map for exports or when the user's graph
        // setting is not 1.
        Map<String, Object> charts = buildCharts(reportInput, user, headers, isExport);

        // An empty list replaces the chart map when the page has no rows or no charts were built.
        result.setChart(CollectionUtils.isEmpty(data) || charts.isEmpty() ? new ArrayList<>() : charts);
        result.setReportTitle(bundle.getString("Detailed_department_call_title"));
        result.setData(data);
        // Headers go out in the user's saved column order for this report id, while row cells and
        // visibility keep the original index order.
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "call-listing-department-list-details"));
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("call-listing-department-list-details");
        // One column is pinned on each side: the department name on the left and the chart icon on
        // the right.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        result.setNumberOfDigitsAfterFloatPoint(reportInput.getDigitsAfterFloatPoint());
        // The start date ends with " | " so the client can show start and end dates side by side.
        result.setStartDate(ReportHelper.getLocalizedDateTime(reportInput.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(reportInput.getDateEnd(), new Locale(user.getLocale())));
        result.setVisibility(visibility);
        return result;
    }

    /**
     * Builds charts only when not exporting and the user's showGraph is exactly 1; a null setting
     * counts as off. The order column picks the bar data and the title header, and ratio columns
     * share their count's data. Example: order column 7 calls getDepartmentUnansweredCountData and
     * uses header 6 as the title. Any unlisted index, such as 0, 2, 5 or 23, falls to
     * getDepartmentCountData with header 2.
     */
    private Map<String, Object> buildCharts(CallListReportRequest request, User user, ArrayList<String> headers,
                                            boolean isExport) {
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        BarReportResponse barReportResponse;
        if (!isExport && Objects.nonNull(showGraph) && showGraph == 1) {
            String title;
            switch (request.getOrderColumnIndex()) {
                case 1:
                    barReportResponse = departmentBarReportService.getDepartmentCallCountData(request, user);
                    title = headers.get(1);
                    break;
                case 6:
                case 7:
                    barReportResponse = departmentBarReportService.getDepartmentUnansweredCountData(request, user);
                    title = headers.get(6);
                    break;
                case 3:
                case 4:
                    barReportResponse = departmentBarReportService.getDepartmentAnsweredCountData(request, user);
                    title = headers.get(3);
                    break;
                case 8:
                case 9:
                    barReportResponse = departmentBarReportService.getDepartmentMissedCountData(request, user);
                    title = headers.get(8);
                    break;
                case 17:
                case 18:
                    barReportResponse = departmentBarReportService.getDepartmentDurationData(request, user);
                    title = headers.get(17);
                    break;
                case 15:
                case 16:
                    barReportResponse = departmentBarReportService.getDepartmentFaultCountData(request, user);
                    title = headers.get(15);
                    break;
                case 11:
                case 12:
                    barReportResponse = departmentBarReportService.getDepartmentShortAnsweredCountData(request, user);
                    title = headers.get(11);
                    break;
                case 13:
                case 14:
                    barReportResponse = departmentBarReportService.getDepartmentBusyCountData(request, user);
                    title = headers.get(13);
                    break;
                case 19:
                case 20:
                    barReportResponse = departmentBarReportService.getDepartmentPersonnalData(request, user);
                    title = headers.get(19);
                    break;
                case 21:
                case 22:
                    barReportResponse = departmentBarReportService.getDepartmentCostData(request, user);
                    title = headers.get(21);
                    break;
                default:
                    barReportResponse = departmentBarReportService.getDepartmentCountData(request, user);
                    title = headers.get(2);
                    break;
            }

            // Each bar series becomes a pie entry: [name, or "-" when blank, combined series
            // values].
            for(BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                chartList.add(chartEntityValues);
            }

            ArrayList<Object> pieChart = new ArrayList<>();
            // Personnel columns 19 and 20 get a separate repository query for a top-five pie.
            // Every other order column reuses the bar series entries as pie data.
            if (request.getOrderColumnIndex().equals(19) || request.getOrderColumnIndex().equals(20)) {
                List<DetailedDepartmentCallEntity> personnelEntities = detailedDepartmentCallRepository
                    .getPersonnelPieChart(request);
                Map<String, Object> pieChartPersonnel = getPersonnelPieChart(personnelEntities, user);
                pieChart.add(pieChartPersonnel);
            } else {
                pieChart.add(CostReportResponse.builder().chartData(chartList).build());
            }

            // The client reads the keys "pieChart", "barChart" and "report_title".
            charts.put("pieChart", pieChart);
            charts.put("barChart", barReportResponse);
            charts.put("report_title", title);
        }

        return charts;
    }

    /**
     * Sorts the given list in place by unique personnel count, highest first. The first five
     * entries become their own slices, and the rest are summed into one localized "Other" slice,
     * added only when that sum is positive. Example: counts 9, 8, 7, 6, 5, 4, 3 give five slices
     * plus Other = 7. When showGraph is not 1, the map still holds "data_chart" with an empty
     * list.
     */
    private Map<String, Object> getPersonnelPieChart(List<DetailedDepartmentCallEntity> entities, User user){
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<Object> depPieData = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            entities.sort(Comparator.comparing(DetailedDepartmentCallEntity::getUniquePersonnelCount).reversed());
            int otherCount = 0;
            // top five departments get their own slice, the rest are grouped as "Other"
            for (int i = 0; i < entities.size(); i++) {
                DetailedDepartmentCallEntity entity = entities.get(i);
                if (i < 5) {
                    depPieData.add(new ArrayList<>(
                            Arrays.asList(entity.getName(), entity.getUniquePersonnelCount())));
                } else {
                    otherCount += entity.getUniquePersonnelCount();
                }
            }
            if (otherCount > 0) {
                depPieData.add(
                        new ArrayList<>(Arrays.asList(bundle.getString("Other"), otherCount)));
            }
        }
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", depPieData);
        return pieChart;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(14, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());

        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(20, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
        }

        // Unique personnel count is always INTEGER, and both cost columns are always FLOAT,
        // whatever the duration type.
        excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(21, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(22, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }

    /**
     * Constructor injection used by Spring; it stores each collaborator in its field with no
     * checks.
     */
    public DetailedDepartmentCallService(final HeaderUtility headerUtility,
                                         final IReportOptionsService reportOptionsService,
                                         final IUpdateCallTablesService updateCallTablesService,
                                         final IDetailedDepartmentCallRepository detailedDepartmentCallRepository,
                                         final IPropertiesService propertiesService,
                                         final IDepartmentBarReportService departmentBarReportService,
                                         final ReportUtility reportUtility) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.updateCallTablesService = updateCallTablesService;
        this.detailedDepartmentCallRepository = detailedDepartmentCallRepository;
        this.propertiesService = propertiesService;
        this.departmentBarReportService = departmentBarReportService;
        this.reportUtility = reportUtility;
    }
}
