/*
 * Builds the person travels report for one page: it checks the caller's read permission, validates
 * the top and decimal-digit parameters, and loads column metadata. It then fills a grid response
 * with headers, date range names, a grand totals row and the row total. When no detail is
 * requested it may return early with only the counts, or only the charts, or go on to include both
 * the rows and the charts. buildCharts turns the travel count bar series from
 * TravelPersonBarReportService into a single pie chart. The user comes from ContextManager, and
 * message texts are resolved in that user's locale.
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
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsPersonRepository;
import com.evberex.communicationsuite.services.dashboards.bar.travel.TravelPersonBarReportService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.travels.ITravelsPersonService;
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
 * Spring creates this bean through its single constructor, which fills all five collaborator
 * fields.
 */
@Service
public class TravelsPersonService implements ITravelsPersonService, LoggerSupport {

    private IPermissionsService permissionsService;
    private ITravelsPersonRepository travelsPersonRepository;
    private ReportUtility reportUtility;
    private TravelsReportUtility travelsReportUtility;
    private TravelPersonBarReportService travelPersonBarReportService;

    /**
     * Returns a grid with only meta and headers when request.getDetail() is set, because totals,
     * rows and charts are produced only in the detail-null branch below.
     */
    @Override
    public GridResponse<ReportModel> getTravelsReport(OrganizationGsm request, String pageId) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();

        List<TravelsReportResponse> data = new ArrayList<>();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Any read level below PermissionTypeEnums.USER is rejected with the localized
        // "Unauthorized" message before any parameter is looked at.
        Permission permission = this.permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        if (permission.getRead() < PermissionTypeEnums.USER.getValue())
            throw new AuthorizedException(bundle.getString("Unauthorized"));

        // The pattern allows an optional leading plus, an optional run of digits followed by a
        // dot, and then at least one digit, so "5" and "2.5" pass while "-3" is rejected. A null
        // top or digit count skips its check.
        if ((Objects.nonNull(request.getTop()) && !request.getTop().toString().matches("^[+]?(?:\\d*\\.)?\\d+$")) || (Objects.nonNull(request.getDigitsAfterFloatPoint()) && !request.getDigitsAfterFloatPoint().toString().matches("^[+]?(?:\\d*\\.)?\\d+$"))) {
            throw new InvalidParameterException("Please enter positive and numeric value");
        }
        // Runs only after validation, so the helper never receives a negative or non-numeric top.
        ReportHelper.setLengthWithTopParameter(request);

        Integer showDetail = request.getShowDetail();

        // Metadata is fetched before the custom column filters are transmuted. The repository
        // calls later in this method receive the request after that step.
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        travelsReportUtility.transmuteCustomColumnFilters(request, false);

        travelsReportUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request, showDetail);

        //adjust visibility of firstName when subscribers is 2
        if(Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 2){
            // The test is whether the attribute's value is a substring of "firstName", so
            // "firstName" and also "Name" match. Only matching attributes whose visibility is 2
            // are switched to 1.
            reportMetaDataEntity.getAttributes().stream().filter(attribute -> "firstName".contains(attribute.getValue()) && attribute.getVisible().equals(2)).forEach(s -> s.setVisible(1));
        }

        // fixLeft is kept only when it is smaller than the number of attributes; for example, 3
        // with 10 columns stays 3, but 10 with 10 columns becomes null. A missing digit count is
        // sent as 0.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(TravelsReportResponse.class)
                        .name(bundle.getString("Person_travels_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange3(travelsReportUtility.dateRangeName(request, "start", bundle, user))
                        .dateRange2(travelsReportUtility.dateRangeName(request, "registration", bundle, user))
                        .dateRange1(travelsReportUtility.dateRangeName(request, "return", bundle, user))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        // These stay at 0 and null when detail is set, and in that case the meta total is never
        // assigned here.
        Long rcount = 0L;

        List<String> grandTotals = null;

        if (Objects.isNull(request.getDetail())) {
            CountsOfReports counts = travelsPersonRepository.getTotal(request);
            // The reported total comes from the repository row count combined with the request's
            // top value.
            rcount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());

            // The base totals row has nine cells: the localized label, two blanks, then the total,
            // pending, refused, planned, ongoing and ended counts.
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "", "", counts.getTotalTravelCount().toString(), counts.getPending().toString(), counts.getRefused().toString(),
                    counts.getPlanned().toString(), counts.getOngoing().toString(), counts.getEnded().toString()));
            if (request.isHasCustomColumnDefinitions()) {
                if (Objects.isNull(request.getCustomTotals()) || request.getCustomTotals().equals(0)) {
                    // Custom columns are capped at five; for example, seven definitions add five
                    // blank cells, for fourteen cells in all.
                    int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                    grandTotals.addAll(Collections.nCopies(numOptionalColumns, ""));
                } else {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    // The index is 1-based, so the utility is asked for optional totals 1 through
                    // at most 5.
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = travelsReportUtility.getOptionalGrandTotal(counts, i);
                        grandTotals.add(optionalDetail);
                    }
                }
            }

            // Totals and the row total are set before the early returns, so counts-only and
            // chart-only responses still carry them.
            gridResponse.setGrandTotals(grandTotals);
            gridResponse.getMeta().setTotal(rcount);

            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return gridResponse;
            }

            // Rows are fetched only when more than counts were requested, using the showDetail
            // value read before the adjustments.
            List<TravelsReportResponse> travelReportList = travelsPersonRepository.getTravelsList(request, showDetail);
            if (Objects.nonNull(request.getOnlyChart()) && request.getOnlyChart()) {
                // A chart-only response carries no data rows, but it keeps the grand totals set
                // above.
                Map<String, Object> charts = buildCharts(request, travelReportList, user);
                gridResponse.setChart(charts);
                return gridResponse;
            } else {
                Map<String, Object> charts = buildCharts(request, travelReportList, user);
                // The chart is still built when hideChartIcon is set and is then dropped from the
                // response.
                gridResponse.setChart(request.isHideChartIcon() ? null : charts);
                gridResponse.setData(Objects.isNull(request.getDetail()) ? new ArrayList<>(travelReportList) : new ArrayList<>(data));
                // Any top value removes the totals row from a full response; for example, top 10
                // yields rows with no grand totals.
                gridResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);
            }
        }

        return gridResponse;
    }

    /**
     * Returns either an empty map or a map holding "pieChart", a list with one CostReportResponse
     * of [name, value] pairs, together with "chart_title". The travel list is used only for its
     * size and emptiness, because the chart values come from the bar service.
     */
    private Map<String, Object> buildCharts(OrganizationGsm request, List<TravelsReportResponse> travelReportList, User user) {
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        boolean hasNegativeValue = false;
        // The comparison result is not used, and the method's outcome does not depend on it.
        request.getSort().strip().replace("-", "").equals("travelCount");
        // Counts the rows in the list.
        long orgCount = travelReportList.size();
        boolean hasMultipleOrgDate = orgCount > 1;
        // The first branch runs for onlyChart, or for showGraph 1 with more than one row. In that
        // branch a pie is built only when orgCount > 1, so onlyChart with one row returns an
        // empty map.
        if ((Objects.nonNull(request.getOnlyChart()) && request.getOnlyChart()) || (Objects.nonNull(showGraph) && showGraph.equals(1) && !CollectionUtils.isEmpty(travelReportList) && hasMultipleOrgDate)) {
            // Bar data is requested from the bar service with the request and user, not derived
            // from travelReportList.
            BarReportResponse barReportResponse = travelPersonBarReportService.getTravelCountBar(request, user);
            if (orgCount > 1) {
                for (var entity : barReportResponse.getSeries()) {
                    ArrayList<Object> chartEntityValues = new ArrayList<>();

                    // Each series contributes only its first data point to the pie.
                    Object data = entity.getData().get(0);

                    // A null or empty series name is shown as "-".
                    chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                    chartEntityValues.add(data);
                    chartList.add(chartEntityValues);

                    // Check if any value is negative
                    for (Object value : chartEntityValues) {
                        // Only Double values are tested, so a negative Integer or Long value would
                        // not block the pie.
                        if (value instanceof Double && ((Double) value) < 0) {
                            hasNegativeValue = true;
                            break;
                        }
                    }
                }

                // The flag is never reset, so one negative slice in any series suppresses the
                // whole pie chart.
                if (!hasNegativeValue) {
                    ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                    pieChart.add(CostReportResponse
                            .builder()
                            .chartData(chartList)
                            .build());

                    charts.put("pieChart", pieChart);
                }
            }
            // The title is added only when a pie exists, so callers can treat an empty map as
            // meaning no chart.
            if (!CollectionUtils.isEmpty(charts)) {
                charts.put("chart_title", barReportResponse.getReportTitle());
            }
        } else if (Objects.nonNull(showGraph) && showGraph.equals(1)) {
            BarReportResponse barReportResponse = travelPersonBarReportService.getTravelCountBar(request, user);

            for (var entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();

                Object data = entity.getData().get(0);

                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(data);
                chartList.add(chartEntityValues);

                // Check if any value is negative
                for (Object value : chartEntityValues) {
                    if (value instanceof Double && ((Double) value) < 0) {
                        hasNegativeValue = true;
                        break;
                    }
                }
            }

            if (!hasNegativeValue) {
                ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                pieChart.add(CostReportResponse
                        .builder()
                        .chartData(chartList)
                        .build());

                charts.put("pieChart", pieChart);
            }
            if (!CollectionUtils.isEmpty(charts)) {
                charts.put("chart_title", barReportResponse.getReportTitle());
            }
        }

        return charts;
    }

    public TravelsPersonService(
            final IPermissionsService permissionsService,
            final ITravelsPersonRepository travelsPersonRepository,
            final ReportUtility reportUtility,
            final TravelsReportUtility travelsReportUtility,
            final TravelPersonBarReportService travelPersonBarReportService) {
        this.permissionsService = permissionsService;
        this.travelsPersonRepository = travelsPersonRepository;
        this.reportUtility = reportUtility;
        this.travelsReportUtility = travelsReportUtility;
        this.travelPersonBarReportService = travelPersonBarReportService;
    }
}
