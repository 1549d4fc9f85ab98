/*
 * Builds the per-department summary call report: one grid row per department, a grand-total row,
 * column visibility flags, drill-down actions and an optional pie chart. getDepartmentCalls loads
 * the stored column visibility for "call-listing-department-list" and hides columns according to
 * the direction and internal-call flags. It reads the totals from the repository first and only
 * then reads the row list, whose department ids feed the redirect actions. buildCharts picks a
 * bar-data source from the sort column, and only when the user has graphs enabled and the call is
 * not an export. getExcelColumnFormat maps column indexes to export cell formats, and the duration
 * column's format follows the request's duration type.
 */
package com.evberex.communicationsuite.services.reports.grid.summary;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDepartmentCallRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryDepartmentCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
@AllArgsConstructor
public class SummaryDepartmentCallService implements ISummaryDepartmentCallService {
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IUpdateCallTablesService updateCallTablesService;
    private ISummaryDepartmentCallRepository summaryDepartmentCallRepository;
    private IDepartmentBarReportService departmentBarReportService;
    private ReportUtility reportUtility;


    @Override
    public ReportResponse getDepartmentCalls(CallListReportRequest request, User user, boolean isExport) {
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ReportResponse result = new ReportResponse();

        ReportHelper.setLengthWithTopParameter(request);
        // The hide-call-count flag comes from the where clause built from this request. When it is
        // set, column 1 is forced hidden further down.
        Boolean isCallCountHide = FilterSelector.createWhereClause(request).getHideCallCount();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.DEPARTMENT_HEADER_NAMES, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "call-listing-department-list");


        JSONObject columnVisibility;
        // Stored visibility is kept only when it has exactly one entry per header. Any exception
        // while loading it, including the one thrown on a size mismatch, falls back to default
        // visibility sized to the headers. For example, 6 headers but 5 stored flags gives
        // defaults, so the lookup of columnVisibility by "" + i in the loop below always finds a
        // key.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "call-listing-department-list");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // The daily call-table update runs for every login type except "vcr", compared
        // case-insensitively.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, bundle);
        }

        // The totals object supplies both the row count used for paging and the grand totals for
        // call count, leg count, duration and cost.
        CountsOfReports counts = summaryDepartmentCallRepository.getTotal(request);


        Long count = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());

        ReportHelper.setLengthWithTopParameter(request);
        ArrayList<Boolean> visibility = new ArrayList<>();
        ArrayList<String> grandTotals = new ArrayList<>();

        // Columns 1, 4 and 5 hold the call count, the cost and the chart link. For "vcr" logins
        // the header is replaced by "-", which the loop below turns into an invisible column
        // whatever columnVisibility says. Direction 0 hides columns 4 and 5, direction 2 hides
        // only 4, and direction 1 keeps both unless internal calls are shown.
        if (request.isShowInternalCalls()) {
            columnVisibility.put("1", false);
            headers.set(1, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(1));
        }
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("4", false);
            headers.set(4, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(4));
        }
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            columnVisibility.put("5", false);
            headers.set(5, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(5));
        }

        if (isCallCountHide) {
            columnVisibility.put("1", false);
        }

        // Visibility and grand totals are built in step, so index i of each matches header i. The
        // grand-total cells are the label, the call count, the leg count, the formatted duration
        // and the cost rounded to the requested digits. Every later column, such as the chart
        // link, gets an empty string.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
            if (i == 0) {
                grandTotals.add(bundle.getString("Overall_total"));
            } else if (i == 1) {
                grandTotals.add(counts.getCallCount().toString());
            } else if (i == 2) {
                grandTotals.add(counts.getLegCount().toString());
            } else if (i == 3) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 4) {
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(counts.getCost().doubleValue()), request.getDigitsAfterFloatPoint()));
            } else {
                grandTotals.add("");
            }
        }

        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);

        // A length of zero returns only the counts and totals. This skips the list query, actions,
        // chart, headers and visibility.
        if (request.getLength() == 0) {
            return result;
        }

        List<SummaryDepartmentCallEntity> calls = summaryDepartmentCallRepository.getCallList(request);
        Long sumDuration = 0L;
        float sumCost = 0;
        Long sumCallCount = 0L;

        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();

        // Each entity becomes six cells in header order: name, call count, leg count, duration,
        // cost and a pie-chart icon link. A parallel action map at the same index carries the
        // department's name and id for the drill-down.
        for (SummaryDepartmentCallEntity call : calls) {
            sumDuration = sumDuration + call.getDuration();
            // A null cost adds 0 to the sum. Otherwise the cost string is parsed as a float.
            sumCost = sumCost + (call.getCost() != null ? Float.parseFloat(call.getCost()) : 0);
            sumCallCount = sumCallCount + call.getCallCount();
            ArrayList<String> entity = new ArrayList<>();
            entity.add(call.getName());
            entity.add(call.getCallCount().toString());
            entity.add(call.getLegCount().toString());
            entity.add(DateTimeUtility.setDurationOfReports(call.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(call.getCost(), request.getDigitsAfterFloatPoint()));
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            data.add(entity);
            Map<String, Map<String, String>> actions = new HashMap<>();
            Map<String, String> department = new HashMap<>();
            department.put("text", call.getName());
            department.put("value", call.getDepartmentId().toString());
            actions.put("department", department);
            actionValues.add(actions);
        }

        // Clicking a row always redirects to the person-level call list. The column it binds to
        // comes from the user's column order for base column 0.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();

        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-list-report-person");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-department-list", 0));

        routeDetail.setValues(actionValues);
        actions.add(routeDetail);
        // The chart redirect is added only for direction 1 (outgoing) or 2 (incoming) without
        // internal calls, which are the cases where column 5 was left unhidden above. Both actions
        // share the same list of action values.
        if ((request.getDirection().equals(1) || request.getDirection().equals(2)) && !request.isShowInternalCalls()) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-department-list", 5));
            if (request.getDirection() == 1) {
                actionChart.setTarget("dashboard-outgoing-person");
            } else {
                actionChart.setTarget("dashboard-incoming-person");
            }
            actionChart.setValues(actionValues);
            actions.add(actionChart);
        }

        // The chart is built only when there are rows. Otherwise an empty list is sent.
        if (CollectionUtils.isEmpty(data)) {
            result.setChart(new ArrayList<>());
        } else {
            result.setChart(buildCharts(request, user, headers, isExport));
        }
        result.setReportTitle(bundle.getString("Summary_department_call_title"));
        result.setData(data);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "call-listing-department-list"));
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("call-listing-department-list");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The start date carries a trailing " | " so the start and end dates read as a range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        result.setVisibility(visibility);

        return result;
    }

    /**
     * Returns an empty map unless this is not an export and the user's showGraph is exactly 1.
     * Sort column 1 charts call counts, 3 charts durations and 4 charts costs. Any other index,
     * including 0 and 2, charts the count data titled with header 2. Each series becomes a pair of
     * its name, or "-" when the name is empty, and its combined values. The pairs are wrapped in a
     * one-element "pieChart" list, with the header text under "report_title".
     */
    private Map<String, Object> buildCharts(CallListReportRequest request, User user, ArrayList<String> headers, boolean isExport) {
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        String title;

        BarReportResponse barReportResponse;
        Integer showGraph = user.getShowGraph();
        if (!isExport && Objects.nonNull(showGraph) && showGraph == 1) {
            switch (request.getOrderColumnIndex()) {
                case 1:
                    barReportResponse = departmentBarReportService.getDepartmentCallCountData(request, user);
                    title = headers.get(1);
                    break;
                case 3:
                    barReportResponse = departmentBarReportService.getDepartmentDurationData(request, user);
                    title = headers.get(3);
                    break;
                case 4:
                    barReportResponse = departmentBarReportService.getDepartmentCostData(request, user);
                    title = headers.get(4);
                    break;

                default:
                    barReportResponse = departmentBarReportService.getDepartmentCountData(request, user);
                    title = headers.get(2);
                    break;
            }

            for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                chartList.add(chartEntityValues);
            }

            charts.put("pieChart", Collections.singletonList(CostReportResponse.builder().chartData(chartList).build()));
            charts.put("report_title", title);
        }
        return charts;
    }

    /**
     * Columns 1 and 2 export as integers and column 4 as a float. Column 3 follows the duration
     * type: 2 gives float, 3 gives seconds shown as hh:mm:ss, and null or any other value gives
     * integer. Columns 0 and 5 get no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        }
        excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }
}
