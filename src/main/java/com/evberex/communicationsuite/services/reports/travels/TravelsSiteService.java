/*
 * Builds the site travels report grid for the current user. It checks the user's read permission
 * on the page, validates the numeric request parameters, builds column metadata and date range
 * labels, then asks the repository for totals and rows. Control can stop after the totals when
 * only counts are requested, or after the charts when only a chart is requested. buildCharts turns
 * the bar report series from TravelSiteBarReportService into name/value pairs for a pie chart. The
 * five collaborators are the only fields, and every call works on its own request and user.
 */
package com.evberex.communicationsuite.services.reports.travels;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.TravelsReportResponse;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsSiteRepository;
import com.evberex.communicationsuite.services.dashboards.bar.travel.TravelSiteBarReportService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.travels.ITravelsSiteService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.TravelsReportUtility;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.annotation.Validated;

@Validated
@Service
public class TravelsSiteService implements ITravelsSiteService, LoggerSupport {
    /**
     * Collaborators set once by the constructor; no method reassigns them.
     */
    private ReportUtility reportUtility;
    private TravelsReportUtility travelsReportUtility;
    private IPermissionsService permissionsService;
    private ITravelsSiteRepository travelsSiteRepository;
    private TravelSiteBarReportService travelSiteBarReportService;

    @Override
    public GridResponse<ReportModel> getTravelsReport(OrganizationGsm request, String pageId) throws UnprocessableEntityException {

        // The user comes from ContextManager, and its locale picks the messages bundle used for
        // every label and error text in the response.
        final User                       user               = ContextManager.get().getUser();
        final List<TravelsReportResponse> data     = new ArrayList<>();
        final ResourceBundle             bundle             = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final Permission          permission         = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        // A read level below the USER value is rejected here, before any metadata or repository
        // query runs.
        if (permission.getRead() < PermissionTypeEnums.USER.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        // Since && binds tighter than ||, each null check guards only its own regex, and a null
        // value skips validation. The pattern takes an optional plus sign and digits with an
        // optional fractional part: "10", "+3" and "2.5" pass, while "-1", "1e3" and "abc" throw.
        if (Objects.nonNull(request.getTop()) && !request.getTop().toString().matches("^[+]?(?:\\d*\\.)?\\d+$") ||
                Objects.nonNull(request.getDigitsAfterFloatPoint()) && !request.getDigitsAfterFloatPoint().toString().matches("^[+]?(?:\\d*\\.)?\\d+$")) {

            throw new InvalidParameterException("Please enter positive and numeric value");
        }
        ReportHelper.setLengthWithTopParameter(request);
        // showDetail is read once here and passed both to setAppLevelAdjustments and to
        // getTravelsList.
        final Integer showDetail = request.getShowDetail();
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        travelsReportUtility.transmuteCustomColumnFilters(request, false);
        travelsReportUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request, showDetail);

        // fixLeft is kept only when it is below the attribute count: 3 with 5 attributes stays 3,
        // while 5 with 5 becomes null. The three named ranges map start, registration and return
        // dates to dateRange3, dateRange2 and dateRange1, and digitsAfterFloatPoint defaults to 0
        // when absent.
        final GridResponse<ReportModel> gridResponse = GridResponse.
                builder()
                .meta(Meta.builder().type(TravelsReportResponse.class).name(bundle.getString("Site_travels_report"))
                        .reportMetaDataEntity(reportMetaDataEntity).fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange3(travelsReportUtility.dateRangeName(request, "start", bundle, user)).dateRange2(travelsReportUtility.dateRangeName(request, "registration", bundle, user))
                        .dateRange1(travelsReportUtility.dateRangeName(request, "return", bundle, user))
                        .dateRange(ReportHelper.formattedDateRange(request, user)).digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0).build())
                .headers(reportMetaDataEntity.getAttributes()).build();

        // When detail is set, these defaults are never used and the response returns with only
        // meta and headers, no total, rows or chart.
        Long rcount = 0L;
        List<String> grandTotals = null;
        if (Objects.isNull(request.getDetail())) {
            // The counts query runs first, and its figures feed both the row total and the grand
            // totals row.
            final CountsOfReports counts = travelsSiteRepository.getTotal(request);
            rcount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());

            // Fixed cells in column order: label, a blank second column, travel count, pending,
            // refused, planned, ongoing, ended.
            grandTotals = new ArrayList<>(Arrays.asList(
                    bundle.getString("Overall_total"),
                    "",
                    counts.getTotalTravelCount().toString(),
                    counts.getPending().toString(),
                    counts.getRefused().toString(),
                    counts.getPlanned().toString(),
                    counts.getOngoing().toString(),
                    counts.getEnded().toString()

            ));
            // Custom columns add at most five cells. When customTotals is set and not 0, the
            // utility supplies totals for columns 1 to n; otherwise the cells are blanks. Example:
            // 7 definitions give min(7, 5) = 5 cells, so the row grows from 8 to 13 entries.
            if (request.isHasCustomColumnDefinitions()) {
                if(!Objects.isNull(request.getCustomTotals()) && !request.getCustomTotals().equals(0)) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = travelsReportUtility.getOptionalGrandTotal(counts, i);
                        grandTotals.add(optionalDetail);
                    }
                } else {
                    int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                    grandTotals.addAll(Collections.nCopies(numOptionalColumns, ""));
                }
            }

            // Totals and row count are set before either early return, so counts-only and
            // chart-only responses carry them.
            gridResponse.setGrandTotals(grandTotals);
            gridResponse.getMeta().setTotal(rcount);

            // Counts-only requests skip the rows query and chart building.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return gridResponse;
            }
            final List<TravelsReportResponse> travelReportList = travelsSiteRepository.getTravelsList(request, showDetail);
            // Chart-only responses return without data and keep the grand totals even when top is
            // set.
            if (Objects.nonNull(request.getOnlyChart()) && request.getOnlyChart()) {
                final Map<String, Object> charts = buildCharts(request, travelReportList, user);
                gridResponse.setChart(charts);
                return gridResponse;
            }
            // On the full path the chart is still built but replaced by null when hideChartIcon is
            // true.
            final Map<String, Object> charts = buildCharts(request, travelReportList, user);
            gridResponse.setChart(request.isHideChartIcon()? null : charts);
            gridResponse.setData(Objects.isNull(request.getDetail()) ? new ArrayList<>(travelReportList) : new ArrayList<>(data));
            // Grand totals are dropped whenever top is set, e.g. top=10 returns rows with null
            // totals.
            gridResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);

        }

        return gridResponse;
    }

    /**
     * The returned map may hold "pieChart", a one-element list whose CostReportResponse carries
     * [name, value] pairs, and "chart_title". The map stays empty when the graph setting is off
     * and onlyChart is not set, or when the pie is suppressed.
     */
    private Map<String, Object> buildCharts(OrganizationGsm request, List<TravelsReportResponse> travelReportList, User user) {
        final Map<String, Object> charts = new HashMap<>();
        final ArrayList<Object> chartList = new ArrayList<>();
        final Integer showGraph = user.getShowGraph();


        // A single negative Double in any series suppresses the whole pie.
        boolean hasNegativeValue = false;

        final boolean sortByTravelCount =
                request.getSort().strip().replace("-", "").equals("travelCount");

        // Counts the rows in the list.
        final long orgCount = travelReportList.size();

        final boolean hasMultipleOrgDate = orgCount > 1;

        // onlyChart forces this branch even when the user's graph setting is off. Here the pie is
        // added only when there are at least two rows.
        if ((Objects.nonNull(request.getOnlyChart()) && request.getOnlyChart())
                || (Objects.nonNull(showGraph)
                && showGraph.equals(1)
                && !CollectionUtils.isEmpty(travelReportList)
                && hasMultipleOrgDate)) {
            // The bar report is fetched even on a chart-only request with fewer than two rows; in
            // that case no pie is built and the map stays empty.
            final BarReportResponse barReportResponse =
                    travelSiteBarReportService.getTravelCountBar(request, user);

            if (orgCount > 1) {
                for (final BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                    final ArrayList<Object> chartEntityValues = new ArrayList<Object>();
                    // Only the first data value of each series is used, and an empty or null name
                    // is shown as "-". Example: a series named "" with data [12.0, 4.0] becomes
                    // ["-", 12.0].
                    final Object data = entity.getData().get(0);
                    chartEntityValues.add(
                            StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                    chartEntityValues.add(data);
                    chartList.add(chartEntityValues);

                    // The name is a String, so only the data value can set the negative flag.
                    for (final Object value : chartEntityValues) {
                        if (value instanceof Double && (Double) value < 0) {
                            hasNegativeValue = true;
                            break;
                        }
                    }
                }

                if (!hasNegativeValue) {
                    final ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                    pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                    charts.put("pieChart", pieChart);
                }
            }

            // The title is added only when the pie was added, so an empty map means no chart.
            if (!CollectionUtils.isEmpty(charts))
                charts.put("chart_title", barReportResponse.getReportTitle());

        } else if (Objects.nonNull(showGraph) && showGraph.equals(1)) {
            // Reached when the graph setting is on but the list has zero or one row and onlyChart
            // is not set; here the pie is built from the bar series without the row-count check.
            final BarReportResponse barReportResponse =
                    travelSiteBarReportService.getTravelCountBar(request, user);

            for (final BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                final ArrayList<Object> chartEntityValues = new ArrayList<>();
                final Object data = entity.getData().get(0);
                chartEntityValues.add(
                        StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(data);
                chartList.add(chartEntityValues);

                for (final Object value : chartEntityValues) {
                    if (value instanceof Double && (Double) value < 0) {
                        hasNegativeValue = true;
                        break;
                    }
                }
            }

            if (!hasNegativeValue) {
                final ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                charts.put("pieChart", pieChart);
            }

            if (!CollectionUtils.isEmpty(charts))
                charts.put("chart_title", barReportResponse.getReportTitle());
        }

        return charts;
    }




    /**
     * The only place the fields are assigned, which lets Spring inject all five collaborators
     * through this constructor.
     */
    public TravelsSiteService(final ReportUtility reportUtility, final TravelsReportUtility travelsReportUtility, final IPermissionsService permissionsService,
                              final ITravelsSiteRepository travelsSiteRepository, final TravelSiteBarReportService travelSiteBarReportService) {
        this.reportUtility = reportUtility;
        this.travelsReportUtility = travelsReportUtility;
        this.permissionsService = permissionsService;
        this.travelsSiteRepository = travelsSiteRepository;
        this.travelSiteBarReportService = travelSiteBarReportService;
    }
}
