/*
 * Builds the department call grid report: one formatted row per department plus an overall totals
 * row, and, when a breakdown detail is requested, a list of sub-rows for each department, together
 * with optional bar, pie and gauge charts. getDepartmentCalls drives the flow. It normalises the
 * request, lets setAppLevelAdjustments reshape the column metadata (which may also clear the
 * detail), queries the repositories, overwrites raw values on the returned entities with formatted
 * strings, then passes the rows to buildCharts. The request and the metadata attribute list are
 * mutated along the way and read by every later step, so call order matters.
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
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedDepartmentCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.UserColumns;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICallOrganizationRatioBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentDateReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICallOrganizationRatioBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarBreakdownReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedDepartmentCallNuxtService;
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

/**
 * Spring bean. The Lombok constructor injects every final instance field below except the static
 * key, and LoggerSupport supplies the getLogger used when a column label has no message key.
 */
@Service
@RequiredArgsConstructor
public class DetailedDepartmentCallNuxtService implements IDetailedDepartmentCallNuxtService, LoggerSupport {

    private final IDetailedDepartmentCallNuxtRepository detailedDepartmentCallNuxtRepository;
    private final IPropertiesService propertiesService;
    /**
     * Property key whose configured values are joined into the comma-separated busy code string
     * that is set on the request before the queries run.
     */
    private final static String PKEY = "BusyCauseCodes";
    private final CallListUtil callListUtil;
    private final ReportUtility reportUtility;
    private final IUpdateCallTablesService updateCallTablesService;
    private final IDepartmentBarReportNuxtService departmentBarReportNuxtService;
    private final IDepartmentBarBreakdownReportService departmentBarBreakdownReportService;
    /**
     * Ratio sort columns (answered, missed, unanswered, short, busy, fault) chart through this
     * service in both bar factories, always with the scope string department.
     */
    private final ICallOrganizationRatioBarReportService callOrganizationRatioBarReportService;
    /**
     * Used directly only for the gauge value, which is read from the first entity it returns.
     */
    private final ICallOrganizationRatioBarReportRepository callOrganizationRatioBarReportRepository;
    /**
     * Serves the date-pivot variant. Its getCallList replaces the detail query when the custom
     * date column is a value-filter column, and resolveDColumns prepares the request for it before
     * the metadata is adjusted.
     */
    private final IDetailedDepartmentDateReportRepository departmentDateReportRepository;

    /**
     * Returns either a totals-only response, when onlyCountsAndTotals is set, or the full grid.
     * With no detail, data holds one formatted entity per department and details is null. With a
     * detail, data holds the department rows and details holds one list of string rows per
     * department. Each sub-row is positional: label, a blank, one blank per user column, the
     * metric cells, then custom column cells. rCount becomes meta.total.
     */
    @Override
    public GridResponse<ReportModel> getDepartmentCalls(CallListReportNuxtRequest request, User user, String pageId) throws UnprocessableEntityException {

        // data collects department rows. detailList holds the sub-rows of the department being
        // built, and rowDetail gathers one such list per department. others holds the current
        // department's Other row so it can be appended last. entities records dense ranks already
        // placed in data.
        ArrayList<DetailedDepartmentCallNuxtEntity> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        Set<String> entities = new HashSet<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> grandTotals, others = new ArrayList<>();
        grandTotals = new ArrayList<>();
        // Messages are looked up in the user's locale. getString throws MissingResourceException
        // for a missing key, and only setAppLevelAdjustments catches it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Direction defaults to 0 when it is null, as the queries switch on it. Any
        // direction other than 1 later zeroes and hides cost.
        if (Objects.isNull(request.getDirection())) request.setDirection(0);
        // Date type 8 drops any breakdown, which forces the plain one-row-per-department branch
        // below.
        if (request.getDateType() == 8 && Objects.nonNull(request.getDetail()))
            request.setDetail(null);
        // The where-clause flag is read once, before the request is changed further. It drives
        // both call-count column hiding and the call-table update.
        Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();
        // The metadata loaded here is edited in place by setAppLevelAdjustments and later returned
        // as headers, so every attribute change made below reaches the client.
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        departmentDateReportRepository.resolveDColumns(request);
        // Must run before the detail check further down. It sets the detail to null when the
        // detail is not a known breakdown, or when it is months within a single calendar month,
        // and that turns the request into the plain department list.
        setAppLevelAdjustments(bundle, reportMetaDataEntity, request, isCallCountHide);
        // With two configured values the result is both joined by a comma. With none, the empty
        // join becomes -1, so the value set on the request is never blank.
        String busyArray = String.join(",", this.propertiesService.getValuesByKey(DetailedDepartmentCallNuxtService.PKEY));
        if (StringUtils.isEmpty(busyArray)) busyArray = "-1";
        // Any login type other than vcr refreshes the daily call tables before the queries run, so
        // the counts below include that refresh. vcr logins skip it.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))){
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide, request, reportMetaDataEntity, false, bundle, "callCount");
        }
        request.setBusyArrayStr(busyArray);
        ReportHelper.setLengthWithTopParameter(request);

        // Personnel figures are needed only if at least one of the two personnel columns is
        // visible. hiddenPersonnel is true only when both have visibility 0, and it is passed to
        // the total and list queries. A missing column falls back to a blank Attribute.
        Attribute personnelCount = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().equals("uniquePersonnelCount")).findFirst().orElseGet(Attribute::new),
                avgPersonnelDuration = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().equals("avgDurationPerPerson")).findFirst().orElseGet(Attribute::new);
        boolean hiddenPersonnel = personnelCount.getVisible() == 0 && avgPersonnelDuration.getVisible() == 0;

        CountsOfReports counts;
        Long rCount;
        List<DetailedDepartmentCallNuxtEntity> calls;
        // Without a detail, totals come from a dedicated total query and rows from getCallList.
        if (Objects.isNull(request.getDetail())) {
            counts = detailedDepartmentCallNuxtRepository.getTotal(request, hiddenPersonnel);
            // The reported row count is the query count adjusted by ReportHelper for the top
            // parameter.
            rCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
            // grandTotals is positional and must line up with the header order: label, one blank
            // per user column, one blank, the metrics in the same order as the row formatting
            // below, then the custom columns.
            grandTotals.add(bundle.getString("Overall_total"));
            if (request.getUserColumns() != null) {
                for (int i = 0; i < request.getUserColumns().size(); i++) {
                    grandTotals.add("");
                }
            }
            // Ratios arrive as fractions and are scaled to percent before formatting. For example,
            // 0.25 becomes Float.toString(25.0), which is 25.0, formatted to the requested digits
            // and suffixed with a percent sign. Durations are rendered according to durationType.
            grandTotals.addAll(Arrays.asList("",
                    counts.getCallCount().toString(),
                    counts.getLegCount().toString(),
                    counts.getAnsweredCallCount().toString(),
                    Formatter.formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio() * 100),
                            request.getDigitsAfterFloatPoint()).concat("%"),
                    DateTimeUtility.setDurationOfReports(counts.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    counts.getMissedCount().toString(),
                    Formatter.formatFloatingPointPercentage(Float.toString(counts.getMissedCallRatio() * 100),
                            request.getDigitsAfterFloatPoint()).concat("%"),
                    counts.getUnansweredCallCount().toString(),
                    Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio() * 100),
                            request.getDigitsAfterFloatPoint()).concat("%"),
                    DateTimeUtility.setDurationOfReports(counts.getAverageUnansweredTimeSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    counts.getShortDurationCount().toString(),
                    Formatter.formatFloatingPointPercentage(Float.toString(counts.getShortDurationRatio() * 100),
                            request.getDigitsAfterFloatPoint()).concat("%"),
                    counts.getBusyCount(),
                    Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio() * 100),
                            request.getDigitsAfterFloatPoint()).concat("%"),
                    counts.getFaultCounts(),
                    Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio() * 100),
                            request.getDigitsAfterFloatPoint()).concat("%"),
                    DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    DateTimeUtility.setDurationOfReports(counts.getAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    counts.getUniquePersonnelCount().toString(),
                    DateTimeUtility.setDurationOfReports(counts.getAvgDurationPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(Double.toString(counts.getCost()), request.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(Double.toString(counts.getAvgCost()), request.getDigitsAfterFloatPoint())
            ));
            // At most five custom columns are supported. With seven definitions, only optional1 to
            // optional5 get totals, which matches the five attributes added in
            // setAppLevelAdjustments.
            if (request.isHasCustomColumnDefinitions()) {
                List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalGrandTotal(counts, i);
                    grandTotals.add(optionalDetail);
                }
            }
            // Totals-only requests stop here, skipping the row query and the charts.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);
            }
            calls = detailedDepartmentCallNuxtRepository.getCallList(request, hiddenPersonnel);
            for (DetailedDepartmentCallNuxtEntity call : calls) {
                // Cost is shown only for direction 1. Zeroing the raw strings here means the
                // formatting further down yields a formatted zero instead of a real amount.
                if (!Objects.equals(request.getDirection(), 1)) {
                    call.setCost("0");
                    call.setAvgCost("0");
                }
                // Several setters below copy a value onto itself. The ones that change state
                // either move a raw figure into its display field, such as missedCount into
                // missedCallCount, or replace a raw value with its formatted text.
                call.setOrganization(call.getOrganization());
                call.setOrganizationId(call.getOrganizationId());
                call.setOrganizationCode(call.getOrganizationCode());
                if (request.getUserColumns() != null) {
                    call.setDynamicValues(call.getDynamicValues());
                }
                call.setCallCount(call.getCallCount());
                call.setLegCount(call.getLegCount());
                call.setAnsweredCallCount(call.getAnsweredCallCount());
                // Each ratio Str field receives the query fraction scaled by 100 and formatted,
                // while the numeric ratio field is left as it was.
                call.setAnsweredCallRatioStr(Formatter.formatFloatingPointPercentage(
                        Float.toString(call.getAnsweredCallRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%"));
                call.setAvgResponseTime(DateTimeUtility.setDurationOfReports(call.getAnswer10CallSum().longValue(),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()));
                call.setMissedCallCount(call.getMissedCount());
                call.setMissedCallRatioStr(Formatter.formatFloatingPointPercentage(
                        Float.toString(call.getMissedCallRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%"));
                call.setUnansweredCallCount(call.getUnansweredCallCount());
                call.setUnansweredCallRatioStr(Formatter.formatFloatingPointPercentage(
                        Float.toString(call.getUnansweredCallRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%"));
                call.setAvgUnansweredTime(DateTimeUtility.setDurationOfReports(call.getAverageUnansweredTimeSum().longValue()
                        , request.getDurationType(), request.getDigitsAfterFloatPoint()));
                call.setShortDurationCallCount(call.getShortDurationCallCount());
                call.setShortDurationCallRatioStr(Formatter.formatFloatingPointPercentage(
                        Float.toString(call.getShortDurationRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%"));
                call.setBusyCount(call.getBusyCount());
                call.setBusyRatioStr(Formatter.formatFloatingPointPercentage(
                        Float.toString(call.getBusyRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%"));
                call.setFaultCount(call.getFaultCount());
                call.setFaultRatioStr(Formatter.formatFloatingPointPercentage(
                        Float.toString(call.getFaultRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%"));
                // duration arrives as a numeric string and is overwritten with its formatted form,
                // so an entity must pass through this formatting only once. Fractions are
                // truncated, for example 125.7 becomes 125 before formatting.
                call.setDuration(DateTimeUtility.setDurationOfReports((long) Double.parseDouble(call.getDuration()), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));
                // In this branch the average comes from avgDurationDb. The detail branch parses
                // the avgDuration string instead.
                call.setAvgDuration(DateTimeUtility.setDurationOfReports(call.getAvgDurationDb().longValue(), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));
                call.setUniquePersonnelCount(call.getUniquePersonnelCount());
                call.setAvgDurationPerPerson(DateTimeUtility.setDurationOfReports(call.getAvgDurationPerPersonnel().longValue(), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));
                call.setCost(Formatter.formatFloatingPoint(call.getCost(), request.getDigitsAfterFloatPoint()));
                call.setAvgCost(Formatter.formatFloatingPoint(call.getAvgCost(), request.getDigitsAfterFloatPoint()));
                data.add(call);
            }
        } else {
            // With a detail, the date-pivot repository is used when the custom date column is a
            // value-filter column. Otherwise the detail query returns rows per department and
            // breakdown bucket.
            calls = StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())?
                    departmentDateReportRepository.getCallList(request) : detailedDepartmentCallNuxtRepository.getDetailList(request);
            // The grand totals are read from the first row, so the query must carry them on it.
            if (!calls.isEmpty()){
                grandTotals.add(bundle.getString("Overall_total"));

                if (request.getUserColumns() != null) {
                    for (int i = 0; i < request.getUserColumns().size(); i++) {
                        grandTotals.add("");
                    }
                }
                // Unlike the no-detail branch, ratios here are recomputed from the totals against
                // the leg count. For example, 30 answered of 120 legs gives 30 / 120 * 100 = 25.0.
                // A null count leaves a blank cell, and a null or zero leg count gives 0 instead
                // of a division.
                grandTotals.addAll(Arrays.asList("",
                        calls.get(0).getGrandTotalCallCount() == null ? "" : calls.get(0).getGrandTotalCallCount().toString(),
                        calls.get(0).getGrandTotalLegCount() == null ? "" : calls.get(0).getGrandTotalLegCount().toString(),
                        calls.get(0).getGrandTotalAnsweredCount() == null ? "" : calls.get(0).getGrandTotalAnsweredCount().toString(),
                        calls.get(0).getGrandTotalAnsweredCount() == null || calls.get(0).getGrandTotalLegCount() == null || calls.get(0).getGrandTotalLegCount() == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString( calls.get(0).getGrandTotalAnsweredCount() / (float) calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%",
                        calls.get(0).getGrandTotalAvgAnsweredCall() == null ? "" : DateTimeUtility.setDurationOfReports((long) (double) calls.get(0).getGrandTotalAvgAnsweredCall(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalMissedCount() == null ? "" : calls.get(0).getGrandTotalMissedCount().toString(),
                        calls.get(0).getGrandTotalMissedCount() == null || calls.get(0).getGrandTotalLegCount() == null || calls.get(0).getGrandTotalLegCount() == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString( (float) calls.get(0).getGrandTotalMissedCount() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%",
                        calls.get(0).getGrandTotalUnansweredCount() == null ? "" : calls.get(0).getGrandTotalUnansweredCount().toString(),
                        calls.get(0).getGrandTotalUnansweredCount() == null || calls.get(0).getGrandTotalLegCount() == null || calls.get(0).getGrandTotalLegCount() == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString( (float) calls.get(0).getGrandTotalUnansweredCount() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%",
                        calls.get(0).getGrandTotalAvgUnansweredTime() == null ? "" : DateTimeUtility.setDurationOfReports((long) (double) calls.get(0).getGrandTotalAvgUnansweredTime(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalShortDuration() == null ? "" : calls.get(0).getGrandTotalShortDuration().toString(),
                        calls.get(0).getGrandTotalShortDuration() == null || calls.get(0).getGrandTotalLegCount() == null || calls.get(0).getGrandTotalLegCount() == 0 ? "0": Formatter.formatFloatingPointPercentage(Float.toString( (float) calls.get(0).getGrandTotalShortDuration() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%",
                        calls.get(0).getGrandTotalBusyCount() == null ? "" : calls.get(0).getGrandTotalBusyCount().toString(),
                        calls.get(0).getGrandTotalBusyCount() == null || calls.get(0).getGrandTotalLegCount() == null || calls.get(0).getGrandTotalLegCount() == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString( (float) calls.get(0).getGrandTotalBusyCount() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%",
                        calls.get(0).getGrandTotalFaultCount() == null ? "" : calls.get(0).getGrandTotalFaultCount().toString(),
                        calls.get(0).getGrandTotalFaultCount() == null || calls.get(0).getGrandTotalLegCount() == null || calls.get(0).getGrandTotalLegCount() == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString( (float) calls.get(0).getGrandTotalFaultCount() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%",
                        calls.get(0).getGrandTotalDuration() == null ? "" : DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalAvgDuration() == null ? "" : DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalAvgDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalPersonnelCount() == null ? "" : calls.get(0).getGrandTotalPersonnelCount().toString(),
                        calls.get(0).getGrandTotalAvgPersonnelDuration() == null ? "" : DateTimeUtility.setDurationOfReports((long) (double) calls.get(0).getGrandTotalAvgPersonnelDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalCost() == null ? "" : Formatter.formatFloatingPoint(calls.get(0).getGrandTotalCost(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalAvgCost() == null ? "" : Formatter.formatFloatingPoint(calls.get(0).getGrandTotalAvgCost(), request.getDigitsAfterFloatPoint())));
                // In date-pivot mode, one total per date column is appended in column order, and
                // null entries become empty cells.
                if(StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()) && Objects.nonNull(request.getDetail()))
                    for (Object entity : calls.get(0).getGrandTotalDatePivot())
                        grandTotals.add(Objects.nonNull(entity)? entity.toString() : "");
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                    // Custom totals in this branch are also taken from the first row.
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                        grandTotals.add(optionalDetail);
                    }
                }
                grandTotals.add("");
                grandTotals.add("");
                // rCount comes from the first row rather than from a separate count query.
                rCount = calls.get(0).getRCount();
            }
            else {
                // With no rows, the totals row is a short fixed list of six cells rather than a
                // full-width row, and the count is zero.
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0.0", ""));
                rCount = 0L;
            }
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);

            // Range breakdowns are padded so every department shows every bucket, with zero rows
            // for empty buckets. The emptiness check matters because the number-range helper reads
            // the first row unconditionally. Other details keep the rows as queried.
            if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail))) {
                if (!calls.isEmpty())
                    calls = prepareCallsAfterRangeBasedBreakdownFilter(request, calls);
            } else if (CallListUtil.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail))) {
                if (!calls.isEmpty()) {
                    calls = prepareCallsAfterRangeBasedDateBreakdownFilter(request, calls);
                }
            }

            // p holds the previous row's dense rank, which detects where one department's rows
            // end. count numbers the processed rows so the last one can flush its group.
            String p = "";
            int count = 0;
            // For these breakdowns, the call-count cell of each sub-row is left blank.
            List<String> subDetails = List.of("title", "noteHeader", "userType", "duration", "ringDuration", "totalDuration");
            boolean isHideCallCount = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
            for (DetailedDepartmentCallNuxtEntity call : calls) {
                List<String> detail = new ArrayList<>();
                // yearDistinct is recomputed per row but has the same value for all of them. Above
                // one, quarter labels carry their year.
                long yearDistinct = calls.stream().map(DetailedDepartmentCallNuxtEntity::getYear).distinct().count();
                // Only rows with an organization become department rows, and padding rows are
                // built without one. In date-pivot mode the row is added unformatted. Otherwise it
                // is formatted and added only when ReportUtility.isVisited returns false for its
                // dense rank against entities.
                if (Objects.nonNull(call.getOrganization())) {
                    if (StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {
                        data.add(call);
                    } else if (Objects.nonNull(call.getDenseRank()) && !ReportUtility.isVisited(call.getDenseRank().toString(), entities)) {
                        call.setOrganization(call.getOrganization());
                        call.setOrganizationId(call.getOrganizationId());
                        call.setOrganizationCode(call.getOrganizationCode());
                        if (request.getUserColumns() != null) {
                            call.setDynamicValues(call.getDynamicValues());
                        }
                        call.setCallCount(call.getCallCount());
                        call.setLegCount(call.getLegCount());
                        call.setAnsweredCallCount(call.getAnsweredCallCount());
                        call.setAnsweredCallRatioStr(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getAnsweredCallRatio() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        call.setAvgResponseTime(DateTimeUtility.setDurationOfReports(call.getAnswer10CallSum().longValue(),
                                request.getDurationType(), request.getDigitsAfterFloatPoint()));
                        call.setMissedCallCount(call.getMissedCount());
                        call.setMissedCallRatioStr(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getMissedCallRatio() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        call.setUnansweredCallCount(call.getUnansweredCallCount());
                        call.setUnansweredCallRatioStr(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getUnansweredCallRatio() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        call.setAvgUnansweredTime(DateTimeUtility.setDurationOfReports(call.getAverageUnansweredTimeSum().longValue()
                                , request.getDurationType(), request.getDigitsAfterFloatPoint()));
                        call.setShortDurationCallCount(call.getShortDurationCallCount());
                        call.setShortDurationCallRatioStr(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getShortDurationRatio() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        call.setBusyCount(call.getBusyCount());
                        call.setBusyRatioStr(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getBusyRatio() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        call.setFaultCount(call.getFaultCount());
                        call.setFaultRatioStr(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getFaultRatio() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        call.setDuration(DateTimeUtility.setDurationOfReports((long) Double.parseDouble(call.getDuration()), request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                        // Here avgDuration is a numeric string, parsed and truncated the same way
                        // as duration.
                        call.setAvgDuration(DateTimeUtility.setDurationOfReports((long) (Double.parseDouble(call.getAvgDuration())), request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                        call.setUniquePersonnelCount(call.getUniquePersonnelCount());
                        call.setAvgDurationPerPerson(DateTimeUtility.setDurationOfReports(call.getAvgDurationPerPersonnel().longValue(), request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                        call.setCost(Formatter.formatFloatingPoint(call.getCost(), request.getDigitsAfterFloatPoint()));
                        call.setAvgCost(Formatter.formatFloatingPoint(call.getAvgCost(), request.getDigitsAfterFloatPoint()));
                        data.add(call);
                    }
                }
                // Sub-rows are built only outside date-pivot mode, where dates are columns rather
                // than rows. getDetail must be non-null for each row.
                if(!(StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()))) {
                    count++;
                    // The label depends on the detail type. The DIGER marker gets its label from
                    // getOtherRowString, and days use the day name as a message key. Months and
                    // quarters build date labels, and callType and callDir use CallListUtil
                    // titles. Other values are shown as they are, except without_call_note and
                    // Other, which are translated.
                    if( call.getDetail().equals("DIGER"))
                        detail.add(getOtherRowString(request, call, bundle));
                    else if (request.getDetail().equals("days")) {
                        detail.add(bundle.getString(call.getDetail()));
                    } else if (request.getDetail().equals("months")) {
                        detail.add(generateMonthlyDetail(request, call, bundle));
                    } else if (request.getDetail().equals("quarters")) {
                        if (yearDistinct > 1) {
                            // For example, quarter 2 over a range spanning two years shows 2, the
                            // quarters_bundle text, a comma and the row's year.
                            detail.add(call.getDetail() + bundle.getString("quarters_bundle") + " , " + call.getYear());
                        } else {
                            detail.add(call.getDetail() + bundle.getString("quarters_bundle"));
                        }

                    } else if (request.getDetail().equals("callType")) {
                        detail.add(CallListUtil.getCallTypeDetailTitle(call.getDetail()));

                    } else if (request.getDetail().equals("callDir")) {
                        detail.add(CallListUtil.getCallDirectionDetailTitle(call.getDetail(), request));

                    } else {
                        detail.add(call.getDetail().equalsIgnoreCase("without_call_note") ? bundle.getString("without_call_note") :
                                (call.getDetail().equalsIgnoreCase("Other")? bundle.getString("Other") : call.getDetail()));
                    }
                    // A blank cell follows the label, then one blank per user column, so sub-row
                    // cells stay aligned with the department row columns.
                    detail.add("");

                    if (request.getUserColumns() != null) {
                        for (int i = 0; i < request.getUserColumns().size(); i++) {
                            detail.add("");
                        }
                    }
                    // There are three display modes. Without showPercentages, cells show raw
                    // values. With showPercentages and noPercentages, each count is followed by
                    // its share in parentheses. With showPercentages alone, cells show only the
                    // share. Shares come from percentFormat of the bucket value against the
                    // department's value for the same column, and ratio cells never get a share.
                    boolean showPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("showPercentages");
                    boolean noPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("noPercentages");
                    if (!showPercent) {
                        // In every mode, a null average prints 0, and a null personnel count or
                        // personnel average prints a dash.
                        detail.add(isHideCallCount ? "" : call.getCallCountDetail().toString());
                        detail.add(call.getLegCountDetail().toString());
                        detail.add(call.getAnsweredCountDetail().toString());
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getAnsweredCallRatioDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(Objects.nonNull(call.getAvgAnswerCallDetail()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAvgAnswerCallDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                        detail.add(call.getMissedCountDetail().toString());
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getMissedCallRatioDetail()* 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(call.getUnansweredCallCountDetail().toString());
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getUnansweredCallRatioDetail()* 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(Objects.nonNull(call.getAverageUnansweredTimeDetail()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAverageUnansweredTimeDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                        detail.add(call.getShortDurationCountDetail().toString());
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getShortDurationDetail()* 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(call.getBusyCountDetail().toString());
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getBusyRatioDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(call.getFaultCountDetail().toString());
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getFaultRatioDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(Objects.nonNull(call.getDurationDetail()) ? DateTimeUtility.setDurationOfReports(call.getDurationDetail(), request.getDurationType(),
                                request.getDigitsAfterFloatPoint()) : "0");
                        detail.add(Objects.nonNull(call.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAverageDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                        detail.add(Objects.nonNull(call.getUserIdCount()) ? call.getUserIdCount().toString() : "-");
                        detail.add(Objects.nonNull(call.getAvgDurationPersonnelDetail()) ? DateTimeUtility.setDurationOfReports(call.getAvgDurationPersonnelDetail(), request.getDurationType(),
                                request.getDigitsAfterFloatPoint()) : "-");
                        detail.add(Objects.nonNull(call.getCostDetail()) ? Formatter.formatFloatingPoint(call.getCostDetail().toString(), request.getDigitsAfterFloatPoint()) : "0");
                        detail.add(Objects.nonNull(call.getAverageCost()) ? Formatter.formatFloatingPoint(call.getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    } else if (noPercent) {
                        // For example, 30 legs in a bucket of a department with 120 gives 30, then
                        // percentFormat(30, 120, digits) in parentheses.
                        detail.add(isHideCallCount ? "" : call.getCallCountDetail() + " (" + CallListUtil.percentFormat(call.getCallCountDetail(), call.getCallCount(), request.getDigitsAfterFloatPoint()) + ")");
                        detail.add(call.getLegCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getLegCountDetail(), call.getLegCount(), request.getDigitsAfterFloatPoint()) + ")");
                        detail.add(call.getAnsweredCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getAnsweredCountDetail(), call.getAnsweredCallCount(), request.getDigitsAfterFloatPoint()) + ")");
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getAnsweredCallRatioDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(Objects.nonNull(call.getAvgAnswerCallDetail()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAvgAnswerCallDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                        detail.add(call.getMissedCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getMissedCountDetail(), call.getMissedCount(), request.getDigitsAfterFloatPoint()) + ")");
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getMissedCallRatioDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(call.getUnansweredCallCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getUnansweredCallCountDetail(), call.getUnansweredCallCount(), request.getDigitsAfterFloatPoint()) + ")");
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getUnansweredCallRatioDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(Objects.nonNull(call.getAverageUnansweredTimeDetail()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAverageUnansweredTimeDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                        detail.add(call.getShortDurationCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getShortDurationCountDetail(), call.getShortDurationCallCount(), request.getDigitsAfterFloatPoint()) + ")");
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getShortDurationDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(call.getBusyCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getBusyCountDetail(), call.getBusyCount(), request.getDigitsAfterFloatPoint()) + ")");
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getBusyRatioDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(call.getFaultCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getFaultCountDetail(), call.getFaultCount(), request.getDigitsAfterFloatPoint()) + ")");
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getFaultRatioDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        // The duration share is computed against getDurationL rather than the
                        // duration field.
                        detail.add((Objects.nonNull(call.getDurationDetail()) ? DateTimeUtility.setDurationOfReports(call.getDurationDetail(), request.getDurationType(),
                                request.getDigitsAfterFloatPoint()) : "0") + " (" + CallListUtil.percentFormat(call.getDurationDetail(), call.getDurationL(), request.getDigitsAfterFloatPoint()) + ")");
                        detail.add(Objects.nonNull(call.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAverageDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                        detail.add(Objects.nonNull(call.getUserIdCount()) ? call.getUserIdCount().toString() : "-");
                        detail.add(Objects.nonNull(call.getAvgDurationPersonnelDetail()) ? DateTimeUtility.setDurationOfReports(call.getAvgDurationPersonnelDetail(), request.getDurationType(),
                                request.getDigitsAfterFloatPoint()) : "-");
                        detail.add(Objects.nonNull(call.getCostDetail()) ? Formatter.formatFloatingPoint(call.getCostDetail().toString(), request.getDigitsAfterFloatPoint()) : "0");
                        detail.add(Objects.nonNull(call.getAverageCost()) ? Formatter.formatFloatingPoint(call.getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    } else {
                        // In share-only mode the duration cell holds only its share, with no
                        // formatted time.
                        detail.add(isHideCallCount ? "" : CallListUtil.percentFormat(call.getCallCountDetail(), call.getCallCount(), request.getDigitsAfterFloatPoint()));
                        detail.add(CallListUtil.percentFormat(call.getLegCountDetail(), call.getLegCount(), request.getDigitsAfterFloatPoint()));
                        detail.add(CallListUtil.percentFormat(call.getAnsweredCountDetail(), call.getAnsweredCallCount(), request.getDigitsAfterFloatPoint()));
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getAnsweredCallRatioDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(Objects.nonNull(call.getAvgAnswerCallDetail()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAvgAnswerCallDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                        detail.add(CallListUtil.percentFormat(call.getMissedCountDetail(), call.getMissedCount(), request.getDigitsAfterFloatPoint()));
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getMissedCallRatioDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(CallListUtil.percentFormat(call.getUnansweredCallCountDetail(), call.getUnansweredCallCount(), request.getDigitsAfterFloatPoint()));
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getUnansweredCallRatioDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(Objects.nonNull(call.getAverageUnansweredTimeDetail()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAverageUnansweredTimeDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                        detail.add(CallListUtil.percentFormat(call.getShortDurationCountDetail(), call.getShortDurationCallCount(), request.getDigitsAfterFloatPoint()));
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getShortDurationDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(CallListUtil.percentFormat(call.getBusyCountDetail(), call.getBusyCount(), request.getDigitsAfterFloatPoint()));
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getBusyRatioDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(CallListUtil.percentFormat(call.getFaultCountDetail(), call.getFaultCount(), request.getDigitsAfterFloatPoint()));
                        detail.add(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getFaultRatioDetail() * 100),
                                request.getDigitsAfterFloatPoint()).concat("%"));
                        detail.add(CallListUtil.percentFormat(call.getDurationDetail(), call.getDurationL(), request.getDigitsAfterFloatPoint()));
                        detail.add(Objects.nonNull(call.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAverageDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                        detail.add(Objects.nonNull(call.getUserIdCount()) ? call.getUserIdCount().toString() : "-");
                        detail.add(Objects.nonNull(call.getAvgDurationPersonnelDetail()) ? DateTimeUtility.setDurationOfReports(call.getAvgDurationPersonnelDetail(), request.getDurationType(),
                                request.getDigitsAfterFloatPoint()) : "-");
                        detail.add(Objects.nonNull(call.getCostDetail()) ? Formatter.formatFloatingPoint(call.getCostDetail().toString(), request.getDigitsAfterFloatPoint()) : "0");
                        detail.add(Objects.nonNull(call.getAverageCost()) ? Formatter.formatFloatingPoint(call.getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    }

                    // Custom column cells use the same cap of five as the headers and totals.
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                        for (int i = 1; i <= numOptionalColumns; i++) {
                            String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalDetail(call, i);
                            detail.add(optionalDetail);
                        }
                    }

                    // A change of dense rank closes the previous department. Its held Other row is
                    // appended last, callDir groups get their missing directions filled, and the
                    // list joins rowDetail. This relies on each department's rows being
                    // contiguous, which the range helpers keep by concatenating department by
                    // department.
                    if (!p.equals("") && !call.getDenseRank().toString().equals(p)) {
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
                    // The Other row is recognised by the label getOtherRowString builds. For
                    // example, distinctCount 12 and row 6 give Other (7). That row is held in
                    // others so it ends its department's list. For number-range details the label
                    // is plain Other, so there is no match and the row stays where it is.
                    if (detail.get(0).equals(bundle.getString("Other") + " (" + (call.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                        others = new ArrayList<>(detail);
                    } else {
                        detailList.add(detail);
                    }
                    // Every sub-row needs a non-null dense rank here, including padding rows,
                    // which copy it from a real row of their department.
                    p = call.getDenseRank().toString();

                    // The final row flushes the last department's group in the same way.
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
        }
        // Header groups are set only after all attribute changes, since the metadata is final at
        // this point.
        callListUtil.setHeaderGroup(reportMetaDataEntity);
        // details stays null without a detail, and fixLeft is dropped unless it points inside the
        // attribute list. grandTotals are omitted whenever a top limit is set, and digits default
        // to 0.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .data(new ArrayList<>(data))
                .details(Objects.isNull(request.getDetail()) ? null : rowDetail)
                .meta(Meta.builder()
                        .type(DetailedDepartmentCallNuxtEntity.class)
                        .name(callListUtil.getCallMetaName(request, bundle, "department", false))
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
                .headerGroups(callListUtil.createHeaderGroups())
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .build();

        // Charts are built even when the chart icon is hidden and then discarded. They receive the
        // rows after padding and formatting.
        Map<String, Object> charts = buildCharts(request, calls, user, reportMetaDataEntity);
        gridResponse.setChart(request.isHideChartIcon() ? null : charts);
        return gridResponse;
    }


    /**
     * Returns a map that holds barChart and chart_title, plus pieChart and gaugeChart when they
     * apply. The map is empty unless the user's showGraph is 1 and rows exist. The chart source is
     * chosen from the sort column, so the chart follows how the grid is sorted.
     */
    private Map<String, Object> buildCharts(CallListReportNuxtRequest request, List<DetailedDepartmentCallNuxtEntity> callsList, User user, ReportMetaDataEntity reportMetaDataEntity) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Breakdowns that use the breakdown bar service. Duration buckets are not among them here,
        // unlike the call-count hiding list in getDepartmentCalls.
        List<String> subDetails = List.of("title", "noteHeader", "userType");
        Map<String, Object> charts = new HashMap<>();
        Integer showGraph = user.getShowGraph();
        BarReportResponse report;
        boolean hasNegativeValue = false;
        List<String> gaugeSortTypes = List.of("answeredCallRatioStr", "unansweredCallRatioStr", "missedCallRatioStr", "shortDurationCallRatioStr", "faultRatioStr", "busyRatioStr");
        List<String> reversedGaugeSortTypes = List.of("unansweredCallRatioStr", "missedCallRatioStr", "faultRatioStr", "busyRatioStr", "shortDurationCallRatioStr");
        // A pie is built only for more than one distinct department or for any breakdown.
        long orgCount = callsList.stream().map(DetailedDepartmentCallNuxtEntity::getDepartmentId).distinct().count();

        // sort must be non-null. A leading minus marks descending order and is removed, so
        // -callCount becomes callCount.
        String sortKey = request.getSort().strip().replace("-", "");

        String finalSortKey = sortKey; // effectively final variable
        // a sort column hidden with visibility 3 falls back to the default chart
        boolean useDefault = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().equals(finalSortKey)).findFirst()
                .map(Attribute::getVisible).orElse(0) == 3;
        // default matches no case in the bar factories, so a hidden sort column charts leg counts.
        sortKey = useDefault ? "default" : sortKey;

        if (Objects.nonNull(showGraph) && showGraph.equals(1) && !CollectionUtils.isEmpty(callsList)) {
            BarReportResponse barReportResponse;

            if (StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                barReportResponse = barFactoryBreakdown(request, user, sortKey);
            } else {
                barReportResponse = barFactory(request, user, sortKey);
            }

            List<Object> sortedChartList = new ArrayList<>();
            ArrayList<Object> otherCategory = null;
            // Each series becomes a pair of its name (or a dash) and its combined values. The
            // Other series is held back and added at the end, so the pie lists it last.
            if(orgCount > 1 || Objects.nonNull(request.getDetail())) {
                for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                    ArrayList<Object> chartEntityValues = new ArrayList<>();
                    chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                    chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                    if(bundle.getString("Other").equals(entity.getName())){
                        otherCategory = chartEntityValues;
                    }else {
                        sortedChartList.add(chartEntityValues);
                    }
                    // Only a Double returned by cleanAndCombineSeriesValues can set the negative
                    // flag, since the first element is the name.
                    for (Object value : chartEntityValues) {
                        if (value instanceof Double && ((Double) value) < 0.0) {
                            hasNegativeValue = true;
                            break;
                        }
                    }
                }

                if (otherCategory != null) {
                    sortedChartList.add(otherCategory);
                }

                // A negative value or a ratio sort suppresses the pie. Ratio sorts get a gauge
                // below instead.
                if (hasNegativeValue || gaugeSortTypes.contains(sortKey))
                    sortedChartList = null;

                if (Objects.nonNull(sortedChartList)) {
                    ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                    pieChart.add(CostReportResponse.builder()
                            .chartData(sortedChartList)
                            .build());
                    // For uniquePersonnelCount the pie is built from personnel data instead of the
                    // bar series: per department with no detail, per breakdown bucket when the
                    // detail is outside title, noteHeader and userType.
                    if (sortKey.equals("uniquePersonnelCount") && Objects.isNull(request.getDetail())) {
                        List<DetailedDepartmentCallNuxtEntity> personnelEntities = detailedDepartmentCallNuxtRepository.getPersonnelPieChart(request);
                        List<Map<String, Object>> pieChartPersonnel = getPersonnelPieChart(personnelEntities, user);
                        charts.put("pieChart", pieChartPersonnel);
                    } else if (sortKey.equals("uniquePersonnelCount") && (StringUtils.hasLength(request.getDetail()) && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))) {
                        List<DetailedDepartmentCallNuxtEntity> personnelEntities = detailedDepartmentCallNuxtRepository.getPersonnelPieChartBreakdown(request);
                        List<Map<String, Object>> pieChartPersonnel = getPersonnelPieChart(personnelEntities, user);
                        charts.put("pieChart", pieChartPersonnel);
                    } else {
                        charts.put("pieChart", pieChart);
                    }
                }
            }
            // Whenever charts are built, the bar chart is returned and its report title doubles as
            // the chart title.
            report = barReportResponse;
            charts.put("barChart", report);
            if (!CollectionUtils.isEmpty(charts)) charts.put("chart_title", barReportResponse.getReportTitle());
            // For ratio sorts, the gauge shows the single ratio of the first entity the repository
            // returns. The value is formatted to the grid's digits and parsed back, so the gauge
            // shows the same rounding as the grid. An empty result adds no gauge.
            if (gaugeSortTypes.contains(sortKey)) {
                String sort = sortKey;
                List<BarChartReportEntity> gaugeChartEntities = callOrganizationRatioBarReportRepository.getOrganizationRatioGauge(request, sort, "department");
                if (!CollectionUtils.isEmpty(gaugeChartEntities)) {
                    ArrayList<CostReportResponse> gaugeChart = new ArrayList<>();
                    BarChartReportEntity entity = gaugeChartEntities.get(0);
                    double ratioValue = 0.0;
                    switch (sort) {
                        case "answeredCallRatioStr" -> ratioValue = Double.parseDouble(Formatter.formatFloatingPointPercentage(Float.toString(entity.getAnsweredCallRatio() * 100), request.getDigitsAfterFloatPoint()));
                        case "missedCallRatioStr" -> ratioValue = Double.parseDouble(Formatter.formatFloatingPointPercentage(Float.toString(entity.getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()));
                        // unansweredCallRatioStr reads usermissedCallRatio, and
                        // shortDurationCallRatioStr reads shortAnsweredRatio, matching the ratio
                        // service methods the bar factories call for these keys.
                        case "unansweredCallRatioStr" ->
                                ratioValue = Double.parseDouble(Formatter.formatFloatingPointPercentage(Float.toString(entity.getUsermissedCallRatio() * 100), request.getDigitsAfterFloatPoint()));
                        case "shortDurationCallRatioStr" ->
                                ratioValue = Double.parseDouble(Formatter.formatFloatingPointPercentage(Float.toString(entity.getShortAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()));
                        case "busyRatioStr" -> ratioValue = Double.parseDouble(Formatter.formatFloatingPointPercentage(Float.toString(entity.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()));
                        case "faultRatioStr" -> ratioValue = Double.parseDouble(Formatter.formatFloatingPointPercentage(Float.toString(entity.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()));
                        default -> ratioValue = 0.0;
                    }
                    // reversed is 1 for every gauge sort except answeredCallRatioStr, and null for
                    // that one.
                    gaugeChart.add(CostReportResponse.builder().chartData(List.of(ratioValue))
                            .reversed(reversedGaugeSortTypes.contains(sortKey) ? 1 : null).build());
                    charts.put("gaugeChart", gaugeChart);
                }
            }
        }

        return charts;
    }

    /**
     * Builds pie data from personnel counts. The list is sorted in place by uniquePersonnelCount,
     * descending. The first five entries become named slices, and the rest are summed into one
     * Other slice if the sum is positive. For example, counts 10, 8, 6, 5, 4, 3, 2 give five
     * slices and Other 5. With showGraph other than 1 the data list is empty, but a one-entry list
     * wrapping data_chart is still returned.
     */
    private List<Map<String, Object>> getPersonnelPieChart(List<DetailedDepartmentCallNuxtEntity> e, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<Object> sitePieData = new ArrayList<>();
        Integer showGraph = user.getShowGraph();

        if (Objects.nonNull(showGraph) && showGraph == 1) {
            // Sorting mutates the caller's list, so the repository result must be modifiable and
            // every count non-null for the comparator.
            e.sort(Comparator.comparing(DetailedDepartmentCallNuxtEntity::getUniquePersonnelCount).reversed());
            int otherCount = 0;
            for (int i = 0; i < e.size(); i++) {
                DetailedDepartmentCallNuxtEntity entity = e.get(i);
                if (i < 5)
                    sitePieData.add(new ArrayList(Arrays.asList(entity.getName(), entity.getUniquePersonnelCount())));
                else
                    otherCount += entity.getUniquePersonnelCount(); // group the rest into Other
            }
            if (otherCount > 0)
                sitePieData.add(new ArrayList(Arrays.asList(bundle.getString("Other"), otherCount)));
        }

        List<Map<String, Object>> pieChartList = new ArrayList<>();
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", sitePieData);
        pieChartList.add(pieChart);
        return pieChartList;
    }

    /**
     * Maps the sort column to a department bar data set. Count keys go to the department bar
     * service, and ratio keys go to the ratio service with the department scope. missedCallCount
     * is served by getDepartmentUnansweredCountData and unansweredCallCount by
     * getDepartmentMissedCountData. Any other key, including default and the average columns, gets
     * leg counts.
     */
    private BarReportResponse barFactory(CallListReportNuxtRequest request, User user, String sort) {

        return switch (sort) {
            case "callCount" -> departmentBarReportNuxtService.getDepartmentCallCountData(request, user);
            case "legCount" -> departmentBarReportNuxtService.getDepartmentCountData(request, user);
            case "answeredCallCount" -> departmentBarReportNuxtService.getDepartmentAnsweredCountData(request, user);
            case "answeredCallRatioStr" -> callOrganizationRatioBarReportService.getAnsweredCallRatio(request, user, "department");
            case "missedCallCount" -> departmentBarReportNuxtService.getDepartmentUnansweredCountData(request, user);
            case "missedCallRatioStr" -> callOrganizationRatioBarReportService.getMissedCallRatio(request, user, "department");
            case "unansweredCallCount" -> departmentBarReportNuxtService.getDepartmentMissedCountData(request, user);
            case "unansweredCallRatioStr" -> callOrganizationRatioBarReportService.getUserMissedCallRatio(request, user, "department");
            case "shortDurationCallCount" -> departmentBarReportNuxtService.getDepartmentShortAnsweredCountData(request, user);
            case "shortDurationCallRatioStr" -> callOrganizationRatioBarReportService.getShortAnsweredRatio(request, user, "department");
            case "busyCount" -> departmentBarReportNuxtService.getDepartmentBusyCountData(request, user);
            case "busyRatioStr" -> callOrganizationRatioBarReportService.getBusyRatio(request, user, "department");
            case "faultCount" -> departmentBarReportNuxtService.getDepartmentFaultCountData(request, user);
            case "faultRatioStr" -> callOrganizationRatioBarReportService.getFaultRatio(request, user, "department");
            case "duration" -> departmentBarReportNuxtService.getDepartmentDurationData(request, user);
            case "uniquePersonnelCount" -> departmentBarReportNuxtService.getDepartmentPersonnalData(request, user);
            case "cost" -> departmentBarReportNuxtService.getDepartmentCostData(request, user);
            default -> departmentBarReportNuxtService.getDepartmentCountData(request, user);
        };
    }

    /**
     * Uses the same key mapping as barFactory, including the missed and unanswered pairing, but
     * counts come from the breakdown bar service. Ratio keys still use the ratio service shared
     * with barFactory.
     */
    private BarReportResponse barFactoryBreakdown(CallListReportNuxtRequest request, User user, String sort) {

        return switch (sort) {
            case "callCount" -> departmentBarBreakdownReportService.getDepartmentCallCountData(request, user);
            case "legCount" -> departmentBarBreakdownReportService.getDepartmentCountData(request, user);
            case "answeredCallCount" ->
                    departmentBarBreakdownReportService.getDepartmentAnsweredCountData(request, user);
            case "answeredCallRatioStr" -> callOrganizationRatioBarReportService.getAnsweredCallRatio(request, user, "department");
            case "missedCallCount" ->
                    departmentBarBreakdownReportService.getDepartmentUnansweredCountData(request, user);
            case "missedCallRatioStr" ->
                    callOrganizationRatioBarReportService.getMissedCallRatio(request, user, "department");
            case "unansweredCallCount" ->
                    departmentBarBreakdownReportService.getDepartmentMissedCountData(request, user);
            case "unansweredCallRatioStr" ->
                    callOrganizationRatioBarReportService.getUserMissedCallRatio(request, user, "department");
            case "shortDurationCallCount" ->
                    departmentBarBreakdownReportService.getDepartmentShortAnsweredCountData(request, user);
            case "shortDurationCallRatioStr" ->
                    callOrganizationRatioBarReportService.getShortAnsweredRatio(request, user, "department");
            case "busyCount" -> departmentBarBreakdownReportService.getDepartmentBusyCountData(request, user);
            case "busyRatioStr" -> callOrganizationRatioBarReportService.getBusyRatio(request, user, "department");
            case "faultCount" -> departmentBarBreakdownReportService.getDepartmentFaultCountData(request, user);
            case "faultRatioStr" -> callOrganizationRatioBarReportService.getFaultRatio(request, user, "department");
            case "duration" -> departmentBarBreakdownReportService.getDepartmentDurationData(request, user);
            case "uniquePersonnelCount" ->
                    departmentBarBreakdownReportService.getDepartmentPersonnalData(request, user);
            case "cost" -> departmentBarBreakdownReportService.getDepartmentCostData(request, user);
            default -> departmentBarBreakdownReportService.getDepartmentCountData(request, user);
        };
    }

    /**
     * Builds the totals-only response. It carries the same meta as the full grid but no data,
     * details, charts or header groups, and setHeaderGroup is not called on this path.
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(CallListReportNuxtRequest request, User user, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, Long rCount, List<String> grandTotals) {
        return GridResponse.builder()
                .grandTotals(grandTotals)
                .meta(Meta.builder()
                        .type(DetailedDepartmentCallNuxtEntity.class)
                        .name(callListUtil.getCallMetaName(request, bundle, "department", false))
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
     * Reshapes the column metadata for this request and normalises the detail. Steps run in this
     * order: default-closed columns, visibility overrides, user columns, date-pivot columns,
     * detail validation, translation, formatting helpers, per-request hiding, then custom columns.
     * Overrides run again after user columns are inserted, and custom columns are added after
     * translation, so their names are used as given.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request, boolean isCallCountHide) throws UnprocessableEntityException {
        // The user is read from the request context rather than passed in.
        User user = ContextManager.get().getUser();

        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Dates fall back to the first date range. Both must match yyyy-MM-dd HH:mm:ss, or parsing
        // throws DateTimeParseException.
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);


        // Default-closed columns get default value 0 unless they are already fully hidden with
        // visibility 3.
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> CallListUtil.DEFAULT_CLOSED_COLUMNS_LIST.contains(attribute.getValue()) && attribute.getVisible() != 3)
                .forEach(attribute -> attribute.setDefaultValue(0));

        reportUtility.organizationVisibilityOverride(request, user, reportMetaDataEntity);
        reportUtility.favoriteReportVisibilityOverride(request, user, reportMetaDataEntity);

        // A missing organizationCode column yields a blank Attribute outside the list, so
        // showUnitCode then changes nothing.
        Attribute departmentCode = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().trim().equals("organizationCode"))
                .findAny()
                .orElseGet(Attribute::new);

        if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode()) {
            departmentCode.setVisible(1);
        }

        // User columns become pivot attributes named optional1 to optionalN, wrapped in
        // dynamicValues and inserted in request order right after the organization code column.
        // The overrides then run again so they also reach the new columns.
        if(request.getUserColumns()!= null && !request.getUserColumns().isEmpty()){

            List<Attribute> userAttributes = new ArrayList<>();
            int index = 1;
            for (UserColumns userColumn : request.getUserColumns()) {
                userAttributes.add(Attribute.builder()
                        .tooltip(userColumn.getHeader())
                        .text(userColumn.getHeader())
                        .sortable(true)
                        .value("optional"+ index++)
                        .width(180)
                        .pivot(true)
                        .valueWrapper("dynamicValues")
                        .visible(1)
                        .build());
            }

            int orgCodeIndex = reportMetaDataEntity.getAttributes().indexOf(departmentCode);
            reportMetaDataEntity.getAttributes().addAll(orgCodeIndex + 1, userAttributes);

            reportUtility.organizationVisibilityOverride(request, user, reportMetaDataEntity);
            reportUtility.favoriteReportVisibilityOverride(request, user, reportMetaDataEntity);
        }
        // Value-filter columns are marked pivotable before the date-pivot check below uses the
        // same list.
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(attribute.getValue()))
                .forEach(attribute -> attribute.setPivotable(1));

        // Date-pivot mode hides the closed columns and the chosen date column itself, then builds
        // up to 30 date columns. The raw list gives the values, and the display list, which must
        // be at least as long, gives the labels.
        if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.nonNull(request.getDetail()) && CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {
            for (String attr : CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS_CLOSED) {
                reportMetaDataEntity.getAttributes().stream()
                        .filter(attribute -> attribute.getValue().equals(attr))
                        .findFirst()
                        .ifPresent(a -> a.setVisible(3));
            }

            Attribute rowLabel = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr-> attr.getValue().equals(request.getCustomDateColumn()))
                    .findFirst().orElseGet(Attribute::new);
            rowLabel.setVisible(3);

            List<Attribute> attributes = new ArrayList<>();
            List<Integer> days = request.getDays();
            // With a days breakdown and a days filter, date column j is shown with visibility 4
            // only if j + 1 is in the filter. For example, days 1 and 3 show the first and third
            // columns and hide the rest with 3. Without that combination, all are shown.
            boolean isDetailDays = "days".equals(request.getDetail()) && days != null && !days.isEmpty();

            for (int j = 0; j < Math.min(request.getCustomRawDateColumnList().size(), 30); j++) {
                Attribute attribute = new Attribute();
                if (isDetailDays) { // days
                    if (days.contains(j + 1)) {
                        attribute.setVisible(4);
                    } else {
                        attribute.setVisible(3);
                    }
                } else {
                    attribute.setVisible(4);
                }
                String tooltipKey = request.getCustomDisplayDateColumnList().get(j);
                // Hour labels are used as they are, except Other. Every other label is looked up
                // by its first word, so a display label Other (3) uses key Other, and a missing
                // key throws here.
                attribute.setTooltip(
                        ("hours".equals(request.getDetail()) && !tooltipKey.equals("Other"))
                                ? tooltipKey
                                : bundle.getString(tooltipKey.split(" ")[0])
                );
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

            // Date columns go right after avgCost, or at the end when there is no avgCost column.
            int insertIndex = -1;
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

        // The month span ignores whole years. Within one year it is end month minus start month,
        // and otherwise end month plus 12 minus start month. For example, November to February of
        // the next year gives 2 + 12 - 11 = 3, and a range within one month of one year gives 0.
        int monthDiff = (started.getYear() == ended.getYear()) ? ended.getMonthValue() - started.getMonthValue() : ended.getMonthValue() + 12 - started.getMonthValue();
        List<String> subDetails = List.of("title", "noteHeader", "duration", "ringDuration", "totalDuration", "userType", "days", "months", "quarters", "hours", "callType", "callDir");
        List<String> subDetailsDuration = List.of("duration", "ringDuration", "totalDuration");
        // The detail is cleared when it is not a known breakdown, or when it is months and the
        // span above is 0 or less. getDepartmentCalls then takes its no-detail branch.
        if (StringUtils.hasLength(request.getDetail()) && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) || StringUtils.hasLength(request.getDetail()) && request.getDetail().equals("months") && monthDiff <= 0)
            request.setDetail(null);
        CallListUtil.avtivateValueFilterDetailsOrg(request, reportMetaDataEntity);

        // Tooltip and text hold message keys until this point. A missing key logs a warning and
        // leaves the rest of that attribute as it is, while the other attributes continue.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
        // The formatting, width, filter, format and alignment helpers run on the translated
        // labels. setOrganizationAction then turns the organization column into a filter action.
        callListUtil.formatDuration(request, bundle, reportMetaDataEntity, true);
        callListUtil.setReportColumnWidth(reportMetaDataEntity, CallListUtil.CALL_DETAILS_ORG_COLUMN_WIDTHS);
        callListUtil.setColumnFilterTriggers(reportMetaDataEntity);
        callListUtil.setReportColumnFormat(reportMetaDataEntity, request);
        callListUtil.setReportColumnAlign(reportMetaDataEntity, CallListUtil.CALL_LIST_REPORTS_COLUMN_ALIGN);
        setOrganizationAction(reportMetaDataEntity);

        // callCount is hidden with visibility 3 and is neither pivotable nor value-filterable when
        // internal calls are shown, the where clause hides call counts, or the breakdown is a
        // duration type. For vcr logins its label becomes a dash. Cost columns get the same
        // treatment unless direction is 1 and internal calls are off, which matches the cost
        // zeroing in getDepartmentCalls.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (attribute.getValue().equals("callCount")) {
                if (request.isShowInternalCalls() || isCallCountHide || (StringUtils.hasLength(request.getDetail()) && subDetailsDuration.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))) {
                    attribute.setVisible(3);
                    attribute.setPivotable(0);
                    attribute.setValueFilter(0);
                    attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
                }
            }
            if (!Objects.equals(request.getDirection(), 1) || request.isShowInternalCalls()) {
                if (attribute.getValue().equals("cost") || attribute.getValue().equals("avgCost")) {
                    attribute.setVisible(3);
                    attribute.setPivotable(0);
                    attribute.setValueFilter(0);
                    attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
                }
            }
            // Any of these user, extension or duration filters also hides callCount, without
            // changing its pivot or filter flags.
            if ((Objects.nonNull(request.getLoggedIn()) || Objects.nonNull(request.getUserType()) || Objects.nonNull(request.getDefaultBossIds()) || Objects.nonNull(request.getDefaultBossIds()) || Objects.nonNull(request.getExtensions()) || Objects.nonNull(request.getCallDuration()) || Objects.nonNull(request.getResponseTime()) || Objects.nonNull(request.getDurationUse())) && attribute.getValue().equals("callCount")) {
                attribute.setVisible(3);
            }
        });
        // Custom column filters are transformed before the custom columns are appended.
        CallListUtil.CustomColumnBuilder customColumnBuilder = new CallListUtil.CustomColumnBuilder(request, getClass());
        customColumnBuilder.transmuteCustomColumnFilters();

        // Up to five custom columns are appended at the end as optional1 to optional5, in
        // definition order. A column built on callCount takes callCount's visibility, so it is
        // hidden along with it, and any other column gets 4.
        if (request.isHasCustomColumnDefinitions()) {
            List<Attribute> attributes = new ArrayList<>();
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();

            for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                Attribute attribute = new Attribute();
                attribute.setVisible((customColumnDefinitions.get(j).getBaseColumns().contains("callCount") ? reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("callCount")).findAny().orElseGet(Attribute::new).getVisible() : 4));
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions.get(j).getColumnName());
                attribute.setSortable(true);
                attribute.setValue("optional" + (j + 1));
                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
                attribute.setValueFilter(1);
                attribute.setExcludeVisibility(true);
                attributes.add(attribute);
            }

            reportMetaDataEntity.getAttributes().addAll(attributes);
        }
    }

    /**
     * Gives the organization column a filter action with scope redirect. If there is no such
     * column, the change goes to a discarded blank Attribute.
     */
    private void setOrganizationAction(ReportMetaDataEntity reportMetaDataEntity) {
        Attribute orgAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().strip().equals("organization"))
                .findAny().orElseGet(Attribute::new);
        orgAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).build());
    }

    /**
     * Returns the label for the DIGER sub-row. For number ranges it is the translated Other alone.
     * Otherwise Other is followed by distinctCount minus (row - 1), or minus 4 when no row is set.
     * For example, distinctCount 10 and row 5 give Other (6). The main loop rebuilds the same
     * label to spot this row, so both formulas must change together.
     */
    private String getOtherRowString(CallListReportNuxtRequest request, DetailedDepartmentCallNuxtEntity call, ResourceBundle bundle) {
        if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> subDetail.equals(request.getDetail()))) {
            return bundle.getString("Other");
        }

        return bundle.getString("Other") + " (" + (call.getDistinctCount() -
                (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")";
    }

    /**
     * Pads number-range breakdowns so every department lists every bucket in order. Rows are
     * grouped by organization id, keeping the first-seen department order, and each department's
     * rows are walked against the breakdown list by position. A row whose detail equals the bucket
     * index is relabelled with the bucket title, and otherwise a zero row is inserted. A
     * department's rows must arrive in bucket order.
     */
    private List<DetailedDepartmentCallNuxtEntity> prepareCallsAfterRangeBasedBreakdownFilter(
            CallListReportNuxtRequest request, List<DetailedDepartmentCallNuxtEntity> calls) {
        List<Breakdown> breakdownList = request.getBreakdownList();
        List<DetailedDepartmentCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();

        Map<Long, List<DetailedDepartmentCallNuxtEntity>> groupedCallsByDepartment = calls.stream().
                collect(Collectors.groupingBy(DetailedDepartmentCallNuxtEntity::getOrganizationId));
        // The first row is read unconditionally, so calls must be non-empty, which the caller
        // checks.
        List<Long> idOrder = new ArrayList<>(List.of(calls.stream().findFirst().get().getOrganizationId()));
        calls.forEach(
                call -> {
                    if(!idOrder.contains(call.getOrganizationId())){
                        idOrder.add(call.getOrganizationId());
                    }
                }
        );
        Map<Long, List<DetailedDepartmentCallNuxtEntity>> sortRetainedGroupedCallsByDepartment = new LinkedHashMap<>();
        idOrder.forEach(id -> sortRetainedGroupedCallsByDepartment.put(id, groupedCallsByDepartment.get(id)));

        sortRetainedGroupedCallsByDepartment.forEach(
                (key, departmentCalls) -> {
                    DetailedDepartmentCallNuxtEntity anyCall = departmentCalls.stream().findAny().get();
                    // An Other row is one whose detail is the breakdown size as a string. It adds
                    // one to every row's distinctCount, which keeps the count in the Other label
                    // correct.
                    boolean isOtherRowPresent = departmentCalls.stream()
                            .anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(breakdownList.size())));
                    for (int i = 0; i < breakdownList.size(); i++) {
                        // The zero row has all detail metrics at zero and no organization, so it
                        // never becomes a department row. It carries the department's dense rank
                        // so it groups with that department.
                        DetailedDepartmentCallNuxtEntity emptyCall = DetailedDepartmentCallNuxtEntity.builder()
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
                                .shortDurationDetail(0.0F)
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
                                .distinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0))
                                .denseRank(anyCall.getDenseRank())
                                .build();
                        if (request.isHasCustomColumnDefinitions()) {
                            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                            int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                            for (int j = 1; j <= numOptionalColumns; j++) {
                                CallListUtil.CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                            }
                        }
                        // With three buckets and rows for the first and third, position 0 matches
                        // and is relabelled. Position 1 holds the third bucket's row, so a zero
                        // row is inserted there, and position 2 then matches. Reading past the end
                        // throws IndexOutOfBoundsException, which also inserts a zero row.
                        try {
                            if (!breakdownList.get(i).getIndex().toString().equals(departmentCalls.get(i).getDetail())) {
                                departmentCalls.add(i, emptyCall);
                            } else {
                                departmentCalls.get(i).setDetail(breakdownList.get(i).getTitle());
                                departmentCalls.get(i).setDistinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0));
                            }
                        } catch (IndexOutOfBoundsException ignore) {
                            departmentCalls.add(i, emptyCall);
                        }
                    }
                    // Insertions modify the grouped list itself, so the concatenation keeps each
                    // department's rows together and in bucket order.
                    filledWithEmptyDetailCalls.addAll(departmentCalls);

                }
        );
        return filledWithEmptyDetailCalls;

    }

    /**
     * Pads date breakdowns. For days, buckets are weekdays: those that occur in a range shorter
     * than seven days, in date order from the start, and otherwise Monday to Sunday. Other date
     * details use the request's breakdown list. Each department's rows are sorted by bucket
     * position, then missing buckets get zero rows, matched by title rather than by position.
     */
    private List<DetailedDepartmentCallNuxtEntity> prepareCallsAfterRangeBasedDateBreakdownFilter(CallListReportNuxtRequest request, List<DetailedDepartmentCallNuxtEntity> calls) {

        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // The day count is inclusive, so Monday to Wednesday gives 3.
        long dayDiff = ChronoUnit.DAYS.between(started, ended) + 1;

        // These English names are compared with row details and bucket titles, so rows must carry
        // exactly these names.
        String[] daysOfWeek = {
                "Monday", "Tuesday", "Wednesday", "Thursday",
                "Friday", "Saturday", "Sunday"
        };
        List<Breakdown> breakdownList;

        if (request.getDetail().equals("days")) {
            breakdownList = new ArrayList<>();
            List<String> relevantDays = new ArrayList<>();

            if (dayDiff < 7) {
                LocalDate current = started;
                while (!current.isAfter(ended)) {
                    String dayName = current.getDayOfWeek().getDisplayName(
                            TextStyle.FULL,
                            Locale.ENGLISH
                    );
                    relevantDays.add(dayName);
                    current = current.plusDays(1);
                }
            } else {
                relevantDays = Arrays.asList(daysOfWeek);
            }
            for (String day : relevantDays) {
                // The fourth argument is the weekday number, from Monday as 1 to Sunday as 7.
                Breakdown breakdown = new Breakdown(
                        "1",
                        "0",
                        day,
                        Arrays.asList(daysOfWeek).indexOf(day) + 1
                );
                breakdownList.add(breakdown);
            }

            // A days filter without a custom date column keeps only the chosen weekdays in both
            // rows and buckets. Values map 1 to Monday, so 1 and 3 keep Monday and Wednesday, and
            // a value outside 1 to 7 throws.
            if (Objects.nonNull(request.getDays()) && Objects.isNull(request.getCustomDateColumn())) {
                Set<String> specifiedDays = request.getDays().stream()
                        .map(day -> daysOfWeek[day - 1])
                        .collect(Collectors.toSet());

                calls = calls.stream()
                        .filter(call -> specifiedDays.contains(call.getDetail()))
                        .collect(Collectors.toList());

                breakdownList = breakdownList.stream()
                        .filter(breakdown -> specifiedDays.contains(breakdown.getTitle()))
                        .collect(Collectors.toList());
            }
        } else {
            // Other date breakdowns use the request's list as given, and row details must equal
            // its titles to match.
            breakdownList = request.getBreakdownList();
        }
        List<DetailedDepartmentCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        Map<Long, List<DetailedDepartmentCallNuxtEntity>> groupedCallsByDepartment = calls.stream()
                .collect(Collectors.groupingBy(DetailedDepartmentCallNuxtEntity::getOrganizationId));

        List<Long> idOrder = new ArrayList<>();
        calls.forEach(call -> {
            if (!idOrder.contains(call.getOrganizationId())) {
                idOrder.add(call.getOrganizationId());
            }
        });

        Map<Long, List<DetailedDepartmentCallNuxtEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        List<Breakdown> finalBreakdownList = breakdownList;
        idOrder.forEach(id -> {
            List<DetailedDepartmentCallNuxtEntity> sortedDepartmentCalls = groupedCallsByDepartment.get(id).stream()
                    .sorted(Comparator.comparing(call -> {
                        for (int i = 0; i < finalBreakdownList.size(); i++) {
                            if (finalBreakdownList.get(i).getTitle().equals(call.getDetail())) {
                                return i;
                            }
                        }
                        return finalBreakdownList.size();
                    }))
                    .collect(Collectors.toList());
            sortRetainedGroupedCallsBySite.put(id, sortedDepartmentCalls);
        });

        sortRetainedGroupedCallsBySite.forEach(
                (key, departmentCalls) -> {
                    // A department without rows is skipped.
                    DetailedDepartmentCallNuxtEntity anyCall = departmentCalls.stream().findAny().orElse(null);
                    if (anyCall == null) return;

                    boolean isOtherRowPresent = departmentCalls.stream()
                            .anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(finalBreakdownList.size())));

                    // For example, with buckets Friday, Saturday and Sunday and only a Saturday
                    // row, a zero Friday row is inserted at 0, Saturday matches at 1, and a zero
                    // Sunday row is inserted at 2. Inserting at i keeps the order because the rows
                    // were sorted first.
                    for (int i = 0; i < finalBreakdownList.size(); i++) {
                        Breakdown breakdown = finalBreakdownList.get(i);
                        boolean matchFound = false;

                        for (DetailedDepartmentCallNuxtEntity call : departmentCalls) {
                            if (breakdown.getTitle().equals(call.getDetail())) {
                                // A matched row keeps its label and only gets the bucket count,
                                // unlike the number-range helper, which relabels it.
                                call.setDistinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0));
                                matchFound = true;
                                break;
                            }
                        }

                        if (!matchFound) {
                            DetailedDepartmentCallNuxtEntity emptyCall = DetailedDepartmentCallNuxtEntity.builder()
                                    .detail(finalBreakdownList.get(i).getTitle())
                                    .callCountDetail(0L)
                                    .legCountDetail(0L)
                                    .answeredCountDetail(0)
                                    .answeredCallRatioDetail(0f)
                                    .avgAnswerCallDetail(0.0)
                                    .missedCountDetail(0)
                                    .missedCallRatioDetail(0f)
                                    .unansweredCallCountDetail(0)
                                    .unansweredCallRatioDetail(0f)
                                    .averageUnansweredTimeDetail(0.0)
                                    .shortDurationCountDetail(0)
                                    .shortDurationDetail(0f)
                                    .busyCountDetail(0)
                                    .busyRatioDetail(0f)
                                    .faultCountDetail(0)
                                    .faultRatioDetail(0f)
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

                            departmentCalls.add(i, emptyCall);
                        }
                    }

                    filledWithEmptyDetailCalls.addAll(departmentCalls);
                }
        );

        return filledWithEmptyDetailCalls;
    }

    /**
     * Builds the label for a month row, whose detail is the month number from 1 to 12. A partial
     * first or last month shows its day range. For example, 15 March to 10 May of one year gives
     * 15-31 with the March name, 1-10 with the May name, and the April name alone in between. Over
     * several years, a comma and the year follow. A same-year span of zero months returns null,
     * but setAppLevelAdjustments clears the months detail in that case.
     */
    private String generateMonthlyDetail(CallListReportNuxtRequest request, DetailedDepartmentCallNuxtEntity call, ResourceBundle bundle) {
        String detail = null;
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        int monthDiff = (started.getYear() == ended.getYear()) ? ended.getMonthValue() - started.getMonthValue() : ended.getMonthValue() + 12 - started.getMonthValue();
        int yearDiff = ended.getYear() - started.getYear();
        int callMonthIndex = Integer.parseInt(call.getDetail()) - 1;
        // The month name is a message key from Constants.Months.MONTHS, looked up in the user's
        // locale.
        String monthName = bundle.getString(Constants.Months.MONTHS.get(callMonthIndex));
        YearMonth callMonthYear = YearMonth.of(call.getYear(), callMonthIndex + 1);
        // Month length uses the row's year, so February in a leap year ends on the 29th.
        int lastDayOfMonth = callMonthYear.lengthOfMonth();

        if (yearDiff == 0 && monthDiff > 0) {
            // The start month is checked first, so a range that starts and ends in the same
            // partial month would only get the start label. Within one year that case never
            // reaches here.
            if (started.getMonthValue() - 1 == callMonthIndex && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName;
            } else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1-" + ended.getDayOfMonth() + " " + monthName;
            } else {
                detail = monthName;
            }

        } else if (yearDiff > 0) {
            // Across years, the year must also match, so the same month number in another year of
            // the range is labelled in full.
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
