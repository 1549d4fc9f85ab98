/*
 * Builds the per-person call summary grid. It localizes the headers, works out which columns are
 * visible, and gets aggregate totals and one row per person from the repository. It then adds
 * drill-down routes and an optional pie chart. getPersonCalls drives the flow and calls
 * buildCharts only when at least one row exists. Columns are addressed by fixed index throughout
 * (3 call count, 4 duration, 5 cost, 6 chart link), so the header list, the row layout, the grand
 * totals and getExcelColumnFormat must keep the same order.
 */
package com.evberex.communicationsuite.services.reports.grid.summary;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryPersonCallRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryPersonCallService;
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

/**
 * Collaborators are injected through the Lombok all-args constructor, and the fields are never
 * reassigned after construction.
 */
@Service
@AllArgsConstructor
public class SummaryPersonCallService implements ISummaryPersonCallService {

    private HeaderUtility headerUtility;

    private IReportOptionsService reportOptionsService;

    /**
     * Runs the daily call-table update with the headers and visibility as they stand before the
     * direction-based adjustments.
     */
    private IUpdateCallTablesService updateCallTablesService;

    /**
     * Supplies both the aggregate totals and the per-person rows for a request.
     */
    private ISummaryPersonCallRepository summaryPersonCallRepository;

    /**
     * Supplies the bar-series data behind the pie chart, for cost, duration or call count.
     */
    private IPersonBarReportService personBarReportService;

    private ReportUtility reportUtility;

    /**
     * Returns the grid for one request. With onlyMetaData it stops after the title, visibility and
     * export size. A computed page length of zero stops it after the counts and totals, so the
     * same method yields progressively fuller responses.
     */
    @Override
    @SuppressWarnings("java:S3776")
    public ReportResponse getPersonCalls(CallListReportRequest callListReportRequest, User user,
                                         boolean onlyMetaData, boolean isForExportToExcel) {
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility
                .prepareHeaderNames(Constants.Headers.PERSON_HEADER_NAMES, messages,
                        callListReportRequest.getDurationType());
        headers = headerUtility
                .closeHeaderWithCompanyDefault(headers, user.getUserId(), "call-listing-personal-list");
        ArrayList<Boolean> visibility = new ArrayList<>();
        ReportResponse reportResponse = new ReportResponse();
        // A "-" header marks a column that is always hidden; cost is only shown for outgoing external calls
        if (callListReportRequest.getDirection() != 1 ||
                (callListReportRequest.getDirection() == 1 && callListReportRequest.isShowInternalCalls())) {
            headers.set(5, "-");
        }
        JSONObject columnVisibility;
        try {
            // Saved visibility is a JSON object keyed by column index as a string ("0", "1", ...).
            // Any lookup failure falls back to the defaults for headers.size() columns. So does a
            // saved object whose key count differs from the header count, which means a changed
            // header list never reuses mismatched settings.
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "call-listing-personal-list");

            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // The daily call-table update runs for every login type except "vcr".
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(true, callListReportRequest, columnVisibility, headers,
                    false, messages);
        }
        // Unless the request is direction 1 without internal calls, column 5 is switched off. For
        // "vcr" logins header 6 also becomes "-", which hides the chart-link column regardless of
        // saved settings.
        if (callListReportRequest.getDirection() != 1 || callListReportRequest.isShowInternalCalls()) {
            columnVisibility.put("5", false);
            headers.set(6, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(6));
        }
        // Column 6 (chart link) is switched off for internal calls or direction 0. This matches
        // the rule further down that adds the chart route only for direction 1 or 2 without
        // internal calls.
        if (callListReportRequest.isShowInternalCalls() || callListReportRequest.getDirection() == 0) {
            columnVisibility.put("6", false);
            headers.set(6, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(6));
        }
        // A "-" header always yields false, whatever is saved. Otherwise the saved flag for that
        // index is parsed as a boolean, e.g. index 5 reads key "5".
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
            }
        }
        // One totals query supplies both the export size and the grand-total row, and it runs
        // before the page query.
        CountsOfReports countsOfReports = summaryPersonCallRepository
                .getTotal(callListReportRequest);
        reportResponse.setReportTitle(messages.getString("Summary_person_call_title"));
        reportResponse.setVisibility(visibility);
        reportResponse.setExportTotalSize(countsOfReports.getRCount());
        if (onlyMetaData) {
            return reportResponse;
        }
        // Both the filtered and total record counts are taken from this value, which combines the
        // row count with the optional top limit. setLengthWithTopParameter then adjusts the
        // request's page length, which is tested for zero below.
        Long recordsFiltered = ReportHelper.delegateSizeOfReports(countsOfReports.getRCount(),
                callListReportRequest.getTop());
        ReportHelper.setLengthWithTopParameter(callListReportRequest);
        ArrayList<String> grandTotals = new ArrayList<>();
        // Grand totals line up with the row layout. Index 0 holds the localized label, 3 the call
        // count, 4 the duration formatted like the rows, and 5 the cost with the requested
        // decimals; all other columns stay blank.
        for (int i = 0; i < headers.size(); i++) {
            if (i == 0) {
                grandTotals.add(messages.getString("Overall_total"));
            } else if (i == 3) {
                grandTotals.add(countsOfReports.getCallCount().toString());
            } else if (i == 4) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(countsOfReports.getDuration(),
                        callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
            } else if (i == 5) {
                grandTotals.add(Formatter.formatFloatingPoint(
                        Double.toString(countsOfReports.getCost()), callListReportRequest.getDigitsAfterFloatPoint()));
            } else {
                grandTotals.add("");
            }
        }
        reportResponse.setRecordsFiltered(recordsFiltered);
        reportResponse.setRecordsTotal(recordsFiltered);
        // Grand totals are sent only when no top limit is set.
        reportResponse.setGrandTotals(callListReportRequest.getTop() == null ? grandTotals : null);
        // A zero page length ends here, with counts and totals but no rows, actions or chart.
        if (callListReportRequest.getLength() == 0) {
            return reportResponse;
        }
        List<SummaryPersonCallEntity> summaryPersonCallEntities = summaryPersonCallRepository
                .getCallList(callListReportRequest);
        Long duration = 0L;
        float cost = 0;
        Long calls = 0L;
        ArrayList<Map<String, Map<String, String>>> values = new ArrayList<>();
        for (SummaryPersonCallEntity summaryPersonCallEntity : summaryPersonCallEntities) {
            duration += summaryPersonCallEntity.getDuration();
            // A missing cost counts as zero in the running sum.
            cost += summaryPersonCallEntity.getCost() != null ? Float.parseFloat(summaryPersonCallEntity.getCost()) : 0;
            calls += summaryPersonCallEntity.getCallCount();
            // Row cells follow header order: name, employee record number, title, call count,
            // formatted duration, formatted cost, and a chart icon link in column 6.
            ArrayList<String> entity = new ArrayList<>();
            entity.add(summaryPersonCallEntity.getName());
            entity.add(summaryPersonCallEntity.getEmployeeRecordNo());
            entity.add(summaryPersonCallEntity.getTitle());
            entity.add(summaryPersonCallEntity.getCallCount().toString());
            entity.add(DateTimeUtility.setDurationOfReports(summaryPersonCallEntity.getDuration(),
                    callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(summaryPersonCallEntity.getCost(),
                    callListReportRequest.getDigitsAfterFloatPoint()));
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            data.add(entity);
            // One action value is built per row, in the same order as data, so a row index maps to
            // the same person in both lists. It carries the person's name as text and the user id
            // as value.
            Map<String, String> user_id = new HashMap<>();
            Map<String, Map<String, String>> value = new HashMap<>();
            user_id.put("text", summaryPersonCallEntity.getName());
            user_id.put("value", summaryPersonCallEntity.getUserId().toString());
            value.put("user", user_id);
            values.add(value);
        }
        ArrayList<ActionRouteDetail> actionRoutes = new ArrayList<>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        ActionRouteDetail actionRouteDetailChart = new ActionRouteDetail();
        actionRouteDetail.setAction("redirect");
        actionRouteDetail.setTarget("call-list-report-person");
        // The row-click route targets the person call list. Its column index is resolved by
        // reportOptionsService from column 0 for this user.
        actionRouteDetail.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-personal-list", 0));
        actionRouteDetail.setValues(values);
        actionRoutes.add(actionRouteDetail);
        // The chart route is added only for directions 1 and 2 without internal calls. It points
        // at the outgoing dashboard for 1 and the incoming dashboard for 2, and shares the same
        // per-row values.
        if ((callListReportRequest.getDirection() == 1) ||
                (callListReportRequest.getDirection() == 2)) {
            if (!callListReportRequest.isShowInternalCalls()) {
                actionRouteDetailChart.setAction("redirect-chart");
                actionRouteDetailChart.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-personal-list", 6));
                if (callListReportRequest.getDirection() == 1) {
                    actionRouteDetailChart.setTarget("dashboard-outgoing-person");
                } else {
                    actionRouteDetailChart.setTarget("dashboard-incoming-person");
                }
                actionRouteDetailChart.setValues(values);
                actionRoutes.add(actionRouteDetailChart);
            }
        }
        // An empty page skips chart building, so no bar-report query runs when there are no rows.
        if (CollectionUtils.isEmpty(data)) {
            reportResponse.setChart(new ArrayList<>());
        } else {
            reportResponse.setChart(buildCharts(callListReportRequest, user, headers, isForExportToExcel));
        }
        reportResponse.setData(data);
        reportResponse.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "call-listing-personal-list"));
        reportResponse.setActions(actionRoutes);
        reportResponse.setDraw(0);
        reportResponse.setReportId("call-listing-personal-list");
        reportResponse.setFixedColumnsLeft(1);
        reportResponse.setFixedColumnsRight(1);
        reportResponse.setNumberOfDigitsAfterFloatPoint(callListReportRequest.getDigitsAfterFloatPoint());
        // The start date is suffixed with " | " and the end date is not, so the two read as a
        // range when shown together.
        reportResponse.setStartDate(ReportHelper
                .getLocalizedDateTime(callListReportRequest.getDateStart(), new Locale(user.getLocale())) + " | ");
        reportResponse.setEndDate(ReportHelper
                .getLocalizedDateTime(callListReportRequest.getDateEnd(), new Locale(user.getLocale())));
        return reportResponse;
    }

    /**
     * Builds the pie-chart payload for the column the grid is sorted by. It returns an empty map
     * when exporting to Excel, or when the user's showGraph setting is anything other than 1,
     * including null.
     */
    private Map<String, Object> buildCharts(CallListReportRequest callListReportRequest, User user,
                                            ArrayList<String> headers, boolean isForExportToExcel) {
        Map<String, Object> pieCharts = new HashMap<>();
        ArrayList<Object> chartData = new ArrayList<>();
        String columnName;
        BarReportResponse data;
        Integer showGraph = user.getShowGraph();
        if (!isForExportToExcel && Objects.nonNull(showGraph) && showGraph == 1) {
            // Order column 5 charts cost and column 4 charts duration. Column 3 and any other
            // index fall back to call count, so sorting by name (column 0) still produces a count
            // chart.
            switch (callListReportRequest.getOrderColumnIndex()) {
                case 5:
                    data = personBarReportService.getPersonCostData(callListReportRequest, user);
                    columnName = headers.get(5);
                    break;
                case 4:
                    data = personBarReportService.getPersonDurationData(callListReportRequest, user);
                    columnName = headers.get(4);
                    break;
                case 3:
                default:
                    data = personBarReportService.getPersonCountData(callListReportRequest, user);
                    columnName = headers.get(3);
                    break;
            }
            for (BarChartSeriesEntity item : data.getSeries()) {
                ArrayList<Object> entity = new ArrayList<>();
                // Series with a null or empty name are labelled "-".
                entity.add(StringUtils.hasLength(item.getName()) ? item.getName() : "-");
                entity.add(reportUtility.cleanAndCombineSeriesValues(item.getData()));
                chartData.add(entity);
            }
            // The map holds a single-element "pieChart" list and a "report_title" taken from the
            // header of the charted column.
            pieCharts.put("pieChart", Collections.singletonList(CostReportResponse
                    .builder().chartData(chartData).build()));
            pieCharts.put("report_title", columnName);
        }
        return pieCharts;
    }

    /**
     * Maps export column indices to cell formats. Column 3 is always integer and column 5 always
     * float, while column 4 depends on the duration type.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> result = new HashMap<>();
        result.put(3, ExportCellFormatEnums.INTEGER.getValue());
        // Duration type 2 gives float, and type 3 gives seconds shown as HH:MM:SS. A null or any
        // other value gives integer. For example, type 3 yields {3: INTEGER, 4:
        // DURATION_SEC_TO_HH_MM_SS, 5: FLOAT}.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                result.put(4, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                result.put(4, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                result.put(4, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            result.put(4, ExportCellFormatEnums.INTEGER.getValue());
        }
        result.put(5, ExportCellFormatEnums.FLOAT.getValue());
        return result;
    }
}
