/*
 * Builds the company summary call report: it reads overall counts and per-company rows from the
 * repository, turns them into localized grid rows with column visibility and an overall-total row,
 * and adds drill-down actions and an optional pie chart. getCompanyCalls drives the whole flow and
 * calls buildCharts only when at least one row was returned. getExcelColumnFormat is separate: it
 * maps the same column layout (1 call count, 2 leg count, 3 duration, 4 cost) to export cell
 * formats. The collaborators arrive through the Lombok-generated constructor.
 */
package com.evberex.communicationsuite.services.reports.grid.summary;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryCompanyCallRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryCompanyCallService;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class SummaryCompanyCallService implements ISummaryCompanyCallService {

    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IUpdateCallTablesService updateCallTablesService;
    private ISummaryCompanyCallRepository summaryCompanyCallRepository;
    private ICompanyBarReportService companyBarReportService;
    private ReportUtility reportUtility;

    /**
     * Returns a DataTables-style response. Counts and grand totals are always set, but rows,
     * headers, actions and chart are filled only when the adjusted request length is not zero. The
     * string "call-listing-company-list" keys the saved visibility, the column order and the
     * report id, so it must stay the same in every call.
     */
    @Override
    public ReportResponse getCompanyCalls(CallListReportRequest callListReportRequest, User user, boolean isExport) {
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ReportResponse reportResponse = new ReportResponse();
        ResourceBundle localizedStrings = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Reused twice: it is passed to the daily table update and, when true, hides column 1
        // (call count) further down.
        Boolean HIDE_CALL_COUNT_AT_OVERALL_TOTALS = FilterSelector.createWhereClause(callListReportRequest).getHideCallCount();

        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.COMPANY_HEADER_NAMES, localizedStrings, callListReportRequest.getDurationType());
        ArrayList<Boolean> visibility;
        ArrayList<String> grandTotals;

        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "call-listing-company-list");
        JSONObject jsonColumnVisibility;

        // Saved visibility is used only when it has one key per header. Any mismatch, or any
        // exception from the lookup, falls back to defaults sized to the headers; for example, 6
        // headers against 5 saved keys gives defaults.
        try {
            jsonColumnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "call-listing-company-list");
            if (jsonColumnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            jsonColumnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // For every login type except "vcr", the daily call table update runs before the totals
        // and rows are queried below.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(HIDE_CALL_COUNT_AT_OVERALL_TOTALS, callListReportRequest, jsonColumnVisibility, headers, false, localizedStrings);
        }

        CountsOfReports countsOfReports = summaryCompanyCallRepository.getTotal(callListReportRequest);
        // The repository row count and the request's top limit are passed to ReportHelper. The
        // result is later reported as both recordsTotal and recordsFiltered.
        Long totalSize = ReportHelper.delegateSizeOfReports(countsOfReports.getRCount(), callListReportRequest.getTop());

        // Runs before getCallList and before the zero-length check, so both see the length as
        // adjusted for the top parameter.
        ReportHelper.setLengthWithTopParameter(callListReportRequest);
        visibility = new ArrayList<>();
        grandTotals = new ArrayList<>();

        // Internal calls hide column 1. For "vcr" logins the header also becomes "-", which later
        // forces that column invisible whatever the JSON says.
        if (callListReportRequest.isShowInternalCalls()) {
            jsonColumnVisibility.put("1", false);
            headers.set(1, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(1));
        }

        // Column 4 (cost) stays visible only for direction 1 without internal calls; for example,
        // direction 2 hides it.
        if (callListReportRequest.getDirection() != 1 || callListReportRequest.isShowInternalCalls()) {
            jsonColumnVisibility.put("4", false);
            headers.set(4, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(4));
        }

        // Column 5, the chart link cell, is hidden for internal calls or for direction 0.
        if (callListReportRequest.isShowInternalCalls() || callListReportRequest.getDirection() == 0) {
            jsonColumnVisibility.put("5", false);
            headers.set(5, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(5));
        }
        if (HIDE_CALL_COUNT_AT_OVERALL_TOTALS) {
            jsonColumnVisibility.put("1", false);
        }

        // Visibility and grand totals are built in header order, so index i in both lists matches
        // header i. A "-" header is always invisible; otherwise the JSON value under the string
        // key "i" is parsed. Totals run as follows: 0 is the localized label, 1 the call count, 2
        // the leg count, 3 the formatted duration, 4 the cost, and every other index is empty.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(jsonColumnVisibility.get("" + i).toString()));
            }

            if (i == 0) {
                grandTotals.add(localizedStrings.getString("Overall_total"));
            } else if (i == 1) {
                grandTotals.add(countsOfReports.getCallCount().toString());
            } else if (i == 2) {
                grandTotals.add(countsOfReports.getLegCount().toString());
            } else if (i == 3) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(countsOfReports.getDuration(), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
            } else if (i == 4) {
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(countsOfReports.getCost().doubleValue()), callListReportRequest.getDigitsAfterFloatPoint()));
            } else {
                grandTotals.add("");
            }
        }
        // Grand totals are returned only when no top limit was requested.
        reportResponse.setGrandTotals(callListReportRequest.getTop() == null ? grandTotals : null);

        reportResponse.setRecordsFiltered(totalSize);
        reportResponse.setRecordsTotal(totalSize);
        // A zero length returns only the counts and totals, without querying the rows.
        if (callListReportRequest.getLength() == 0) {
            return reportResponse;
        }

        List<SummaryCompanyCallEntity> summaryCompanyCallEntityList = summaryCompanyCallRepository.getCallList(callListReportRequest);
        Long totalDuration = 0L;
        float totalCost = 0;
        Long totalCallCount = 0L;
        ArrayList<Map<String, Map<String, String>>> valueArray = new ArrayList<>();
        // Each entity gives one row of six cells that follow the header order. The last cell is a
        // fixed HTML chart icon link. valueArray grows in step with data, so its index i holds the
        // name and company id for row i.
        for (SummaryCompanyCallEntity summaryCompanyCallEntity : summaryCompanyCallEntityList) {
            totalDuration += summaryCompanyCallEntity.getDuration();
            // A null cost adds 0 instead of being parsed.
            totalCost += (summaryCompanyCallEntity.getCost() != null ? Float.parseFloat(summaryCompanyCallEntity.getCost()) : 0);
            totalCallCount += summaryCompanyCallEntity.getCallCount();

            ArrayList<String> row = new ArrayList<>();
            row.add(summaryCompanyCallEntity.getName());
            row.add(summaryCompanyCallEntity.getCallCount().toString());
            row.add(summaryCompanyCallEntity.getLegCount().toString());
            row.add(DateTimeUtility.setDurationOfReports(summaryCompanyCallEntity.getDuration(), callListReportRequest.getDurationType(),callListReportRequest.getDigitsAfterFloatPoint()));
            row.add(Formatter.formatFloatingPoint(summaryCompanyCallEntity.getCost(), callListReportRequest.getDigitsAfterFloatPoint()));
            row.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            data.add(row);
            Map<String, String> entry = new HashMap<>();
            Map<String, Map<String, String>> groupEntry = new HashMap<>();
            entry.put("text", summaryCompanyCallEntity.getName());
            entry.put("value", summaryCompanyCallEntity.getCompanyId().toString());
            groupEntry.put("company", entry);
            valueArray.add(groupEntry);
        }

        // The first action redirects to the company call list. Its column is the display position
        // that the saved order gives to column 0, and it uses the per-row company values.
        ArrayList<ActionRouteDetail> actionArray = new ArrayList<>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        ActionRouteDetail actionRouteDetailPie = new ActionRouteDetail();
        actionRouteDetail.setAction("redirect");
        actionRouteDetail.setTarget("call-list-report-company");
        actionRouteDetail.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-company-list", 0));
        actionRouteDetail.setValues(valueArray);
        actionArray.add(actionRouteDetail);
        // The pie redirect is added only for direction 1 (outgoing site dashboard) or direction 2
        // (incoming site dashboard) without internal calls. It is bound to the display position of
        // column 5.
        if ((callListReportRequest.getDirection().equals(1) || callListReportRequest.getDirection().equals(2)) && !callListReportRequest.isShowInternalCalls()) {
            actionRouteDetailPie.setAction("redirect-chart");
            actionRouteDetailPie.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-company-list", 5));
            if (callListReportRequest.getDirection() == 1){
                actionRouteDetailPie.setTarget("dashboard-outgoing-site");
            } else {
                actionRouteDetailPie.setTarget("dashboard-incoming-site");
            }
            actionRouteDetailPie.setValues(valueArray);
            actionArray.add(actionRouteDetailPie);
        }
        // With no rows, the chart is an empty list and buildCharts is never called.
        if(CollectionUtils.isEmpty(data)) {
            reportResponse.setChart(new ArrayList<>());
        } else {
            reportResponse.setChart(buildCharts(callListReportRequest, user, headers, isExport));
        }
        reportResponse.setReportTitle(localizedStrings.getString("Summary_company_call_title"));
        reportResponse.setData(data);
        reportResponse.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "call-listing-company-list"));
        reportResponse.setActions(actionArray);
        reportResponse.setDraw(0);
        reportResponse.setReportId("call-listing-company-list");
        // One column stays pinned on each side of the grid.
        reportResponse.setFixedColumnsLeft(1);
        reportResponse.setFixedColumnsRight(1);
        reportResponse.setNumberOfDigitsAfterFloatPoint(callListReportRequest.getDigitsAfterFloatPoint());
        // The start date carries a trailing " | " so it can be shown directly before the end date.
        reportResponse.setStartDate(ReportHelper.getLocalizedDateTime(callListReportRequest.getDateStart(), new Locale(user.getLocale())) + " | ");
        reportResponse.setEndDate(ReportHelper.getLocalizedDateTime(callListReportRequest.getDateEnd(), new Locale(user.getLocale())));
        reportResponse.setVisibility(visibility);
        return reportResponse;
    }

    /**
     * Keys are grid column indexes. Columns 0 and 5 get no entry. Duration type 2 is exported as
     * FLOAT, 3 as seconds shown as HH:MM:SS, and any other value or null as INTEGER; for example,
     * durationType 3 sets column 3 to DURATION_SEC_TO_HH_MM_SS.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest callListReportRequest) {
        Map<Integer, Integer> map = new HashMap<>();

        map.put(1, ExportCellFormatEnums.INTEGER.getValue());
        map.put(2, ExportCellFormatEnums.INTEGER.getValue());
        if (Objects.nonNull(callListReportRequest.getDurationType())) {
            if (callListReportRequest.getDurationType().equals(2)) {
                map.put(3, ExportCellFormatEnums.FLOAT.getValue());
            } else if (callListReportRequest.getDurationType().equals(3)) {
                map.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                map.put(3, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            map.put(3, ExportCellFormatEnums.INTEGER.getValue());
        }
        map.put(4, ExportCellFormatEnums.FLOAT.getValue());

        return map;
    }

    /**
     * Returns an empty map for exports and for users whose showGraph is not 1. Otherwise it fills
     * "pieChart" with one CostReportResponse and "report_title" with the header of the chosen
     * measure.
     */
    private Map<String, Object> buildCharts(CallListReportRequest callListReportRequest, User user, ArrayList<String> headers, boolean isExport) {
        Map<String, Object> map = new HashMap<>();
        BarReportResponse barReportResponse;
        ArrayList<Object> piechart = new ArrayList<>();
        Integer isShowGraph = user.getShowGraph();
        String tableHeader = "";
        if (!isExport && Objects.nonNull(isShowGraph) && isShowGraph == 1) {
            // The chart follows the grid's sort column: 1 is call count, 3 is duration and 4 is
            // cost. Any other index, such as 0, 2 or 5, uses the company count data, titled with
            // header 2.
            switch (callListReportRequest.getOrderColumnIndex()) {
                case 1:
                    barReportResponse = companyBarReportService.getCompanyCallCountData(callListReportRequest, user);
                    tableHeader = headers.get(1);
                    break;
                case 3:
                    barReportResponse = companyBarReportService.getCompanyDurationData(callListReportRequest, user);
                    tableHeader = headers.get(3);
                    break;
                case 4:
                    barReportResponse = companyBarReportService.getCompanyCostData(callListReportRequest, user);
                    tableHeader = headers.get(4);
                    break;
                default:
                    barReportResponse = companyBarReportService.getCompanyCountData(callListReportRequest, user);
                    tableHeader = headers.get(2);
                    break;
            }

            // Each bar series becomes a pie slice pair: its name and its data values, cleaned and
            // combined by ReportUtility.
            for (BarChartSeriesEntity barChartSeriesEntity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                // A null or empty series name is shown as "-".
                chartEntityValues.add(StringUtils.hasLength(barChartSeriesEntity.getName()) ? barChartSeriesEntity.getName() : "-");
                chartEntityValues.add(reportUtility.cleanAndCombineSeriesValues(barChartSeriesEntity.getData()));
                piechart.add(chartEntityValues);
            }
            map.put("pieChart", Collections.singletonList(CostReportResponse.builder().chartData(piechart).build()));
            map.put("report_title", tableHeader);
        }

        return map;
    }
}
