/*
 * Builds the per-person call report grid, its grand-total row, and its charts from one report
 * request. getPersonCalls first normalises the request and builds the column metadata through
 * setAppLevelAdjustments, which may clear the requested breakdown. With no breakdown it formats
 * one summary row per person from getCallList and getTotal. With a breakdown it formats
 * per-breakdown rows, fills missing ranges with zero rows, and groups them into nested detail
 * lists keyed by each row's dense rank. The request object is changed along the way and read again
 * later, so the order of these steps matters; buildCharts then picks bar, pie and gauge data from
 * the effective sort column.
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
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedPersonCallEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedPersonCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICallOrganizationRatioBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedPersonCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedPersonDateReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICallOrganizationRatioBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarBreakdownReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedPersonCallNuxtService;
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

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Every collaborator comes in through the Lombok-generated constructor, and no field is written
 * after construction, so each call works only on lists it creates itself.
 */
@Service
@AllArgsConstructor
public class DetailedPersonCallNuxtService implements IDetailedPersonCallNuxtService, LoggerSupport {

    private IDetailedPersonCallNuxtRepository detailedPersonCallNuxtRepository;

    private IPropertiesService propertiesService;

    /**
     * Properties key whose values are joined into the comma-separated busy cause list handed to
     * the queries through the request.
     */
    private static final String PKEY = "BusyCauseCodes";

    private CallListUtil callListUtil;

    private ReportUtility reportUtility;

    private IUpdateCallTablesService updateCallTablesService;

    private IPersonBarReportNuxtService personBarReportNuxtService;

    private IPersonBarBreakdownReportService personBarBreakdownReportService;

    private ICallOrganizationRatioBarReportService callOrganizationRatioBarReportService;

    /**
     * Read directly by buildCharts for the single gauge value when the grid is sorted by a ratio
     * column.
     */
    private ICallOrganizationRatioBarReportRepository callOrganizationRatioBarReportRepository;

    /**
     * Serves breakdown rows in date-pivot mode, when the custom date column is one of
     * ORG_CALL_DETAIL_PERSON_VALUE_FILTER_COLUMNS; it also runs resolveDColumns on every request.
     */
    private IDetailedPersonDateReportNuxtRepository personDateReportNuxtRepository;

    /**
     * Returns either a lightweight totals-only response or the full grid with data rows,
     * per-person detail groups, headers, grand totals and charts. The request is mutated
     * throughout (direction, detail, busy list, length), and later steps rely on those changes.
     * Early returns happen when onlyCountsAndTotals is true, right after the totals are built, and
     * when perPage is 0. In that second case an empty GridResponse is returned after all queries
     * have already run.
     */
    @Override
    public GridResponse<ReportModel> getPersonCalls(final CallListReportNuxtRequest request, final User user,
                                                    final boolean onlyMetaData, final String pageId)
            throws UnprocessableEntityException {
        // data gathers the main grid rows. detailList holds the formatted breakdown rows of the
        // person being read, and rowDetail collects one such list per person in encounter order.
        // others keeps an Other row aside until its group closes. entities is passed to isVisited
        // with each dense rank to decide whether a person's summary row is added.
        final ArrayList<DetailedPersonCallNuxtEntity> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        Set<String> entities = new HashSet<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();
        // Labels, column texts and total captions all come from the "messages" bundle in the
        // user's locale, so a missing key makes getString throw MissingResourceException. Only
        // setAppLevelAdjustments catches that.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // With no direction given, direction defaults to 0, as the queries switch on it. The later
        // direction checks compare against 1, so this keeps cost hidden.
        if (Objects.isNull(request.getDirection()))
            request.setDirection(0);
        // Drops the breakdown when dateType is 8 and any detail is set, or when the detail is
        // "title". The report then takes the summary branch below.
        if ((request.getDateType().intValue() == 8 && request.getDetail() != null) || "title".equals(request.getDetail())) {
            request.setDetail(null);
        }

        // Runs on the request before the where clause and the metadata are derived from it.
        personDateReportNuxtRepository.resolveDColumns(request);
        // The hide-call-count flag comes from the where clause built for this request. It is
        // passed on both to the column adjustments and to the daily call-table update.
        Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();
        ReportMetaDataEntity reportMetaDataEntity = this.reportUtility.getReportMetaDataEntity(request, pageId, user);

        // This must run before the detail test further down, because it clears request detail for
        // unsupported breakdowns and for a "months" breakdown that spans no month change.
        setAppLevelAdjustments(bundle, reportMetaDataEntity, request, isCallCountHide);

        // With no busy cause codes configured, the joined string is empty and "-1" is used
        // instead, so busyArrayStr is never empty.
        String busyArray = String.join(",", this.propertiesService.getValuesByKey(PKEY));
        if (StringUtils.isEmpty(busyArray))
            busyArray = "-1";
        // The daily call-table update is skipped for the "vcr" login type. It also runs before
        // busyArrayStr is stored on the request, so it sees the request without that value.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide, request, reportMetaDataEntity, false, bundle, "callCount");
        }
        request.setBusyArrayStr(busyArray);
        // Adjusts the request's length from its top parameter before either repository query reads
        // it.
        ReportHelper.setLengthWithTopParameter(request);

        Long rCount;
        List<String> grandTotals;
        List<DetailedPersonCallNuxtEntity> calls;
        // No detail means one summary row per person from getCallList. Otherwise the rows are
        // breakdown rows that become nested detail groups.
        if (Objects.isNull(request.getDetail())) {
            CountsOfReports counts = this.detailedPersonCallNuxtRepository.getTotal(request);
            // The total reported to the grid combines the query's row count with the request's top
            // value through the helper.
            rCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
            // The order of the grand-total row is fixed by position. The label and five blanks
            // fill the first six cells, matching the six identity fields of each person row, and
            // the figures follow in grid column order. Ratios arrive as fractions and are scaled
            // by 100 before formatting. For example, an answered ratio of 0.25 becomes "25.0",
            // which is formatted to the requested digits and given a trailing "%". Durations are
            // formatted by durationType, and costs by digit count only.
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "", "", "", "", "",
                    counts.getLegCount().toString(), counts.getAnsweredCallCount().toString(), Formatter.formatFloatingPointPercentage(
                            Float.toString(counts.getAnsweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"),
                    DateTimeUtility.setDurationOfReports(counts.getAnswer10CallSum().longValue(), request.getDurationType(),
                            request.getDigitsAfterFloatPoint()), counts.getMissedCount().toString(), Formatter.formatFloatingPointPercentage(
                    Float.toString(counts.getMissedCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"),
                    counts.getUnansweredCallCount().toString(),
                    Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio() * 100f),
                            request.getDigitsAfterFloatPoint()).concat("%"),
                    DateTimeUtility.setDurationOfReports(counts.getAverageUnansweredTimeSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    counts.getShortDurationCount().toString(), Formatter.formatFloatingPointPercentage(Float.toString(counts.getShortDurationRatio() * 100f),
                    request.getDigitsAfterFloatPoint()).concat("%"),
                    counts.getBusyCount(), Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio() * 100f),
                    request.getDigitsAfterFloatPoint()).concat("%"),
                    counts.getFaultCounts(), Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio() * 100f),
                    request.getDigitsAfterFloatPoint()).concat("%"),
                    DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    DateTimeUtility.setDurationOfReports(counts.getAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(Double.toString(counts.getCost()), request.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(Double.toString(counts.getAvgCost()), request.getDigitsAfterFloatPoint())));
            // At most five custom columns are supported. For example, seven definitions still
            // produce only optional totals 1 to 5, appended after the fixed totals so they line up
            // with the optional1 to optional5 headers added in setAppLevelAdjustments.
            if (request.isHasCustomColumnDefinitions()) {
                List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalGrandTotal(counts, i);
                    grandTotals.add(optionalDetail);
                }
            }
            // A totals-only request stops here, so the list query below never runs for it.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);
            }

            // Each returned entity is formatted in place and then added to data, so after the loop
            // the calls list and data hold the same objects.
            calls = this.detailedPersonCallNuxtRepository.getCallList(request);

            for (final DetailedPersonCallNuxtEntity call : calls) {
                // Unless direction is exactly 1, cost and average cost are replaced with "0". This
                // matches setAppLevelAdjustments, which hides the cost columns in the same case.
                if (!Objects.equals(request.getDirection(), 1)) {
                    call.setCost("0");
                    call.setAvgCost("0");
                }
                call.setNameSurname(call.getNameSurname());
                call.setExtension(call.getExtension());
                call.setEmployeeRecordNo(call.getEmployeeRecordNo());
                call.setSite(call.getSite());
                call.setTitle(call.getTitle());
                call.setDepartment(call.getDepartment());

                // Raw counts are copied into the fields the grid reads. Each ratio fraction is
                // turned into a percentage string with the requested digits and a "%" suffix.
                call.setLegCount(call.getLegCount());
                call.setAnsweredCallCount(call.getAnsweredCallCount());
                call.setAnsweredCallRatioStr(Formatter.formatFloatingPointPercentage(
                        Float.toString(call.getAnsweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                call.setAvgResponseTime(DateTimeUtility.setDurationOfReports(call.getAnswer10CallSum().longValue(),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()));
                call.setMissedCallCount(call.getMissedCount());
                call.setMissedCallRatioStr(Formatter.formatFloatingPointPercentage(
                        Float.toString(call.getMissedCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                call.setUnansweredCallCount(call.getUnansweredCallCount());
                call.setUnansweredCallRatioStr(Formatter.formatFloatingPointPercentage(
                        Float.toString(call.getUnansweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                call.setAvgUnansweredTime(DateTimeUtility.setDurationOfReports(call.getAverageUnansweredTimeSum().longValue(),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()));
                call.setShortDurationCallCount(call.getShortDurationCount());
                call.setShortDurationCallRatioStr(Formatter.formatFloatingPointPercentage(
                        Float.toString(call.getShortDurationRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                call.setBusyCount(call.getBusyCount());
                call.setBusyRatioStr(Formatter.formatFloatingPointPercentage(
                        Float.toString(call.getBusyRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                call.setFaultCount(call.getFaultCount());
                call.setFaultRatioStr(Formatter.formatFloatingPointPercentage(
                        Float.toString(call.getFaultRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                // Duration and average duration come back as numeric text. They are parsed as
                // doubles, truncated to whole units and then formatted by durationType; for
                // example, "125.7" becomes 125 before formatting. A non-numeric or null string
                // here throws.
                call.setDuration(DateTimeUtility.setDurationOfReports((long) Double.parseDouble(call.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                call.setAvgDuration(DateTimeUtility.setDurationOfReports((long) Double.parseDouble(call.getAvgDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                // Cost fields are already strings, so they are only rounded to the requested
                // digits, including the "0" set above for non-outgoing directions.
                call.setCost(Formatter.formatFloatingPoint(call.getCost(), request.getDigitsAfterFloatPoint()));
                call.setAvgCost(Formatter.formatFloatingPoint(call.getAvgCost(), request.getDigitsAfterFloatPoint()));
                data.add(call);
            }
        }
        else {
            // In date-pivot mode the rows come from the person-date repository, where each row
            // carries its own pivot values. Otherwise the detail-list query returns one row per
            // person and breakdown value.
            calls = StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_DETAIL_PERSON_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()) ? this.personDateReportNuxtRepository.getCallList(request) : this.detailedPersonCallNuxtRepository.getDetailList(request);
            if (!calls.isEmpty()) {
                // Every breakdown row repeats the grand totals, so the first row supplies them.
                // Ratios here are recomputed from the counts rather than read. For example, 30
                // answered out of 120 legs gives 0.25, which becomes 25 and then the formatted
                // value with "%". When the leg count is null or 0, the ratio cell is a plain "0"
                // with no percent sign, and missing counts become empty cells.
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "", "", "", "","",
                        calls.get(0).getGrandTotalLegCount() == null ? "" : calls.get(0).getGrandTotalLegCount().toString(),
                        calls.get(0).getGrandTotalAnsweredCount() == null ? "" : calls.get(0).getGrandTotalAnsweredCount().toString(),
                        calls.get(0).getGrandTotalAnsweredCount() != null && calls.get(0).getGrandTotalLegCount() != null && calls.get(0).getGrandTotalLegCount() != 0 ? Formatter.formatFloatingPointPercentage(Float.toString(((float) calls.get(0).getGrandTotalAnsweredCount() / calls.get(0).getGrandTotalLegCount()) * 100f), request.getDigitsAfterFloatPoint()) + "%"  : "0",
                        calls.get(0).getGrandTotalAvgAnsweredCall() == null ? "" : DateTimeUtility.setDurationOfReports((long) (double) calls.get(0).getGrandTotalAvgAnsweredCall(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalMissedCount() == null ? "" : calls.get(0).getGrandTotalMissedCount().toString(),
                        calls.get(0).getGrandTotalMissedCount() != null && calls.get(0).getGrandTotalLegCount() != null && calls.get(0).getGrandTotalLegCount() != 0 ? Formatter.formatFloatingPointPercentage(Float.toString(((float) calls.get(0).getGrandTotalMissedCount() / calls.get(0).getGrandTotalLegCount()) * 100f), request.getDigitsAfterFloatPoint()) + "%"  : "0",
                        calls.get(0).getGrandTotalUnansweredCount() == null ? "" : calls.get(0).getGrandTotalUnansweredCount().toString(),
                        calls.get(0).getGrandTotalUnansweredCount() != null && calls.get(0).getGrandTotalLegCount() != null && calls.get(0).getGrandTotalLegCount() != 0 ? Formatter.formatFloatingPointPercentage(Float.toString(((float) calls.get(0).getGrandTotalUnansweredCount() / calls.get(0).getGrandTotalLegCount()) * 100f), request.getDigitsAfterFloatPoint()) + "%" : "0",
                        calls.get(0).getGrandTotalAvgUnansweredTime() == null ? "" : DateTimeUtility.setDurationOfReports((long) (double) calls.get(0).getGrandTotalAvgUnansweredTime(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalShortDuration() == null ? "" : calls.get(0).getGrandTotalShortDuration().toString(),
                        calls.get(0).getGrandTotalShortDuration() != null && calls.get(0).getGrandTotalLegCount() != null && calls.get(0).getGrandTotalLegCount() != 0 ? Formatter.formatFloatingPointPercentage(Float.toString(((float) calls.get(0).getGrandTotalShortDuration() / calls.get(0).getGrandTotalLegCount()) * 100f), request.getDigitsAfterFloatPoint()) + "%"  : "0",
                        calls.get(0).getGrandTotalBusyCount() == null ? "" : calls.get(0).getGrandTotalBusyCount().toString(),
                        calls.get(0).getGrandTotalBusyCount() != null && calls.get(0).getGrandTotalLegCount() != null && calls.get(0).getGrandTotalLegCount() != 0 ? Formatter.formatFloatingPointPercentage(Float.toString(((float) calls.get(0).getGrandTotalBusyCount() / calls.get(0).getGrandTotalLegCount()) * 100f), request.getDigitsAfterFloatPoint()) + "%"  : "0",
                        calls.get(0).getGrandTotalFaultCount() == null ? "" : calls.get(0).getGrandTotalFaultCount().toString(),
                        calls.get(0).getGrandTotalFaultCount() != null && calls.get(0).getGrandTotalLegCount() != null && calls.get(0).getGrandTotalLegCount() != 0 ? Formatter.formatFloatingPointPercentage(Float.toString(((float) calls.get(0).getGrandTotalFaultCount() / calls.get(0).getGrandTotalLegCount()) * 100f), request.getDigitsAfterFloatPoint()) + "%"  : "0",
                        calls.get(0).getGrandTotalDuration() == null ? "" : DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalAvgDuration() == null ? "" : DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalAvgDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalCost() == null ? "" : Formatter.formatFloatingPoint(calls.get(0).getGrandTotalCost(), request.getDigitsAfterFloatPoint()),
                        calls.get(0).getGrandTotalAvgCost() == null ? "" : Formatter.formatFloatingPoint(calls.get(0).getGrandTotalAvgCost(), request.getDigitsAfterFloatPoint())));
                // In date-pivot mode, the first row's pivot totals are appended one cell per pivot
                // column, with null entries becoming empty cells. They are added in the order the
                // pivot headers were inserted.
                if(StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_DETAIL_PERSON_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()) && Objects.nonNull(request.getDetail())){
                    for (Object entity : calls.get(0).getGrandTotalDatePivot()){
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
                // Two trailing empty cells close the row after any optional totals.
                grandTotals.add("");
                grandTotals.add("");
                rCount = calls.get(0).getRCount();
            }
            else {
                // With no rows, the totals shrink to the label plus five placeholder cells and the
                // total count is 0.
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0.0", ""));
                rCount = 0L;
            }

            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);
            }
            // Detail is non-null here, so equals is safe. Range-based breakdowns get zero rows for
            // empty ranges, which keeps every person's group the same length. Both helpers are
            // skipped for an empty list.
            if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail)) && !calls.isEmpty()) {
                calls = prepareCallsAfterRangeBasedBreakdownFilter(request, calls);
            } else if (CallListUtil.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail)) && !calls.isEmpty()) {
                calls = prepareCallsAfterRangeBasedDateBreakdownFilter(request, calls);
            }

            // Dense rank of the previous row; a change starts a new person's detail group
            String p = "";
            // Counts processed breakdown rows so the loop can tell when the last row has been
            // reached and flush the final group.
            int count = 0;

            for (final DetailedPersonCallNuxtEntity call : calls) {
                // Counts the distinct years across all rows, not just this person's. The quarter
                // labels include the year only when this count is above one.
                final long yearDistinct = calls.stream().map(com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedPersonCallNuxtEntity::getYear).distinct().count();

                List<String> detail = new ArrayList<>();
                // Only rows with a name can add to data; every row still continues to the detail
                // handling below.
                if(Objects.nonNull(call.getNameSurname())){
                    if(StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_DETAIL_PERSON_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())){
                        data.add(call);
                    }
                    else if(Objects.nonNull(call.getDenseRank()) && Boolean.FALSE.equals(ReportUtility.isVisited(call.getDenseRank().toString(), entities))){
                        // Reached for a row whose dense rank isVisited reports as not yet in
                        // entities. That row becomes the person's summary line, so its ratios use
                        // the Sum ratio fields rather than the per-breakdown ones, which feed the
                        // detail cells below.
                        call.setAnsweredCallRatioStr(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getSumAnsweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                        call.setAvgResponseTime(DateTimeUtility.setDurationOfReports(call.getAnswer10CallSum().longValue(),
                                request.getDurationType(), request.getDigitsAfterFloatPoint()));
                        call.setMissedCallCount(call.getMissedCount());
                        call.setMissedCallRatioStr(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getSumMissedCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                        call.setUnansweredCallCount(call.getUnansweredCallCount());
                        call.setUnansweredCallRatioStr(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getSumUnansweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                        call.setAvgUnansweredTime(DateTimeUtility.setDurationOfReports(call.getAverageUnansweredTimeSum().longValue(),
                                request.getDurationType(), request.getDigitsAfterFloatPoint()));
                        call.setShortDurationCallCount(call.getShortDurationCount());
                        call.setShortDurationCallRatioStr(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getSumShortDurationRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                        call.setBusyCount(call.getBusyCount());
                        call.setBusyRatioStr(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getSumBusyRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                        call.setFaultCount(call.getFaultCount());
                        call.setFaultRatioStr(Formatter.formatFloatingPointPercentage(
                                Float.toString(call.getSumFaultRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                        call.setDuration(DateTimeUtility.setDurationOfReports((long) Double.parseDouble(call.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                        call.setAvgDuration(DateTimeUtility.setDurationOfReports((long) Double.parseDouble(call.getAvgDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                        call.setCost(Formatter.formatFloatingPoint(call.getCost(), request.getDigitsAfterFloatPoint()));
                        call.setAvgCost(Formatter.formatFloatingPoint(call.getAvgCost(), request.getDigitsAfterFloatPoint()));
                        data.add(call);
                    }
                }

                // In date-pivot mode the rows go to data only. No nested details are built, and
                // count stays 0, so rowDetail stays empty.
                if(StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_DETAIL_PERSON_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) continue;
                count++;
                
                // A row whose detail is "DIGER" is labelled by getOtherRowString: a plain Other
                // for number-range breakdowns, otherwise Other with the count of values beyond the
                // shown rows.
                if (call.getDetail().equals("DIGER")){
                    detail.add(getOtherRowString(request, call, bundle));
                }
                else {
                    // The first cell is the breakdown label. Days use the row's detail as a bundle
                    // key, months go through generateMonthlyDetail, and call type and direction
                    // use CallListUtil titles.
                    if (request.getDetail().equals("days")) {
                        detail.add(bundle.getString(call.getDetail()));
                    } else if (request.getDetail().equals("months")) {
                        detail.add(generateMonthlyDetail(request, call, bundle));
                    } else if (request.getDetail().equals("quarters")) {
                        // For example, detail "2" in a request spanning two years gives "2" plus
                        // the quarters_bundle text plus " , 2024" for a 2024 row. A single-year
                        // request omits the year.
                        if (yearDistinct > 1) {
                            detail.add(call.getDetail() + bundle.getString("quarters_bundle") + " , " + call.getYear());
                        } else {
                            detail.add(call.getDetail() + bundle.getString("quarters_bundle"));
                        }
                    } else if (request.getDetail().equals("callType")) {
                        detail.add(CallListUtil.getCallTypeDetailTitle(call.getDetail()));
                    } else if (request.getDetail().equals("callDir")) {
                        detail.add(CallListUtil.getCallDirectionDetailTitle(call.getDetail(), request));
                    }
                    else {
                        // Only the "without_call_note" and "Other" values, matched
                        // case-insensitively, are localised. Any other detail value is shown as it
                        // came from the query.
                        detail.add(call.getDetail().equalsIgnoreCase("without_call_note") ? bundle.getString(
                                "without_call_note") : call.getDetail().equalsIgnoreCase(
                                "Other") ? bundle.getString("Other")
                                : call.getDetail());
                    }
                }
                // Five blank cells follow the label, so detail rows line up with the six identity
                // columns of the person rows and the grand totals.
                detail.add("");
                detail.add("");
                detail.add("");
                detail.add("");
                detail.add("");

                // The percent mode is read from enablePercentView. A null list counts as neither
                // option, so values are shown raw.
                boolean showPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("showPercentages");
                boolean noPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("noPercentages");

                // When "showPercentages" is absent, raw counts are shown and only the ratio
                // columns carry a percent sign.
                if (!showPercent) {
                    detail.add(call.getLegCountDetail().toString());
                    detail.add(call.getAnsweredCountDetail().toString());
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getAnsweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(call.getAvgAnswerCallDetail()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAvgAnswerCallDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(call.getMissedCountDetail().toString());
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getMissedCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(call.getUnansweredCallCountDetail().toString());
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getUnansweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(call.getAverageUnansweredTimeDetail()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAverageUnansweredTimeDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(call.getShortDurationCountDetail().toString());
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getShortDurationRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(call.getBusyCountDetail().toString());
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getBusyRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(call.getFaultCountDetail().toString());
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getFaultRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(call.getDurationDetail()) ? DateTimeUtility.setDurationOfReports(call.getDurationDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(call.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAverageDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(call.getCostDetail()) ? Formatter.formatFloatingPoint(call.getCostDetail().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(call.getAvgCostDetail()) ? Formatter.formatFloatingPoint(call.getAvgCostDetail(), request.getDigitsAfterFloatPoint()) : "0");
                } else if (noPercent) {
                    // Reached only when enablePercentView holds both "showPercentages" and
                    // "noPercentages". Each count then shows as "value (share)", where the share
                    // comes from percentFormat applied to the breakdown value and the person's
                    // matching total. For example, 12 answered out of the person's 48 shows as 12
                    // followed by the formatted share in parentheses.
                    detail.add(call.getLegCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getLegCountDetail(), call.getLegCount(), request.getDigitsAfterFloatPoint().intValue()) + ")");
                    detail.add(call.getAnsweredCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getAnsweredCountDetail(), call.getAnsweredCallCount(), request.getDigitsAfterFloatPoint().intValue()) + ")");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getAnsweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(call.getAvgAnswerCallDetail()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAvgAnswerCallDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(call.getMissedCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getMissedCountDetail(), call.getMissedCount(), request.getDigitsAfterFloatPoint().intValue()) + ")");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getMissedCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(call.getUnansweredCallCountDetail().toString()+ " (" + CallListUtil.percentFormat(call.getUnansweredCallCountDetail(), call.getUnansweredCallCount(), request.getDigitsAfterFloatPoint().intValue()) + ")");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getUnansweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(call.getAverageUnansweredTimeDetail()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAverageUnansweredTimeDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(call.getShortDurationCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getShortDurationCountDetail(), call.getShortDurationCount(), request.getDigitsAfterFloatPoint().intValue()) + ")");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getShortDurationRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(call.getBusyCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getBusyCountDetail(), call.getBusyCount(), request.getDigitsAfterFloatPoint().intValue()) + ")");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getBusyRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(call.getFaultCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getFaultCountDetail(), call.getFaultCount(), request.getDigitsAfterFloatPoint().intValue()) + ")");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getFaultRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add((Objects.nonNull(call.getDurationDetail()) ? DateTimeUtility.setDurationOfReports(call.getDurationDetail(), request.getDurationType(),
                            request.getDigitsAfterFloatPoint()) : "0") + " (" + CallListUtil.percentFormat(call.getDurationDetail(), call.getDurationL(), request.getDigitsAfterFloatPoint().intValue()) + ")");
                    detail.add(Objects.nonNull(call.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAverageDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(call.getCostDetail()) ? Formatter.formatFloatingPoint(call.getCostDetail().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(call.getAvgCostDetail()) ? Formatter.formatFloatingPoint(call.getAvgCostDetail(), request.getDigitsAfterFloatPoint()) : "0");
                } else {
                    // With "showPercentages" alone, count cells show only percentFormat's share of
                    // the person's total, and duration shows its share of durationL. The ratio,
                    // average and cost cells stay as in the other modes.
                    detail.add(CallListUtil.percentFormat(call.getLegCountDetail(), call.getLegCount(), request.getDigitsAfterFloatPoint().intValue()));
                    detail.add(CallListUtil.percentFormat(call.getAnsweredCountDetail(), call.getAnsweredCallCount(), request.getDigitsAfterFloatPoint().intValue()));
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getAnsweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(call.getAvgAnswerCallDetail()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAvgAnswerCallDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(CallListUtil.percentFormat(call.getMissedCountDetail(), call.getMissedCount(), request.getDigitsAfterFloatPoint().intValue()));
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getMissedCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(CallListUtil.percentFormat(call.getUnansweredCallCountDetail(), call.getUnansweredCallCount(), request.getDigitsAfterFloatPoint().intValue()));
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getUnansweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(call.getAverageUnansweredTimeDetail()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAverageUnansweredTimeDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(CallListUtil.percentFormat(call.getShortDurationCountDetail(), call.getShortDurationCount(), request.getDigitsAfterFloatPoint().intValue()));
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getShortDurationRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(CallListUtil.percentFormat(call.getBusyCountDetail(), call.getBusyCount(), request.getDigitsAfterFloatPoint().intValue()));
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getBusyRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(CallListUtil.percentFormat(call.getFaultCountDetail(), call.getFaultCount(), request.getDigitsAfterFloatPoint().intValue()));
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(call.getFaultRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(CallListUtil.percentFormat(call.getDurationDetail(), call.getDurationL(), request.getDigitsAfterFloatPoint().intValue()));
                    detail.add(Objects.nonNull(call.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((long) (double) call.getAverageDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(call.getCostDetail()) ? Formatter.formatFloatingPoint(call.getCostDetail().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(call.getAvgCostDetail()) ? Formatter.formatFloatingPoint(call.getAvgCostDetail(), request.getDigitsAfterFloatPoint()) : "0");
                }

                // The optional detail cells use the same five-column cap as the headers and
                // totals, indexed from 1.
                if(request.isHasCustomColumnDefinitions()){
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalDetail(call, i);
                        detail.add(optionalDetail);
                    }
                }
                // p is empty only before the first row. For example, with ranks 1, 1, 2, the third
                // row sees "2" differ from "1" and flushes the first person's two rows into
                // rowDetail before starting a new group. Every row reaching here needs a non-null
                // dense rank. For "callDir", the closing group also gets empty direction rows
                // filled in.
                if (!p.equals("") && !call.getDenseRank().toString().equals(p)) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    if (request.getDetail().equals("callDir")) {
                        callListUtil.fillEmptyCallDirections(request, bundle, detailList, true, true);
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }

                // The "Other (n)" row is held back so it is appended last in its group
                if (detail.get(0).equals(bundle.getString("Other") + " (" + (call.getDistinctCount() -
                        (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")")) {
                    // The held-back row is found by rebuilding the same text getOtherRowString
                    // produces. For example, with distinctCount 12 and no row setting, 12 minus 4
                    // gives the localised Other followed by " (8)"; with row 6, the subtraction is
                    // 5. A plain Other label from number-range breakdowns does not match, so it
                    // stays in place.
                    others = new ArrayList<>(detail);
                }
                else {
                    detailList.add(detail);
                }
                // Remembers this row's rank so the next row can detect a change of person.
                p = call.getDenseRank().toString();

                // The last row closes the final group, including any held-back Other row and the
                // call direction fill. Without this, the last person's details would never be
                // added.
                if (calls.size() == count) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    if (request.getDetail().equals("callDir")) {
                        callListUtil.fillEmptyCallDirections(request, bundle, detailList, true, true);
                    }
                    rowDetail.add(detailList);
                }
            }
        }

        // A page size of 0 returns an empty response.
        if (request.getPerPage() == 0) {
            return new GridResponse<>();
        }

        // Header groups are set again here, after all column changes have been made.
        callListUtil.setHeaderGroup(reportMetaDataEntity);
        // details is sent only when a breakdown is active. fixLeft is kept only when it is below
        // the number of headers. Grand totals are left out whenever top is set.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .data(new ArrayList<>(data))
                .details(Objects.isNull(request.getDetail()) ? null : rowDetail)
                .meta(Meta.builder()
                        .type(DetailedPersonCallNuxtEntity.class)
                        .name(callListUtil.getCallMetaName(request, bundle, "person", false))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .styleMap(CallListUtil.getCallDetailsOrgExportStyleMap(request, reportMetaDataEntity))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .total(rCount)
                        .rowDetail(Attribute.builder()
                                .text(this.reportUtility.getRowDetailName(request, bundle))
                                .value("rowDetail")
                                .build())
                        .build())
                .chart(new HashMap<>())
                .headers(reportMetaDataEntity.getAttributes())
                .headerGroups(callListUtil.createHeaderGroups())
                .grandTotals((request.getTop() == null) ? grandTotals : null)
                .build();

        // Charts are always built, including their service queries, but are replaced by null when
        // the chart icon is hidden.
        Map<String, Object> charts = buildCharts(request, calls, user, reportMetaDataEntity);
        gridResponse.setChart(request.isHideChartIcon() ? null : charts);

        return gridResponse;
    }

    /**
     * Builds chart data only when the user's showGraph setting is 1 and there are rows. The bar
     * data comes from the service chosen by the effective sort column. A pie chart is added for
     * several people or any breakdown when no value is negative and the sort is not a ratio. A
     * gauge is added for ratio sorts.
     */
    private Map<String, Object> buildCharts(CallListReportNuxtRequest request, List<DetailedPersonCallNuxtEntity> callsList,
                                            User user, ReportMetaDataEntity reportMetaDataEntity) {
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> subDetails = List.of("noteHeader");
        Map<String, Object> charts = new HashMap<>();

        final Integer showGraph = user.getShowGraph();
        boolean hasNegativeValue = false;

        // Ratio sort columns get a gauge instead of a pie, because shares of a ratio do not add up
        // to a whole.
        List<String> gaugeSortTypes = List.of("answeredCallRatioStr", "unansweredCallRatioStr",
                "missedCallRatioStr", "shortDurationCallRatioStr",
                "faultRatioStr", "busyRatioStr");

        // Every gauge column except the answered ratio is marked reversed, since for these a
        // higher value is worse.
        List<String> reversedGaugeSortTypes = List.of("unansweredCallRatioStr", "missedCallRatioStr",
                "faultRatioStr", "busyRatioStr",
                "shortDurationCallRatioStr");
        // Distinct user ids in the rows; above one, the pie is built even without a breakdown.
        long orgCount = callsList.stream().map(DetailedPersonCallNuxtEntity::getUserId).distinct().count();
        // A leading or embedded "-" marks descending order, so removing it leaves the column name.
        // For example, "-duration" becomes "duration". A null sort throws here.
        String sortKey = request.getSort().strip().replace("-", "");
        String finalSortKey = sortKey;
        // If the sort column's header has visibility 3, its chart is not used and the default,
        // call count, is charted instead. A column not found among the headers counts as
        // visibility 0.
        boolean useDefault =  reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().equals(finalSortKey))
                .findFirst()
                .map(Attribute::getVisible).orElse(0) == 3;

        sortKey = useDefault ? "default" : sortKey;

        // The later lookups use this guard's result, so an empty row list or a graph setting other
        // than 1 gives an empty map.
        if (Objects.nonNull(showGraph) && showGraph.equals(1) && !CollectionUtils.isEmpty(callsList)) {
            BarReportResponse barReportResponse;

            // Only the "noteHeader" breakdown uses the breakdown bar services. Every other detail,
            // or none, uses the plain person bar services.
            if (StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                barReportResponse = barFactoryBreakdown(request, user, sortKey);
            } else barReportResponse = barFactory(request, user, sortKey);
            List<Object> sortedChartList = new ArrayList<>();
            ArrayList<Object> otherCategory = null;

            // Each series becomes a pair: its name, or "-" when blank, followed by its values
            // combined by cleanAndCombineSeriesValues.
            if (orgCount > 1 || Objects.nonNull(request.getDetail())) {
                for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                    ArrayList<Object> chartEntityValues = new ArrayList<>();
                    chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                    chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                    // The series named with the localised Other is held aside and appended after
                    // the loop, so it is always last in the pie data.
                    if (bundle.getString("Other").equals(entity.getName())) {
                        otherCategory = chartEntityValues;
                    } else {
                        sortedChartList.add(chartEntityValues);
                    }

                    // The check looks at the pair's elements, and break leaves only this inner
                    // loop. One negative Double anywhere is enough to keep the pie chart out.
                    for (Object value : chartEntityValues) {
                        if (value instanceof Double && (double) value < 0) {
                            hasNegativeValue = true;
                            break;
                        }
                    }
                }
                if (otherCategory != null) {
                    sortedChartList.add(otherCategory);
                }
                // The pie is added only when no negative value was found and the sort is not a
                // ratio.
                if (!hasNegativeValue && !gaugeSortTypes.contains(sortKey)) {
                    ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                    pieChart.add(
                            CostReportResponse.builder()
                                    .chartData(sortedChartList)
                                    .build());
                    charts.put("pieChart", pieChart);
                }
            } charts.put("barChart", barReportResponse);

            // The bar chart has just been put, so the map is not empty here and the title always
            // comes from the bar response.
            if (!CollectionUtils.isEmpty(charts)) {
                charts.put("chart_title", barReportResponse.getReportTitle());
            }

            // The gauge uses its own repository query with scope "user", independent of the bar
            // response.
            if (gaugeSortTypes.contains(sortKey)) {
                List<BarChartReportEntity> gaugeChartEntities = callOrganizationRatioBarReportRepository.getOrganizationRatioGauge(request, sortKey, "user");
                if (!CollectionUtils.isEmpty(gaugeChartEntities)) {
                    ArrayList<CostReportResponse> gaugeChart = new ArrayList<>();
                    double ratioValue;
                    // Only the first entity is read. Its fraction is scaled to a percentage,
                    // formatted to the requested digits and parsed back to a double. For example,
                    // a missed ratio of 0.125 is "12.5" before formatting. The
                    // "unansweredCallRatioStr" case reads getUsermissedCallRatio.
                    BarChartReportEntity entity = gaugeChartEntities.get(0);
                    switch (sortKey) {
                        case "answeredCallRatioStr" ->
                                ratioValue = Double.parseDouble(
                                        Formatter.formatFloatingPointPercentage(
                                                Float.toString(entity.getAnsweredCallRatio() * 100f),
                                                request.getDigitsAfterFloatPoint()
                                        )
                                );
                        case "missedCallRatioStr" ->
                                ratioValue = Double.parseDouble(
                                        Formatter.formatFloatingPointPercentage(
                                                Float.toString(entity.getMissedCallRatio() * 100f),
                                                request.getDigitsAfterFloatPoint()
                                        )
                                );

                        case "unansweredCallRatioStr" ->
                                ratioValue = Double.parseDouble(
                                        Formatter.formatFloatingPointPercentage(
                                                Float.toString(entity.getUsermissedCallRatio() * 100f),
                                                request.getDigitsAfterFloatPoint()
                                        )
                                );

                        case "shortDurationCallRatioStr" ->
                                ratioValue = Double.parseDouble(
                                        Formatter.formatFloatingPointPercentage(
                                                Float.toString(entity.getShortAnsweredRatio() * 100f),
                                                request.getDigitsAfterFloatPoint()
                                        )
                                );

                        case "busyRatioStr" ->
                                ratioValue = Double.parseDouble(
                                        Formatter.formatFloatingPointPercentage(
                                                Float.toString(entity.getBusyRatio() * 100f),
                                                request.getDigitsAfterFloatPoint()
                                        )
                                );

                        case "faultRatioStr" ->
                                ratioValue = Double.parseDouble(
                                        Formatter.formatFloatingPointPercentage(
                                                Float.toString(entity.getFaultRatio() * 100f),
                                                request.getDigitsAfterFloatPoint()
                                        )
                                );
                        default -> ratioValue = 0.0;
                    }

                    // reversed is 1 for the reversed list and otherwise left null, not 0.
                    gaugeChart.add(
                            CostReportResponse.builder()
                                    .chartData(List.of(ratioValue))
                                    .reversed(reversedGaugeSortTypes.contains(sortKey) ? 1 : null)
                                    .build());
                    charts.put("gaugeChart", gaugeChart);
                }
            }
        }

        return charts;
    }

    /**
     * Maps the effective sort key to a bar-chart source. Count and duration sorts go to the person
     * bar service, and ratio sorts go to the organisation ratio service with scope "user". Any
     * other key, including "default", charts call counts per person.
     */
    private BarReportResponse barFactory(CallListReportNuxtRequest request, User user, String sort) {
        return switch (sort) {
            case "answeredCallCount" -> personBarReportNuxtService.getPersonAnsweredCountData(request, user);
            case "answeredCallRatioStr" -> callOrganizationRatioBarReportService.getAnsweredCallRatio(request, user, "user");
            case "missedCallCount" -> personBarReportNuxtService.getPersonUnansweredCountData(request, user);
            case "missedCallRatioStr" -> callOrganizationRatioBarReportService.getMissedCallRatio(request, user, "user");
            case "unansweredCallCount" -> personBarReportNuxtService.getPersonMissedCountData(request, user);
            case "unansweredCallRatioStr" -> callOrganizationRatioBarReportService.getUserMissedCallRatio(request, user, "user");
            case "shortDurationCallCount" -> personBarReportNuxtService.getPersonShortAnsweredCountData(request, user);
            case "shortDurationCallRatioStr" -> callOrganizationRatioBarReportService.getShortAnsweredRatio(request, user, "user");
            case "busyCount" -> personBarReportNuxtService.getPersonBusyCountData(request, user);
            case "busyRatioStr" -> callOrganizationRatioBarReportService.getBusyRatio(request, user, "user");
            case "faultCount" -> personBarReportNuxtService.getPersonFaultCountData(request, user);
            case "faultRatioStr" -> callOrganizationRatioBarReportService.getFaultRatio(request, user, "user");
            case "duration" -> personBarReportNuxtService.getPersonDurationData(request, user);
            case "cost" -> personBarReportNuxtService.getPersonCostData(request, user);
            default -> personBarReportNuxtService.getPersonCountData(request, user);
        };
    }

    /**
     * Same key mapping as barFactory, but count, duration and cost charts come from the person
     * breakdown service. It is used only for the "noteHeader" detail.
     */
    private BarReportResponse barFactoryBreakdown(CallListReportNuxtRequest request, User user, String sort) {
        return switch (sort) {
            case "answeredCallCount" -> personBarBreakdownReportService.getPersonAnsweredCountData(request, user);
            case "answeredCallRatioStr" -> callOrganizationRatioBarReportService.getAnsweredCallRatio(request, user, "user");
            case "missedCallCount" -> personBarBreakdownReportService.getPersonUnansweredCountData(request, user);
            case "missedCallRatioStr" -> callOrganizationRatioBarReportService.getMissedCallRatio(request, user, "user");
            case "unansweredCallCount" -> personBarBreakdownReportService.getPersonMissedCountData(request, user);
            case "unansweredCallRatioStr" -> callOrganizationRatioBarReportService.getUserMissedCallRatio(request, user, "user");
            case "shortDurationCallCount" -> personBarBreakdownReportService.getPersonShortAnsweredCountData(request, user);
            case "shortDurationCallRatioStr" -> callOrganizationRatioBarReportService.getShortAnsweredRatio(request, user, "user");
            case "busyCount" -> personBarBreakdownReportService.getPersonBusyCountData(request, user);
            case "busyRatioStr" -> callOrganizationRatioBarReportService.getBusyRatio(request, user, "user");
            case "faultCount" -> personBarBreakdownReportService.getPersonFaultCountData(request, user);
            case "faultRatioStr" -> callOrganizationRatioBarReportService.getFaultRatio(request, user, "user");
            case "duration" -> personBarBreakdownReportService.getPersonDurationData(request, user);
            case "cost" -> personBarBreakdownReportService.getPersonCostData(request, user);
            default -> personBarBreakdownReportService.getPersonCountData(request, user);
        };
    }

    /**
     * Response for totals-only requests: grand totals, headers and meta with the total count, but
     * no data rows, details or charts. The meta type is DetailedPersonCallEntity, not the Nuxt
     * entity used by the full grid.
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(CallListReportNuxtRequest request, User user, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, Long rCount, List<String> grandTotals) {
        return GridResponse.builder()
                .grandTotals(grandTotals)
                .meta(Meta.builder()
                        .type(DetailedPersonCallEntity.class)
                        .name(callListUtil.getCallMetaName(request, bundle, "person", false))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .styleMap(CallListUtil.getCallDetailsOrgExportStyleMap(request, reportMetaDataEntity))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .rowDetail(Attribute.builder()
                                .text(this.reportUtility.getRowDetailName(request, bundle))
                                .value("rowDetail")
                                .build())
                        .total(rCount)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Edits the report metadata in place and may also change the request. It can clear request
     * detail, which the caller tests afterwards. In date-pivot mode it inserts pivot headers,
     * hides cost columns outside outgoing direction, and appends custom optional columns. The user
     * comes from ContextManager rather than the caller's argument.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle,
                                        ReportMetaDataEntity reportMetaDataEntity,
                                        CallListReportNuxtRequest request,
                                        boolean isCallCountHide)
            throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        // Breakdowns not in this list are cleared below, which switches the report to summary
        // rows.
        List<String> subDetails = List.of("title", "noteHeader", "duration", "ringDuration", "totalDuration", "days", "months", "quarters", "hours",
                "callType", "callDir");

        String startDate, endDate;
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // When the request has no explicit start or end, the first date range supplies it. Both
        // strings must match "yyyy-MM-dd HH:mm:ss", and parsing to LocalDate keeps only the date
        // part.
        startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();

        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        // Columns in the default-closed list get default value 0 unless their visibility is
        // already 3.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> CallListUtil.DEFAULT_CLOSED_COLUMNS_LIST.contains(attribute.getValue()) && attribute.getVisible() != 3)
                .forEach(attribute -> {
                    attribute.setDefaultValue(0);
                });

        // Organisation and favourite-report overrides run in this order, so the favourite settings
        // are applied last.
        this.reportUtility.organizationVisibilityOverride(request, user, reportMetaDataEntity);
        this.reportUtility.favoriteReportVisibilityOverride(request, user, reportMetaDataEntity);

        // For example, 2023-11-15 to 2024-02-10 spans different years, giving (2 + 12) - 11 = 3.
        // For 2024-03-01 to 2024-03-31, the result is 3 - 3 = 0. Any span with a different year
        // uses the same formula, however many years apart.
        int monthDiff = (started.getYear() == ended.getYear()) ? ended.getMonthValue() - started.getMonthValue() :
                ((ended.getMonthValue() + 12) - started.getMonthValue());

        // A "months" breakdown with monthDiff of 0 or less is cleared along with unsupported
        // details, so generateMonthlyDetail never sees a single-month range.
        if ((StringUtils.hasLength(request.getDetail()) && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                || (StringUtils.hasLength(request.getDetail())) && request.getDetail().equals("months") && monthDiff <= 0) {

            request.setDetail(null);
        }

        // The test is the reverse of a usual contains: any header value that is a substring of
        // "nameSurname", including "nameSurname" itself, with visibility 2 is switched to 1.
        if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 2) {
            reportMetaDataEntity.getAttributes().stream()
                    .filter(attribute -> "nameSurname".contains(attribute.getValue()) && attribute.getVisible().equals(2))
                    .forEach(attribute -> attribute.setVisible(1));
        }

        CallListUtil.avtivateValueFilterDetailsOrg(request, reportMetaDataEntity);
        // Text and tooltip hold bundle keys until here. If the tooltip key resolves but the text
        // key is missing, the tooltip is already localised while the text stays a key, and only a
        // warning is logged.
        reportMetaDataEntity.getAttributes()
                .forEach(attribute -> {
                    try {
                        attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                        attribute.setText(bundle.getString(attribute.getText()));
                    } catch (MissingResourceException ignore) {
                        this.getLogger().warn(String.format("Either %s or %s resource missing.",
                                attribute.getText(), attribute.getTooltip()));
                    }
                });
        // Columns in the person value-filter list are marked pivotable, whatever their visibility.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> CallListUtil.ORG_CALL_DETAIL_PERSON_VALUE_FILTER_COLUMNS.contains(attribute.getValue()))
                .forEach(attribute -> {
                    attribute.setPivotable(1);
                });
        // Date-pivot mode needs a custom date column from the person value-filter list and a
        // breakdown. It hides the closed columns and the row-label column, then adds one header
        // per pivot value.
        if(StringUtils.hasLength(request.getCustomDateColumn()) && Objects.nonNull(request.getDetail()) && CallListUtil.ORG_CALL_DETAIL_PERSON_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())){
            for(String attr: CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS_CLOSED){
                reportMetaDataEntity.getAttributes().stream()
                        .filter(attribute -> attribute.getValue().equals(attr))
                        .findFirst()
                        .ifPresent(a -> a.setVisible(3));
            }
            // A column that is not found yields a detached Attribute, so setting its visibility
            // changes nothing in the metadata.
            Attribute rowLabel = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(request.getCustomDateColumn()))
                    .findFirst()
                    .orElseGet(Attribute::new);
            rowLabel.setVisible(3);

           List<Attribute>  attributes = new ArrayList<>();
           
            List<Integer> days = request.getDays();
            boolean isDetailDays = "days".equals(request.getDetail()) && days != null && !days.isEmpty();

            // At most 30 pivot columns are made. Column j stands for raw value j and display key
            // j, so the display list must be at least as long as the columns made.
            for(int j = 0; j < Math.min(request.getCustomRawDateColumnList().size(), 30); j++){
                Attribute attribute = new Attribute();

                // When a "days" breakdown has a day filter, column j is day j + 1 and stays at
                // visibility 4 only if that day was chosen. For example, with days [1, 3], columns
                // 0 and 2 are shown and the others get 3.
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
                // For "hours" the display key is used as it is, unless it is "Other". Otherwise
                // only the part before the first space is looked up in the bundle, so a key "A B"
                // shows the text for "A".
                attribute.setTooltip("hours".equals(request.getDetail())  && !tooltipKey.equals("Other") ? tooltipKey : bundle.getString(tooltipKey.split(" ")[0]));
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
            
            // Pivot headers go right after the avgCost column, or at the end if there is none.
            // Inserting into this same list keeps the metadata and the grid headers in step.
            List<Attribute> originalAttributes = reportMetaDataEntity.getAttributes();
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
        // These formatting passes run after the pivot headers are inserted, so they see them. They
        // run before the cost override and the custom columns, which come next.
        callListUtil.setHeaderGroup(reportMetaDataEntity);
        callListUtil.formatDuration(request, bundle, reportMetaDataEntity, true);
        callListUtil.setReportColumnWidth(reportMetaDataEntity, CallListUtil.CALL_DETAILS_PERSON_COLUMN_WIDTHS);
        callListUtil.setColumnFilterTriggers(reportMetaDataEntity);
        callListUtil.setReportColumnFormat(reportMetaDataEntity, request);
        callListUtil.setReportColumnAlign(reportMetaDataEntity, CallListUtil.CALL_LIST_REPORTS_COLUMN_ALIGN);
        setOrganizationAction(reportMetaDataEntity);
        // The cost and average cost columns are hidden, made unpivotable and unfilterable unless
        // direction is exactly 1 and internal calls are off. For the "vcr" login their text also
        // becomes "-".
        reportMetaDataEntity.getAttributes()
                .forEach(attribute -> {
                    if ((!Objects.equals(request.getDirection(), 1)
                            || request.isShowInternalCalls())
                            && (attribute.getValue().equals("cost")
                            || attribute.getValue().equals("avgCost"))) {
                        attribute.setVisible(3);
                        attribute.setPivotable(0);
                        attribute.setValueFilter(0);
                        attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
                    }
                });
        // Custom column filters are transformed on every request, even when no custom columns are
        // defined.
        CallListUtil.CustomColumnBuilder customColumnBuilder = new CallListUtil.CustomColumnBuilder(request, this.getClass());
        customColumnBuilder.transmuteCustomColumnFilters();
        if(request.isHasCustomColumnDefinitions()){
            List<Attribute> attributes = new ArrayList<>();
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
            for(int j = 0; j < numOptionalColumns; j++){
                Attribute attribute = new Attribute();
                // A custom column built on callCount copies that column's visibility, so it hides
                // along with call count; any other custom column gets visibility 4. The values
                // optional1 to optional5 match the optional cells of the rows and totals.
                attribute.setVisible(customColumnDefinitions.get(j).getBaseColumns().contains("callCount") ? (reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("callCount")).findAny().orElseGet(Attribute::new)).getVisible() : 4);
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
     * Gives the nameSurname column a filter action with scope redirect. If that column is missing,
     * the action lands on a detached Attribute and has no effect.
     */
    private void setOrganizationAction(ReportMetaDataEntity reportMetaDataEntity) {
        Attribute orgAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().strip().equals("nameSurname"))
                .findAny()
                .orElseGet(Attribute::new);
        orgAttr.setAction(ActionAttr.builder()
                .type("filter")
                .scopeRedirect(true)
                .build());
    }

    /**
     * Number-range breakdowns get a plain Other. Other breakdowns add how many values lie beyond
     * the shown rows: distinctCount minus (row - 1), or minus 4 when row is unset. For example, 10
     * distinct values with row 5 gives Other " (6)".
     */
    private String getOtherRowString(CallListReportNuxtRequest request,
                                     DetailedPersonCallNuxtEntity call,
                                     ResourceBundle bundle) {
        if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> subDetail.equals(request.getDetail()))) {
            return bundle.getString("Other");
        }

        return bundle.getString("Other") + " (" + (call.getDistinctCount() -
                (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")";
    }

    // Adds zero-valued rows for breakdown ranges in which a person has no calls
    private List<DetailedPersonCallNuxtEntity> prepareCallsAfterRangeBasedBreakdownFilter(
            CallListReportNuxtRequest request,
            List<DetailedPersonCallNuxtEntity> calls) {

        // Rows are grouped by user id and extension, and idOrder keeps the first-seen order of
        // these keys, so the people keep the query's order in the result.
        List<Breakdown> breakdownList = request.getBreakdownList();
        List<DetailedPersonCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        Map<String, List<DetailedPersonCallNuxtEntity>> groupedCalls = calls.stream()
                .collect(Collectors.groupingBy(call -> call.getUserId() + "-" + call.getExtension()));
        List<String> idOrder = new ArrayList<>();
        calls.forEach(call -> {
            String key = call.getUserId() + "-" + call.getExtension();
            if (!idOrder.contains(key)) {
                idOrder.add(key);
            }
        });
        Map<String, List<DetailedPersonCallNuxtEntity>> sortedGroupedCalls = new LinkedHashMap<>();
        idOrder.forEach(id -> sortedGroupedCalls.put(id, groupedCalls.get(id)));

        sortedGroupedCalls.forEach((key, personCalls) -> {
            // Any row of the person provides the dense rank copied onto the filler rows, so they
            // group with that person later. groupingBy never makes empty groups, so get() always
            // finds a row.
            DetailedPersonCallNuxtEntity anyCall = personCalls.stream().findAny().get();
            // A row whose detail equals the number of breakdowns as text is taken as an Other row
            // present. Every row of the person then gets distinctCount of size + 1. For example,
            // four ranges with a detail "4" give 5.
            boolean isOtherRowPresent = personCalls.stream().anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(breakdownList.size())));
            // Walks the breakdowns by position. For example, with indexes 1, 2, 3 and rows "1" and
            // "3": position 0 matches and takes the title, position 1 sees "3" and inserts a zero
            // row, and position 2 then matches "3".
            for (int i = 0; i < breakdownList.size(); i++) {
                DetailedPersonCallNuxtEntity emptyCall = DetailedPersonCallNuxtEntity.builder()
                        .detail(breakdownList.get(i).getTitle())
                        .legCountDetail(0L)
                        .answeredCountDetail(0)
                        .answeredCallRatio(0f)
                        .avgAnswerCallDetail(0.0)
                        .missedCountDetail(0)
                        .missedCallRatio(0f)
                        .unansweredCallCountDetail(0)
                        .unansweredCallRatio(0f)
                        .averageUnansweredTimeDetail(0.0)
                        .shortDurationCountDetail(0)
                        .shortDurationRatio(0f)
                        .busyCountDetail(0)
                        .busyRatio(0f)
                        .faultCountDetail(0)
                        .faultRatio(0f)
                        .durationDetail(0L)
                        .averageDuration(0.0)
                        .costDetail(0.0)
                        .avgCostDetail("0")
                        .distinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0))
                        .denseRank(anyCall.getDenseRank())
                        .build();

                if(request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int j = 1; j <= numOptionalColumns; j++) {
                        CallListUtil.CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                    }
                }

                try {
                    // Position i of the person's rows is compared with the breakdown index as
                    // text. A match renames the row's detail to the breakdown title; a mismatch
                    // inserts the zero row before it, which shifts the later rows along.
                    if (!breakdownList.get(i).getIndex().toString().equals((personCalls.get(i).getDetail()))) {
                        personCalls.add(i, emptyCall);
                    } else {
                        personCalls.get(i).setDetail(breakdownList.get(i).getTitle());
                        personCalls.get(i).setDistinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0));
                    }
                } catch (IndexOutOfBoundsException ignore) {
                    // When the person has fewer rows than breakdowns, get(i) throws and the zero
                    // row is added at position i, extending the list.
                    personCalls.add(i, emptyCall);
                }
            }
            filledWithEmptyDetailCalls.addAll(personCalls);
        });

        return filledWithEmptyDetailCalls;

    }

    // Orders each person's rows by the date breakdown and adds zero-valued rows for missing entries
    private List<DetailedPersonCallNuxtEntity> prepareCallsAfterRangeBasedDateBreakdownFilter(
            CallListReportNuxtRequest request, List<DetailedPersonCallNuxtEntity> calls) {
        String startDate, endDate;
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();

        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // Inclusive day count. For example, the 3rd to the 5th of the same month gives 2 + 1 = 3
        // days.
        long dayDiff = ChronoUnit.DAYS.between(started, ended) + 1;
        String[] daysOfWeek = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        List<Breakdown> breakdownList;

        // For "days", the breakdowns are built from weekday names; every other breakdown uses the
        // request's breakdown list unchanged.
        if (request.getDetail().equals("days")) {
            breakdownList = new ArrayList<>();
            List<String> relevantDays = new ArrayList<>();
            // Ranges shorter than a week list only the weekdays that occur, in date order from the
            // start. For example, Wednesday to Friday gives three entries. Longer ranges use all
            // seven days from Monday.
            if (dayDiff < 7) {
                for (LocalDate current = started; !current.isAfter(ended); current = current.plusDays(1)) {
                    relevantDays.add(current.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                }
            } else {
                relevantDays = Arrays.asList(daysOfWeek);
            }
            for (String day : relevantDays) {
                // Each breakdown is titled with the English day name and given its 1-based weekday
                // position, Monday being 1. Rows are matched by title, so a row's detail must hold
                // the same English name.
                Breakdown breakdown = new Breakdown(
                        "1",
                        "0",
                        day,
                        Arrays.asList(daysOfWeek).indexOf(day) + 1
                );
                breakdownList.add(breakdown);
            }

            // A day filter applies only without a custom date column. Day numbers map to names by
            // position; for example, [1, 5] keeps Monday and Friday. Both the rows and the
            // breakdown list are reduced to them.
            if (Objects.nonNull(request.getDays())
                    && Objects.isNull(request.getCustomDateColumn())
                    && !CallListUtil.ORG_CALL_DETAIL_PERSON_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {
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
            breakdownList = request.getBreakdownList();
        }

        List<DetailedPersonCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        // Rows are grouped by user id and extension, and the first-seen order of these keys is
        // kept so people stay in query order.
        Map<String, List<DetailedPersonCallNuxtEntity>> groupedCallsByUserIdAndExtension = calls.stream()
                .collect(Collectors.groupingBy(call -> call.getUserId() + "_" + call.getExtension()));
        List<String> idExtensionOrder = new ArrayList<>();
        calls.forEach(call -> {
            String key = call.getUserId() + "_" + call.getExtension();
            if (!idExtensionOrder.contains(key)) {
                idExtensionOrder.add(key);
            }
        });
        Map<String, List<DetailedPersonCallNuxtEntity>> sortRetainedGroupedCallsByUserIdAndExtension = new LinkedHashMap<>();
        List<Breakdown> finalBreakdownList = breakdownList;
        idExtensionOrder.forEach(idExtension -> {
            // Each person's rows are ordered by where their detail appears in the breakdown list.
            // A detail that matches no breakdown gets the list size, so it sorts after all known
            // ones.
            List<DetailedPersonCallNuxtEntity> sortedPersonCalls = groupedCallsByUserIdAndExtension
                    .get(idExtension).stream().sorted(Comparator.comparing(call -> {
                        for (int i = 0; i < finalBreakdownList.size(); i++) {
                            if (finalBreakdownList.get(i).getTitle().equals(call.getDetail())) {
                                return i;
                            }
                        }
                        return finalBreakdownList.size();
                    })).collect(Collectors.toList());
            sortRetainedGroupedCallsByUserIdAndExtension.put(idExtension, sortedPersonCalls);
        });
        sortRetainedGroupedCallsByUserIdAndExtension.forEach((key, personCalls) -> {
                    DetailedPersonCallNuxtEntity anyCall = personCalls.stream()
                            .findAny()
                            .orElse(null);
                    // An empty group is skipped.
                    if (anyCall == null) {
                        return;
                    }
                    // Same Other-present test as the number-range fill: a detail equal to the
                    // breakdown count as text adds one to distinctCount.
                    boolean isOtherRowPresent = personCalls.stream().anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(finalBreakdownList.size())));

                    // Rows are matched by title, not by position. A matched row only gets its
                    // distinctCount updated; a missing title gets a zero row inserted at index i,
                    // which keeps the breakdown order because the rows were sorted first.
                    for (int i = 0; i < finalBreakdownList.size(); i++) {
                        Breakdown breakdown = finalBreakdownList.get(i);
                        boolean matchFound = false;
                        for (DetailedPersonCallNuxtEntity call : personCalls) {
                            if (breakdown.getTitle().equals(call.getDetail())) {
                                call.setDistinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0));
                                matchFound = true;
                                break;
                            }
                        }
                        if (!matchFound) {
                            DetailedPersonCallNuxtEntity emptyCall = DetailedPersonCallNuxtEntity.builder()
                                    .detail(finalBreakdownList.get(i).getTitle())
                                    .legCountDetail(0L)
                                    .answeredCountDetail(0)
                                    .answeredCallRatio(0f)
                                    .avgAnswerCallDetail(0.0)
                                    .missedCountDetail(0)
                                    .missedCallRatio(0f)
                                    .unansweredCallCountDetail(0)
                                    .unansweredCallRatio(0f)
                                    .averageUnansweredTimeDetail(0.0)
                                    .shortDurationCountDetail(0)
                                    .shortDurationRatio(0f)
                                    .busyCountDetail(0)
                                    .busyRatio(0f)
                                    .faultCountDetail(0)
                                    .faultRatio(0f)
                                    .durationDetail(0L)
                                    .averageDuration(0.0)
                                    .costDetail(0.0)
                                    .avgCostDetail("0")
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
                            personCalls.add(i, emptyCall);
                        }
                    }
                    filledWithEmptyDetailCalls.addAll(personCalls);
                }
                );
        return filledWithEmptyDetailCalls;
    }


    /**
     * Builds the label for a month row from the request's date range and the row's year. A partly
     * covered first or last month shows its day span. For example, 2024-03-15 to 2024-05-20 with
     * detail "3" gives "15-31 " followed by the month name at index 2 of the months list.
     */
    private String generateMonthlyDetail(CallListReportNuxtRequest request,
                                         DetailedPersonCallNuxtEntity call,
                                         ResourceBundle bundle) {
        String detail = null;
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // Uses the same month difference as setAppLevelAdjustments, so the two always agree on
        // whether a range spans months.
        int monthDiff = (started.getYear() == ended.getYear()) ? ended.getMonthValue() - started.getMonthValue() : (ended.getMonthValue() + 12) - started.getMonthValue();
        int yearDiff = ended.getYear() - started.getYear();
        // The detail must be a month number from 1 to 12. It selects the localised name, and
        // together with the row's year it gives the month's length; for example, February 2024 has
        // 29 days.
        int callMonthIndex = Integer.parseInt(call.getDetail()) - 1;
        String monthName = bundle.getString(Constants.Months.MONTHS.get(callMonthIndex));
        YearMonth callMonthYear = YearMonth.of(call.getYear(), callMonthIndex + 1);
        int lastDayOfMonth = callMonthYear.lengthOfMonth();
        // Within one year, a partial first month takes precedence over a partial last month. A
        // full month shows only its name.
        if (yearDiff == 0 && monthDiff > 0) {
            if (started.getMonthValue() - 1 == callMonthIndex && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName;
            }
            else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1" + "-" + ended.getDayOfMonth() + " " + monthName;
            }
            else {
                detail = monthName;
            }
        }
        else if (yearDiff > 0) {
            // Across years, the partial-month tests also check the row's year, and every label
            // ends with " , " and the year. For example, a December 2023 row starting on the 10th
            // gives "10-31 " plus the month name plus " , 2023".
            if (started.getMonthValue() - 1 == callMonthIndex && started.getYear() == call.getYear() && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName + " , " + call.getYear();
            }
            else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getYear() == call.getYear() && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1" + "-" + ended.getDayOfMonth() + " " + monthName + " , " + call.getYear();
            }
            else {
                detail = monthName + " , " + call.getYear();
            }
        }
        // This is null only when yearDiff is 0 and monthDiff is 0 or less. setAppLevelAdjustments
        // clears the "months" detail in that case before this method can be reached.
        return detail;
    }

}
