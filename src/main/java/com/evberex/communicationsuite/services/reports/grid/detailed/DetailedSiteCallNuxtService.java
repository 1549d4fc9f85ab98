/*
 * Builds the site-level call report grid: one summary row per site with call, leg, answer, miss,
 * busy, fault, duration, personnel and cost figures, an optional per-site breakdown by a chosen
 * detail, a grand-totals row, localized column metadata and chart data. getSiteCalls drives the
 * work: it normalises the request, lets setAppLevelAdjustments shape the columns and possibly
 * clear the breakdown, then takes either the flat branch or the breakdown branch. In the breakdown
 * branch, range breakdowns are padded by the two prepare methods and detail rows are grouped by
 * dense rank. The request and the report metadata entity are mutated in place along the way, so
 * setAppLevelAdjustments must run before the detail is checked. buildCharts then picks bar, pie
 * and gauge data from the sort key, using barFactory or barFactoryBreakdown for the bars.
 */
package com.evberex.communicationsuite.services.reports.grid.detailed;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedSiteCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.UserColumns;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICallOrganizationRatioBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedSiteCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedSiteDateReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICallOrganizationRatioBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarBreakdownReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedSiteCallNuxtService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class DetailedSiteCallNuxtService implements IDetailedSiteCallNuxtService, LoggerSupport {

    /**
     * Supplies the totals query, the flat per-site list, the breakdown list and the two personnel
     * pie queries; the grid queries receive the request after getSiteCalls has set the direction
     * and the busy code string.
     */
    private final IDetailedSiteCallNuxtRepository detailedSiteCallNuxtRepository;
    private final IPropertiesService propertiesService;
    private static final String PKEY = "BusyCauseCodes";
    /**
     * Instance helper used for the report name, filling missing call directions and most column
     * formatting steps; its static members and constants are used throughout as well.
     */
    private final CallListUtil callListUtil;
    private final ReportUtility reportUtility;
    /**
     * Only invoked when the login type is not "vcr".
     */
    private final IUpdateCallTablesService updateCallTablesService;
    /**
     * Bar data when there is no breakdown, or when the breakdown is not title, noteHeader or
     * userType.
     */
    private final ISiteBarReportNuxtService siteBarReportNuxtService;
    /**
     * Bar data for the title, noteHeader and userType breakdowns.
     */
    private final ISiteBarBreakdownReportService siteBarBreakdownReportService;
    /**
     * Ratio bar data for both bar factories, always requested with the "site" scope.
     */
    private final ICallOrganizationRatioBarReportService callOrganizationRatioBarReportService;
    /**
     * Source of the single ratio value shown as the gauge chart.
     */
    private final ICallOrganizationRatioBarReportRepository callOrganizationRatioBarReportRepository;
    /**
     * Resolves request columns before the column adjustments, and serves the call list when the
     * custom date column is one of the value-filter columns.
     */
    private final IDetailedSiteDateReportNuxtRepository siteDateReportNuxtRepository;


    /**
     * Fetches the site call list report according to given parameters.
     *
     * @param request callList filters constructor
     * @return GridResponse<ReportModel>
     */
    @Override
    public GridResponse<ReportModel> getSiteCalls(CallListReportNuxtRequest request, User user, boolean isExport, String pageId) throws UnprocessableEntityException {
        // Only one of the two branches below fills these: data holds per-site summary rows,
        // rowDetail holds one list of breakdown rows per site group, detailList collects the
        // current group, others holds a pending Other row, and entities records dense ranks
        // already turned into summaries.
        List<DetailedSiteCallNuxtEntity> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        Set<String> entities = new HashSet<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();
        List<String> grandTotals = new ArrayList<>();
        // The bundle follows the requesting user's locale; every label here, including
        // Overall_total and Other, comes from it, and ResourceBundle.getString throws
        // MissingResourceException when a key is absent.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // After this, direction is never null: the queries switch on it.
        if (Objects.isNull(request.getDirection())) {
            request.setDirection(0);
        }
        // A dateType of 8 drops any breakdown before anything else reads it, so the flat branch
        // runs.
        if (request.getDateType() == 8 && Objects.nonNull(request.getDetail())) {
            request.setDetail(null);
        }
        // The hide-call-count flag is taken from the filter built from the request at this point,
        // and is later used both to close the callCount column and by the daily table update.
        Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        this.siteDateReportNuxtRepository.resolveDColumns(request);
        // Must run before the detail null check below: it can clear the detail, which switches the
        // report from the breakdown branch to the flat branch, and it inserts the user, date pivot
        // and custom columns that the rows and totals are aligned with.
        setAppLevelAdjustments(bundle, reportMetaDataEntity, request, isCallCountHide);
        // Busy cause codes from the properties are joined with commas, so two values a and b give
        // "a,b"; with none configured the string is empty and is replaced by "-1", so the queries
        // never receive an empty list.
        String busyArray = String.join(",", this.propertiesService.getValuesByKey("BusyCauseCodes"));
        if (StringUtils.isEmpty(busyArray)) {
            busyArray = "-1";
        }
        // The equality test yields a primitive that is boxed for Boolean.FALSE.equals, so the
        // update runs exactly when the login type is not "vcr", ignoring case.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide, request, reportMetaDataEntity, false, bundle, "callCount");
        }
        request.setBusyArrayStr(busyArray);
        ReportHelper.setLengthWithTopParameter(request);
        // The personnel work is skipped in the queries only when both the unique personnel count
        // column and the average duration per person column have visibility 0; a column missing
        // from the metadata falls back to a new Attribute and whatever visible value it starts
        // with.
        Attribute personnelCount = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("uniquePersonnelCount")).findFirst().orElseGet(Attribute::new);
        Attribute avgPersonnelDuration = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("avgDurationPerPerson")).findFirst().orElseGet(Attribute::new);
        boolean hiddenPersonnel = personnelCount.getVisible() == 0 && avgPersonnelDuration.getVisible() == 0;
        Long rCount;
        List<DetailedSiteCallNuxtEntity> calls;

        // Flat branch: no breakdown, one summary row per site, with the totals taken from a
        // separate totals query.
        if (Objects.isNull(request.getDetail())) {
            CountsOfReports counts = detailedSiteCallNuxtRepository.getTotal(request, hiddenPersonnel);
            // The row count comes from the totals query, adjusted by the top parameter, and
            // becomes Meta.total.
            rCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
            // Grand-total cells must follow the header column order: the label, one blank per user
            // column, one more blank, the metric cells, then any custom columns.
            grandTotals.add(bundle.getString("Overall_total"));
            if (request.getUserColumns() != null) {
                for (int i = 0; i < request.getUserColumns().size(); i++) {
                    grandTotals.add(""); // Empty cell for each user column
                }
            }
            // Ratios arrive as fractions and are scaled by 100 before formatting, so 0.25 becomes
            // "25.0", formatted to digitsAfterFloatPoint, with "%" appended; durations go through
            // setDurationOfReports with the request's duration type.
            grandTotals.addAll(Arrays.asList("", counts.getCallCount().toString(),
                    counts.getLegCount().toString(),
                    counts.getAnsweredCallCount().toString(),
                    Formatter.formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                    DateTimeUtility.setDurationOfReports(counts.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    counts.getMissedCount().toString(),
                    Formatter.formatFloatingPointPercentage(Float.toString(counts.getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                    counts.getUnansweredCallCount().toString(),
                    Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                    DateTimeUtility.setDurationOfReports(counts.getAverageUnansweredTimeSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    counts.getShortDurationCount().toString(),
                    Formatter.formatFloatingPointPercentage(Float.toString(counts.getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                    counts.getBusyCount(),
                    Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                    counts.getFaultCounts(),
                    Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                    DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    DateTimeUtility.setDurationOfReports(counts.getAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    counts.getUniquePersonnelCount().toString(),
                    DateTimeUtility.setDurationOfReports(counts.getAvgDurationPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(Double.toString(counts.getCost()),request.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(Double.toString(counts.getAvgCost()),request.getDigitsAfterFloatPoint())
            ));

            // At most five custom columns are used, numbered from 1, matching the optional1 to
            // optional5 columns appended at the end by setAppLevelAdjustments.
            if (request.isHasCustomColumnDefinitions()) {
                List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalGrandTotal(counts, i);
                    grandTotals.add(optionalDetail);
                }
            }

            // Totals-only requests stop here, before the list query runs, and get no data, details
            // or chart.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);
            }

            // The list query receives the same hiddenPersonnel flag as the totals query.
            calls = detailedSiteCallNuxtRepository.getCallList(request, hiddenPersonnel);

            for (DetailedSiteCallNuxtEntity call : calls) {
                // Any direction other than 1 zeroes both cost fields on every row;
                // setAppLevelAdjustments closes the cost and avgCost columns for the same
                // directions.
                if (!Objects.equals(request.getDirection(), 1)) {
                    call.setCost("0");
                    call.setAvgCost("0");
                }
                call.setOrganization(call.getOrganization());
                call.setOrganizationCode(call.getOrganizationCode());
                if (request.getUserColumns() != null) {
                    call.setDynamicValues(call.getDynamicValues());
                }
                call.setOrganizationId(call.getOrganizationId());
                call.setCallCount(call.getCallCount());
                call.setLegCount(call.getLegCount());
                call.setAnsweredCallCount(call.getAnsweredCallCount());
                // Each ratio string follows the grand-total pattern: the fraction times 100,
                // formatted, then "%".
                call.setAnsweredCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(call.getAnsweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                call.setAvgResponseTime(DateTimeUtility.setDurationOfReports(call.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                call.setMissedCallCount(call.getMissedCount());
                call.setMissedCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(call.getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                call.setUnansweredCallCount(call.getUnansweredCallCount());
                call.setUnansweredCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(call.getUnansweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                call.setAvgUnansweredTime(DateTimeUtility.setDurationOfReports(call.getAverageUnansweredTimeSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                call.setShortDurationCallCount(call.getShortDurationCallCount());
                call.setShortDurationCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(call.getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                call.setBusyCount(call.getBusyCount());
                call.setBusyRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(call.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                call.setFaultCount(call.getFaultCount());
                call.setFaultRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(call.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                // Duration arrives as a numeric string; it is parsed as a double and truncated to
                // a long before formatting, so "125.9" becomes 125.
                call.setDuration(DateTimeUtility.setDurationOfReports((long) Double.parseDouble(call.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                call.setAvgDuration(DateTimeUtility.setDurationOfReports(call.getAvgDurationDb().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                call.setUniquePersonnelCount(call.getUniquePersonnelCount());
                call.setAvgDurationPerPerson(DateTimeUtility.setDurationOfReports(call.getAvgDurationPerPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                call.setCost(Formatter.formatFloatingPoint(call.getCost(),request.getDigitsAfterFloatPoint()));
                call.setAvgCost(Formatter.formatFloatingPoint(call.getAvgCost(),request.getDigitsAfterFloatPoint()));
                data.add(call);
            }
        } else {
            // Breakdown branch. A custom date column that is one of the value-filter columns
            // selects the date pivot query; every other case uses the breakdown query.
            calls = StringUtils.hasLength(request.getCustomDateColumn())
                    && CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())
                    ? siteDateReportNuxtRepository.getCallList(request)
                    : detailedSiteCallNuxtRepository.getDetailList(request);

            // Here the grand totals are read from the grandTotal fields of the first row only.
            if (!calls.isEmpty()) {
                grandTotals.add(bundle.getString("Overall_total"));
                if (request.getUserColumns() != null) {
                    for (int i = 0; i < request.getUserColumns().size(); i++) {
                        grandTotals.add(""); // Empty cell for each user column
                    }
                }
                // A cell is blank when its total is null. A percentage is the count divided by the
                // grand-total leg count times 100, so 30 answered out of 120 legs gives 25.0
                // before formatting. It becomes "0", with no "%", when either value is null or the
                // leg count is 0.
                grandTotals.addAll(Arrays.asList(
                        "",
                        calls.get(0).getGrandTotalCallCount() == null ? "" : calls.get(0).getGrandTotalCallCount().toString(),
                        calls.get(0).getGrandTotalLegCount() == null ? "" : calls.get(0).getGrandTotalLegCount().toString(),
                        calls.get(0).getGrandTotalAnsweredCount() == null ? "" : calls.get(0).getGrandTotalAnsweredCount().toString(),
                        calls.get(0).getGrandTotalAnsweredCount() != null && calls.get(0).getGrandTotalLegCount() != null && calls.get(0).getGrandTotalLegCount() != 0
                                ? Formatter.formatFloatingPointPercentage(Float.toString((float) calls.get(0).getGrandTotalAnsweredCount() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%" : "0",
                        calls.get(0).getGrandTotalAvgAnsweredCall() == null ? "" : DateTimeUtility.setDurationOfReports((long) calls.get(0).getGrandTotalAvgAnsweredCall().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalMissedCount() == null ? "" : calls.get(0).getGrandTotalMissedCount().toString(),
                        calls.get(0).getGrandTotalMissedCount() != null && calls.get(0).getGrandTotalLegCount() != null && calls.get(0).getGrandTotalLegCount() != 0
                                ? Formatter.formatFloatingPointPercentage(Float.toString((float) calls.get(0).getGrandTotalMissedCount() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%" : "0",
                        calls.get(0).getGrandTotalUnansweredCount() == null ? "" : calls.get(0).getGrandTotalUnansweredCount().toString(),
                        calls.get(0).getGrandTotalUnansweredCount() != null && calls.get(0).getGrandTotalLegCount() != null && calls.get(0).getGrandTotalLegCount() != 0
                                ? Formatter.formatFloatingPointPercentage(Float.toString((float) calls.get(0).getGrandTotalUnansweredCount() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%" : "0",
                        calls.get(0).getGrandTotalAvgUnansweredTime() == null ? "" : DateTimeUtility.setDurationOfReports((long) calls.get(0).getGrandTotalAvgUnansweredTime().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalShortDuration() == null ? "" : calls.get(0).getGrandTotalShortDuration().toString(),
                        calls.get(0).getGrandTotalShortDuration() != null && calls.get(0).getGrandTotalLegCount() != null && calls.get(0).getGrandTotalLegCount() != 0
                                ? Formatter.formatFloatingPointPercentage(Float.toString((float) calls.get(0).getGrandTotalShortDuration() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%" : "0",
                        calls.get(0).getGrandTotalBusyCount() == null ? "" : calls.get(0).getGrandTotalBusyCount().toString(),
                        calls.get(0).getGrandTotalBusyCount() != null && calls.get(0).getGrandTotalLegCount() != null && calls.get(0).getGrandTotalLegCount() != 0
                                ? Formatter.formatFloatingPointPercentage(Float.toString((float) calls.get(0).getGrandTotalBusyCount() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%" : "0",
                        calls.get(0).getGrandTotalFaultCount() == null ? "" : calls.get(0).getGrandTotalFaultCount().toString(),
                        calls.get(0).getGrandTotalFaultCount() != null && calls.get(0).getGrandTotalLegCount() != null && calls.get(0).getGrandTotalLegCount() != 0
                                ? Formatter.formatFloatingPointPercentage(Float.toString((float) calls.get(0).getGrandTotalFaultCount() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%" : "0",
                        calls.get(0).getGrandTotalDuration() == null ? "" : DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalAvgDuration() == null ? "" : DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalAvgDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalPersonnelCount() == null ? "" : calls.get(0).getGrandTotalPersonnelCount().toString(),
                        calls.get(0).getGrandTotalAvgPersonnelDuration() == null ? "" : DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalAvgPersonnelDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalCost()==null?"":Formatter.formatFloatingPoint(calls.get(0).getGrandTotalCost(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalAvgCost()==null?"":Formatter.formatFloatingPoint(calls.get(0).getGrandTotalAvgCost(), request.getDigitsAfterFloatPoint())
                ));

                // In date pivot mode, the per-date totals of the first row are appended in order,
                // with null entries written as blanks.
                if (StringUtils.hasLength(request.getCustomDateColumn())
                        && CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())
                        && Objects.nonNull(request.getDetail())) {
                    for (Object entity : calls.get(0).getGrandTotalDatePivot()) {
                        grandTotals.add(Objects.nonNull(entity) ? entity.toString() : "");
                    }
                }

                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                        grandTotals.add(optionalDetail);
                    }
                }

                // Two trailing blanks pad the row after the metric and custom cells.
                grandTotals.add("");
                grandTotals.add("");
                rCount = calls.get(0).getRCount();
            } else {
                // With no rows, the totals are a fixed short row and the count is 0.
                grandTotals = new ArrayList<>(
                        Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0.0", ""));
                rCount = 0L;
            }

            // Totals-only requests return here with the totals built above.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);
            }

            // Both padding steps need a non-empty list; they insert zero rows so that every site
            // shows every range bucket.
            if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail)) && !calls.isEmpty()) {
                calls = prepareCallsAfterRangeBasedBreakdownFilter(request, calls);
            } else if (CallListUtil.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail)) && !calls.isEmpty()) {
                calls = prepareCallsAfterRangeBasedDateBreakdownFilter(request, calls);
            }

            // p keeps the previous row's dense rank so a site-group boundary can be detected;
            // count tracks the rows processed so that the last row can close the final group.
            String p = "";
            int count = 0;
            // For these details, the call-count cell of each breakdown row is left blank.
            List<String> subDetails = List.of("title", "noteHeader", "userType", "duration", "ringDuration", "totalDuration");
            boolean isHideCallCount = StringUtils.hasLength(request.getDetail()) &&
                    subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

            for (DetailedSiteCallNuxtEntity call : calls) {
                List<String> detail = new ArrayList<>();
                // Counts the distinct years across all rows; quarter labels add the year only when
                // the rows span more than one year.
                long yearDistinct = calls.stream()
                        .map(DetailedSiteCallNuxtEntity::getYear)
                        .distinct()
                        .count();

                // Rows carrying an organization feed the per-site summary. In date pivot mode each
                // such row is added as it is. Otherwise only a row whose dense rank isVisited
                // reports as not yet seen in entities is formatted and added.
                if (Objects.nonNull(call.getOrganization())) {
                    if (StringUtils.hasLength(request.getCustomDateColumn())
                            && CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {
                        data.add(call);
                    } else {
                        if (Objects.nonNull(call.getDenseRank()) && Boolean.FALSE.equals(ReportUtility.isVisited(call.getDenseRank().toString(), entities))) {
                            call.setOrganization(call.getOrganization());
                            call.setOrganizationId(call.getOrganizationId());
                            call.setOrganizationCode(call.getOrganizationCode());
                            if (request.getUserColumns() != null) {
                                call.setDynamicValues(call.getDynamicValues());
                            }
                            call.setCallCount(call.getCallCount());
                            call.setLegCount(call.getLegCount());
                            call.setAnsweredCallCount(call.getAnsweredCallCount());
                            call.setAnsweredCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(call.getAnsweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                            call.setAvgResponseTime(DateTimeUtility.setDurationOfReports(call.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                            call.setMissedCallCount(call.getMissedCount());
                            call.setMissedCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(call.getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                            call.setUnansweredCallCount(call.getUnansweredCallCount());
                            call.setUnansweredCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(call.getUnansweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                            call.setAvgUnansweredTime(DateTimeUtility.setDurationOfReports(call.getAverageUnansweredTimeSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                            call.setShortDurationCallCount(call.getShortDurationCount());
                            call.setShortDurationCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(call.getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                            call.setBusyCount(call.getBusyCount());
                            call.setBusyRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(call.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                            call.setFaultCount(call.getFaultCount());
                            call.setFaultRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(call.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                            call.setDuration(DateTimeUtility.setDurationOfReports((long) Double.parseDouble(call.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                            call.setAvgDuration(DateTimeUtility.setDurationOfReports((long) Double.parseDouble(call.getAvgDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                            call.setUniquePersonnelCount(call.getUniquePersonnelCount());
                            call.setAvgDurationPerPerson(DateTimeUtility.setDurationOfReports(call.getAvgDurationPerPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                            call.setCost(Formatter.formatFloatingPoint(call.getCost(),request.getDigitsAfterFloatPoint()));
                            call.setAvgCost(Formatter.formatFloatingPoint(call.getAvgCost(),request.getDigitsAfterFloatPoint()));
                            data.add(call);
                        }
                    }
                }
                // Date pivot mode builds no breakdown rows, so rowDetail stays empty.
                if (StringUtils.hasLength(request.getCustomDateColumn())
                        && CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {
                    continue;
                }
                count++;
                // A row whose detail is the literal DIGER becomes the Other row, labelled by
                // getOtherRowString.
                if (call.getDetail().equals("DIGER")) {
                    detail.add(getOtherRowString(request, call, bundle));
                } else {
                    // For days, the detail itself is the bundle key: the English weekday name that
                    // the date breakdown padding also uses.
                    if (request.getDetail().equals("days")) {
                        detail.add(bundle.getString(call.getDetail()));
                    } else if (request.getDetail().equals("months")) {
                        detail.add(generateMonthlyDetail(request, call, bundle));
                    } else if (request.getDetail().equals("quarters")) {
                        // The label is the quarter number followed by the quarters_bundle text,
                        // plus ", year" when more than one year is present.
                        if (yearDistinct > 1) {
                            detail.add(call.getDetail() + bundle.getString("quarters_bundle") + " , " + call.getYear());
                        } else {
                            detail.add(call.getDetail() + bundle.getString("quarters_bundle"));
                        }
                    } else if (request.getDetail().equals("callType")) {
                        detail.add(CallListUtil.getCallTypeDetailTitle(call.getDetail()));
                    } else if (request.getDetail().equals("callDir")) {
                        detail.add(CallListUtil.getCallDirectionDetailTitle(call.getDetail(), request));
                    } else {
                        // The keys without_call_note and Other, in any letter case, are localized;
                        // any other detail is shown as it is.
                        detail.add(call.getDetail().equalsIgnoreCase("without_call_note") ? bundle.getString("without_call_note")
                                : call.getDetail().equalsIgnoreCase("Other") ? bundle.getString("Other")
                                : call.getDetail()
                        );
                    }
                }
                // One blank plus one blank per user column keeps each breakdown row as wide as the
                // columns before the metrics.
                detail.add("");

                if (request.getUserColumns() != null) {
                    for (int i = 0; i < request.getUserColumns().size(); i++) {
                        detail.add("");
                    }
                }
                // enablePercentView picks the cell layout. Without showPercentages, raw values are
                // shown. With both showPercentages and noPercentages, each count is followed by
                // its share in parentheses. With showPercentages alone, only the share is shown.
                // The share is percentFormat of the bucket value against the site-level value on
                // the same row.
                boolean showPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("showPercentages");
                boolean noPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("noPercentages");
                if (!showPercent) {
                    detail.add(isHideCallCount ? "" : call.getCallCountDetail().toString());
                    detail.add(call.getLegCountDetail().toString());
                    detail.add(call.getAnsweredCountDetail().toString());
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getAnsweredCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(call.getAvgAnswerCallDetail()) ? DateTimeUtility.setDurationOfReports((long) call.getAvgAnswerCallDetail().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(call.getMissedCountDetail().toString());
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getMissedCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(call.getUnansweredCallCountDetail().toString());
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getUnansweredCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(call.getAverageUnansweredTimeDetail()) ? DateTimeUtility.setDurationOfReports((long) call.getAverageUnansweredTimeDetail().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(call.getShortDurationCountDetail().toString());
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getShortDurationRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(call.getBusyCountDetail().toString());
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getBusyRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(call.getFaultCountDetail().toString());
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getFaultRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(call.getDurationDetail()) ? DateTimeUtility.setDurationOfReports(call.getDurationDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(call.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((long) call.getAverageDuration().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    // A missing personnel value shows "-", while other missing values show "0".
                    detail.add(Objects.nonNull(call.getUserIdCount()) ? call.getUserIdCount().toString() : "-");
                    detail.add(Objects.nonNull(call.getAvgDurationPersonnelDetail()) ? DateTimeUtility.setDurationOfReports(call.getAvgDurationPersonnelDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "-");
                    detail.add(Objects.nonNull(call.getCostDetail()) ? Formatter.formatFloatingPoint(call.getCostDetail().toString(),request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(call.getAverageCost()) ? Formatter.formatFloatingPoint(call.getAverageCost().toString(),request.getDigitsAfterFloatPoint()) : "0");

                } else if (noPercent) {
                    // A bucket call count of 12 shows as "12 (", then percentFormat of 12 against
                    // the row's site call count, then ")".
                    detail.add(isHideCallCount ? ""  : call.getCallCountDetail() + " (" + CallListUtil.percentFormat(call.getCallCountDetail(), call.getCallCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(call.getLegCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getLegCountDetail(), call.getLegCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(call.getAnsweredCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getAnsweredCountDetail(), call.getAnsweredCallCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getAnsweredCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(call.getAvgAnswerCallDetail()) ? DateTimeUtility.setDurationOfReports((long) call.getAvgAnswerCallDetail().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(call.getMissedCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getMissedCountDetail(), call.getMissedCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getMissedCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(call.getUnansweredCallCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getUnansweredCallCountDetail(), call.getUnansweredCallCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getUnansweredCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(call.getAverageUnansweredTimeDetail()) ? DateTimeUtility.setDurationOfReports((long) call.getAverageUnansweredTimeDetail().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(call.getShortDurationCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getShortDurationCountDetail(), call.getShortDurationCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getShortDurationRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(call.getBusyCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getBusyCountDetail(), call.getBusyCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getBusyRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(call.getFaultCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getFaultCountDetail(), call.getFaultCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getFaultRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add((Objects.nonNull(call.getDurationDetail()) ? DateTimeUtility.setDurationOfReports(call.getDurationDetail(), request.getDurationType(),
                            request.getDigitsAfterFloatPoint()) : "0") + " (" + CallListUtil.percentFormat(call.getDurationDetail(), call.getDurationL(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(Objects.nonNull(call.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((long) call.getAverageDuration().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(call.getUserIdCount()) ? call.getUserIdCount().toString() : "-");
                    detail.add(Objects.nonNull(call.getAvgDurationPersonnelDetail()) ? DateTimeUtility.setDurationOfReports(call.getAvgDurationPersonnelDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "-");
                    detail.add(Objects.nonNull(call.getCostDetail()) ? Formatter.formatFloatingPoint(call.getCostDetail().toString(),request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(call.getAverageCost()) ? Formatter.formatFloatingPoint(call.getAverageCost().toString(),request.getDigitsAfterFloatPoint()) : "0");

                } else {
                    detail.add(isHideCallCount ? "" : CallListUtil.percentFormat(call.getCallCountDetail(), call.getCallCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(CallListUtil.percentFormat(call.getLegCountDetail(), call.getLegCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(CallListUtil.percentFormat(call.getAnsweredCountDetail(), call.getAnsweredCallCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getAnsweredCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(call.getAvgAnswerCallDetail()) ? DateTimeUtility.setDurationOfReports((long) call.getAvgAnswerCallDetail().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(CallListUtil.percentFormat(call.getMissedCountDetail(), call.getMissedCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getMissedCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(CallListUtil.percentFormat(call.getUnansweredCallCountDetail(), call.getUnansweredCallCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getUnansweredCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(call.getAverageUnansweredTimeDetail()) ? DateTimeUtility.setDurationOfReports((long) call.getAverageUnansweredTimeDetail().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(CallListUtil.percentFormat(call.getShortDurationCountDetail(), call.getShortDurationCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getShortDurationRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(CallListUtil.percentFormat(call.getBusyCountDetail(), call.getBusyCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getBusyRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(CallListUtil.percentFormat(call.getFaultCountDetail(), call.getFaultCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getFaultRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    // The duration share is taken against the site-level duration held as a long
                    // in durationL.
                    detail.add(CallListUtil.percentFormat(call.getDurationDetail(), call.getDurationL(), request.getDigitsAfterFloatPoint()));
                    detail.add(Objects.nonNull(call.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((long) call.getAverageDuration().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(call.getUserIdCount()) ? call.getUserIdCount().toString() : "-");
                    detail.add(Objects.nonNull(call.getAvgDurationPersonnelDetail()) ? DateTimeUtility.setDurationOfReports(call.getAvgDurationPersonnelDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "-");
                    detail.add(Objects.nonNull(call.getCostDetail()) ? Formatter.formatFloatingPoint(call.getCostDetail().toString(),request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(call.getAverageCost()) ? Formatter.formatFloatingPoint(call.getAverageCost().toString(),request.getDigitsAfterFloatPoint()) : "0");

                }

                // Custom column values come after the metric cells, the same number of them as in
                // grandTotals.
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalDetail(call, i);
                        detail.add(optionalDetail);
                    }
                }

                // A new dense rank starts a new site group: flush the rows collected so far
                if (!p.equals("") && !call.getDenseRank().toString().equals(p)) {
                    // A held Other row is appended after the group's other rows, so it always
                    // comes last in its group; callDir groups are filled with the missing
                    // directions before the group is closed.
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    if (request.getDetail().equals("callDir")) {
                        callListUtil.fillEmptyCallDirections(request, bundle, detailList, false, true);
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
                // Other rows are recognised by their label: the bundle Other text followed by the
                // distinct count minus (row - 1), or minus 4 when row is null, so distinctCount 12
                // with row 6 gives "Other (7)". Number-range details label the Other row without a
                // count, so that row stays in place.
                if (detail.get(0).equals(bundle.getString("Other") + " (" + (call.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                    others = new ArrayList<>(detail);
                } else {
                    detailList.add(detail);
                }
                p = call.getDenseRank().toString();
                // After the last row, the open group is closed the same way, so each dense rank
                // adds one list to rowDetail.
                if (calls.size() == count) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    if (request.getDetail().equals("callDir")) {
                        callListUtil.fillEmptyCallDirections(request, bundle, detailList, false, true);
                    }
                    rowDetail.add(detailList);
                }

            }
        }
        // Details are sent only with a breakdown; grandTotals are dropped whenever top is set;
        // fixLeft is sent only when it is smaller than the number of columns.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .data(new ArrayList<>(data))
                .details(Objects.isNull(request.getDetail()) ? null : rowDetail)
                .meta(Meta.builder()
                        .type(DetailedSiteCallNuxtEntity.class)
                        .name(callListUtil.getCallMetaName(request, bundle, "site", false))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .styleMap(CallListUtil.getCallDetailsOrgExportStyleMap(request, reportMetaDataEntity))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .rowDetail(Attribute.builder().text(reportUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                        .total(rCount)
                        .build())
                .chart(new HashMap<>())
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(request.getTop() == null  ? grandTotals : null)
                .build();
        // Charts use the rows after any padding; when hideChartIcon is set, they are replaced with
        // null.
        Map<String, Object> charts = buildCharts(request, calls, user, reportMetaDataEntity);

        gridResponse.setChart(request.isHideChartIcon() ? null : charts);
        return gridResponse;
    }

    /**
     * Builds chart data only when the user's showGraph is 1 and there are rows; otherwise the map
     * stays empty. In that case a bar chart is always included, a pie chart is added unless a
     * negative value is found or the sort is a ratio, and a gauge chart is added for ratio sorts
     * when the gauge query returns data.
     */
    private Map<String, Object> buildCharts(CallListReportNuxtRequest request, List<DetailedSiteCallNuxtEntity> callsList, User user, ReportMetaDataEntity reportMetaDataEntity) {
        List<String> subDetails = List.of("title", "noteHeader", "userType");
        Map<String, Object> charts = new HashMap<>();
        List<Object> cValues;
        ArrayList<Object> cList = new ArrayList<>();
        BarReportResponse barReportResponse;
        Integer showGraph = user.getShowGraph();
        boolean hasNegativeValue = false;

        // Ratio sort keys: they suppress the pie chart and request a gauge.
        List<String> gaugeSortTypes = List.of("answeredCallRatioStr",
                "unansweredCallRatioStr",
                "missedCallRatioStr",
                "shortDurationCallRatioStr",
                "faultRatioStr",
                "busyRatioStr");

        // Every ratio key except the answered ratio marks the gauge as reversed.
        List<String> reversedGaugeSortTypes = List.of("unansweredCallRatioStr",
                "missedCallRatioStr",
                "faultRatioStr",
                "busyRatioStr", "shortDurationCallRatioStr");
        // Counts distinct site ids; with one site and no breakdown, no series are collected, so
        // there is no pie chart.
        long orgCount = callsList
                .stream()
                .map(DetailedSiteCallNuxtEntity::getSiteId)
                .distinct()
                .count();

        // Any "-" is removed after trimming, so "-callCount" and "callCount" select the same
        // charts.
        String sortKey = request.getSort().strip().replace("-", "");

        String finalSortKey = sortKey;
        // When the sorted column has visibility 3, the value this class gives to columns it
        // closes, the sort becomes "default", which both bar factories map to leg count data.
        boolean useDefault = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals(finalSortKey)).findFirst().map(Attribute::getVisible).orElse(0) == 3;

        sortKey = useDefault ? "default" : sortKey;

        if (Objects.nonNull(showGraph) && showGraph.equals(1)) {
            if (!CollectionUtils.isEmpty(callsList)) {

                // title, noteHeader and userType breakdowns use the breakdown bar service; every
                // other case uses the plain one.
                if (StringUtils.hasLength(request.getDetail()) &&
                        subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                    barReportResponse = barFactoryBreakdown(request, user, sortKey);
                else
                    barReportResponse = barFactory(request, user, sortKey);
                // Each series becomes a pair: its name, or "-" when blank, and its combined
                // values.
                if (orgCount > 1 || Objects.nonNull(request.getDetail())) {
                    for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                        cValues = new ArrayList<>();
                        cValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                        cValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                        cList.add(cValues);
                        // Only a value that is a negative Double sets the flag; the name, and any
                        // combined value that is not a Double, never do.
                        for (Object value : cValues) {
                            if (value instanceof Double && (Double) value < 0) {
                                hasNegativeValue = true;
                                break;
                            }
                        }
                    }
                    // The pie chart is skipped when any negative value was seen or when the sort
                    // is a ratio key.
                    if (!hasNegativeValue && !gaugeSortTypes.contains(sortKey)) {
                        ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                        pieChart.add(
                                CostReportResponse.builder()
                                        .chartData(cList)
                                        .build()
                        );

                        // For a uniquePersonnelCount sort, the pie chart is a separate personnel
                        // query: per site when there is no breakdown, per breakdown bucket when the
                        // breakdown is not one of title, noteHeader or userType. Otherwise the
                        // series collected above are used.
                        if (sortKey.equals("uniquePersonnelCount") && Objects.isNull(request.getDetail())) {
                            // In a flat report sorted by personnel, the pie comes from per-site
                            // personnel counts, reduced to the top five plus Other.
                            List<DetailedSiteCallNuxtEntity> personnelEntities = this.detailedSiteCallNuxtRepository.getPersonnelPieChart(request);
                            List<Map<String, Object>> pieChartPersonnel = getPersonnelPieChart(personnelEntities, user);

                            charts.put("pieChart", pieChartPersonnel);
                        } else if (sortKey.equals("uniquePersonnelCount") && StringUtils.hasLength(request.getDetail()) &&
                                subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                            List<DetailedSiteCallNuxtEntity> personnelEntities = this.detailedSiteCallNuxtRepository.getPersonnelPieChartBreakdown(request);
                            List<Map<String, Object>> pieChartPersonnel = getPersonnelPieChart(personnelEntities, user);

                            charts.put("pieChart", pieChartPersonnel);
                        } else {
                            charts.put("pieChart", pieChart);
                        }

                    }
                }
                // The bar chart and its title are added whenever there are rows, even when the pie
                // chart was skipped.
                charts.put("barChart", barReportResponse);
                if (!CollectionUtils.isEmpty(charts)) {
                    charts.put("chart_title", barReportResponse.getReportTitle());
                }

                if (gaugeSortTypes.contains(sortKey)) {
                    String sort = sortKey;
                    // The gauge uses only the first entity returned.
                    List<BarChartReportEntity> gaugeChartEntities = callOrganizationRatioBarReportRepository.getOrganizationRatioGauge(request, sort, "site");
                    if (!CollectionUtils.isEmpty(gaugeChartEntities)) {
                        ArrayList<CostReportResponse> gaugeChart = new ArrayList<>();
                        BarChartReportEntity entity = gaugeChartEntities.get(0);
                        double ratioValue = 0D;
                        switch (sort) {
                            case "answeredCallRatioStr":
                                // The fraction is scaled to a percentage, formatted, then parsed
                                // back to a number, so a ratio of 0.5 is 50.0 before formatting.
                                ratioValue = Double.parseDouble(Formatter.formatFloatingPointPercentage(Float.toString(entity.getAnsweredCallRatio() * 100), request.getDigitsAfterFloatPoint()));
                                break;
                            case "missedCallRatioStr":
                                ratioValue = Double.parseDouble(Formatter.formatFloatingPointPercentage(Float.toString(entity.getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()));
                                break;
                            case "unansweredCallRatioStr":
                                // The unansweredCallRatioStr sort reads the entity's user missed
                                // call ratio.
                                ratioValue = Double.parseDouble(Formatter.formatFloatingPointPercentage(Float.toString(entity.getUsermissedCallRatio() * 100), request.getDigitsAfterFloatPoint()));
                                break;
                            case "shortDurationCallRatioStr":
                                ratioValue = Double.parseDouble(Formatter.formatFloatingPointPercentage(Float.toString(entity.getShortAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()));
                                break;
                            case "busyRatioStr":
                                ratioValue = Double.parseDouble(Formatter.formatFloatingPointPercentage(Float.toString(entity.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()));
                                break;
                            case "faultRatioStr":
                                ratioValue = Double.parseDouble(Formatter.formatFloatingPointPercentage(Float.toString(entity.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()));
                                break;
                            default:
                                ratioValue = 0D;
                                break;
                        }
                        // reversed is 1 for the reversed keys and is left null for the answered
                        // ratio.
                        gaugeChart.add(CostReportResponse.builder()
                                .chartData(List.of(ratioValue))
                                .reversed(reversedGaugeSortTypes.contains(sortKey) ? 1 : null)
                                .build());
                        charts.put("gaugeChart", gaugeChart);
                    }
                }
            }
        }
        return charts;
    }

    /**
     * Turns personnel rows into one pie slice per entity for the top five by unique personnel
     * count, plus one Other slice that sums the rest; counts 9, 7, 5, 4, 3, 2 and 1 give five
     * slices and an Other slice of 3. The input list is sorted in place, in descending order. When
     * showGraph is not 1, the single returned map holds an empty data_chart list.
     */
    private List<Map<String, Object>> getPersonnelPieChart(List<DetailedSiteCallNuxtEntity> e, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<Object> sitePieData = new ArrayList<>();
        Integer showGraph = user.getShowGraph();


        if (Objects.nonNull(showGraph) && showGraph == 1) {

            e.sort(Comparator.comparing(DetailedSiteCallNuxtEntity::getUniquePersonnelCount).reversed());

            int otherCount = 0;
            for (int i = 0; i < e.size(); i++) {
                DetailedSiteCallNuxtEntity entity = e.get(i);
                if (i < 5) { // Limit to top 5
                    sitePieData.add(new ArrayList<>(Arrays.asList(
                            entity.getName(),
                            entity.getUniquePersonnelCount()
                    )));
                } else {
                    otherCount += entity.getUniquePersonnelCount();
                }
            }

            // The Other slice appears only when the entities beyond the fifth add up to more than
            // zero.
            if (otherCount > 0) {
                sitePieData.add(new ArrayList<>(Arrays.asList(
                        bundle.getString("Other"),
                        otherCount
                )));
            }
        }
        List<Map<String, Object>> pieChartList = new ArrayList<>();
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", sitePieData);
        pieChartList.add(pieChart);
        return pieChartList;

    }

    /**
     * Maps the sort key to a plain site bar query. Ratio keys go to the ratio service with the
     * "site" scope, and any key not listed, including "default", gets leg count data.
     */
    private BarReportResponse barFactory(CallListReportNuxtRequest request, User user, String sort) {
        switch (sort) {
            case "callCount":
                return this.siteBarReportNuxtService.getSiteCallCountData(request, user);
            case "legCount":
                return this.siteBarReportNuxtService.getSiteCountData(request, user);
            case "answeredCallCount":
                return this.siteBarReportNuxtService.getSiteAnsweredCountData(request, user);
            case "answeredCallRatioStr":
                return this.callOrganizationRatioBarReportService.getAnsweredCallRatio(request, user, "site");
            case "missedCallCount":
                return this.siteBarReportNuxtService.getSiteUnansweredCountData(request, user);
            case "missedCallRatioStr":
                return this.callOrganizationRatioBarReportService.getMissedCallRatio(request, user, "site");
            case "unansweredCallCount":
                return this.siteBarReportNuxtService.getSiteMissedCountData(request, user);
            case "unansweredCallRatioStr":
                return this.callOrganizationRatioBarReportService.getUserMissedCallRatio(request, user, "site");
            case "shortDurationCallCount":
                return this.siteBarReportNuxtService.getSiteShortAnsweredCountData(request, user);
            case "shortDurationCallRatioStr":
                return this.callOrganizationRatioBarReportService.getShortAnsweredRatio(request, user, "site");
            case "busyCount":
                return this.siteBarReportNuxtService.getSiteBusyCountData(request, user);
            case "busyRatioStr":
                return this.callOrganizationRatioBarReportService.getBusyRatio(request, user, "site");
            case "faultCount":
                return this.siteBarReportNuxtService.getSiteFaultCountData(request, user);
            case "faultRatioStr":
                return this.callOrganizationRatioBarReportService.getFaultRatio(request, user, "site");
            case "duration":
                return this.siteBarReportNuxtService.getSiteDurationData(request, user);
            case "uniquePersonnelCount":
                return this.siteBarReportNuxtService.getSitePersonnalData(request, user);
            case "cost":
                return this.siteBarReportNuxtService.getSiteCostData(request, user);

            default:
                return this.siteBarReportNuxtService.getSiteCountData(request, user);
        }
    }

    /**
     * Uses the same key mapping as barFactory but with the breakdown bar service; ratio keys still
     * go to the shared ratio service.
     */
    private BarReportResponse barFactoryBreakdown(CallListReportNuxtRequest request, User user, String sort) {
        switch (sort) {
            case "callCount":
                return this.siteBarBreakdownReportService.getSiteCallCountData(request, user);
            case "legCount":
                return this.siteBarBreakdownReportService.getSiteCountData(request, user);
            case "answeredCallCount":
                return this.siteBarBreakdownReportService.getSiteAnsweredCountData(request, user);
            case "answeredCallRatioStr":
                return this.callOrganizationRatioBarReportService.getAnsweredCallRatio(request, user, "site");
            case "missedCallCount":
                return this.siteBarBreakdownReportService.getSiteUnansweredCountData(request, user);
            case "missedCallRatioStr":
                return this.callOrganizationRatioBarReportService.getMissedCallRatio(request, user, "site");
            case "unansweredCallCount":
                return this.siteBarBreakdownReportService.getSiteMissedCountData(request, user);
            case "unansweredCallRatioStr":
                return this.callOrganizationRatioBarReportService.getUserMissedCallRatio(request, user, "site");
            case "shortDurationCallCount":
                return this.siteBarBreakdownReportService.getSiteShortAnsweredCountData(request, user);
            case "shortDurationCallRatioStr":
                return this.callOrganizationRatioBarReportService.getShortAnsweredRatio(request, user, "site");
            case "busyCount":
                return this.siteBarBreakdownReportService.getSiteBusyCountData(request, user);
            case "busyRatioStr":
                return this.callOrganizationRatioBarReportService.getBusyRatio(request, user, "site");
            case "faultCount":
                return this.siteBarBreakdownReportService.getSiteFaultCountData(request, user);
            case "faultRatioStr":
                return this.callOrganizationRatioBarReportService.getFaultRatio(request, user, "site");
            case "duration":
                return this.siteBarBreakdownReportService.getSiteDurationData(request, user);
            case "uniquePersonnelCount":
                return this.siteBarBreakdownReportService.getSitePersonnalData(request, user);
            case "cost":
                return this.siteBarBreakdownReportService.getSiteCostData(request, user);

            default:
                return this.siteBarBreakdownReportService.getSiteCountData(request, user);

        }
    }

    /**
     * Builds the totals-only response: the same meta and headers as the full response, but with
     * grandTotals always set and no data, details or chart.
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(CallListReportNuxtRequest request, User user, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, Long rCount, List<String> grandTotals) {
        return GridResponse.builder()
                .grandTotals(grandTotals)
                .meta(Meta.builder()
                        .type(DetailedSiteCallNuxtEntity.class)
                        .name(callListUtil.getCallMetaName(request, bundle, "site", false))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .styleMap(CallListUtil.getCallDetailsOrgExportStyleMap(request, reportMetaDataEntity))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .rowDetail(Attribute.builder().text(reportUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                        .total(rCount)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Prepares the report columns and may clear the breakdown. It localizes headers, inserts user,
     * date pivot and custom columns, closes columns that the request settings rule out, and
     * measures the date range. It reads the user from the context rather than taking it as a
     * parameter.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request, boolean isCallCountHide) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Dates come from dateStart and dateEnd, or from the first date range when either is null;
        // they must match "yyyy-MM-dd HH:mm:ss" or parsing throws, and only the date part is kept.
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        // Default-closed columns that are not already at visibility 3 get a default value of 0.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> CallListUtil.DEFAULT_CLOSED_COLUMNS_LIST.contains(attribute.getValue()) && (attribute.getVisible() != 3))
                .forEach(attribute -> attribute.setDefaultValue(0));

        reportUtility.organizationVisibilityOverride(request, user, reportMetaDataEntity);

        reportUtility.favoriteReportVisibilityOverride(request, user, reportMetaDataEntity);

        // If no organizationCode column exists, the fallback Attribute is not in the list. The
        // show-unit-code setting then changes nothing, indexOf below returns -1, and the user
        // columns are inserted at position 0.
        Attribute siteCode = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().trim().equals("organizationCode")).findAny().orElseGet(Attribute::new);

        if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode()) {
            siteCode.setVisible(1);
        }
        // User columns get the values optional1, optional2 and so on, are read from each row's
        // dynamicValues, and go right after the site code column.
        if (request.getUserColumns() != null && !request.getUserColumns().isEmpty()) {
            List<Attribute> userAttributes = new ArrayList<>();
            int index = 1;
            for (UserColumns userColumn : request.getUserColumns()) {
                userAttributes.add(
                        Attribute.builder()
                                .tooltip(userColumn.getHeader())
                                .text(userColumn.getHeader())
                                .sortable(true)
                                .value("optional" + index++)
                                .width(180)
                                .pivot(true)
                                .valueWrapper("dynamicValues")
                                .visible(1)
                                .build()
                );
            }

            int orgCodeIndex = reportMetaDataEntity.getAttributes().indexOf(siteCode);
            reportMetaDataEntity.getAttributes().addAll(orgCodeIndex + 1, userAttributes);

            // The visibility overrides run again so that they also reach the inserted user
            // columns.
            reportUtility.organizationVisibilityOverride(request, user, reportMetaDataEntity);
            reportUtility.favoriteReportVisibilityOverride(request, user, reportMetaDataEntity);
        }
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(attribute.getValue()))
                .forEach(attribute -> attribute.setPivotable(1));
        // Date pivot mode with a breakdown: the listed closed columns and the row label column get
        // visibility 3, and one column is built per raw date column, up to 30 of them.
        if (StringUtils.hasLength(request.getCustomDateColumn())
                && Objects.nonNull(request.getDetail())
                && CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {
            for (String attr : CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS_CLOSED) {
                reportMetaDataEntity.getAttributes()
                        .stream()
                        .filter(attribute -> attribute.getValue().equals(attr))
                        .findFirst()
                        .ifPresent(a -> a.setVisible(3));
            }
            Attribute rowLabel = reportMetaDataEntity.getAttributes()
                    .stream()
                    .filter(attr -> attr.getValue().equals(request.getCustomDateColumn()))
                    .findFirst()
                    .orElseGet(Attribute::new);
            rowLabel.setVisible(3);
            List<Attribute> attributes = new ArrayList<>();
            List<Integer> days = request.getDays();
            // For a days breakdown with selected days, column j is visible (4) only when j + 1 is
            // in days, so days 1 and 3 show the first and third columns and close the rest with 3.
            // In every other case all columns are shown.
            boolean isDetailDays = "days".equals(request.getDetail()) && days != null && !days.isEmpty();
            for (int j = 0; j < Math.min(request.getCustomRawDateColumnList().size(), 30); j++) {
                Attribute attribute = new Attribute();
                if (isDetailDays) {
                    if (days.contains(j + 1)) {
                        attribute.setVisible(4);
                    } else {
                        attribute.setVisible(3);
                    }
                } else {
                    attribute.setVisible(4);
                }
                String tooltipKey = request.getCustomDisplayDateColumnList().get(j);
                // For an hours breakdown, the display key is used as it is unless it is "Other";
                // otherwise the first word of the key is looked up in the bundle.
                attribute.setTooltip("hours".equals(request.getDetail()) && !tooltipKey.equals("Other") ?
                        tooltipKey
                        : bundle.getString(tooltipKey.split(" ")[0]));
                attribute.setText(attribute.getTooltip());
                attribute.setSortable(true);
                attribute.setValue(request.getCustomRawDateColumnList().get(j));
                attribute.setWidth(120);
                attribute.setExcludeVisibility(true);
                attribute.setPivot(true);
                attribute.setValueFilter(1);
                attribute.setFilter("value-filters");
                attribute.setValueWrapper("datePivot");
                attributes.add(attribute);
            }

            List<Attribute> originalAttributes = reportMetaDataEntity.getAttributes();
            int insertIndex = -1;
            // Date columns are inserted right after avgCost, or appended at the end when there is
            // no avgCost column.
            for (int i = 0; i < originalAttributes.size(); i++) {
                if ("avgCost".equals(originalAttributes.get(i).getValue())) {
                    insertIndex = i + 1;
                    break;
                }
            }
            if (insertIndex != -1) {
                originalAttributes.addAll(insertIndex, attributes);
            } else {
                originalAttributes.addAll(attributes);
            }
        }

        // The month span looks at one year boundary only: within the same year it is the end month
        // minus the start month; otherwise it is the end month plus 12 minus the start month, so
        // month 11 to month 2 of the next year gives 3.
        int monthDiff = started.getYear() == ended.getYear()
                ? ended.getMonthValue() - started.getMonthValue()
                : ended.getMonthValue() + 12 - started.getMonthValue();
        List<String> subDetails = List.of("title", "noteHeader", "duration", "ringDuration", "totalDuration", "userType", "days", "months", "quarters", "hours","callType","callDir");
        List<String> subDetailsDuration = List.of("duration", "ringDuration", "totalDuration");
        // A detail not in this list is cleared, as is months when the range stays inside one month
        // of one year; getSiteCalls then takes the flat branch.
        if ((StringUtils.hasLength(request.getDetail()) &&
                subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                || (StringUtils.hasLength(request.getDetail()) && request.getDetail().equals("months") && monthDiff <= 0)
        ) {
            request.setDetail(null);
        }
        CallListUtil.avtivateValueFilterDetailsOrg(request, reportMetaDataEntity);
        // Tooltip and text are looked up separately. If the text key is missing, the tooltip
        // already looked up stays translated, the text keeps its raw key, and a warning is logged.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
        // These formatting steps run after localization and after every column except the custom
        // ones has been inserted.
        callListUtil.setHeaderGroup(reportMetaDataEntity);
        callListUtil.formatDuration(request, bundle, reportMetaDataEntity, true);
        callListUtil.setReportColumnWidth(reportMetaDataEntity, CallListUtil.CALL_DETAILS_ORG_COLUMN_WIDTHS);
        callListUtil.setColumnFilterTriggers(reportMetaDataEntity);
        callListUtil.setReportColumnFormat(reportMetaDataEntity, request);
        callListUtil.setReportColumnAlign(reportMetaDataEntity, CallListUtil.CALL_LIST_REPORTS_COLUMN_ALIGN);
        Attribute orgAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().strip().equals("organization")).findAny().orElseGet(Attribute::new);
        // Gives the organization column a filter action with scope redirect; when there is no such
        // column, the action lands on a detached Attribute.
        orgAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).build());
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            // callCount is closed, made non-pivotable and made non-filterable when internal calls
            // are shown, when the hide-call-count flag is set, or when the detail is a duration
            // breakdown; under a "vcr" login its header becomes "-".
            if (attribute.getValue().equals("callCount") &&
                    (request.isShowInternalCalls() ||
                            isCallCountHide ||
                            (StringUtils.hasLength(request.getDetail()) && subDetailsDuration.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))))) {
                attribute.setVisible(3);
                attribute.setPivotable(0);
                attribute.setValueFilter(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }
            // Cost columns are closed for internal calls or for any direction other than 1, which
            // matches the zeroed row costs; the unboxing depends on the direction having been
            // defaulted in getSiteCalls.
            if ((request.isShowInternalCalls() || request.getDirection()!=1) && (attribute.getValue().equals("cost") || attribute.getValue().equals("avgCost"))) {
                attribute.setVisible(3);
                attribute.setPivotable(0);
                attribute.setValueFilter(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }
            // Any one of these filters also closes callCount.
            if ((Objects.nonNull(request.getLoggedIn())
                    || Objects.nonNull(request.getUserType())
                    || Objects.nonNull(request.getDefaultBossIds())
                    || Objects.nonNull(request.getDefaultBossIds())
                    || Objects.nonNull(request.getExtensions())
                    || Objects.nonNull(request.getCallDuration())
                    || Objects.nonNull(request.getResponseTime())
                    || Objects.nonNull(request.getDurationUse())
            ) && attribute.getValue().equals("callCount")) {

                attribute.setVisible(3);
            }

        });
        // Custom column filters are transmuted before the custom columns are built.
        CallListUtil.CustomColumnBuilder customColumnBuilder = new CallListUtil.CustomColumnBuilder(request, this.getClass());
        customColumnBuilder.transmuteCustomColumnFilters();
        if (request.isHasCustomColumnDefinitions()) {
            List<Attribute> attributes = new ArrayList<>();
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                Attribute attribute = new Attribute();
                // A custom column built on callCount takes the callCount column's visibility, so
                // it is closed along with it; any other custom column gets visibility 4.
                attribute.setVisible(
                        customColumnDefinitions.get(j).getBaseColumns().contains("callCount")
                                ? reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("callCount")).findAny().orElseGet(Attribute::new).getVisible() : 4
                );
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions.get(j).getColumnName());
                attribute.setSortable(true);
                attribute.setValue("optional" + (j + 1));
                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
                attribute.setValueFilter(1);
                attribute.setExcludeVisibility(true);

                attributes.add(attribute);
            }
            // Custom columns go at the very end, after any date pivot columns, numbered optional1
            // to optional5 like the cells appended to each row.
            reportMetaDataEntity.getAttributes().addAll(attributes);
        }
    }




    /**
     * Number-range breakdowns label the Other row with the plain bundle text. Other breakdowns
     * append the hidden-bucket count, so distinctCount 9 with row null gives 9 - 4, "Other (5)".
     * The label must match the one getSiteCalls compares against when it holds that row back.
     */
    private String getOtherRowString(CallListReportNuxtRequest request, DetailedSiteCallNuxtEntity call, ResourceBundle bundle) {
        if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                .anyMatch(subDetail -> subDetail.equals(request.getDetail()))) {
            return bundle.getString("Other");
        } else {
            return bundle.getString("Other") + " (" + (call.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")";
        }
    }

    /**
     * Pads number-range breakdowns so that each site lists every range. Rows are grouped by
     * organization id in first-appearance order. For each range i, the site's i-th row matches
     * when its detail equals the range index as text. A match is renamed to the range title;
     * otherwise a zero row is inserted at i, or appended when i is past the end. Each site's rows
     * must already be ordered by range index.
     */
    private List<DetailedSiteCallNuxtEntity> prepareCallsAfterRangeBasedBreakdownFilter(CallListReportNuxtRequest request, List<DetailedSiteCallNuxtEntity> calls) {
        List<Breakdown> breakdownList = request.getBreakdownList();
        List<DetailedSiteCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        Map<Long, List<DetailedSiteCallNuxtEntity>> groupedCallsBySite = calls
                .stream()
                .collect(Collectors.groupingBy(DetailedSiteCallNuxtEntity::getOrganizationId));
        // idOrder is seeded with the first row's id, which the loop below then skips as already
        // present.
        List<Long> idOrder = new ArrayList<>(List.of(calls.stream().findFirst().get().getOrganizationId()));


        calls.forEach(call -> {
            if (!idOrder.contains(call.getOrganizationId()))
                idOrder.add(call.getOrganizationId());
        });
        Map<Long, List<DetailedSiteCallNuxtEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        idOrder.forEach(id ->
                sortRetainedGroupedCallsBySite.put(id, groupedCallsBySite.get(id)));
        sortRetainedGroupedCallsBySite.forEach((key, siteCalls) -> {
            DetailedSiteCallNuxtEntity anyCall = siteCalls.stream().findAny().get();
            // An Other row is one whose detail equals the number of ranges as text, such as "3"
            // with three ranges; its presence adds one to distinctCount.
            boolean isOtherRowPresent = siteCalls.stream().anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(breakdownList.size())));
            for (int i = 0; i < breakdownList.size(); i++) {
                // Zero rows take the site's dense rank so that getSiteCalls groups them with that
                // site.
                DetailedSiteCallNuxtEntity emptyCall = DetailedSiteCallNuxtEntity.builder()
                        .detail(breakdownList.get(i).getTitle())
                        .callCountDetail(0L)
                        .legCountDetail(0L)
                        .answeredCountDetail(0)
                        .answeredCallRatioDetail(0.0F)
                        .avgAnswerCallDetail(0.0)
                        .missedCountDetail(0)
                        .missedCallRatioDetail(0.0F)
                        .unansweredCallCountDetail(0)
                        .unansweredCallRatioDetail(0.0F)
                        .averageUnansweredTimeDetail(0.0)
                        .shortDurationCountDetail(0)
                        .shortDurationRatioDetail(0.0F)
                        .busyCountDetail(0).busyRatioDetail(0.0F).faultCountDetail(0).faultRatioDetail(0.0F)
                        .durationDetail(0L)
                        .averageDuration(0.0).userIdCount(0).avgDurationPersonnelDetail(0L).costDetail(0.0)
                        .averageCost(0.0).distinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0))
                        .denseRank(anyCall.getDenseRank())
                        .build();
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int j = 1; j <= numOptionalColumns; j++) {
                        CallListUtil.CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                    }
                }

                // With ranges indexed 0, 1 and 2 and a site with details "0" and "2": i 0 matches,
                // i 1 sees "2" and inserts a zero row, and i 2 then finds "2" and matches, giving
                // three rows.
                try {
                    if (!breakdownList.get(i).getIndex().toString().equals(siteCalls.get(i).getDetail()))
                        siteCalls.add(i, emptyCall);
                    else {
                        siteCalls.get(i).setDetail(breakdownList.get(i).getTitle());
                        siteCalls.get(i).setDistinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0));
                    }
                } catch (IndexOutOfBoundsException ignore) {
                    // Reached when the site has fewer rows than ranges; the zero row is appended.
                    siteCalls.add(i, emptyCall);
                }
            }
            // Padded rows are added site by site, so getSiteCalls sees one contiguous block per
            // site.
            filledWithEmptyDetailCalls.addAll(siteCalls);
        });
        return filledWithEmptyDetailCalls;
    }

    /**
     * Pads date-based breakdowns so that each site lists every bucket in bucket order. Days build
     * their own weekday buckets; other details use the request's breakdown list. Rows are grouped
     * by organization id in first-appearance order and sorted by the position of their detail
     * among the bucket titles, with unknown titles last. A zero row is then inserted for each
     * missing title.
     */
    private List<DetailedSiteCallNuxtEntity> prepareCallsAfterRangeBasedDateBreakdownFilter(CallListReportNuxtRequest request, List<DetailedSiteCallNuxtEntity> calls) {
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // Inclusive day count: the same start and end day give 1.
        long dayDiff = ChronoUnit.DAYS.between(started, ended) + 1;
        String[] daysOfWeek = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        List<Breakdown> breakdownList;

        if (request.getDetail().equals("days")) {
            breakdownList = new ArrayList<>();
            List<String> relevantDays = new ArrayList<>();

            // Ranges shorter than a week get only the weekdays they cover, in order from the start
            // day, so three days from a Friday give Friday, Saturday and Sunday; longer ranges get
            // Monday to Sunday.
            if (dayDiff < 7) {
                LocalDate current = started;
                while (!current.isAfter(ended)) {
                    relevantDays.add(current.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                    current = current.plusDays(1);
                }
            } else {
                relevantDays = Arrays.asList(daysOfWeek);
            }

            for (String day : relevantDays) {
                // Each bucket carries the day name as its title and the day's 1-based position in
                // the Monday-first week.
                Breakdown breakdown = new Breakdown("1", "0", day, Arrays.asList(daysOfWeek).indexOf(day) + 1);
                breakdownList.add(breakdown);
            }

            // Without a custom date column, the selected days filter both rows and buckets,
            // mapping 1 to Monday through 7 to Sunday.
            if (Objects.nonNull(request.getDays()) && Objects.isNull(request.getCustomDateColumn())) {
                Set<String> specifiedDays = request.getDays().stream().map(day -> daysOfWeek[day - 1]).collect(Collectors.toSet());
                calls = calls.stream()
                        .filter(call -> specifiedDays.contains(call.getDetail()))
                        .collect(Collectors.toList());
                breakdownList = breakdownList.stream()
                        .filter(breakdown -> specifiedDays.contains(breakdown.getTitle()))
                        .collect(Collectors.toList());
            }
        } else {
            breakdownList = request.getBreakdownList();
        }

        List<DetailedSiteCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        Map<Long, List<DetailedSiteCallNuxtEntity>> groupedCallsBySite = calls
                .stream()
                .collect(Collectors.groupingBy(DetailedSiteCallNuxtEntity::getOrganizationId));

        List<Long> idOrder = new ArrayList<>();
        calls.forEach(call -> {
            if (!idOrder.contains(call.getOrganizationId()))
                idOrder.add(call.getOrganizationId());
        });

        Map<Long, List<DetailedSiteCallNuxtEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        List<Breakdown> finalBreakdownList = breakdownList;
        idOrder.forEach(id -> {
            List<DetailedSiteCallNuxtEntity> sortedSiteCalls = groupedCallsBySite.get(id).stream()
                    .sorted(Comparator.comparing(call -> {
                        for (int i = 0; i < finalBreakdownList.size(); i++) {
                            if (finalBreakdownList.get(i).getTitle().equals(call.getDetail())) {
                                return i;
                            }
                        }
                        return finalBreakdownList.size();
                    }))
                    .collect(Collectors.toList());
            sortRetainedGroupedCallsBySite.put(id, sortedSiteCalls);
        });

        sortRetainedGroupedCallsBySite.forEach((key, siteCalls) -> {
            DetailedSiteCallNuxtEntity anyCall = siteCalls.stream().findAny().orElse(null);
            if (anyCall == null) return;
            boolean isOtherRowPresent = siteCalls.stream().anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(finalBreakdownList.size())));

            for (int i = 0; i < finalBreakdownList.size(); i++) {
                Breakdown breakdown = finalBreakdownList.get(i);
                boolean matchFound = false;

                for (DetailedSiteCallNuxtEntity call : siteCalls) {
                    // A matching row only gets its distinctCount updated; its detail is already
                    // the title.
                    if (breakdown.getTitle().equals(call.getDetail())) {
                        call.setDistinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0));
                        matchFound = true;
                        break;
                    }
                }

                if (!matchFound) {
                    DetailedSiteCallNuxtEntity emptyCall = DetailedSiteCallNuxtEntity.builder()
                            .detail(finalBreakdownList.get(i).getTitle())
                            .callCountDetail(0L)
                            .legCountDetail(0L)
                            .answeredCountDetail(0)
                            .answeredCallRatioDetail(0.0F)
                            .avgAnswerCallDetail(0.0)
                            .missedCountDetail(0)
                            .missedCallRatioDetail(0.0F)
                            .unansweredCallCountDetail(0)
                            .unansweredCallRatioDetail(0.0F)
                            .averageUnansweredTimeDetail(0.0)
                            .shortDurationCountDetail(0)
                            .shortDurationRatioDetail(0.0F)
                            .busyCountDetail(0)
                            .busyRatioDetail(0.0F)
                            .faultCountDetail(0)
                            .faultRatioDetail(0.0F)
                            .durationDetail(0L)
                            .averageDuration(0.0)
                            .userIdCount(0)
                            .avgDurationPersonnelDetail(0L)
                            .costDetail(0.0)
                            .averageCost(0.0)
                            .distinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0))
                            .denseRank(anyCall.getDenseRank())
                            .build();

                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int j = 1; j <= numOptionalColumns; j++) {
                            CallListUtil.CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                        }
                    }
                    // Because rows are sorted by bucket position, inserting at i keeps the site's
                    // rows in bucket order.
                    siteCalls.add(i, emptyCall);
                }
            }
            filledWithEmptyDetailCalls.addAll(siteCalls);
        });
        return filledWithEmptyDetailCalls;
    }

    /**
     * Labels a months-breakdown row from its month number detail, 1 to 12. Partial first or last
     * months of the range get a day span: starting on day 15 of month 3 and ending on day 10 of
     * month 5 in the same year gives "15-31" plus the month name for month 3, "1-10" for month 5
     * and the plain name for month 4. Across years, each label ends with ", year", and the span is
     * used only when the row's year matches.
     */
    private String generateMonthlyDetail(CallListReportNuxtRequest request, DetailedSiteCallNuxtEntity call, ResourceBundle bundle) {
        String detail = null;
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        int monthDiff = started.getYear() == ended.getYear()
                ? ended.getMonthValue() - started.getMonthValue()
                : ended.getMonthValue() + 12 - started.getMonthValue();
        int yearDiff = ended.getYear() - started.getYear();
        // The detail must parse as an integer month number; index 0 is the first month in
        // Constants.Months.MONTHS.
        int callMonthIndex = Integer.parseInt(call.getDetail()) - 1;
        String monthName = bundle.getString(Constants.Months.MONTHS.get(callMonthIndex));
        // The month length comes from the row's own year, so month 2 of a leap year ends at 29.
        YearMonth callMonthYear = YearMonth.of(call.getYear(), callMonthIndex + 1);
        int lastDayOfMonth = callMonthYear.lengthOfMonth();

        // A same-year range within a single month returns null, but setAppLevelAdjustments clears
        // a months detail in that case before this is reached.
        if (yearDiff == 0 && monthDiff > 0) {
            if (started.getMonthValue() - 1 == callMonthIndex && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName;
            } else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1-" + ended.getDayOfMonth() + " " + monthName;
            } else {
                detail = monthName;
            }
        } else if (yearDiff > 0) {
            if (started.getMonthValue() - 1 == callMonthIndex && started.getYear() == call.getYear() && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName + " , " + call.getYear();
            } else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getYear() == call.getYear() && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1-" + ended.getDayOfMonth() + " " + monthName + " , " + call.getYear();
            } else {
                detail = monthName + " , " + call.getYear();
            }
        }
        return detail;
    }
}
