/*
 * Builds the per-person detailed call report and the Excel cell formats for its columns.
 * getPersonCalls resolves headers and column visibility, reads totals and then a page of
 * per-person rows from the repository, and formats every value with the request's duration type
 * and digit count. It then attaches row actions and, through buildCharts, bar and pie chart data
 * from the person bar service chosen by the sort column. Headers, rows, grand totals, the chart
 * switch and the Excel format map all use the same column indexes 0 to 25, so they must change
 * together.
 */
package com.evberex.communicationsuite.services.reports.grid.detailed;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedPersonCallEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedPersonCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedPersonCallService;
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
public class DetailedPersonCallService implements IDetailedPersonCallService {
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IUpdateCallTablesService updateCallTablesService;
    private ISettingsDepartmentRepository departmentRepository;
    private IDetailedPersonCallRepository detailedPersonCallRepository;
    private IPropertiesService propertiesService;
    private IPersonBarReportService personBarReportService;
    /**
     * Property key whose values are joined with commas into the busy code list set on the request
     * before any repository query runs; being static, it is not a constructor parameter, while
     * every instance field is injected through the Lombok all-args constructor.
     */
    private static final String PKEY = "BusyCauseCodes";
    private ReportUtility reportUtility;


    /**
     * This method is used for getting the person report by given request
     * It returns necessary calls and chart detail for person report
     *
     * @param reportInput  CallListReportRequest includes request parameters
     * @param user         User who wants the report
     * @param onlyMetaData returns only the metadata of the report (title, visibility, total size)
     * @param isExport     Exported data boolean option
     * @return ReportResponse dto includes all results by requests.
     */
    @Override
    public ReportResponse getPersonCalls(CallListReportRequest reportInput, User user, boolean onlyMetaData, boolean isExport) {
        // Table body: one list of 26 strings per person, in header order from name at index 0 to
        // the chart link at index 25.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // The bundle follows the user's locale, and the default visibility check compares headers
        // with bundle labels, so headers and labels must come from the same locale for that
        // matching to work.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ReportResponse result = new ReportResponse();
        ArrayList<Boolean> visibility = new ArrayList<>();
        ArrayList<String> grandTotals = new ArrayList<>();
        // Headers go through closeHeaderWithCompanyDefault with the report id; the same id string
        // keys visibility, order columns and header ordering later, so all uses must match.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.DETAILED_PERSON_HEADER_NAMES, bundle, reportInput.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "call-listing-personal-list-details");
        JSONObject columnVisibility;
        // A saved visibility object is kept only when its entry count equals the header count; a
        // mismatch throws on purpose so the catch builds defaults, and any failure from
        // getColumnVisibility lands there too.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "call-listing-personal-list-details");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            // In the defaults, each column whose header contains a percent sign or one of the
            // listed localized labels starts hidden; the match uses contains, so a header that
            // only includes such a label is hidden as well. Keys are column indexes written as
            // strings.
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%")
                        || headers.get(i).contains(bundle.getString("Busy_count"))
                        || headers.get(i).contains(bundle.getString("Fault_counts"))
                        || headers.get(i).contains(bundle.getString("Short_duration_count"))
                        || headers.get(i).contains(bundle.getString("User_unanswered_call_count"))
                        || headers.get(i).contains(bundle.getString("Employee_record_no"))
                        || headers.get(i).contains(bundle.getString("Title"))
                        || headers.get(i).contains(bundle.getString("Site"))
                        || headers.get(i).contains(bundle.getString("Department"))) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        // Boolean.FALSE.equals makes this run only when the login type is not "vcr", ignoring
        // case; it runs before the busy codes and totals are read, and receives the current
        // visibility and headers.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(true, reportInput, columnVisibility, headers, false, bundle);
        }

        // With no property values the join yields an empty string, which is replaced by "-1" so
        // the repository always gets a non-empty list; values 17 and 34 give "17,34".
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));

        if (StringUtils.isEmpty(busyArray)) {
            busyArray = "-1";
        }
        reportInput.setBusyArrayStr(busyArray);
        // Totals are read with the request as given; setLengthWithTopParameter runs afterwards and
        // before getCallList, so only the row query sees whatever it changes on the request.
        CountsOfReports counts = detailedPersonCallRepository.getTotal(reportInput);
        // The row count reported to the grid comes from the raw total row count combined with the
        // top value, while the export size below keeps the raw total.
        Long count = ReportHelper.delegateSizeOfReports(counts.getRCount(), reportInput.getTop());
        ReportHelper.setLengthWithTopParameter(reportInput);
        // Any direction other than 1, or showing internal calls, hides the cost and average cost
        // columns 23 and 24; under a vcr login their header text also becomes "-", which forces
        // them hidden in the loop below whatever was saved. Example: direction 2 with internal
        // calls off hides both.
        if (reportInput.getDirection() != 1 || reportInput.isShowInternalCalls()) {
            columnVisibility.put("23", false);
            columnVisibility.put("24", false);
            // headers.set needs at least 25 headers, or an IndexOutOfBoundsException is thrown.
            headers.set(23, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(23));
            headers.set(24, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(24));
        }
        if (reportInput.isShowInternalCalls() || reportInput.getDirection() == 0) {
            columnVisibility.put("24", false);
            headers.set(24, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(24));
        }

        // A "-" header is always hidden; any other column reads its entry by index string, and
        // org.json's get throws when a key such as "7" is missing.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }
        result.setExportTotalSize(counts.getRCount());
        result.setReportTitle(bundle.getString("Detailed_person_call_title"));
        result.setVisibility(visibility);

        // A metadata-only request gets title, visibility and export size, but no totals, rows,
        // headers or charts.
        if (onlyMetaData) {
            return result;
        }
        // Grand totals line up with the columns: index 0 holds the overall label, indexes 1 to 5
        // and 25 are empty strings, and the rest come from the counts object.
        for (int i = 0; i < headers.size(); i++) {
            if (i == 0) {
                grandTotals.add(bundle.getString("Overall_total"));
            } else if (i == 6) {
                grandTotals.add(counts.getCallCount().toString());
            } else if (i == 7) {
                grandTotals.add(counts.getAnsweredCallCount().toString());
            } else if (i == 8) {
                // Ratios are multiplied by 100 before formatting; a ratio of 0.25 becomes
                // Float.toString(25.0), which is "25.0", then is formatted to the requested digits
                // and given a "%" suffix.
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio() * 100),
                        reportInput.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 9) {
                // longValue drops any fractional part before duration formatting, so a sum of 12.9
                // is formatted as 12.
                grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAnswer10CallSum().longValue()), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            } else if (i == 10) {
                grandTotals.add(counts.getMissedCount().toString());
            } else if (i == 11) {
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getMissedCallRatio() * 100),
                        reportInput.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 12) {
                grandTotals.add(counts.getUnansweredCallCount().toString());
            } else if (i == 13) {
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio() * 100),
                        reportInput.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 14) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAverageUnansweredTimeSum().longValue()), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            } else if (i == 15) {
                grandTotals.add(counts.getShortDurationCount().toString());
            } else if (i == 16) {
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getShortDurationRatio() * 100),
                        reportInput.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 17) {
                // Busy and fault totals are added as the strings the counts object holds, with no
                // numeric formatting.
                grandTotals.add(counts.getBusyCount());
            } else if (i == 18) {
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio() * 100),
                        reportInput.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 19) {
                grandTotals.add(counts.getFaultCounts());
            } else if (i == 20) {
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio() * 100),
                        reportInput.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 21) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getDuration(), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            } else if (i == 22) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAvgDuration().longValue()), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            } else if (i == 23) {
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(counts.getCost()),
                        reportInput.getDigitsAfterFloatPoint()));
            } else if (i == 24) {
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(counts.getAvgCost()),
                        reportInput.getDigitsAfterFloatPoint()));
            } else {
                grandTotals.add("");
            }
        }

        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when the request has no top value; with a top limit the field
        // is null.
        result.setGrandTotals(reportInput.getTop() == null ? grandTotals : null);

        // A length of zero returns the totals and counts without querying any rows.
        if (reportInput.getLength() == 0) {
            return result;
        }
        List<DetailedPersonCallEntity> calls = detailedPersonCallRepository.getCallList(reportInput);
        Long sumDuration = 0L;
        float sumCost = 0.0F;
        Long sumCallCount = 0L;
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        for (DetailedPersonCallEntity call : calls) {
            // For directions other than 1, each row's cost and average cost are set to zero before
            // formatting, so the cost columns show zero for those directions.
            if (reportInput.getDirection() != 1) {
                call.setCost("0");
                call.setAvgCost(0.0F);
            }

            sumDuration += call.getDuration();
            // A null cost adds zero instead of failing in Float.parseFloat.
            sumCost += call.getCost() != null ? Float.parseFloat(call.getCost()) : 0.0;
            sumCallCount += call.getCallCount();

            // Cells must be added in exactly the header order; adding or moving a column also
            // needs matching edits to the grand totals, the chart switch, the Excel format map and
            // the fixed visibility indexes 23 and 24.
            ArrayList<String> entity = new ArrayList<>();
            entity.add(call.getName());
            entity.add(call.getExtension());
            entity.add(call.getEmployeeRecordNo());
            entity.add(call.getTitle());
            entity.add(call.getSite());
            entity.add(call.getDepartment());
            entity.add(call.getCallCount().toString());
            entity.add(call.getAnsweredCallCount().toString());
            // Same ratio rule as the grand totals: the ratio times 100, formatted to the requested
            // digits, with "%" appended.
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getAnsweredCallRatio() * 100),
                    reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getAnswer10CallSum().longValue()), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(call.getMissedCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getMissedCallRatio() * 100),
                    reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getUnansweredCallCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getUnansweredCallRatio() * 100),
                    reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getAverageUnansweredTimeSum().longValue()), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(call.getShortDurationCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getShortDurationRatio() * 100),
                    reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getBusyCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getBusyRatio() * 100),
                    reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getFaultCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getFaultRatio() * 100),
                    reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(DateTimeUtility.setDurationOfReports(call.getDuration(), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getAvgDuration().longValue()), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint((call.getCost()), reportInput.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(call.getAvgCost().toString(), reportInput.getDigitsAfterFloatPoint()));
            // Column 25 holds a chart icon link; the chart action below points at this column
            // index.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

            data.add(entity);
            // Each row gets one action entry, at the same list index as its data row, holding the
            // person's name as text and user id as value; a null user id would throw here.
            Map<String, Map<String, String>> actions = new HashMap<>();
            Map<String, String> userInfo = new HashMap<>();
            userInfo.put("text", call.getName());
            userInfo.put("value", call.getUserId().toString());
            actions.put("user", userInfo);
            actionValues.add(actions);
        }

        if (reportInput.getDirection() != 1) {
            counts.setCost(0.0);
            counts.setAvgCost(0.0);
        }

        // The redirect action is always added; the chart action is added only for direction 1 or 2
        // without internal calls, and both share the same per-row values list.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();

        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-list-report-person");
        // The redirect action is tied to logical column 0, the name, as resolved by getOrderColumn
        // for this user and report id.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-personal-list-details", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        if ((reportInput.getDirection().equals(1) || reportInput.getDirection().equals(2))
                && !reportInput.isShowInternalCalls()) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-personal-list-details", 25));
            // Direction 1 targets the outgoing person dashboard, and the only other direction
            // reaching here, 2, targets the incoming one.
            if (reportInput.getDirection() == 1) {
                actionChart.setTarget("dashboard-outgoing-person");
            } else {
                actionChart.setTarget("dashboard-incoming-person");
            }
            actionChart.setValues(actionValues);
            actions.add(actionChart);
        }

        // Charts are built after the rows; if there are no rows or no charts, the chart field
        // becomes an empty list rather than an empty map.
        Map<String, Object> charts = buildCharts(reportInput, user, headers, isExport);
        result.setChart(CollectionUtils.isEmpty(data) || charts.isEmpty() ? new ArrayList<>() : charts);
        result.setReportTitle(bundle.getString("Detailed_person_call_title"));
        result.setData(data);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "call-listing-personal-list-details"));
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("call-listing-personal-list-details");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        result.setNumberOfDigitsAfterFloatPoint(reportInput.getDigitsAfterFloatPoint());
        // The start date carries a " | " suffix so that start and end read as one range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(reportInput.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(reportInput.getDateEnd(), new Locale(user.getLocale())));
        result.setVisibility(visibility);
        return result;

    }

    /**
     * This method build chart datas of person report by given request
     *
     * @param request  CallListReportRequest includes request parameters
     * @param user     User who wants the report
     * @param headers  List of header names of the report
     * @param isExport no charts are built for exports
     * @return Map Includes chart datas
     */
    private Map<String, Object> buildCharts(final CallListReportRequest request, final User user, final ArrayList<String> headers, final boolean isExport) {
        // Returns an empty map unless this is not an export and the user's showGraph value is
        // exactly 1; a null showGraph also gives an empty map.
        BarReportResponse barReportResponse;
        String title;
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        if (!isExport && Objects.nonNull(showGraph) && showGraph == 1) {
            // The sort column picks the bar data source; a count column and its ratio column share
            // one source and use the count column's header as title, and every other index,
            // including 0 to 5, 9, 14 and 25, falls back to the call count data titled by header
            // 6.
            switch (request.getOrderColumnIndex()) {
                case 6:
                    barReportResponse = personBarReportService.getPersonCountData(request, user);
                    title = headers.get(6);
                    break;
                case 7:
                case 8:
                    barReportResponse = personBarReportService.getPersonAnsweredCountData(request, user);
                    title = headers.get(7);
                    break;
                case 10:
                case 11:
                    barReportResponse = personBarReportService.getPersonUnansweredCountData(request, user);
                    title = headers.get(10);
                    break;
                case 12:
                case 13:
                    barReportResponse = personBarReportService.getPersonMissedCountData(request, user);
                    title = headers.get(12);
                    break;
                case 15:
                case 16:
                    barReportResponse = personBarReportService.getPersonShortAnsweredCountData(request, user);
                    title = headers.get(15);
                    break;
                case 17:
                case 18:
                    barReportResponse = personBarReportService.getPersonBusyCountData(request, user);
                    title = headers.get(17);
                    break;
                case 19:
                case 20:
                    barReportResponse = personBarReportService.getPersonFaultCountData(request, user);
                    title = headers.get(19);
                    break;
                case 21:
                case 22:
                    barReportResponse = personBarReportService.getPersonDurationData(request, user);
                    title = headers.get(21);
                    break;
                case 23:
                case 24:
                    barReportResponse = personBarReportService.getPersonCostData(request, user);
                    title = headers.get(23);
                    break;
                default:
                    barReportResponse = personBarReportService.getPersonCountData(request, user);
                    title = headers.get(6);
            }

            // Each bar series becomes a pair of its name, or "-" when the name is null or empty,
            // and its data combined by cleanAndCombineSeriesValues, giving the pie slices.
            for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(reportUtility.cleanAndCombineSeriesValues(entity.getData()));
                chartList.add(chartEntityValues);
            }
            // The pie data is wrapped in a one-element list of CostReportResponse and stored next
            // to the full bar response and the chosen title under fixed map keys.
            ArrayList<CostReportResponse> pieChart = new ArrayList<>();
            pieChart.add(
                    CostReportResponse.builder()
                            .chartData(chartList)
                            .build()
            );

            charts.put("pieChart", pieChart);
            charts.put("barChart", barReportResponse);
            charts.put("report_title", title);
        }
        return charts;
    }

    /**
     * This method is used for getting the format info of the report columns.
     * @param request CallListReportRequest whose duration type decides the duration column formats
     * @return Map<Integer, Integer> Returns key value couple for column format
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Keys are the same column indexes as the data rows; columns 0 to 5 and 25 get no entry.
        Map<Integer, Integer> excelFormat = new HashMap<>();

        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(8, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(11, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(13, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(18, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(20, ExportCellFormatEnums.PERCENTAGE.getValue());

        // The duration columns 9, 14, 21 and 22 follow the duration type that setDurationOfReports
        // used for the cell text: 2 gives FLOAT, 3 gives DURATION_SEC_TO_HH_MM_SS, and any other
        // value or null gives INTEGER.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(9, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(14, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(21, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(22, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(9, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(14, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(21, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(22, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(9, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(14, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(21, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(22, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(9, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(14, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(21, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(22, ExportCellFormatEnums.INTEGER.getValue());
        }

        // The cost columns always get FLOAT, including for directions whose costs were zeroed.
        excelFormat.put(23, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(24, ExportCellFormatEnums.FLOAT.getValue());

        return excelFormat;
    }
}
