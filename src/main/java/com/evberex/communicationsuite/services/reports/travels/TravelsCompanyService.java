/*
 * Builds the company travels report grid for the current user. getTravelsReport checks read
 * permission and validates top and digitsAfterFloatPoint as numbers. It then prepares metadata
 * through the report utilities and fetches totals and rows from the company repository. It fills a
 * GridResponse with headers, grand totals, data rows and charts. When the request's detail is
 * "country", rows are regrouped by dense rank into one summary row per company plus a nested list
 * of per-type detail rows. buildCharts returns the bar service's detail charts when a detail is
 * set and they exist, otherwise a pie chart of the travel-count series.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsCompanyRepository;
import com.evberex.communicationsuite.services.dashboards.bar.travel.TravelCompanyBarReportService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.travels.ITravelsCompanyService;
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Travels Company service class.
 */
@Service
public class TravelsCompanyService implements ITravelsCompanyService, LoggerSupport {

    /**
     * Collaborators assigned by the constructor: the permission check, metadata and request
     * preparation, the repository for totals and rows, and the bar service for chart series.
     */
    private IPermissionsService          permissionsService;
    private ReportUtility                reportUtility;
    private TravelsReportUtility         travelsReportUtility;
    private ITravelsCompanyRepository    travelsCompanyRepository;
    private TravelCompanyBarReportService travelCompanyBarReportService;

    /***
     * Method for Travels Report grid initialization.
     * @param request
     * @param  pageId
     * @return GridResponse<ReportModel>
     * @throws InvalidParameterException
     */
    @Override
    public GridResponse<ReportModel> getTravelsReport(final OrganizationGsm request,final String pageId)
            throws UnprocessableEntityException {
        // The context user supplies the locale for every message, the user id for the permission
        // check and the showGraph flag read later by buildCharts.
        final User user = ContextManager.get().getUser();
        final List<TravelsReportResponse> data =new ArrayList<>();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A read level below the USER value rejects the request before any validation or query
        // runs.
        final Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(),pageId);
        if (permission.getRead() < PermissionTypeEnums.USER.getValue())
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        // Each check tests the value's string form against an unsigned decimal pattern, so 10 or
        // 2.5 pass while -3 fails; a null value skips its check.
        if ((Objects.nonNull(request.getTop())
                && !request.getTop().toString().matches("^[+]?(?:\\d*\\.)?\\d+$") ||
                (Objects.nonNull(request.getDigitsAfterFloatPoint())
                        && !request.getDigitsAfterFloatPoint().toString().matches("^[+]?(?:\\d*\\.)?\\d+$"))))
            throw new InvalidParameterException("Please enter positive and numeric value");
        ReportHelper.setLengthWithTopParameter(request);
        final Integer showDetail = request.getShowDetail();
        // The metadata entity must exist before setAppLevelAdjustments, which takes it together
        // with the bundle, the request and showDetail.
        final ReportMetaDataEntity reportMetaDataEntity=reportUtility.getReportMetaDataEntity(request,pageId,user);
        travelsReportUtility.transmuteCustomColumnFilters(request,false);
        travelsReportUtility.setAppLevelAdjustments(bundle,reportMetaDataEntity,request,showDetail);
        // fixLeft is passed through only when set and smaller than the header count, for example 2
        // with 8 attributes, otherwise null. dateRange3 is start, dateRange2 registration and
        // dateRange1 return. digitsAfterFloatPoint falls back to 0.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder().type(TravelsReportResponse.class)
                        .name(bundle.getString("Company_travels_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(((!Objects.isNull(reportMetaDataEntity.getFixLeft())) && reportMetaDataEntity.getFixLeft()<reportMetaDataEntity.getAttributes().size())?reportMetaDataEntity.getFixLeft():null)
                        .dateRange3(travelsReportUtility.dateRangeName(request, "start", bundle,user))
                        .dateRange2(travelsReportUtility.dateRangeName(request, "registration", bundle,user))
                        .dateRange1(travelsReportUtility.dateRangeName(request, "return", bundle,user))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint())?request.getDigitsAfterFloatPoint().intValue():0)
                        .build())
                .headers(reportMetaDataEntity.getAttributes()).build();

        // Only the exact value "country" turns on the grouped layout below; any other detail value
        // uses the flat layout.
        final boolean hasDetail = !Objects.isNull(request.getDetail()) && !request.getDetail().isEmpty() && "country".equals(request.getDetail());
        // Totals are read before any early return, so count-only and chart-only requests still
        // carry grand totals and the row total.
        final CountsOfReports counts = travelsCompanyRepository.getTotal(request);
        final Long rcount = ReportHelper.delegateSizeOfReports(counts.getRCount(),request.getTop());
        // The eight cells line up with the detail rows built below: label, an empty second column,
        // then total, pending, refused, planned, ongoing and ended counts.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                "",
                counts.getTotalTravelCount().toString(),
                counts.getPending().toString(),
                counts.getRefused().toString(),
                counts.getPlanned().toString(),
                counts.getOngoing().toString(),
                counts.getEnded().toString()
        ));

        // Custom sütunlar için (eğer varsa)
        if (request.isHasCustomColumnDefinitions()) {
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5); // Maksimum 5 kolon
            // At most five custom columns are filled, one per optional row field, so 7 definitions
            // give 5 cells. With customTotals set and non-zero, each cell gets its grand total,
            // with null becoming empty. Otherwise blanks keep the row as wide as the headers.
            if(!Objects.isNull(request.getCustomTotals()) && !request.getCustomTotals().equals(0)){
                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = travelsReportUtility.getOptionalGrandTotal(counts, i);
                    grandTotals.add(Objects.toString(optionalDetail, ""));
                }
            } else {
                grandTotals.addAll(Collections.nCopies(numOptionalColumns, ""));
            }
        }
        gridResponse.setGrandTotals(grandTotals);
        gridResponse.getMeta().setTotal(rcount);
        // A count-only request stops here with totals but no data or chart; it is checked before
        // chart-only, so it wins when both flags are set.
        if (!Objects.isNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
            return gridResponse;
        // A chart-only request skips the row query entirely.
        if (!Objects.isNull(request.getOnlyChart()) && request.getOnlyChart()) {
            final Map<String, Object> charts = buildCharts(request, user);
            gridResponse.setChart(charts);
            return gridResponse;
        }
        List<TravelsReportResponse> travelReportList = travelsCompanyRepository.getTravelsList(request, showDetail);

        // Flat layout: repository rows are returned as they are, and grand totals are dropped
        // whenever top is set.
        if (!hasDetail) {
            gridResponse.setData(new ArrayList<>(travelReportList));
            gridResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);
            gridResponse.setChart(request.isHideChartIcon() ? null : buildCharts(request, user));
        } else {
            // Grouped layout: data gets one summary row per company and rowDetail one list of
            // detail rows per company, in matching order. This relies on rows of one dense rank
            // arriving consecutively, since a new group starts whenever the rank differs from the
            // previous row's.
            final List<List<List<String>>> rowDetail = new ArrayList<>();
            String lastDenseRank = "";
            int processedCount = 0;

            List<List<String>> currentCompanyDetails = new ArrayList<>();
            List<String> otherDetailRow = new ArrayList<>();

            // Holds ranks that already produced a summary row, so only the first non-DIGER row of
            // each rank creates one.
            Set<String> visitedDenseRanks = new HashSet<>();

            for (final TravelsReportResponse report : travelReportList) {
                processedCount ++;

                if(!"DIGER".equals(report.getType()) && visitedDenseRanks.add(report.getDenseRank().toString())) {
                    // The clone leaves the repository row intact while travelCount is replaced by
                    // the company total. For example, a row with 3 travels in a company totalling
                    // 20 yields a summary showing 20.
                    TravelsReportResponse companyRow = SerializationUtils.clone(report);
                    companyRow.setTravelCount(report.getCompanyTotalTravelCount().intValue());
                    data.add(companyRow);
                }

                final List<String> detailRow = new ArrayList<>();
                if ("DIGER".equals(report.getType())) {
                    // The DIGER label counts the types left out of the listing. With row 6 the
                    // limit is 5, so a distinctCount of 12 gives "Other (7)"; without row the
                    // limit is 4.
                    final int limitValue = Objects.nonNull(request.getRow()) ? request.getRow().intValue() - 1 : 4;
                    detailRow.add(bundle.getString("Other") + " (" + (report.getDistinctCount().intValue() - limitValue) + ")");
                } else detailRow.add(!Objects.isNull(report.getType()) ? report.getType() : bundle.getString("Unknown"));

                // Cells follow the grand-total layout, with missing counts shown as "0" and
                // missing custom values as empty.
                detailRow.add("");
                detailRow.add(Objects.toString(report.getTravelCount(), "0"));
                detailRow.add(Objects.toString(report.getPending(), "0"));
                detailRow.add(Objects.toString(report.getRefused(), "0"));
                detailRow.add(Objects.toString(report.getPlanned(), "0"));
                detailRow.add(Objects.toString(report.getOngoing(), "0"));
                detailRow.add(Objects.toString(report.getEnded(), "0"));

                // Custom sütunlar için (eğer varsa)
                if (request.isHasCustomColumnDefinitions()) {
                    final List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int num = Math.min(customColumnDefinitions.size(), 5); // Maksimum 5 kolon
                    for (int i = 1; i <= num; i++) {
                        Object val = i == 1 ? report.getOptional1() : i == 2 ? report.getOptional2() :
                                i == 3 ? report.getOptional3() : i == 4 ? report.getOptional4() : report.getOptional5();
                        detailRow.add(Objects.toString(val, ""));
                    }
                }
                // On a rank change the previous company's list is closed, with its held-back Other
                // row appended last, before the current row goes into a fresh list.
                if (!lastDenseRank.equals("") && !report.getDenseRank().toString().equals(lastDenseRank)) {
                   if (!otherDetailRow.isEmpty()) {
                        currentCompanyDetails.add(new ArrayList<>(otherDetailRow));
                        otherDetailRow.clear();
                    }
                    rowDetail.add(currentCompanyDetails);
                    currentCompanyDetails = new ArrayList<>();
                }

                // A row whose label contains the localized Other text is held back instead of
                // added, so it ends up after the company's other detail rows.
                if (detailRow.get(0).contains(bundle.getString("Other"))) {
                    otherDetailRow = new ArrayList<>(detailRow);
                } else currentCompanyDetails.add(detailRow);

                lastDenseRank = report.getDenseRank().toString();

                // The last row closes the final group; an empty repository list leaves both data
                // and rowDetail empty.
                if (travelReportList.size() == processedCount) {
                    if (!otherDetailRow.isEmpty()) {
                        currentCompanyDetails.add(new ArrayList<>(otherDetailRow));
                    }
                    rowDetail.add(currentCompanyDetails);
                }
            }

            gridResponse.setData(new ArrayList<>(data));
            gridResponse.setDetails(rowDetail);
            // Charts follow the same hide rule in both layouts.
            gridResponse.setChart(request.isHideChartIcon() ? null : buildCharts(request, user));
        }
        return gridResponse;
    }

    /***
     * Method for Charts Data initialization.
     * @param request
     * @param  user
     * @return Map<String, Object>
     */
    private Map<String, Object> buildCharts(final OrganizationGsm request, final User user) {
        final Map<String,Object> charts = new HashMap<>();
        final ArrayList<Object> chartList = new ArrayList<>();
        final Integer showGraph = user.getShowGraph();
        // A showGraph of exactly 1 enables charts even when the request is not chart-only; null or
        // any other value does not.
        final boolean graphVisible = !Objects.isNull(showGraph) && showGraph.equals(1);

        // With a non-empty detail, the bar service's detail charts take precedence; an empty
        // result falls through to the travel-count pie chart.
        if (((!Objects.isNull(request.getOnlyChart())
                && request.getOnlyChart())||graphVisible) && !Objects.isNull(request.getDetail()) && !request.getDetail().isEmpty()) {
            final Map<String, Object> detailCharts = travelCompanyBarReportService.buildDetailCharts(request, user);
            if (!detailCharts.isEmpty()) {
                return detailCharts;
            }
        }

        boolean hasNegativeValue = false;
        if ((!Objects.isNull(request.getOnlyChart())
                && request.getOnlyChart())||graphVisible) {
            final BarReportResponse barReportResponse = travelCompanyBarReportService.getTravelCountBar(request, user);
            for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                // Each series contributes a name and first-value pair, with an empty name shown as
                // "-"; each series is expected to hold at least one data value.
                Object data = entity.getData().get(0);
                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(data);
                chartList.add(chartEntityValues);
                for (Object value : chartEntityValues) {
                    // Only a negative Double counts here; the name is a String and never matches.
                    if (value instanceof Double && (double) value < 0) {
                        hasNegativeValue = true;
                        break;
                    }
                }
            }
            // One negative value in any series suppresses the pie chart, and with it the title,
            // leaving an empty map.
            if (!hasNegativeValue) {
                ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                charts.put("pieChart", pieChart);
            }
            // The title is added only alongside a pie chart, so the map is either empty or holds
            // both keys.
            if (!CollectionUtils.isEmpty(charts))
                charts.put("chart_title", barReportResponse.getReportTitle());
        }
        return charts;
    }

    /**
     * Parameterized constructor for Travels Company Service.
     * @param permissionsService
     * @param reportUtility
     * @param travelsReportUtility
     * @param travelsCompanyRepository
     * @param travelCompanyBarReportService
     */
    public TravelsCompanyService(final IPermissionsService permissionsService,
                                 final ReportUtility reportUtility,
                                 final TravelsReportUtility travelsReportUtility,
                                 final ITravelsCompanyRepository travelsCompanyRepository,
                                 final TravelCompanyBarReportService travelCompanyBarReportService) {
        // Spring supplies these through the single constructor; the fields are not reassigned
        // afterwards.
        this.permissionsService = permissionsService;
        this.reportUtility = reportUtility;
        this.travelsReportUtility = travelsReportUtility;
        this.travelsCompanyRepository = travelsCompanyRepository;
        this.travelCompanyBarReportService = travelCompanyBarReportService;
    }

}
