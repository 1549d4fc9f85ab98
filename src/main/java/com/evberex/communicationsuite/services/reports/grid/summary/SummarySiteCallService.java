/*
 * Builds the per-site call summary report. getSiteCalls reads the filters, resolves header names
 * and the user's column visibility, and takes a grand-total row from the summary repository. It
 * then fetches the paged site rows and wraps everything in a ReportResponse with drill-down
 * actions. buildCharts adds a pie chart only when rows exist, and getExcelColumnFormat gives cell
 * formats for exporting the same layout. Column positions are shared by index across headers,
 * visibility keys, the total row, data rows, chart choice and export formats, so they must stay
 * aligned.
 */
package com.evberex.communicationsuite.services.reports.grid.summary;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummarySiteCallRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummarySiteCallService;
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

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class SummarySiteCallService implements ISummarySiteCallService {

    /**
     * Collaborators are all supplied through the constructor and never reassigned; the service
     * keeps no per-request state, so each call works only on its own locals and the request
     * object.
     */
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IUpdateCallTablesService updateCallTablesService;
    private ISummarySiteCallRepository summarySiteCallRepository;
    private ISiteBarReportService siteBarReportService;
    private ReportUtility reportUtility;

    @Override
    public ReportResponse getSiteCalls( CallListReportRequest callListReportRequest, User user, boolean export) {
        ArrayList<ArrayList<String>> result = new ArrayList<>();
        ReportResponse reportResponse = new ReportResponse();
        // The user's locale string is used as the language for the "messages" bundle, which
        // supplies header names, the total label and the report title; a missing key makes
        // getString throw.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale( user.getLocale()));
        Boolean hideCallCount = FilterSelector.createWhereClause(callListReportRequest).getHideCallCount();
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.SITE_HEADER_NAMES, bundle, callListReportRequest.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "call-listing-site-list");

        JSONObject columnVisibility;

        // The stored visibility is used only when it has exactly one entry per header; a missing
        // setting or a size mismatch is forced into the catch so the default visibility, sized to
        // the headers, is used instead.
        try{
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "call-listing-site-list");
            if(columnVisibility.length()!=headers.size())
                throw new Exception();
        }catch(Exception e){
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // The daily call-table update runs only for logins whose type is not "vcr".
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(hideCallCount, callListReportRequest, columnVisibility, headers, false, bundle);
        }

        // The total is read before the request's length is adjusted, so the record count and grand
        // totals cover the whole filtered set, not one page.
        CountsOfReports sumEntity = summarySiteCallRepository.getTotal(callListReportRequest);
        Long count = ReportHelper.delegateSizeOfReports(sumEntity.getRCount(), callListReportRequest.getTop());

        // This may change the request's length, which decides both the early return below and what
        // getCallList fetches.
        ReportHelper.setLengthWithTopParameter(callListReportRequest);

        List<SummarySiteCallEntity> summaryCallListEntities;

        ArrayList<Boolean> showColumns = new ArrayList<>();
        ArrayList<String> total = new ArrayList<>();

        // all columns visibility manipulations
        if( callListReportRequest.isShowInternalCalls()){
            columnVisibility.put("1", false );
            headers.set( 1, ContextManager
                    .get()
                    .getLoginType()
                    .equalsIgnoreCase("vcr") ? "-" : headers.get(1));
        }
        // Cost column 4 stays visible only for direction 1 without internal calls; any other
        // direction or internal calls hide it.
        if(callListReportRequest.getDirection() != 1 || callListReportRequest.isShowInternalCalls()){
            columnVisibility.put("4",false);
            headers.set( 4, ContextManager
                    .get()
                    .getLoginType()
                    .equalsIgnoreCase("vcr") ? "-" : headers.get(4));
        }
        // Chart column 5 is hidden for internal calls or direction 0, matching the rule that adds
        // the chart redirect action only for directions 1 and 2.
        if(callListReportRequest.isShowInternalCalls() || callListReportRequest.getDirection() == 0){
            columnVisibility.put("5",false);
            headers.set( 5, ContextManager
                    .get()
                    .getLoginType()
                    .equalsIgnoreCase("vcr") ? "-" : headers.get(5));
        }
        // hideCallCount from the filter overrides any stored visibility for column 1.
        if( hideCallCount )
            columnVisibility.put("1",false);

        // Each index yields one visibility flag and one total cell. Visibility keys are the index
        // as a string, so "0" to "n-1" must all exist in columnVisibility. Totals follow the row
        // layout: label, call count, leg count, formatted duration, cost, then blanks for the
        // remaining columns.
        for (int i = 0; i < headers.size(); i++) {
            if(headers.get(i).equals("-")){
                showColumns.add(false);
            }else{
                showColumns.add(Boolean.parseBoolean(columnVisibility.get(""+i).toString()));
            }
            if(i == 0){
                total.add(bundle.getString("Overall_total"));
            }
            else if(i == 1){
                total.add(sumEntity.getCallCount().toString());
            }
            else if(i == 2){
                total.add(sumEntity.getLegCount().toString());
            }
            else if(i == 3){
                total.add(DateTimeUtility.setDurationOfReports(sumEntity.getDuration(), callListReportRequest.getDurationType(),
                        callListReportRequest.getDigitsAfterFloatPoint()));
            }
            else if(i == 4){
                // Cost goes through Double.toString so it is formatted with the same digit count
                // as the per-row costs.
                total.add(Formatter.formatFloatingPoint(Double.toString(sumEntity.getCost().doubleValue()), callListReportRequest.getDigitsAfterFloatPoint()));
            }
            else{
                total.add("");
            }
        }
        // Filtered and total record counts are the same value because the count already reflects
        // the applied filter and top limit.
        reportResponse.setRecordsFiltered(count);
        reportResponse.setRecordsTotal(count);
        // Grand totals are sent only when no top limit is set; with a limit the response carries
        // null totals.
        reportResponse.setGrandTotals(callListReportRequest.getTop() == null ? total : null);

        // A zero length returns just the counts and totals, with no rows, headers, actions or
        // chart.
        if(callListReportRequest.getLength() == 0){
            return reportResponse;
        }

        summaryCallListEntities = summarySiteCallRepository.getCallList(callListReportRequest);

        Long totalDuration = 0L;
        float totalCost = 0f;
        Long totalCallCount = 0L;

        ArrayList<Map<String, Map<String, String>>> values = new ArrayList<>();

        for(SummarySiteCallEntity record: summaryCallListEntities){
            totalDuration += record.getDuration();
            totalCost += record.getCost() != null ? Float.parseFloat(record.getCost()) : 0;
            totalCallCount += record.getCallCount();
            // Row cells follow the header order: site name, call count, leg count, duration, cost,
            // and a pie-chart icon that the chart redirect action below attaches to.
            ArrayList<String> siteDetailEntity = new ArrayList<>();
            siteDetailEntity.add(record.getName());
            siteDetailEntity.add(record.getCallCount().toString());
            siteDetailEntity.add(record.getLegCount().toString());
            siteDetailEntity.add(DateTimeUtility.setDurationOfReports(record.getDuration(), callListReportRequest.getDurationType(),
                    callListReportRequest.getDigitsAfterFloatPoint()));
            siteDetailEntity.add(Formatter.formatFloatingPoint(record.getCost(), callListReportRequest.getDigitsAfterFloatPoint()));
            siteDetailEntity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            result.add(siteDetailEntity);
            // values is kept parallel to result, one entry per row, mapping "site" to the site
            // name as text and its id as value so an action can resolve the clicked row's site.
            Map<String, Map<String, String>> action = new HashMap<>();
            Map<String, String> valueDetails = new HashMap<>();
            valueDetails.put("text", record.getName());
            valueDetails.put("value", record.getSiteId().toString());
            action.put("site", valueDetails);
            values.add(action);

        }

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        ActionRouteDetail actionRouteDetail2 = new ActionRouteDetail();
        actionRouteDetail.setAction("redirect");
        actionRouteDetail.setTarget("call-list-report-site");
        // The redirect action's column is where column 0 currently sits in the user's column
        // order, so clicking the site name still works after columns are reordered.
        actionRouteDetail.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-site-list", 0));
        actionRouteDetail.setValues(values);
        actions.add(actionRouteDetail);
        // The chart redirect is offered only for outgoing (1) or incoming (2) traffic without
        // internal calls. Direction 1 targets the outgoing-person dashboard and direction 2 the
        // incoming one; it points at column 5, located through the user's order.
        if ((callListReportRequest.getDirection().equals(1) || callListReportRequest.getDirection().equals(2)) && !callListReportRequest.isShowInternalCalls()) {
            actionRouteDetail2.setAction("redirect-chart");
            actionRouteDetail2.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-site-list", 5));
            if (callListReportRequest.getDirection() == 1)
                actionRouteDetail2.setTarget("dashboard-outgoing-person");
            else
                actionRouteDetail2.setTarget("dashboard-incoming-person");
            actionRouteDetail2.setValues(values);
            actions.add(actionRouteDetail2);
        }


        // An empty page gets an empty chart list and skips the bar-data queries in buildCharts.
        if (CollectionUtils.isEmpty(result))
            reportResponse.setChart(new ArrayList<>());
        else{
            reportResponse.setChart(buildCharts(callListReportRequest, user, headers, export));
        }
        reportResponse.setReportTitle(bundle.getString("Summary_site_call_title"));

        reportResponse.setData(result);
        // Headers, like the visibility and order lookups, are keyed by "call-listing-site-list",
        // so settings saved under that id apply here.
        reportResponse.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers , user, "call-listing-site-list"));
        reportResponse.setActions(actions);
        reportResponse.setDraw(0);
        reportResponse.setReportId("call-listing-site-list");
        // One fixed column on each side pins the site name on the left and the chart icon on the
        // right.
        reportResponse.setFixedColumnsLeft(1);
        reportResponse.setFixedColumnsRight(1);
        reportResponse.setNumberOfDigitsAfterFloatPoint(callListReportRequest.getDigitsAfterFloatPoint());
        // The start date carries a trailing " | " separator; the end date has none.
        reportResponse.setStartDate(ReportHelper.
                getLocalizedDateTime(callListReportRequest.getDateStart(), new Locale(user.getLocale())) + " | ");
        reportResponse.setEndDate(ReportHelper.
                getLocalizedDateTime(callListReportRequest.getDateEnd(), new Locale(user.getLocale())));
        reportResponse.setVisibility(showColumns);


        return reportResponse;
    }

    /**
     * Returns an empty map for exports or when the user's showGraph is not 1. Otherwise the bar
     * series for the current sort column become pie slices under "pieChart", with that column's
     * header as "report_title".
     */
    private Map<String, Object> buildCharts(CallListReportRequest callListReportRequest , User user, ArrayList<String> headers , boolean export) {
        Map<String , Object> reportCharts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        if (!export && Objects.nonNull(showGraph) && showGraph == 1) {
            String graphHeader;
            BarReportResponse siteData;
            // The sort column picks the metric: 3 is duration, 4 is cost and 1 is call count. Any
            // other index, for example 0 when sorting by site name, falls back to the site count
            // data titled with column 2's header.
            switch (callListReportRequest.getOrderColumnIndex()){
                case 3 -> {
                    siteData = siteBarReportService.getSiteDurationData(callListReportRequest, user);
                    graphHeader = headers.get(3);
                }
                case 4 -> {
                    siteData = siteBarReportService.getSiteCostData(callListReportRequest, user);
                    graphHeader = headers.get(4);
                }
                case 1 -> {
                    siteData = siteBarReportService.getSiteCallCountData(callListReportRequest, user);
                    graphHeader = headers.get(1);
                }
                default -> {
                    siteData = siteBarReportService.getSiteCountData(callListReportRequest, user);
                    graphHeader = headers.get(2);
                }
            }
            for(BarChartSeriesEntity seriesEntity : siteData.getSeries()){
                ArrayList<Object> entityData = new ArrayList<>();
                // Each slice is a two-element list of the series name, or "-" when it is null or
                // empty, and its combined data values.
                entityData.add(StringUtils.hasLength(seriesEntity.getName()) ? seriesEntity.getName() : "-");
                entityData.add(reportUtility.cleanAndCombineSeriesValues(seriesEntity.getData()));
                chartList.add(entityData);
            }
            reportCharts.put("pieChart",  Collections.singletonList(CostReportResponse.
                    builder().chartData(chartList).build()));
            reportCharts.put("report_title", graphHeader);
        }
        return reportCharts;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        Map<Integer, Integer> format = new HashMap<>();
        format.put(1, ExportCellFormatEnums.INTEGER.getValue());
        format.put(2, ExportCellFormatEnums.INTEGER.getValue());
        // Duration column 3 depends on the duration type: 2 gives a float, 3 converts seconds to
        // HH:MM:SS, and any other value or null gives an integer.
        if(Objects.nonNull(request.getDurationType())){
            if(request.getDurationType().equals(2))
                format.put(3, ExportCellFormatEnums.FLOAT.getValue());
            else if(request.getDurationType().equals(3))
                format.put(3,ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                format.put(3,ExportCellFormatEnums.INTEGER.getValue());
        }else
            format.put(3,ExportCellFormatEnums.INTEGER.getValue());
        format.put(4,ExportCellFormatEnums.FLOAT.getValue());
        return format;
    }

    /**
     * Constructor injection wires all six collaborators; none are null-checked here.
     */
    public SummarySiteCallService(final HeaderUtility headerUtility, final IReportOptionsService reportOptionsService,
                                  final IUpdateCallTablesService updateCallTablesService, final ISummarySiteCallRepository
                                          summarySiteCallRepository, final ISiteBarReportService siteBarReportService, final ReportUtility reportUtility) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.updateCallTablesService = updateCallTablesService;
        this.summarySiteCallRepository = summarySiteCallRepository;
        this.siteBarReportService = siteBarReportService;
        this.reportUtility = reportUtility;
    }
}
