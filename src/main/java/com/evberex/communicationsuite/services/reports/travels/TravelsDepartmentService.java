/*
 * Builds the department travels report grid for the current user, with the same permission check,
 * numeric validation and metadata preparation as the company report. Totals, rows and charts are
 * produced only when the request has no detail; with a detail, the response holds just metadata
 * and headers. The row list is fetched once and passed into buildCharts. buildCharts uses the
 * list's size to decide whether to build a pie chart from the bar service's travel-count series.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsDepartmentRepository;
import com.evberex.communicationsuite.services.dashboards.bar.travel.TravelDepartmentBarReportService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.travels.ITravelsDepartmentService;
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

/**
 * Travels Department service class.
 */
@Service
public class TravelsDepartmentService implements ITravelsDepartmentService,LoggerSupport {
    /**
     * Collaborators assigned by the constructor: the permission check, metadata and request
     * preparation, the department repository for totals and rows, and the bar service for chart
     * series.
     */
    private IPermissionsService       permissionsService;
    private ReportUtility             reportUtility;
    private TravelsReportUtility         travelsReportUtility;
    private ITravelsDepartmentRepository  travelsDepartmentRepository;
    private TravelDepartmentBarReportService travelDepartmentBarReportService;

    /***
     * Method for Travels Report grid initialization.
     * @param request
     * @param  pageId
     * @return GridResponse<ReportModel>
     * @throws InvalidParameterException
     */
    @Override
    public GridResponse<ReportModel> getTravelsReport(final OrganizationGsm request, final String pageId) throws UnprocessableEntityException {
        // The context user supplies the locale, the user id for the permission check and the
        // showGraph flag used by buildCharts.
        final User user = ContextManager.get().getUser();
        final List<TravelsReportResponse> data =new ArrayList<>();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(),pageId);
        // A read level below the USER value rejects the request before any validation or query
        // runs.
        if (permission.getRead() < PermissionTypeEnums.USER.getValue())
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        // Each value's string form must match an unsigned decimal pattern, so 10 or 2.5 pass and
        // -3 fails; null skips its check.
        if ((Objects.nonNull(request.getTop())
                && !request.getTop().toString().matches("^[+]?(?:\\d*\\.)?\\d+$")) ||
                (Objects.nonNull(request.getDigitsAfterFloatPoint())
                        && !request.getDigitsAfterFloatPoint().toString().matches("^[+]?(?:\\d*\\.)?\\d+$")))
            throw new InvalidParameterException("Please enter positive and numeric value");
        ReportHelper.setLengthWithTopParameter(request);
        final Integer showDetail = request.getShowDetail();
        final ReportMetaDataEntity reportMetaDataEntity=reportUtility.getReportMetaDataEntity(request,pageId,user);
        travelsReportUtility.transmuteCustomColumnFilters(request,false);
        travelsReportUtility.setAppLevelAdjustments(bundle,reportMetaDataEntity,request,showDetail);
        // fixLeft is kept only when set and smaller than the header count. The date ranges map 3
        // to start, 2 to registration and 1 to return, and digitsAfterFloatPoint defaults to 0.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder().type(TravelsReportResponse.class)
                        .name(bundle.getString("Department_travels_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(((!Objects.isNull(reportMetaDataEntity.getFixLeft())) && reportMetaDataEntity.getFixLeft()<reportMetaDataEntity.getAttributes().size())?reportMetaDataEntity.getFixLeft():null)
                        .dateRange3(travelsReportUtility.dateRangeName(request, "start", bundle,user))
                        .dateRange2(travelsReportUtility.dateRangeName(request, "registration", bundle,user))
                        .dateRange1(travelsReportUtility.dateRangeName(request, "return", bundle,user))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint())?request.getDigitsAfterFloatPoint().intValue():0)
                        .build())
                .headers(reportMetaDataEntity.getAttributes()).build();
        // These are filled and used only inside the no-detail branch below.
        Long rcount = 0L;
        List<String> grandTotals = null;
        // Any non-null detail, even an empty string, skips totals, rows and charts, so the
        // response then carries only meta and headers.
        if (Objects.isNull(request.getDetail())) {
            final CountsOfReports counts = travelsDepartmentRepository.getTotal(request);
            rcount = ReportHelper.delegateSizeOfReports(counts.getRCount(),request.getTop());
            // Eight cells: label, an empty second column, then total, pending, refused, planned,
            // ongoing and ended counts.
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
            if (request.isHasCustomColumnDefinitions()) {
                // With customTotals set and non-zero, grand totals for up to five custom columns
                // are added as returned by getOptionalGrandTotal.
                if(!Objects.isNull(request.getCustomTotals()) && !request.getCustomTotals().equals(0)){
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = travelsReportUtility.getOptionalGrandTotal(counts, i);
                        grandTotals.add(optionalDetail);
                    }
                } else {
                    // Blank cells keep the totals row as wide as the headers; 7 definitions give 5
                    // blanks.
                    int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                    grandTotals.addAll(Collections.nCopies(numOptionalColumns, ""));
                }
            }
            gridResponse.setGrandTotals(grandTotals);
            gridResponse.getMeta().setTotal(rcount);

            // Count-only requests return before the row query, with totals but no data or chart.
            if (!Objects.isNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
                return gridResponse;

            // Fetched before the chart-only check because both chart paths count the rows
            // in this list.
            final List<TravelsReportResponse> travelReportList = travelsDepartmentRepository.getTravelsList(request, showDetail);

            // Chart-only requests return charts built from the fetched list without setting data.
            if (!Objects.isNull(request.getOnlyChart()) && request.getOnlyChart()) {
                final Map<String, Object> charts = buildCharts(request, travelReportList,user);
                gridResponse.setChart(charts);
                return gridResponse;
            }

            // Charts are built before the hide check, so the bar service is called even when the
            // icon is hidden.
            final Map<String, Object> charts = buildCharts(request, travelReportList, user);
            gridResponse.setChart(request.isHideChartIcon() ? null : charts);
            // detail is null throughout this branch, so data is always a copy of the repository
            // rows.
            gridResponse.setData(Objects.isNull(request.getDetail()) ? new ArrayList<>(travelReportList) : new ArrayList<>(data));
            // Grand totals are dropped whenever top is set.
            gridResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);
        }
        return gridResponse;
    }

    /***
     * Method for Charts Data initialization.
     * @param request
     * @param  travelReportList
     * @param  user
     * @return Map<String, Object>
     */
    private Map<String, Object> buildCharts(final OrganizationGsm request,final List<TravelsReportResponse> travelReportList,final User user) {
        final Map<String,Object> charts = new HashMap<>();
        final ArrayList<Object> chartList = new ArrayList<>();
        final Integer showGraph = user.getShowGraph();
        boolean hasNegativeValue = false;
        // Dashes are removed, so "-travelCount" becomes "travelCount"; getSort must be non-null
        // here because strip is called on it directly.
        String sort = (request.getSort()).strip().replace("-", "");
         boolean isTravelCount = sort.equals("travelCount");

         // This counts the rows in the list.
         long orgCount = travelReportList.size();
         // More than one row is what allows a pie chart in the first branch below.
         boolean hasMultipleOrgDate = orgCount > 1;

        // Taken when a chart is forced, or when the graph flag is 1 and the list has more than one
        // row. A forced chart over a single row returns an empty map.
        if ((!Objects.isNull(request.getOnlyChart()) && request.getOnlyChart())
                ||(!Objects.isNull(showGraph) && showGraph.equals(1) && !CollectionUtils.isEmpty(travelReportList) && hasMultipleOrgDate)) {
            final BarReportResponse barReportResponse = travelDepartmentBarReportService.getTravelCountBar(request, user);
               // A forced chart over zero or one row still calls the bar service, but this check
               // leaves the map empty and untitled.
               if(orgCount > 1) {
                   for(BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                       ArrayList<Object> chartEntityValues = new ArrayList<>();
                       // Each series contributes a name and first-value pair, with an empty name
                       // shown as "-".
                       Object data = entity.getData().get(0);
                       chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                       chartEntityValues.add(data);
                       chartList.add(chartEntityValues);
                       for (Object value : chartEntityValues) {
                           // Only a negative Double counts; the String name never matches.
                           if (value instanceof Double && (double) value < 0) {
                               hasNegativeValue = true;
                               break;
                           }
                       }
                   }
                   // One negative value in any series suppresses the pie chart.
                   if (!hasNegativeValue) {
                       ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                       pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                       charts.put("pieChart", pieChart);
                   }
               }

            // The title is added only alongside a pie chart, so the map is either empty or holds
            // both keys.
            if (!CollectionUtils.isEmpty(charts))
                charts.put("chart_title", barReportResponse.getReportTitle());

        }
        else if ((!Objects.isNull(showGraph) && showGraph.equals(1))) {
            // Reached when the chart is not forced, showGraph is 1 and the list has at most one
            // row. No row-count check applies here, so a single row with showGraph 1 still yields
            // a pie chart.
            final BarReportResponse barReportResponse = travelDepartmentBarReportService.getTravelCountBar(request, user);

                for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                    ArrayList<Object> chartEntityValues = new ArrayList<>();
                    Object data = entity.getData().get(0);
                    chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                    chartEntityValues.add(data);
                    chartList.add(chartEntityValues);
                    for (Object value : chartEntityValues) {
                        if (value instanceof Double && (double) value < 0) {
                            hasNegativeValue = true;
                            break;
                        }
                    }
                }
                // One negative value suppresses the pie chart and, through the check below, the
                // title.
                if (!hasNegativeValue) {
                    ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                    pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                    charts.put("pieChart", pieChart);
                }
            if (!CollectionUtils.isEmpty(charts))
                charts.put("chart_title", barReportResponse.getReportTitle());
            }
        return charts;
    }

        /**
         * Parameterized constructor for Travels Department Service.
         * @param permissionsService
         * @param reportUtility
         * @param travelsReportUtility
         * @param travelsDepartmentRepository
         * @param travelDepartmentBarReportService
         */
        public TravelsDepartmentService(final IPermissionsService permissionsService,
                                        final ReportUtility reportUtility,
                                        final TravelsReportUtility travelsReportUtility,
                                        final ITravelsDepartmentRepository travelsDepartmentRepository,
                                        final TravelDepartmentBarReportService travelDepartmentBarReportService) {
            // Spring supplies these through the single constructor; the fields are not reassigned
            // afterwards.
            this.permissionsService             = permissionsService;
            this.reportUtility                  = reportUtility;
            this.travelsReportUtility              = travelsReportUtility;
            this.travelsDepartmentRepository    = travelsDepartmentRepository;
            this.travelDepartmentBarReportService = travelDepartmentBarReportService;
        }
}
