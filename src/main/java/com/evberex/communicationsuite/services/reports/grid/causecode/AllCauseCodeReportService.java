/*
 * Builds the "all cause code" grid report, in which each cause code row carries incoming,
 * outgoing, internal and total leg counts, each followed by its percentage of a baseline total.
 * getAllCalls resolves the headers and per-user column visibility, may trigger a call-table
 * update, queries totals, fetches the rows and then adds charts and a redirect action to the
 * call-details report. The private visited helper drops repeated cause codes using a list shared
 * across the row loop. getExcelColumnFormat gives export cell types that follow the same
 * nine-column row layout.
 */
package com.evberex.communicationsuite.services.reports.grid.causecode;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.AllCauseCodeReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IAllCauseCodeReportBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.IAllCauseCodeReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IAllCauseCodeReportBarService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode.IAllCauseCodeReportService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CauseCodeReportUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AllCauseCodeReportService implements IAllCauseCodeReportService {

    /**
     * Collaborators are set once by the constructor at the end of the class and are never
     * reassigned afterwards.
     */
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IAllCauseCodeReportRepository allRepository;
    private CauseCodeReportUtility causeCodeReportUtility;
    private IUpdateCallTablesService updateCallTablesService;
    private IAllCauseCodeReportBarService allCauseCodeReportBarService;
    private IAllCauseCodeReportBarRepository allCauseCodeReportBarRepository;

    /**
     * Builds the complete report response. A zero request length stops early with only grand
     * totals and record counts; otherwise rows, visibility, charts, actions and date labels are
     * filled in as well.
     */
    @Override
    public ReportResponse getAllCalls(final CallListReportRequest request, final User user, final boolean isExport) {

        ReportResponse result = new ReportResponse();
        ArrayList<Object> causeCodes = new ArrayList<>();
        // Header names and labels such as "Overall_total" and "Unknown" come from this
        // locale-specific bundle, so each of those keys must exist in it.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CAUSE_CODE_ALL_HEADERS, bundle,
                request.getDurationType());

        // The header list is final after this call; its size decides how many visibility flags are
        // needed and is used by the visibility check below.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "grid-cause-code-list-All");

        JSONObject columnVisibility;

        // A stored visibility object is kept only when it has exactly one entry per header. A size
        // mismatch is forced into the catch, so for example 8 saved flags against 9 headers
        // rebuild the defaults for 9.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "grid-cause-code-list-All");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // The defaults are rebuilt for the current header count, and every header containing
            // "%" is then switched off, so percentage columns start hidden.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%")) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }
        // VCR Login type
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            //Updating call tables
            updateCallTablesService.runCallTableUpdateDaily(true,request,columnVisibility,headers,false,bundle);
        }

        // Baseline Calculation for All Data
        Map<String, Long> overallTotal = new HashMap<>();
        // The map is seeded with zeros because getTotal receives it before any real baseline is
        // known.
        overallTotal.put("incomingLegs", 0L);
        overallTotal.put("outgoingLegs", 0L);
        overallTotal.put("internalLegs", 0L);
        overallTotal.put("sumLegs", 0L);
        // counts holds the totals for the request as sent; it feeds the grand-total counts and the
        // record count.
        CountsOfReports counts = allRepository.getTotal(request, overallTotal);
        // When this returns a non-null request, its totals replace the seeded baseline; otherwise
        // the baseline is the same as counts, which puts every grand-total percentage at 100%
        // unless the base is zero.
        CallListReportRequest reportRequest = causeCodeReportUtility.removeSelectedFilters(request);


        // The four baseline keys are the denominators for the grand-total percentages below, and
        // the same map is passed to getCallList.
        if (Objects.nonNull(reportRequest)) {
            CountsOfReports countsOfReports = allRepository.getTotal(reportRequest, overallTotal);
            overallTotal.put("incomingLegs", countsOfReports.getIncomingCallCount());
            overallTotal.put("internalLegs", countsOfReports.getStarterIntervalCallCount());
            overallTotal.put("outgoingLegs", countsOfReports.getOutgoingCallCount());
            overallTotal.put("sumLegs", countsOfReports.getTotalCount());
        } else {
            overallTotal.put("incomingLegs", counts.getIncomingCallCount());
            overallTotal.put("internalLegs", counts.getStarterIntervalCallCount());
            overallTotal.put("outgoingLegs", counts.getOutgoingCallCount());
            overallTotal.put("sumLegs", counts.getTotalCount());

        }
        // The record count comes from the raw count combined with the request's top value and is
        // reported as both filtered and total records.
        Long count = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // The length check and getCallList below both read the request after this call, so this
        // call has to stay before them.
        ReportHelper.setLengthWithTopParameter(request);
        // Grand-total row layout: a label, then a count and a percentage for incoming, outgoing,
        // internal and total. Each percentage is the count divided by its baseline, times 100. For
        // example, 25 of 200 incoming gives 12.5, formatted to the requested digits, plus "%". A
        // zero baseline yields a plain "0" and avoids dividing by zero.
        ArrayList<String> grandTotals = new ArrayList<String>(Arrays.asList(bundle.getString("Overall_total"),
                counts.getIncomingCallCount().toString(),
                (( overallTotal.get("incomingLegs")) == 0) ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf( ((double) counts.getIncomingCallCount() / ( overallTotal.get("incomingLegs"))) * 100), request.getDigitsAfterFloatPoint()) + "%",
                counts.getOutgoingCallCount().toString(),
                (( overallTotal.get("outgoingLegs")) == 0) ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf( ((double) counts.getOutgoingCallCount() / ( overallTotal.get("outgoingLegs"))) * 100), request.getDigitsAfterFloatPoint()) + "%",
                counts.getStarterIntervalCallCount().toString(),
                (( overallTotal.get("internalLegs")) == 0) ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf( ((double) counts.getStarterIntervalCallCount() / ( overallTotal.get("internalLegs"))) * 100), request.getDigitsAfterFloatPoint()) + "%",
                counts.getTotalCount().toString(),
                (( overallTotal.get("sumLegs")) == 0) ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf( ((double) counts.getTotalCount() / ( overallTotal.get("sumLegs"))) * 100), request.getDigitsAfterFloatPoint()) + "%"));

        // Grand totals are returned only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);

        // A zero length skips rows, charts, headers and actions entirely.
        if (request.getLength() == 0) {
            return result;
        }

        // Rows come back already carrying ratios; the loop below only formats them.
        final List<AllCauseCodeReportEntity> causeCodeAllCallEntities = allRepository.getCallList(request, overallTotal);

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ArrayList<Object> rowDetail = new ArrayList<>();
        ArrayList<String> entity;
        // Each row becomes nine strings matching the header order, and only the first occurrence
        // of a formatted cause code is kept.
        for (AllCauseCodeReportEntity causeCodeReportEntity : causeCodeAllCallEntities) {
            entity = new ArrayList<>();
            if (!visited(causeCodeReportEntity.getCauseCodeWithFormat(), causeCodes)) {
                // The literal "Unknown" is replaced by its translation; every other cause code is
                // shown as formatted.
                entity.add(("Unknown".equals(causeCodeReportEntity.getCauseCodeWithFormat())) ? bundle.getString("Unknown") : causeCodeReportEntity.getCauseCodeWithFormat().toString());
                // A null count is shown as "0". Each ratio is a fraction multiplied by 100, so
                // 0.125 is shown as 12.5%.
                entity.add(Objects.nonNull(causeCodeReportEntity.getIncomingTotalLegs()) ? causeCodeReportEntity.getIncomingTotalLegs().toString() : "0");
                entity.add(Formatter.formatFloatingPointPercentage(String.valueOf(causeCodeReportEntity.getIncomingTotalLegsRatio().doubleValue() * 100), request.getDigitsAfterFloatPoint()) + "%");
                entity.add(Objects.nonNull(causeCodeReportEntity.getOutgoingTotalLegs()) ? causeCodeReportEntity.getOutgoingTotalLegs().toString() : "0");
                entity.add(Formatter.formatFloatingPointPercentage(String.valueOf(causeCodeReportEntity.getOutgoingTotalLegsRatio().doubleValue() * 100), request.getDigitsAfterFloatPoint()) + "%");
                entity.add(Objects.nonNull(causeCodeReportEntity.getInternalTotalLegs()) ? causeCodeReportEntity.getInternalTotalLegs().toString() : "0");
                entity.add(Formatter.formatFloatingPointPercentage(String.valueOf(causeCodeReportEntity.getInternalTotalLegsRatio().doubleValue() * 100), request.getDigitsAfterFloatPoint()) + "%");
                entity.add(Objects.nonNull(causeCodeReportEntity.getTotalLegs()) ? causeCodeReportEntity.getTotalLegs().toString() : "0");
                entity.add(Formatter.formatFloatingPointPercentage(String.valueOf(causeCodeReportEntity.getTotalLegsRatio().doubleValue() * 100), request.getDigitsAfterFloatPoint()) + "%");
                data.add(entity);

                // Each action value has the form {cause_code: {except: "0", cause_code: [{text,
                // value}]}}, with the displayed code as the text and its ID as the value.
                List<Object> list = new ArrayList<>();
                Map<String, Object> cCodeMap = new HashMap<>();
                Map<String, String> cCode = new HashMap<>();
                cCode.put("text", causeCodeReportEntity.getCauseCodeWithFormat().toString());
                cCode.put("value", String.valueOf(causeCodeReportEntity.getCauseCodeID()));
                list.add(cCode);

                Map<String, Object> causeCode = new HashMap<>();
                causeCode.put("except", "0");
                causeCode.put("cause_code", list);
                cCodeMap.put("cause_code", causeCode);

                // A null placeholder is added for rows without an ID, so actionValues stays
                // index-aligned with data.
                actionValues.add((Objects.nonNull(causeCodeReportEntity.getCauseCodeID())) ? cCodeMap : null);
            }
        }

        // Visibility has one flag per header: "-" headers are always hidden, and the others read
        // the flag stored under the header's index as a string key.
        ArrayList<Boolean> visibility = new ArrayList<>();

        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {

                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }

        }

        //Init Charts
        Map<String, Object> charts = new HashMap<>();
        // Charts are built only for on-screen views and only when the user's graph setting equals
        // 1.
        if (!isExport && (Objects.nonNull(user.getShowGraph()) && user.getShowGraph() == 1)){
            // Ordering by column 0 requests bar data with mode 0 and the generic title; any other
            // order column uses mode 1.
            if (request.getOrderColumnIndex() == 0) {
                charts.put("report_title", bundle.getString("Cause_Code_Report_Title_By_All"));
                BarReportResponse barChart = allCauseCodeReportBarService.getCauseCodeTotalData(request, user, 0);
                charts.put("barChart", barChart);

                Map<String, Object> reportListServerPieChart = allCauseCodeReportBarService.getPieChart(request, barChart, bundle, 1);
                List<Object> pieChartList = new ArrayList<>();
                pieChartList.add(reportListServerPieChart);
                charts.put("pieChart", pieChartList);

            } else {
                // Order columns come in pairs of count and percentage, so 1–2 map to incoming, 3–4
                // to outgoing, 5–6 to internal and 7–8 to total; any other index falls back to the
                // generic title.
                Integer rowNo = request.getOrderColumnIndex();
                if (rowNo == 0) {
                    charts.put("report_title", bundle.getString("CauseCode"));
                }else if (rowNo == 1 || rowNo == 2) {
                    charts.put("report_title", bundle.getString("CauseCode_Incoming_Calls"));
                }else if (rowNo == 3 || rowNo == 4) {
                    charts.put("report_title", bundle.getString("CauseCode_Outgoing_Calls"));
                }else if (rowNo == 5 || rowNo == 6) {
                    charts.put("report_title", bundle.getString("CauseCode_Interval_Calls"));
                }else if (rowNo == 7 || rowNo == 8) {
                    charts.put("report_title", bundle.getString("Total"));
                }else {
                    charts.put("report_title", bundle.getString("Cause_Code_Report_Title_By_All"));
                }
                // The pie chart is derived from the bar response just fetched, so the bar call
                // must come first.
                BarReportResponse barChart = allCauseCodeReportBarService.getCauseCodeTotalData(request, user, 1);
                charts.put("barChart", barChart);

                Map<String, Object> reportListServerPieChart = allCauseCodeReportBarService.getPieChart(request, barChart, bundle, 1);
                List<Object> pieChartList = new ArrayList<>();
                pieChartList.add(reportListServerPieChart);
                charts.put("pieChart", pieChartList);

            }
        }

        //Add Chart Data Here
        result.setChart(!CollectionUtils.isEmpty(data) && !charts.isEmpty() ? charts : new ArrayList<>());

        // A single redirect action opens the call-details report. Its values list is aligned with
        // the data rows, and the target column comes from the user's report options with 0 as the
        // fallback.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-details-report-all");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "grid-cause-code-list-All", 0));

        routeDetail.setValues(actionValues);

        actions.add(routeDetail);

        // The report ID matches the key used for the header defaults, the column visibility and
        // the action column lookups. One fixed left column keeps the cause code visible.
        result.setReportTitle("Cause_Code_All_call");
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("grid-cause-code-list-All");
        result.setFixedColumnsLeft(1);
        result.setVisibility(visibility);
        if((Objects.nonNull(request.getRow())  && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(rowDetail.size() > 0 ? rowDetail : null);
        }

        // The trailing " | " separates the start date from the end date when the two labels are
        // shown together.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    /**
     * Returns true if period is already in periods and otherwise appends it and returns false, so
     * a first call with an empty list just records the value. Matching uses equals with a linear
     * scan, so the cost grows with the number of distinct codes.
     */
    private Boolean visited(final Object period, final ArrayList<Object> periods) {
        boolean b = false;
        if (periods.isEmpty()) {
            periods.add(period);
            return false;
        }

        for (Object p : periods) {
            if (period.equals(p)) {
                b = true;
                break;
            }
        }

        if (!b) {
            periods.add(period);
        }
        return b;

    }

    /**
     * Export formats are keyed by column index. Column 0 holds the cause code and has no entry;
     * odd columns 1, 3, 5 and 7 are integer counts and even columns 2, 4, 6 and 8 are percentages,
     * matching the row layout in getAllCalls. The request is not read.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();

        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(6, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(8, ExportCellFormatEnums.PERCENTAGE.getValue());

        return excelFormat;
    }

    /**
     * Constructor injection sets every collaborator field in one call.
     */
    public AllCauseCodeReportService(final HeaderUtility headerUtility, final IReportOptionsService reportOptionsService, final IAllCauseCodeReportRepository allRepository, final CauseCodeReportUtility causeCodeReportUtility, final IUpdateCallTablesService updateCallTablesService, final IAllCauseCodeReportBarService allCauseCodeReportBarService, final IAllCauseCodeReportBarRepository allCauseCodeReportBarRepository){
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.allRepository = allRepository;
        this.causeCodeReportUtility = causeCodeReportUtility;
        this.updateCallTablesService = updateCallTablesService;
        this.allCauseCodeReportBarService = allCauseCodeReportBarService;
        this.allCauseCodeReportBarRepository = allCauseCodeReportBarRepository;
    }
}
