/*
 * Builds a per-site call-listing grid and its Excel cell formats. getSiteCalls resolves the
 * localized headers and column visibility, then adjusts visibility from the request's
 * internal-call, direction and hide-call-count options. It stores the busy cause codes on the
 * request and reads totals and then a page of site rows from the repository. It formats both into
 * display strings and attaches drill-down actions and optional charts from buildCharts, which uses
 * getPersonnelPieChart for the personnel columns. Every step addresses columns by fixed indices 0
 * to 23, so headers, visibility, totals, row cells, the chart switch and the Excel map must be
 * kept in step whenever a column is added or moved.
 */
package com.evberex.communicationsuite.services.reports.grid.detailed;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedSiteCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedSiteCallRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedSiteCallService;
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

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * <p>DetailedSiteCallService Helper service for data listing service </p>
 */
@Service
@AllArgsConstructor
public class DetailedSiteCallService implements IDetailedSiteCallService {

    /**
     * Collaborators are filled by the Lombok all-args constructor, which Spring uses for
     * constructor injection; the static PKEY is not part of that constructor.
     */
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IUpdateCallTablesService updateCallTablesService;
    private IDetailedSiteCallRepository detailedSiteCallRepository;
    private IPropertiesService propertiesService;
    private ISiteBarReportService siteBarReportService;
    /**
     * Property key whose values are joined into the busy-code list stored on each request before
     * the repository queries run.
     */
    private static final String PKEY = "BusyCauseCodes";
    private ReportUtility reportUtility;

    // region interface implementation

    /**
     * <p>Builds the site based call list grid</p>
     *
     * @param reportInput request object to fill the grid
     * @param user        user object who is using the service
     * @param isExport    whether the report is exported or not
     * @return the grid response of the data
     * @see IDetailedSiteCallService#getSiteCalls(CallListReportRequest, User, boolean)
     */
    @Override
    public ReportResponse getSiteCalls(CallListReportRequest reportInput, User user, boolean isExport) {
        // One inner list per site row, holding display strings in header order, from the name at
        // index 0 to the chart link at 23.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ReportResponse result = new ReportResponse();
        // Message bundle for the user's locale; it supplies header texts, the totals label, the
        // report title and the labels used to pick default-hidden columns.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The where-clause object is built here only to read the hide-call-count flag, which later
        // forces column 1 hidden and is passed to the call-table update.
        Boolean isCallCountHide = FilterSelector.createWhereClause(reportInput).getHideCallCount();

        // Header names depend on durationType, so the duration column labels can vary with the
        // chosen unit.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.DETAILED_SITE_HEADER_NAMES, bundle, reportInput.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "call-listing-site-list-details");

        JSONObject columnVisibility;
        try {
            // A saved visibility layout is kept only if it has exactly one entry per header. On a
            // size mismatch the thrown exception routes control into the default branch, so a
            // layout saved before the column set changed is discarded rather than misapplied.
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "call-listing-site-list-details");
            if(columnVisibility.length() != headers.size()){throw new Exception();}
        } catch (Exception e) {
            // Default visibility starts from one entry per header; the loop then hides the
            // secondary columns.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {

                // Matching is by substring: any header containing "%" or containing one of these
                // localized labels starts hidden, so a new header whose text includes such a label
                // would be hidden by default as well.
                if (headers.get(i).contains("%")
                        || headers.get(i).contains(bundle.getString("Busy_count"))
                        || headers.get(i).contains(bundle.getString("Fault_counts"))
                        || headers.get(i).contains(bundle.getString("Short_duration_count"))
                        || headers.get(i).contains(bundle.getString("User_unanswered_call_count"))
                        || headers.get(i).contains(bundle.getString("Unique_personnel_count"))
                        || headers.get(i).contains(bundle.getString("Avg_duration_personnel"))) {

                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        //If internal calls shown then makes invisible the first column.
        if (reportInput.isShowInternalCalls()) {
            // With internal calls shown, column 1 is hidden. For login type "vcr" its header also
            // becomes "-", and the visibility loop below treats any "-" header as hidden no matter
            // what columnVisibility says.
            columnVisibility.put("1", false);
            headers.set(1, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(1));
        }

        //Unless only outgoing calls are shown, hide the cost columns
        if (reportInput.getDirection() != 1 || reportInput.isShowInternalCalls()) {
            // Indices 21 and 22 are the cost and average cost columns, matching the totals and row
            // cells built below.
            columnVisibility.put("21", false);
            columnVisibility.put("22", false);
            headers.set(21, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(21));
            headers.set(22, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(22));
        }
        // If internal calls are shown or direction is 0, hide the chart link column
        if (reportInput.isShowInternalCalls() || reportInput.getDirection() == 0) {
            // Index 23 is the chart-link column that holds the pie icon in each row and is the
            // target of the redirect-chart action.
            columnVisibility.put("23", false);
            headers.set(23, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(23));

        }

        if (isCallCountHide) {
            // Applied after the internal-call rule, so either condition alone is enough to hide
            // column 1.
            columnVisibility.put("1", false);
        }

        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            // Runs for every login type except "vcr". It is handed the same visibility object and
            // header list that the rest of this method reads.
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, reportInput, columnVisibility, headers, false, bundle);
        }

        // Values ["17","21"] would give "17,21". An empty result joins to "" and is replaced by
        // "-1", so the stored string is never empty.
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));
        if (StringUtils.isEmpty(busyArray)) busyArray = "-1";
        reportInput.setBusyArrayStr(busyArray);

        // Personnel data counts as hidden only when columns 19 and 20 are both explicitly false.
        // The same flag is passed to both repository queries so the totals and the rows are read
        // under the same condition.
        boolean isUniquePersonnelHidden = Boolean.FALSE.equals(columnVisibility.get("19")) && Boolean.FALSE.equals(columnVisibility.get("20"));
        CountsOfReports counts = detailedSiteCallRepository.getTotal(reportInput, isUniquePersonnelHidden);

        // The record count comes from the repository row count and the request's top value. It is
        // reported as both the total and the filtered count.
        Long count = ReportHelper.delegateSizeOfReports(counts.getRCount(), reportInput.getTop());
        // Adjusts the request length using the top parameter before the page query; a resulting
        // length of 0 ends the method early further down.
        ReportHelper.setLengthWithTopParameter(reportInput);

        ArrayList<Boolean> visibility = new ArrayList<>();
        ArrayList<String> grandTotals = new ArrayList<>();

        // One pass fills visibility and grandTotals in parallel with headers, so index i in each
        // list refers to the same column.
        for (int i = 0; i < headers.size(); i++) {

            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                // Looks up the visibility entry by the column index as a string key and parses its
                // text form as a boolean.
                visibility.add(Boolean.parseBoolean((columnVisibility.get("" + i)).toString()));
            }

            if (i == 0) {
                grandTotals.add(bundle.getString("Overall_total"));
            } else if (i == 1) {
                grandTotals.add(counts.getCallCount().toString());
            } else if (i == 2) {
                grandTotals.add(counts.getLegCount().toString());
            } else if (i == 3) {
                grandTotals.add(counts.getAnsweredCallCount().toString());
            } else if (i == 4) {
                // Ratios arrive as fractions and are scaled to percent before formatting. For
                // example 0.25 becomes "25.0", is rounded to the requested digits and gets a
                // trailing "%".
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio() * 100), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 5) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getAnswer10CallSum().longValue(), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            } else if (i == 6) {
                grandTotals.add(counts.getMissedCount().toString());
            } else if (i == 7) {
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getMissedCallRatio() * 100), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 8) {
                grandTotals.add(counts.getUnansweredCallCount().toString());
            } else if (i == 9) {
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio() * 100), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 10) {
                // The average unanswered time goes through the percentage formatter for rounding
                // only; it is neither scaled by 100 nor given a "%" sign.
                grandTotals.add(Formatter.formatFloatingPointPercentage(Double.toString(counts.getAverageUnansweredTimeSum()), reportInput.getDigitsAfterFloatPoint()));
            } else if (i == 11) {
                grandTotals.add(counts.getShortDurationCount().toString());
            } else if (i == 12) {
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getShortDurationRatio() * 100), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 13) {
                // Busy and fault totals are added as returned by the totals object, with no
                // conversion or formatting.
                grandTotals.add(counts.getBusyCount());
            } else if (i == 14) {
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio() * 100), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 15) {
                grandTotals.add(counts.getFaultCounts());
            } else if (i == 16) {
                grandTotals.add(Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio() * 100), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 17) {
                // Durations are rendered by DateTimeUtility according to durationType and the
                // digit setting, as are the per-row durations below.
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getDuration(), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            } else if (i == 18) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getAvgDuration().longValue(), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            } else if (i == 19) {
                grandTotals.add(counts.getUniquePersonnelCount().toString());
            } else if (i == 20) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getAvgDurationPersonnel().longValue(), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            } else if (i == 21) {
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString((counts.getCost())), reportInput.getDigitsAfterFloatPoint()));
            } else if (i == 22) {
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(counts.getAvgCost()), reportInput.getDigitsAfterFloatPoint()));
            } else {
                // Any index past 22, such as the chart column 23, gets an empty total so the list
                // stays as long as headers.
                grandTotals.add("");
            }
        }

        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top limit is set; with a top value the field is null.
        result.setGrandTotals((reportInput.getTop() == null ? grandTotals : null));

        if (reportInput.getLength() == 0) {
            // A zero length returns only the record counts and totals, before data, headers,
            // actions, charts and visibility are set.
            return result;
        }

        // Fetches the site rows for the page, using the same personnel flag as the totals query.
        List<DetailedSiteCallEntity> calls = detailedSiteCallRepository.getCallList(reportInput, isUniquePersonnelHidden);

        // ACTIONS ARE BUILT HERE
        Long sumDuration = 0L;
        float sumCost = 0L;
        Long sumCallCount = 0L;
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        for (DetailedSiteCallEntity call : calls) {
            // For any direction other than 1, each row's cost fields are set to zero before
            // formatting, so columns 21 and 22 show zero values.
            if (reportInput.getDirection() != 1) {
                call.setCost("0");
                call.setAvgCost(0.0F);
            }
            sumDuration += call.getDuration();
            sumCost += call.getCost() != null ? Float.parseFloat(call.getCost()) : 0.;
            sumCallCount += call.getCallCount();
            // Cells must be appended in exact header order, because the front end and the Excel
            // format map address them by position.
            ArrayList<String> entity = new ArrayList<>();
            entity.add(call.getName());
            entity.add(call.getCallCount().toString());
            entity.add(call.getLegCount().toString());
            entity.add(call.getAnsweredCallCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getAnsweredCallRatio() * 100), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(DateTimeUtility.setDurationOfReports(call.getAnswer10CallSum().longValue(), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(call.getMissedCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getMissedCallRatio() * 100), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getUnansweredCallCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getUnansweredCallRatio() * 100), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(Formatter.formatFloatingPointPercentage(Double.toString(call.getAverageUnansweredTimeSum()), reportInput.getDigitsAfterFloatPoint()));
            entity.add(call.getShortDurationCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getShortDurationRatio() * 100), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getBusyCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getBusyRatio() * 100), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getFaultCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getFaultRatio() * 100), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(DateTimeUtility.setDurationOfReports(call.getDuration(), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(DateTimeUtility.setDurationOfReports(call.getAvgDuration().longValue(), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(call.getUniquePersonnelCount().toString());
            entity.add(DateTimeUtility.setDurationOfReports(call.getAvgDurationPersonnel().longValue(), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(call.getCost(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(call.getAvgCost().toString(), reportInput.getDigitsAfterFloatPoint()));
            // Static pie icon for column 23; the redirect-chart action bound to that column
            // supplies the behaviour.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            data.add(entity);

            // One action map per row, in the same order as data. Its "site" entry carries the site
            // name as text and the site id as value for the drill-down actions.
            Map<String, Map<String, String>> actions = new HashMap<>();
            Map<String, String> site = new HashMap<>();
            site.put("text", call.getName());
            site.put("value", call.getSiteId().toString());
            actions.put("site", site);
            actionValues.add(actions);
        }
        if (reportInput.getDirection() != 1) {
            counts.setCost(0.);
            counts.setAvgCost(0.);
        }

        // The redirect action opens the per-site call list; its column is the user's ordered
        // position of logical column 0, the site name.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-list-report-site");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-site-list-details", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);
        // A chart action is added only for direction 1 or 2 without internal calls, targeting the
        // outgoing dashboard for 1 and the incoming one for 2; both actions share the same per-row
        // values.
        if ((reportInput.getDirection().equals(1) || reportInput.getDirection().equals(2)) && !reportInput.isShowInternalCalls()) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-site-list-details", 23));
            if (reportInput.getDirection() == 1)
                actionChart.setTarget("dashboard-outgoing-person");
            else actionChart.setTarget("dashboard-incoming-person");
            actionChart.setValues(actionValues);
            actions.add(actionChart);
        }
        // Charts are omitted, as an empty list, when the page has no rows or buildCharts produced
        // nothing, for example during export or when the user's graph setting is off.
        Map<String, Object> charts = buildCharts(reportInput, user, headers, isExport);
        result.setChart(CollectionUtils.isEmpty(data) || charts.isEmpty() ? new ArrayList<>() : charts);
        result.setReportTitle(bundle.getString("Detailed_site_call_title"));
        result.setData(data);
        // Headers are reordered into the user's saved column order for the report id.
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "call-listing-site-list-details"));
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("call-listing-site-list-details");
        // Keeps the site name column fixed on the left and the chart link column fixed on the
        // right.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        result.setNumberOfDigitsAfterFloatPoint(reportInput.getDigitsAfterFloatPoint());
        // The " | " suffix lets the front end show the start and end dates as a single range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(reportInput.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(reportInput.getDateEnd(), new Locale(user.getLocale())));
        result.setVisibility(visibility);
        return result;
    }

    /**
     * <p>builds the call list-site-based charts</p>
     *
     * @param request  request object to fill the chart
     * @param user     user object who is using the service
     * @param headers  grid headers.
     * @param isExport : whether the report is exported or not
     * @return built chart objects
     */
    private Map<String, Object> buildCharts(CallListReportRequest request, User user, ArrayList<String> headers, boolean isExport) {
        // An empty map is returned unless the call is not an export and the user's showGraph is
        // exactly 1; a null setting counts as off.
        Map<String, Object> charts = new HashMap<>();
        BarReportResponse barReportResponse;
        ArrayList<Object> chartList = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        if (!isExport && Objects.nonNull(showGraph) && showGraph == 1) {
            String title;
            // The sort column picks the bar data source. A ratio column shares the source of the
            // count column before it (index 4 uses the answered data), and the chart title is
            // taken from that count column's header.
            switch (request.getOrderColumnIndex()) {
                case 1:
                    barReportResponse = siteBarReportService.getSiteCallCountData(request, user);
                    title = headers.get(1);
                    break;
                case 3:
                case 4:
                    barReportResponse = siteBarReportService.getSiteAnsweredCountData(request, user);
                    title = headers.get(3);
                    break;
                case 6:
                case 7:
                    barReportResponse = siteBarReportService.getSiteUnansweredCountData(request, user);
                    title = headers.get(6);
                    break;
                case 8:
                case 9:
                    barReportResponse = siteBarReportService.getSiteMissedCountData(request, user);
                    title = headers.get(8);
                    break;
                case 11:
                case 12:
                    barReportResponse = siteBarReportService.getSiteShortAnsweredCountData(request, user);
                    title = headers.get(11);
                    break;
                case 13:
                case 14:
                    barReportResponse = siteBarReportService.getSiteBusyCountData(request, user);
                    title = headers.get(13);
                    break;
                case 15:
                case 16:
                    barReportResponse = siteBarReportService.getSiteFaultCountData(request, user);
                    title = headers.get(15);
                    break;
                case 17:
                case 18:
                    barReportResponse = siteBarReportService.getSiteDurationData(request, user);
                    title = headers.get(17);
                    break;
                case 19:
                case 20:
                    barReportResponse = siteBarReportService.getSitePersonnalData(request, user);
                    title = headers.get(19);
                    break;
                case 21:
                case 22:
                    barReportResponse = siteBarReportService.getSiteCostData(request, user);
                    title = headers.get(21);
                    break;
                // Every index without a case, such as 0, 2, 5, 10 or 23, falls back to the general
                // site count data titled with header 2.
                default:
                    barReportResponse = siteBarReportService.getSiteCountData(request, user);
                    title = headers.get(2);
                    break;
            }

            // Each bar series becomes a pair of its name, or "-" when the name is empty, and its
            // values combined by reportUtility.
            for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(reportUtility.cleanAndCombineSeriesValues(entity.getData()));
                chartList.add(chartEntityValues);
            }

            ArrayList<Object> pieChart = new ArrayList<>();
            // For personnel columns 19 and 20 the pie chart is built from a separate repository
            // query of personnel per site. For any other column it reuses the bar series pairs
            // wrapped as chart data.
            if (!(request.getOrderColumnIndex().equals(19) || request.getOrderColumnIndex().equals(20))) {
                pieChart.add(CostReportResponse.builder().chartData(chartList).build());
            } else {
                List<DetailedSiteCallEntity> personnelEntities = detailedSiteCallRepository.getPersonnelPieChart(request);
                Map<String, Object> pieChartPersonnel = getPersonnelPieChart(personnelEntities, user);
                pieChart.add(pieChartPersonnel);
            }

            // The caller and front end read these three keys: "pieChart", "barChart" and
            // "report_title".
            charts.put("pieChart", pieChart);
            charts.put("barChart", barReportResponse);
            charts.put("report_title", title);
        }
        return charts;

    }

    /**
     * Gets top 5 personnel entities of picked site, the rest summed up as "other"
     *
     * @param entities personnel entities of picked site to build the list
     * @param user     user of the service
     * @return the list
     */
    private Map<String, Object> getPersonnelPieChart(List<DetailedSiteCallEntity> entities, User user) {

        // The bundle supplies the localized "Other" label for the combined slice.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<Object> sitePieData = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        // This repeats the showGraph condition that buildCharts already checked. When it fails,
        // the map still holds "data_chart" with an empty list.
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            // Sorts the repository list in place, largest unique-personnel count first, so the
            // first five entries are the largest slices.
            entities.sort(Comparator.comparing(DetailedSiteCallEntity::getUniquePersonnelCount).reversed());

            int otherCount = 0;
            // For counts 9, 7, 5, 4, 3, 2, 1 the first five become [name, count] pairs and the
            // remaining 2 and 1 add up to an "Other" slice of 3.
            for (int i = 0; i < entities.size(); i++) {
                DetailedSiteCallEntity entity = entities.get(i);
                if (i < 5) {
                    sitePieData.add(new ArrayList<>(Arrays.asList(entity.getName(), entity.getUniquePersonnelCount())));
                } else {
                    otherCount += entity.getUniquePersonnelCount();
                }
            }

            // No "Other" slice is added when there are five or fewer sites or the remaining counts
            // total zero.
            if (otherCount > 0) {
                sitePieData.add(new ArrayList<>(Arrays.asList(bundle.getString("Other"), otherCount)));
            }
        }

        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", sitePieData);
        return pieChart;

    }

    /**
     * <p>Gives the excel export format of the grid columns</p>
     *
     * @param request request object to fill the grid
     * @return excel format type of the returned columns
     * @see IDetailedSiteCallService#getExcelColumnFormat(CallListReportRequest)
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Maps grid column index to an export cell format value. Column 0, the site name, and
        // column 23, the chart link, have no entry.
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        // region Non changeable Column setting with BE
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue()); // call count
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue()); // leg count
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue()); // answered count
        excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue()); // ans. ratio
        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue()); // missed c.
        excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue()); // ms. ratio
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue()); // unanswered c.
        excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue()); // uns. ratio
        excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue()); // avg. unanswered time
        excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue()); // short count
        excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue()); // short ratio
        excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue()); // busy
        excelFormat.put(14, ExportCellFormatEnums.PERCENTAGE.getValue()); // busy ratio
        excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue()); // fault count
        excelFormat.put(16, ExportCellFormatEnums.PERCENTAGE.getValue()); // fault ratio
        // endregion

        // region changable values settings
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(20, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
        }

        // The personnel count is always an integer, and both cost columns are always floats,
        // whatever the duration type.
        excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(21, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(22, ExportCellFormatEnums.FLOAT.getValue());
        // endregion

        return excelFormat;
    }

    //endregion
}
