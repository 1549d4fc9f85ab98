/*
 * Builds the date-based call summary grid for one request. getAllDateCalls loads the user's
 * message bundle and the report metadata, trims the requested range to the years of stored
 * records, and hides columns according to request options. It then runs one of four repository
 * queries, chosen by whether a detail and a date period are set. Each result row becomes a
 * labelled grid row; with a detail, the per-row breakdown lines are also grouped by dense rank
 * into nested lists. The private prepare methods line up query rows with the requested breakdown
 * buckets and insert zero rows for empty buckets. Grand totals and the record count come from the
 * first row.
 */
package com.evberex.communicationsuite.services.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDateCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDateCallRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryDateCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import com.evberex.communicationsuite.utilities.reports.DateCallReportUtility;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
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
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * A Spring service whose instance state is only the seven collaborators assigned by the
 * constructor. Everything a request builds lives in local variables of getAllDateCalls. The
 * request and report metadata objects it receives are changed in place: busy list, clamped dates
 * and header visibility.
 */
@Service
public class SummaryDateCallService implements ISummaryDateCallService {

    /**
     * Supplies the oldest and newest record dates and the four row queries. Each query receives
     * the request after its dates have been clamped and its busy list has been set.
     */
    private ISummaryDateCallRepository summaryDateCallRepository;
    private ReportUtility reportUtility;
    /**
     * Used twice: setAppLevelAdjustments receives the range flag once, and getDateReportMetaName
     * supplies the report name whenever a date period is set.
     */
    private DateCallReportUtility dateCallReportUtility;
    /**
     * Called before any date lookup or row query, and only when the login type is not vcr.
     */
    private IUpdateCallTablesService updateCallTablesService;
    private IPropertiesService propertiesService;
    /**
     * Instance helper used for bundle month keys in the hour-level labels. Duration formatting
     * goes through the static DateTimeUtility.setDurationOfReports instead.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Property key whose values are comma-joined into the request's busy array string before the
     * queries run.
     */
    private static final String PKEY = "BusyCauseCodes";
    /**
     * Used only to add the call-direction lines a group lacks when the detail is callDir, at every
     * group flush.
     */
    private CallListUtil callListUtil;

    /**
     * This method is written to get all date-call
     * @param {CallListReportNuxtRequest} This request includes different filter and criterias
     * @param {User} The logined user
     * @param pageId
     * @return A GridResponse<ReportModel> consist of all date call data
     */

    @Override
    public GridResponse<ReportModel> getAllDateCalls(CallListReportNuxtRequest request,User user,String pageId) throws UnprocessableEntityException, ParseException {
        // All labels, weekday and month names come from the messages bundle in the user's locale.
        // ResourceBundle.getString throws MissingResourceException for an absent key, so every key
        // looked up below, including row values used as keys, must exist in that bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Top-level grid rows. In detail mode a row is added only for dense ranks that isVisited
        // reports as unvisited, so a group of detail lines yields a single parent row.
        List<SummaryDateCallEntity> data = new ArrayList<>();
        // Read once from the where-clause builder. When true, the callCount header is marked 3
        // below.
        Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();
        // Its attributes become the response headers, so every setVisible call below reaches the
        // client through this object.
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request,pageId,user);
        // Shared across all rows of a detail query and passed to ReportUtility.isVisited together
        // with each row's dense rank. A parent row is added only when that call returns false.
        Set<String> entities = new HashSet<>();
        // detailList gathers the breakdown lines of the current dense-rank group. rowDetail holds
        // one such list per group, in query order. others holds the pending Other (N) line, which
        // is appended last in its group.
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();
        ReportHelper.setLengthWithTopParameter(request);
        // When no explicit start or end is set, the first date range is used, so the request must
        // carry at least one range in that case. These locals are replaced below if clamping moves
        // them.
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        // The day and month count headers are found by their trimmed value. If a header is
        // missing, a detached Attribute is returned, so the later setVisible(3) calls on it change
        // no header.
        Attribute monthAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().strip().equals("monthCount")).findAny().orElseGet(Attribute::new);
        Attribute dayAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().strip().equals("dayCount")).findAny().orElseGet(Attribute::new);
        // if property is not found, -1 will be used as default
        String busyArray = String.join(",",propertiesService.getValuesByKey(PKEY)); // join list of IDs as string to be used in repository
        if (!StringUtils.hasLength(busyArray)) busyArray = "-1";
        request.setBusyArrayStr(busyArray);
        // The call table update runs before the oldest and newest lookups and the row queries, so
        // anything it changes is in place when they read. The login type comparison ignores case.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide, request, reportMetaDataEntity, false, bundle,"callCount");
        }
        // If this list contains the detail, or internal calls are shown, or the hidden-count flag
        // is set, the callCount header gets visible 3. That is the same marker the grand totals
        // test on the cost header.
        List<String> subDetailsDuration = List.of("duration", "ringDuration", "totalDuration");
        if (request.isShowInternalCalls() ||
                isCallCountHide ||
                (StringUtils.hasLength(request.getDetail()) && subDetailsDuration.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail)))) {
            Attribute callCount = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("callCount"))
                    .findFirst().orElseGet(Attribute::new);
            callCount.setVisible(3);
        }
        // Cost is marked the same way for any direction other than 1, or when internal calls are
        // shown. Because of that marker the grand total cost cell later becomes an empty string
        // instead of a number.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            Attribute cost = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("cost"))
                    .findFirst().orElseGet(Attribute::new);
            cost.setVisible(3);
        }
        /* Clamp the date range to the years of the oldest and newest records */
        String oldestDate = ReportHelper.removeMillis(summaryDateCallRepository.getOldestRecordDate(request));
        String newestDate = summaryDateCallRepository.getNewestRecordDate(request);
        if (ReportHelper.getYear(endDate) > ReportHelper.getYear(newestDate)) {
            // The request is updated as well as the local, because generateMonthlyDetail and the
            // prepare methods read the dates again from the request. They parse them as yyyy-MM-dd
            // HH:mm:ss, so a record date written back here must follow that pattern.
            request.setDateEnd(newestDate);
            endDate = newestDate;
        }
        if (ReportHelper.getYear(startDate) < ReportHelper.getYear(oldestDate)) {
            request.setDateStart(oldestDate);
            startDate = oldestDate;
        }
        // The flag taken from the final range selects the label format in the two no-period
        // branches. 1 splits parentPeriod into a date and an hour, 2 parses period as a day, 3
        // joins parentPeriod and period into a month, and any other value treats period as a year.
        Integer flag = ReportHelper.getFlag(startDate, endDate);
        // Called after clamping and flag selection, so the metadata adjustments see the range that
        // the queries will use.
        dateCallReportUtility.setAppLevelAdjustments(bundle,reportMetaDataEntity, request, flag);
        // For these detail values, each breakdown line gets an empty call count cell. The parent
        // rows still carry their call counts.
        List<String> subDetails = List.of("title", "noteHeader", "userType", "duration", "ringDuration", "totalDuration");
        boolean isHideCallCount = StringUtils.hasLength(request.getDetail()) && subDetails.stream()
                .anyMatch(subDetail -> request.getDetail().equals(subDetail));
        // Both are assigned on every path below, from the first row of the query result or as
        // zeros when the result is empty. The early return for onlyCountsAndTotals uses them as
        // already set.
        List<String> grandTotals;
        Long count;
        // Four paths follow. Without a detail, a date period selects the period summary query and
        // otherwise the flag-based date list. With a detail, the same choice selects the two
        // detail queries, whose rows also fill the nested breakdown lists.
        if (Objects.isNull(request.getDetail())) {
            if (Objects.nonNull(request.getDatePeriod())) {
                // Period rows carry month and day counts plus their grand totals, which the
                // flag-based list leaves empty.
                List<SummaryDateCallEntity> calls = summaryDateCallRepository.getCallDateListForDatePeriod(request);
                if (!calls.isEmpty()) {
                    // Grand totals are read from the first row only. The order is label, month
                    // count, day count, call count, leg count, duration, cost, then up to five
                    // custom totals. A null value becomes 0, and cost becomes empty when the cost
                    // header carries marker 3.
                    grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                            calls.get(0).getGrandTotalMonthCount() != null ? calls.get(0).getGrandTotalMonthCount().toString() : "0",
                            calls.get(0).getGrandTotalDayCount() != null ? calls.get(0).getGrandTotalDayCount().toString() : "0",
                            calls.get(0).getGrandTotalCallCount() != null ? calls.get(0).getGrandTotalCallCount().toString() : "0",
                            calls.get(0).getGrandTotalLegCount() != null ? calls.get(0).getGrandTotalLegCount().toString() : "0",
                            calls.get(0).getGrandTotalDuration() != null ? 
                                DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0",
                            reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("cost"))
                                .findFirst().orElseGet(Attribute::new).getVisible().equals(3) ? "" :
                                    calls.get(0).getGrandTotalCost() != null ? 
                                            Formatter.formatFloatingPoint(calls.get(0).getGrandTotalCost(), request.getDigitsAfterFloatPoint()) :
                                            "0"));
                    // At most five custom columns are handled, numbered from 1, whatever the
                    // number of definitions. Seven definitions, for example, give columns 1 to 5.
                    // Every custom-column loop in this class uses the same cap and numbering.
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int i = 1; i <= numOptionalColumns; i++) {
                            String optionalGrandTotal = CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                            grandTotals.add(optionalGrandTotal);
                        }
                    }
                    // The meta total comes from the first row's RCount, not from the list size.
                    // The list size can differ after the bucket filling below.
                    count = calls.get(0).getRCount();
                } else {
                    // An empty result gives six entries, with zero month, day, call and leg totals
                    // and an empty duration cell. No cost cell and no custom totals are added.
                    grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0", ""));
                    count = 0L;
                }
                // Only non-empty results are reshaped. Hour-range periods are matched to the date
                // breakdown by index, and day-range periods are matched by title. The reshaped
                // list gains zero rows for empty buckets and drops rows that no bucket matches.
                if (DateCallReportUtility.SUB_DETAILS_BY_HOURS_RANGES.stream().anyMatch(datePeriod -> request.getDatePeriod().equals(datePeriod))
                        && !calls.isEmpty()) {
                    calls = prepareCallsAfterRangeBasedFilter(request, calls);
                } else if (DateCallReportUtility.SUB_DETAILS_BY_DAYS_RANGES.stream().anyMatch(datePeriod -> request.getDatePeriod().equals(datePeriod))
                        && !calls.isEmpty()) {
                    calls = prepareCallsAfterRangeBasedDateFilter(request, calls);
                }
                // Each result row gets a fresh entity, so the label and formatted values are
                // written to the new object and not to the query row.
                for (SummaryDateCallEntity call : calls) {
                    SummaryDateCallEntity entity = new SummaryDateCallEntity();
                    // These three values depend only on the whole list, so they are the same on
                    // every iteration. If no row has a day count above 1, the day header gets
                    // marker 3, and month counts work the same way. Null counts are ignored, so a
                    // list of only nulls also hides both headers. An empty list never enters the
                    // loop and hides neither.
                    long yearDistinct = calls.stream().map(SummaryDateCallEntity::getYear).distinct().count();
                    boolean hasNoDayCountGreaterThanOne = calls.stream()
                            .map(SummaryDateCallEntity::getDayCount)
                            .filter(Objects::nonNull) // Filter out null day counts
                            .noneMatch(dayCount -> dayCount > 1);
                    boolean hasNoMonthCountGreaterThanOne = calls.stream()
                            .map(SummaryDateCallEntity::getMonthCounts)
                            .filter(Objects::nonNull) // Filter out null month counts
                            .noneMatch(monthCount -> monthCount > 1);
                    if (hasNoDayCountGreaterThanOne) {
                        dayAttr.setVisible(3);
                    }
                    if (hasNoMonthCountGreaterThanOne) {
                        monthAttr.setVisible(3);
                    }
                    // For days, the row period is a bundle key; after the day filling it is an
                    // English weekday name such as Monday. Months come from generateMonthlyDetail.
                    // Quarters get the bundle suffix plus ' , year' when rows span several years,
                    // as in 2 + suffix + ' , 2024'. Other periods are shown as they are.
                    if (request.getDatePeriod().equals("days")) {
                        entity.setTimeInterval(bundle.getString(call.getDatePeriod()));
                    } else if (request.getDatePeriod().equals("months")) {
                        entity.setTimeInterval(generateMonthlyDetail(request, call, bundle,false));
                    } else if (request.getDatePeriod().equals("quarters")) {
                        if (yearDistinct > 1) entity.setTimeInterval(call.getDatePeriod() + bundle.getString("quarters_bundle") + ' ' + ", " + call.getYear());
                        else entity.setTimeInterval(call.getDatePeriod() + bundle.getString("quarters_bundle"));
                    } else {
                        entity.setTimeInterval(call.getDatePeriod());
                    }
                    // Missing values fall back to zero. The month count falls back to the string
                    // 0, duration to 0, and cost is formatted from 0.0 with the requested number
                    // of decimals.
                    entity.setDayCount(Objects.nonNull(call.getDayCount()) ? call.getDayCount() : 0);
                    entity.setMonthCount(Objects.nonNull(call.getMonthCount()) ? call.getMonthCount() : "0" );
                    entity.setCallCount(Objects.nonNull(call.getCallCount()) ? call.getCallCount() : 0);
                    entity.setLegCount(Objects.nonNull(call.getLegCount()) ? call.getLegCount() : 0);
                    // Duration goes through its string form into Long.valueOf and is formatted by
                    // duration type and decimals. The string must be a whole number, or
                    // Long.valueOf throws NumberFormatException.
                    entity.setDuration((Objects.nonNull(call.getDurationValue())) ?
                            DateTimeUtility.setDurationOfReports(Long.valueOf(call.getDurationValue().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint())
                            : "0");
                    entity.setCost((Objects.nonNull(call.getCost())) ?
                            Formatter.formatFloatingPoint(call.getCost(), request.getDigitsAfterFloatPoint())
                            : Formatter.formatFloatingPoint("0.0", request.getDigitsAfterFloatPoint()));
                    // Copies up to five custom column values from the query row onto the grid row,
                    // using the same 1-based numbering as the totals.
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int i = 1; i <= numOptionalColumns; i++) {
                            CustomColumnBuilder.copyOptional(call, entity, i);
                        }
                    }
                    data.add(entity);
                }
            } else {
                // In the flag-based rows, sdf2 reads yyyy-MM-dd and sdf writes dd-MM-yyyy, so
                // 2024-03-05 becomes 05-03-2024. The formatters are locals, used by this call
                // only.
                List<SummaryDateCallEntity> calls = summaryDateCallRepository.getCallDateList(request, flag);
                Format sdf = new SimpleDateFormat("dd-MM-yyyy");
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                // Copies of the clamped range. The year, month and day comparisons that choose
                // each label use these copies.
                String finalStartDate = startDate;
                String finalEndDate = endDate;
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
                for (SummaryDateCallEntity call : calls) {
                    SummaryDateCallEntity entity = new SummaryDateCallEntity();
                    // date and dateRange feed the clickable filter value that flags 2, 3 and the
                    // default case attach to the label. Flag 1 rows keep a plain string label.
                    String parentPeriod = call.getParentPeriod();
                    Map<String, String> date = new HashMap<>();
                    List<Map<String, String>> dateRange = new ArrayList<>();
                    switch (flag) {
                        case 1:
                            // Flag 1 expects parentPeriod as a date and an hour separated by one
                            // space, such as 2024-03-05 14:00. A value without a space makes
                            // dateTime[1] throw ArrayIndexOutOfBoundsException.
                            String[] dateTime = parentPeriod.split(" ");
                            String parentTime = dateTime[0];
                            // If the date cannot be parsed, the stack trace is printed and the raw
                            // yyyy-MM-dd text stays in parentTime for the label.
                            try {
                                parentTime = sdf.format(sdf2.parse(parentTime));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            String childTime = dateTime[1];
                            // The hour and minute are rebuilt through LocalTime to give two-digit
                            // HH:mm, so 9:5 gives 09:05 and the next value 10:05. plusHours wraps,
                            // so 23:00 gives 00:00 here.
                            String childTimeToString = LocalTime.of(
                                    Integer.parseInt(childTime.split(":")[0]),
                                    Integer.parseInt(childTime.split(":")[1])
                            ).format(formatter);
                            String childTimePlusOneHourToString = LocalTime.of(
                                    Integer.parseInt(childTime.split(":")[0]),
                                    Integer.parseInt(childTime.split(":")[1])
                            ).plusHours(1).format(formatter);
                            try {
                                // The label narrows as the range does. Across years it is the hour
                                // and full date, as in 14, 05-03-2024. Across months it is 05.03
                                // 14:00-15:00 for tr and 03/05 14:00-15:00 otherwise. Across days
                                // it is the bundle month with the day and the LocalTime span.
                                // Within one day it is just the span. The integer path pads the
                                // end hour below 10, so 08 gives 08:00-09:00, and 23 gives
                                // 23:00-24:00.
                                if (!ReportHelper.getYear(finalStartDate).equals(ReportHelper.getYear(finalEndDate))) {
                                    entity.setTimeInterval(childTime.split(":")[0] + ", " + parentTime);
                                } else if (!ReportHelper.getMonth(finalStartDate).equals(ReportHelper.getMonth(finalEndDate))) {
                                    if (user.getLocale().equalsIgnoreCase("tr")) {
                                        entity.setTimeInterval(parentTime.split("-")[0] + "." + parentTime.split("-")[1] + " " + childTime.split(":")[0] + ":00-"
                                                + (Integer.parseInt(childTime.split(":")[0]) + 1 < 10 ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                                    } else {
                                        entity.setTimeInterval(parentTime.split("-")[1] + "/" + parentTime.split("-")[0] + " " + childTime.split(":")[0] + ":00-"
                                                + (Integer.parseInt(childTime.split(":")[0]) + 1 < 10 ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                                    }
                                } else if (!ReportHelper.getDay(finalStartDate).equals(ReportHelper.getDay(finalEndDate))) {
                                    if (user.getLocale().equalsIgnoreCase("tr")) {
                                        entity.setTimeInterval(parentTime.split("-")[0] + " " + bundle.getString(dateTimeUtility.getMonthFromIndex(Integer.parseInt(parentTime.split("-")[1]))) + " " + childTimeToString + "-" +
                                                childTimePlusOneHourToString);
                                    } else {
                                        entity.setTimeInterval(bundle.getString(dateTimeUtility.getMonthFromIndex(Integer.parseInt(parentTime.split("-")[1]))) +
                                                " " + parentTime.split("-")[0] + " " + childTimeToString + "-" + childTimePlusOneHourToString);
                                    }
                                } else {
                                    entity.setTimeInterval(childTime.split(":")[0] + ":00-" + (Integer.parseInt(childTime.split(":")[0]) + 1 < 10 ? "0" : "")
                                            + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                                }
                            } catch (ParseException e) {
                                break;
                            }
                            break;
                        case 2:
                            // Flag 2 treats period as a yyyy-MM-dd day. A parse failure ends the
                            // case with no label and no filter value.
                            String period = call.getPeriod();
                            try {
                                period = sdf.format(sdf2.parse(period));
                            } catch (ParseException e) {
                                break;
                            }
                            try {
                                // Across years the label is the dd-MM-yyyy date, prefixed by the
                                // bundle weekday when getDayDifference is between 1 and 6. Within
                                // one year it is the day of month with the bundle text for
                                // parentPeriod, day first for tr, plus the weekday for those short
                                // ranges. For example, 2024-03-05 in a short range gives, in
                                // English, month text, a comma, 05, then weekday text.
                                if (!ReportHelper.getYear(finalStartDate).equals(ReportHelper.getYear(finalEndDate))) {
                                    try {
                                        if (ReportHelper.getDayDifference(finalStartDate, finalEndDate) < 7 &&
                                                ReportHelper.getDayDifference(finalStartDate, finalEndDate) > 0) {
                                            entity.setTimeInterval(bundle.getString(call.getWeekDay()) + " " + period);
                                        } else {
                                            entity.setTimeInterval(period);
                                        }
                                    } catch (ParseException e) {
                                        break;
                                    }
                                } else {
                                    try {
                                        if (ReportHelper.getDayDifference(finalStartDate, finalEndDate) < 7 &&
                                                ReportHelper.getDayDifference(finalStartDate, finalEndDate) > 0) {
                                            if (user.getLocale().equalsIgnoreCase("tr")) {
                                                entity.setTimeInterval(call.getPeriod().split("-")[2] + " " +
                                                        bundle.getString(call.getParentPeriod()) + " " +
                                                        bundle.getString(call.getWeekDay()));
                                            } else {
                                                entity.setTimeInterval(bundle.getString(call.getParentPeriod()) + ", " +
                                                        call.getPeriod().split("-")[2] + " " +
                                                        bundle.getString(call.getWeekDay()));
                                            }
                                        } else {
                                            if (user.getLocale().equalsIgnoreCase("tr")) {
                                                entity.setTimeInterval(call.getPeriod().split("-")[2] + " " + bundle.getString(call.getParentPeriod()));
                                            } else {
                                                entity.setTimeInterval(bundle.getString(call.getParentPeriod()) + ", " +
                                                        call.getPeriod().split("-")[2]);
                                            }
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (ParseException e) {
                                break;
                            }
                            // The row's own day becomes a one-day range whose start and end are
                            // equal. The label text is then wrapped together with that range in
                            // ActionableData, so the cell carries both the text and a date-time
                            // filter value.
                            date.put("start", call.getPeriod());
                            date.put("end", call.getPeriod());
                            dateRange.add(date);
                            entity.setTimeInterval(ActionableData.builder()
                                    .text(entity.getTimeInterval().toString())
                                    .values(buildDateRangeActionableDataValue(entity.getTimeInterval().toString(), dateRange)).build());
                            break;
                        case 3:
                            try {
                                if (!ReportHelper.getYear(finalStartDate).equals(ReportHelper.getYear(finalEndDate))) {
                                    entity.setTimeInterval(bundle.getString(call.getPeriod()) + ", " + call.getParentPeriod());
                                } else {
                                    entity.setTimeInterval(bundle.getString(call.getPeriod()));
                                }
                            } catch (ParseException e) {
                                break;
                            }
                            // Flag 3 rebuilds the first day of the month from parentPeriod as a
                            // four-digit year and period as a full English month name. 2024 and
                            // February give 2024-February-01, whose range is 2024-02-01 to
                            // 2024-02-29. A period in any other form makes LocalDate.parse throw
                            // DateTimeParseException, which leaves this method.
                            String actionDateString = call.getParentPeriod().concat("-").concat(call.getPeriod()).concat("-01");
                            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MMMM-dd", Locale.ENGLISH);
                            LocalDate actionDate = LocalDate.parse(actionDateString, dateTimeFormatter);
                            // Get the YearMonth of the given date
                            YearMonth month = YearMonth.from(actionDate);
                            // Find the start date (first day of the month)
                            LocalDate start = month.atDay(1);
                            // Find the end date (last day of the month)
                            LocalDate end = month.atEndOfMonth();
                            date.put("start", start.toString());
                            date.put("end", end.toString());
                            dateRange.add(date);
                            entity.setTimeInterval(ActionableData.builder()
                                    .text(entity.getTimeInterval().toString())
                                    .values(buildDateRangeActionableDataValue(entity.getTimeInterval().toString(), dateRange)).build());
                            break;
                        default:
                            // The default case treats period as a year, so 2023 gives the range
                            // 2023-01-01 to 2023-12-31 in the filter value.
                            entity.setTimeInterval(call.getPeriod());
                            String actionStartDate = call.getPeriod().concat("-01-01");
                            String actionEndDate = call.getPeriod().concat("-12-31");
                            date.put("start", actionStartDate);
                            date.put("end", actionEndDate);
                            dateRange.add(date);
                            entity.setTimeInterval(ActionableData.builder()
                                    .text(entity.getTimeInterval().toString())
                                    .values(buildDateRangeActionableDataValue(entity.getTimeInterval().toString(), dateRange)).build());
                            break;
                    }

                    // Same zero fallbacks and formatting as the date-period branch. Month and day
                    // counts are never set on these rows.
                    entity.setCallCount(Objects.nonNull(call.getCallCount()) ? call.getCallCount() : 0);
                    entity.setLegCount(Objects.nonNull(call.getLegCount()) ? call.getLegCount() : 0);
                    entity.setDuration((Objects.nonNull(call.getDurationValue())) ?
                            DateTimeUtility.setDurationOfReports(Long.valueOf(call.getDurationValue().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint())
                            : "0");
                    entity.setCost((Objects.nonNull(call.getCost())) ?
                            Formatter.formatFloatingPoint(call.getCost(), request.getDigitsAfterFloatPoint())
                            : Formatter.formatFloatingPoint("0.0", request.getDigitsAfterFloatPoint()));
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int i = 1; i <= numOptionalColumns; i++) {
                            CustomColumnBuilder.copyOptional(call, entity, i);
                        }
                    }
                    data.add(entity);
                }
                // In both flag-based branches the month and day cells of the grand totals are
                // empty strings, unlike the period branches, which fill them from the first row.
                if (!calls.isEmpty()) {
                    grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                            "",
                            "",
                            calls.get(0).getGrandTotalCallCount() != null ? calls.get(0).getGrandTotalCallCount().toString() : "0",
                            calls.get(0).getGrandTotalLegCount() != null ? calls.get(0).getGrandTotalLegCount().toString() : "0",
                            (calls.get(0).getGrandTotalDuration() != null) ?
                                    DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0",
                            reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("cost"))
                                    .findFirst().orElseGet(Attribute::new).getVisible().equals(3) ? "" :
                                    (calls.get(0).getGrandTotalCost() != null) ?
                                            Formatter.formatFloatingPoint(calls.get(0).getGrandTotalCost(), request.getDigitsAfterFloatPoint()) : "0"));
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int i = 1; i <= numOptionalColumns; i++) {
                            String optionalGrandTotal = CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                            grandTotals.add(optionalGrandTotal);
                        }
                    }
                    count = calls.get(0).getRCount();
                } else {
                    grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0", ""));
                    count = 0L;
                }
            }
        } else {
            if (Objects.nonNull(request.getDatePeriod())) {
                List<SummaryDateCallEntity> calls = summaryDateCallRepository.getCallDateListDetailForDatePeriod(request);
                if (!calls.isEmpty()) {
                    // Same layout, first-row source and empty-result shape as the grand totals of
                    // the summary date-period branch.
                    grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                            calls.get(0).getGrandTotalMonthCount() != null ? calls.get(0).getGrandTotalMonthCount().toString() : "0",
                            calls.get(0).getGrandTotalDayCount() != null ? calls.get(0).getGrandTotalDayCount().toString() : "0",
                            calls.get(0).getGrandTotalCallCount() != null ? calls.get(0).getGrandTotalCallCount().toString() : "0",
                            calls.get(0).getGrandTotalLegCount() != null ? calls.get(0).getGrandTotalLegCount().toString() : "0",
                            (calls.get(0).getGrandTotalDuration() != null) ?
                                    DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0",
                            reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("cost"))
                                    .findFirst().orElseGet(Attribute::new).getVisible().equals(3) ? "" :
                                    (calls.get(0).getGrandTotalCost() != null) ?
                                            Formatter.formatFloatingPoint(calls.get(0).getGrandTotalCost(), request.getDigitsAfterFloatPoint()) : "0"));
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int i = 1; i <= numOptionalColumns; i++) {
                            String optionalGrandTotal = CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                            grandTotals.add(optionalGrandTotal);
                        }
                    }
                    count = calls.get(0).getRCount();
                } else {
                    grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0", ""));
                    count = 0L;
                }

                // Two reshaping passes run in order, and the second sees the output of the first.
                // First the period buckets are filled by the Filter2 variants. These keep several
                // rows per period and give each inserted empty period its own descending
                // non-positive dense rank. Then the detail buckets are filled by number or date
                // breakdown within each period group.
                if (DateCallReportUtility.SUB_DETAILS_BY_HOURS_RANGES.stream().anyMatch(datePeriod -> request.getDatePeriod().equals(datePeriod))
                        && !calls.isEmpty()) {
                    calls = prepareCallsAfterRangeBasedFilter2(request, calls);
                } else if (DateCallReportUtility.SUB_DETAILS_BY_DAYS_RANGES.stream().anyMatch(datePeriod -> request.getDatePeriod().equals(datePeriod))
                        && !calls.isEmpty()) {
                    calls = prepareCallsAfterRangeBasedDateFilter2(request, calls);
                }

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail))
                        && !calls.isEmpty()) {
                    calls = prepareCallsAfterRangeBasedBreakdownForDatePeriod(request, calls);
                } else if (CallListUtil.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail))
                        && !calls.isEmpty()) {
                    calls = prepareCallsAfterRangeBasedDateBreakdownForDatePeriod(request, calls);
                }
                // p holds the previous row's dense rank as text and is empty before the first row.
                // countt counts the rows seen, so countt equal to the list size marks the last
                // row.
                String p = "";
                int countt = 0;
                for (SummaryDateCallEntity call : calls) {
                    List<String> detail = new ArrayList<>();
                    SummaryDateCallEntity entity = new SummaryDateCallEntity();
                    // Loop-invariant values, repeated from the summary branch. The day or month
                    // header is hidden when no row has a count above 1 there.
                    long yearDistinct = calls.stream().map(SummaryDateCallEntity::getYear).distinct().count();
                    boolean hasNoDayCountGreaterThanOne = calls.stream()
                            .map(SummaryDateCallEntity::getDayCount)
                            .filter(Objects::nonNull) // Filter out null day counts
                            .noneMatch(dayCount -> dayCount > 1);
                    boolean hasNoMonthCountGreaterThanOne = calls.stream()
                            .map(SummaryDateCallEntity::getMonthCounts)
                            .filter(Objects::nonNull) // Filter out null month counts
                            .noneMatch(monthCount -> monthCount > 1);
                    if (hasNoDayCountGreaterThanOne) {
                        dayAttr.setVisible(3);
                    }
                    if (hasNoMonthCountGreaterThanOne) {
                        monthAttr.setVisible(3);
                    }
                    // Same label rules as the summary period branch, including the ' , year' tail
                    // for quarters when rows cover more than one year.
                    if (request.getDatePeriod().equals("days")) {
                        entity.setTimeInterval(bundle.getString(call.getDatePeriod()));
                    } else if (request.getDatePeriod().equals("months")) {
                        entity.setTimeInterval(generateMonthlyDetail(request, call, bundle,false));
                    } else if (request.getDatePeriod().equals("quarters")) {
                        if (yearDistinct > 1) entity.setTimeInterval(call.getDatePeriod() + bundle.getString("quarters_bundle") + ' ' + ", " + call.getYear());
                        else entity.setTimeInterval(call.getDatePeriod() + bundle.getString("quarters_bundle"));
                    } else {
                        entity.setTimeInterval(call.getDatePeriod());
                    }
                    entity.setDayCount(Objects.nonNull(call.getDayCount()) ? call.getDayCount() : 0);
                    entity.setMonthCount(Objects.nonNull(call.getMonthCount()) ? call.getMonthCount() : "0" );
                    entity.setCallCount(Objects.nonNull(call.getCallCount()) ? call.getCallCount() : 0);
                    entity.setLegCount(Objects.nonNull(call.getLegCount()) ? call.getLegCount() : 0);
                    entity.setDuration((Objects.nonNull(call.getDurationValue())) ?
                            DateTimeUtility.setDurationOfReports(Long.valueOf(call.getDurationValue().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint())
                                        : "0");
                    entity.setCost((Objects.nonNull(call.getCost())) ?
                            Formatter.formatFloatingPoint(call.getCost(), request.getDigitsAfterFloatPoint())
                                    : Formatter.formatFloatingPoint("0.0", request.getDigitsAfterFloatPoint()));
                    // The parent row is added only for a dense rank that isVisited reports as new.
                    // For later rows of the same group, the entity and its fields are built but
                    // never added.
                    if (Boolean.FALSE.equals(ReportUtility.isVisited(call.getDenseRank().toString(), entities))) {
                        if (request.isHasCustomColumnDefinitions()) {
                            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                            int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                            for (int i = 1; i <= numOptionalColumns; i++) {
                                CustomColumnBuilder.copyOptional(call, entity, i);
                            }
                        }
                        data.add(entity);
                    }
                    // Incremented before the detail checks. The continue below therefore fires
                    // only while this row is not the last one.
                    countt++;
                    // A row with no detail gets a null label, which keeps it out of the group
                    // lists, unless the detail is a number range, days or callDir. callDir rows
                    // with no detail fall through to getCallDirectionDetailTitle with a null
                    // value.
                    if (Objects.isNull(call.getDetail()) && CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                            .noneMatch(subDetail -> request.getDetail().equals(subDetail)) && !request.getDetail().equals("days") && !"callDir".equals(request.getDetail())) {
                        detail.add(null);
                    } else {
                        // rows without a detail are skipped for number ranges and days; the last
                        // row still goes on so the final group is flushed
                        if (Objects.isNull(call.getDetail())
                                && (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))
                                || request.getDetail().equals("days"))) {
                            // continue skips the cells, the group flush and the update of p, so a
                            // skipped row never starts a new group.
                            if (calls.size() != countt) continue;
                            detail.add(null);
                        } else if (Objects.nonNull(call.getDetail()) && call.getDetail().equals("DIGER")) {
                            detail.add(getOtherRowString(request, call, bundle));
                        } else if (request.getDetail().equals("days")) {
                            detail.add(bundle.getString(call.getDetail()));
                        } else if (request.getDetail().equals("months")) {
                            detail.add(generateMonthlyDetail(request, call, bundle,true));
                        } else if (request.getDetail().equals("quarters")) {
                            if (yearDistinct > 1) detail.add(call.getDetail() + bundle.getString("quarters_bundle") + ' ' + ", " + call.getYear());
                            else detail.add(call.getDetail() + bundle.getString("quarters_bundle"));
                        } else if (request.getDetail().equals("callType")) {
                            detail.add(CallListUtil.getCallTypeDetailTitle(call.getDetail()));
                        } else if (request.getDetail().equals("callDir")) {
                            detail.add(CallListUtil.getCallDirectionDetailTitle(call.getDetail(), request));
                        } else if (Objects.nonNull(call.getDetail()) && !call.getDetail().equals("DIGER")) {
                            detail.add(call.getDetail().equalsIgnoreCase("without_call_note") ? bundle.getString("without_call_note")
                                    : call.getDetail().equalsIgnoreCase("Other") ? bundle.getString("Other") : call.getDetail());
                        }
                    }
                    // Without showPercentages the plain values are shown. With both
                    // showPercentages and noPercentages, each value is followed by its share of
                    // the row total in parentheses. With showPercentages alone only the share is
                    // shown. Cost never gets a share, and the two leading empty cells line up with
                    // the month and day count columns of the grand totals.
                    boolean showPercent = request.getEnablePercentView() != null &&
                            request.getEnablePercentView().contains("showPercentages");
                    boolean noPercent = request.getEnablePercentView() != null &&
                            request.getEnablePercentView().contains("noPercentages");
                    if (!showPercent) {
                        detail.add("");
                        detail.add("");
                        detail.add(isHideCallCount ? "" : (Objects.nonNull(call.getCallCountDetail())  ? call.getCallCountDetail().toString() : "0"));
                        detail.add(Objects.nonNull(call.getLegCountDetail()) ? call.getLegCountDetail().toString() : "0");
                        detail.add(Objects.nonNull(call.getDurationValueDetail()) ?
                                DateTimeUtility.setDurationOfReports(Long.valueOf(call.getDurationValueDetail().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint())
                                            : "0");
                        detail.add((Objects.nonNull(call.getCostDetail())) ?
                                Formatter.formatFloatingPoint(call.getCostDetail(), request.getDigitsAfterFloatPoint())
                                        : Formatter.formatFloatingPoint("0.0", request.getDigitsAfterFloatPoint()));
                    } else if (noPercent) {
                        detail.add("");
                        detail.add("");
                        // The share comes from percentFormat of the detail value over the row
                        // total. Durations are compared as int values, and in this form the
                        // duration is printed raw, not formatted by duration type.
                        detail.add(isHideCallCount ? "" : (Objects.nonNull(call.getCallCountDetail())
                                ? (call.getCallCountDetail().toString() + " (" +
                                CallListUtil.percentFormat(call.getCallCountDetail(), call.getCallCount(), request.getDigitsAfterFloatPoint()) + ")")
                                : "0"));
                        detail.add(Objects.nonNull(call.getLegCountDetail())
                                ? (call.getLegCountDetail().toString() + " (" +
                                CallListUtil.percentFormat(call.getLegCountDetail(), call.getLegCount(), request.getDigitsAfterFloatPoint()) + ")")
                                : "0");
                        detail.add(Objects.nonNull(call.getDurationValueDetail())
                                ? (call.getDurationValueDetail() + " (" +
                                CallListUtil.percentFormat(call.getDurationValueDetail().intValue(), call.getDurationValue().intValue(), request.getDigitsAfterFloatPoint()) + ")")
                                : "0");
                        detail.add((Objects.nonNull(call.getCostDetail())) ?
                                Formatter.formatFloatingPoint(call.getCostDetail(), request.getDigitsAfterFloatPoint())
                                        : Formatter.formatFloatingPoint("0.0", request.getDigitsAfterFloatPoint()));
                    } else {
                        detail.add("");
                        detail.add("");
                        detail.add(isHideCallCount ? "" : (Objects.nonNull(call.getCallCountDetail())
                                ? CallListUtil.percentFormat(call.getCallCountDetail(), call.getCallCount(), request.getDigitsAfterFloatPoint())
                                : "0"));
                        detail.add(Objects.nonNull(call.getLegCountDetail())
                                ? CallListUtil.percentFormat(call.getLegCountDetail(), call.getLegCount(), request.getDigitsAfterFloatPoint())
                                : "0");
                        detail.add(Objects.nonNull(call.getDurationValueDetail())
                                ? CallListUtil.percentFormat(call.getDurationValueDetail().intValue(), call.getDurationValue().intValue(), request.getDigitsAfterFloatPoint())
                                : "0");
                        detail.add((Objects.nonNull(call.getCostDetail())) ?
                                Formatter.formatFloatingPoint(call.getCostDetail(), request.getDigitsAfterFloatPoint())
                                        : Formatter.formatFloatingPoint("0.0", request.getDigitsAfterFloatPoint()));
                    }
                    // Custom detail cells are appended after cost, in column order 1 to 5, so each
                    // line has the same cell count as the grand totals for the same request.
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int i = 1; i <= numOptionalColumns; i++) {
                            String optionalDetail = CustomColumnBuilder.getOptionalDetail(call, i);
                            detail.add(optionalDetail);
                        }
                    }
                    // At a group boundary, where the dense rank changes, the held Other line is
                    // appended after the group's lines so that it ends the group. Missing call
                    // directions are filled for callDir, and the group is pushed. The first row
                    // never flushes, because p starts empty.
                    if (!p.equals("") && !call.getDenseRank().toString().equals(p)) {
                        if (!CollectionUtils.isEmpty(others)) {
                            detailList.add(others);
                            others = new ArrayList<>();
                        }
                        if (request.getDetail().equals("callDir")) {
                            callListUtil.fillEmptyCallDirectionsForDate(request,bundle,detailList);
                        }
                        rowDetail.add(detailList);
                        detailList = new ArrayList<>();
                    }
                    // A label equal to Other (N), with N being distinctCount minus (row - 1), or
                    // minus 4 when no row setting is given, is held back instead of added.
                    // distinctCount 9 with row 6 gives Other (4), and with no row it gives Other
                    // (5). Plain Other labels from duration details do not match and stay in
                    // place; null labels are dropped.
                    if ((detail.get(0) != null) && detail.get(0).equals(bundle.getString("Other") + " (" + (call.getDistinctCount() -
                            (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")")) {
                        others = new ArrayList<>(detail);
                    } else if (detail.get(0) != null){
                        detailList.add(detail);
                    }
                    // Set after the boundary test, so the next row is compared against this row's
                    // rank.
                    p = call.getDenseRank().toString();
                    // On the last row the final group is flushed in the same way. With an empty
                    // result neither flush runs, and rowDetail stays empty.
                    if (calls.size() == countt) {
                        if (!CollectionUtils.isEmpty(others)) {
                            detailList.add(others);
                            others = new ArrayList<>();
                        }
                        if (request.getDetail().equals("callDir")) {
                            callListUtil.fillEmptyCallDirectionsForDate(request,bundle,detailList);
                        }
                        rowDetail.add(detailList);
                    }
                }
            } else {
                // Detail rows for the flag-based range. Every row carries both the parent totals
                // and its own detail values.
                List<SummaryDateCallEntity> calls = summaryDateCallRepository.getCallDateDetailList(request, flag);
                if (!calls.isEmpty()) {
                    // Same empty month and day cells as the summary flag-based totals. Custom
                    // totals follow cost.
                    grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                            "",
                            "",
                            calls.get(0).getGrandTotalCallCount() != null ? calls.get(0).getGrandTotalCallCount().toString() : "0",
                            calls.get(0).getGrandTotalLegCount() != null ? calls.get(0).getGrandTotalLegCount().toString() : "0",
                            (calls.get(0).getGrandTotalDuration() != null) ? 
                                DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0",
                            reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("cost"))
                                    .findFirst().orElseGet(Attribute::new).getVisible().equals(3) ? "" :
                                    (calls.get(0).getGrandTotalCost() != null) ? 
                                            Formatter.formatFloatingPoint(calls.get(0).getGrandTotalCost(), request.getDigitsAfterFloatPoint()) : "0"));
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int i = 1; i <= numOptionalColumns; i++) {
                            String optionalGrandTotal = CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                            grandTotals.add(optionalGrandTotal);
                        }
                    }
                    count = calls.get(0).getRCount();
                } else {
                    grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0", ""));
                    count = 0L;
                }
                // Only this branch applies onlyCountsAndTotals. It returns the grand totals and
                // count before any row is reshaped or labelled, so that response has no data and
                // no details.
                if (request.getOnlyCountsAndTotals() != null && request.getOnlyCountsAndTotals()) {
                    return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, count, grandTotals);
                }
                // Detail buckets are filled per period group. The empty rows these methods add
                // copy period, parentPeriod and weekDay, because the flag switch below builds each
                // label from those fields.
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail))
                        && !calls.isEmpty()) {
                    calls = prepareCallsAfterRangeBasedBreakdownFilter(request, calls);
                } else if (CallListUtil.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail))
                        && !calls.isEmpty()) {
                    calls = prepareCallsAfterRangeBasedDateBreakdownFilter(request, calls);
                }
                String p = "";
                int countt = 0;
                // Same per-call formatters and range copies as the summary flag-based branch. The
                // same hour, day, month and year label rules follow.
                Format sdf = new SimpleDateFormat("dd-MM-yyyy");
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                String finalStartDate = startDate;
                String finalEndDate = endDate;
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
                for (SummaryDateCallEntity call : calls) {
                    List<String> detail = new ArrayList<>();
                    long yearDistinct = calls.stream().map(SummaryDateCallEntity::getYear).distinct().count();
                    SummaryDateCallEntity entity = new SummaryDateCallEntity();
                    String parentPeriod = call.getParentPeriod();
                    Map<String, String> date = new HashMap<>();
                    List<Map<String, String>> dateRange = new ArrayList<>();
                    switch (flag) {
                        // Flag 1 rows need parentPeriod in the date-and-hour form. Empty rows
                        // inserted by the filling copy it from their group, so they get the same
                        // label as the real rows.
                        case 1:
                            String[] dateTime = parentPeriod.split(" ");
                            String parentTime = dateTime[0];
                            try {
                                parentTime = sdf.format(sdf2.parse(parentTime));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            String childTime = dateTime[1];
                            String childTimeToString = LocalTime.of(
                                    Integer.parseInt(childTime.split(":")[0]),
                                    Integer.parseInt(childTime.split(":")[1])
                            ).format(formatter);
                            String childTimePlusOneHourToString = LocalTime.of(
                                    Integer.parseInt(childTime.split(":")[0]),
                                    Integer.parseInt(childTime.split(":")[1])
                            ).plusHours(1).format(formatter);
                            try {
                                if (!ReportHelper.getYear(finalStartDate).equals(ReportHelper.getYear(finalEndDate))) {
                                    entity.setTimeInterval(childTime.split(":")[0] + ", " + parentTime);
                                } else if (!ReportHelper.getMonth(finalStartDate).equals(ReportHelper.getMonth(finalEndDate))) {
                                    if (user.getLocale().equalsIgnoreCase("tr")) {
                                        entity.setTimeInterval(parentTime.split("-")[0] + "." + parentTime.split("-")[1] + " " + childTime.split(":")[0] + ":00-"
                                                + (Integer.parseInt(childTime.split(":")[0]) + 1 < 10 ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                                    } else {
                                        entity.setTimeInterval(parentTime.split("-")[1] + "/" + parentTime.split("-")[0] + " " + childTime.split(":")[0] + ":00-"
                                                + (Integer.parseInt(childTime.split(":")[0]) + 1 < 10 ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                                    }
                                } else if (!ReportHelper.getDay(finalStartDate).equals(ReportHelper.getDay(finalEndDate))) {
                                    if (user.getLocale().equalsIgnoreCase("tr")) {
                                        entity.setTimeInterval(parentTime.split("-")[0] + " " + bundle.getString(dateTimeUtility.getMonthFromIndex(Integer.parseInt(parentTime.split("-")[1]))) + " " + childTimeToString + "-" +
                                                childTimePlusOneHourToString);
                                    } else {
                                        entity.setTimeInterval(bundle.getString(dateTimeUtility.getMonthFromIndex(Integer.parseInt(parentTime.split("-")[1]))) +
                                                " " + parentTime.split("-")[0] + " " + childTimeToString + "-" + childTimePlusOneHourToString);
                                    }
                                } else {
                                    entity.setTimeInterval(childTime.split(":")[0] + ":00-" + (Integer.parseInt(childTime.split(":")[0]) + 1 < 10 ? "0" : "")
                                            + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                                }
                            } catch (ParseException e) {
                                break;
                            }
                            break;
                        // Flag 2 labels and the one-day filter value follow the summary branch,
                        // such as the 2024-03-05 day in its short-range and long-range forms.
                        case 2:
                            String period = call.getPeriod();
                            try {
                                period = sdf.format(sdf2.parse(period));
                            } catch (ParseException e) {
                                break;
                            }
                            try {
                                if (!ReportHelper.getYear(finalStartDate).equals(ReportHelper.getYear(finalEndDate))) {
                                    try {
                                        if (ReportHelper.getDayDifference(finalStartDate, finalEndDate) < 7 &&
                                                ReportHelper.getDayDifference(finalStartDate, finalEndDate) > 0) {
                                            entity.setTimeInterval(bundle.getString(call.getWeekDay()) + " " + period);
                                        } else {
                                            entity.setTimeInterval(period);
                                        }
                                    } catch (ParseException e) {
                                        break;
                                    }
                                } else {
                                    try {
                                        if (ReportHelper.getDayDifference(finalStartDate, finalEndDate) < 7 &&
                                                ReportHelper.getDayDifference(finalStartDate, finalEndDate) > 0) {
                                            if (user.getLocale().equalsIgnoreCase("tr")) {
                                                entity.setTimeInterval(call.getPeriod().split("-")[2] + " " +
                                                        bundle.getString(call.getParentPeriod()) + " " +
                                                        bundle.getString(call.getWeekDay()));
                                            } else {
                                                entity.setTimeInterval(bundle.getString(call.getParentPeriod()) + ", " +
                                                        call.getPeriod().split("-")[2] + " " +
                                                        bundle.getString(call.getWeekDay()));
                                            }
                                        } else {
                                            if (user.getLocale().equalsIgnoreCase("tr")) {
                                                entity.setTimeInterval(call.getPeriod().split("-")[2] + " " + bundle.getString(call.getParentPeriod()));
                                            } else {
                                                entity.setTimeInterval(bundle.getString(call.getParentPeriod()) + ", " +
                                                        call.getPeriod().split("-")[2]);
                                            }
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (ParseException e) {
                                break;
                            }
                            date.put("start", call.getPeriod());
                            date.put("end", call.getPeriod());
                            dateRange.add(date);
                            entity.setTimeInterval(ActionableData.builder()
                                    .text(entity.getTimeInterval().toString())
                                    .values(buildDateRangeActionableDataValue(entity.getTimeInterval().toString(), dateRange)).build());
                            break;
                        // Flag 3 again needs a four-digit year in parentPeriod and a full English
                        // month name in period to build the month range.
                        case 3:
                            try {
                                if (!ReportHelper.getYear(finalStartDate).equals(ReportHelper.getYear(finalEndDate))) {
                                    entity.setTimeInterval(bundle.getString(call.getPeriod()) + ", " + call.getParentPeriod());
                                } else {
                                    entity.setTimeInterval(bundle.getString(call.getPeriod()));
                                }
                            } catch (ParseException e) {
                                break;
                            }
                            String actionDateString = call.getParentPeriod().concat("-").concat(call.getPeriod()).concat("-01");
                            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MMMM-dd", Locale.ENGLISH);
                            LocalDate actionDate = LocalDate.parse(actionDateString, dateTimeFormatter);
                            // Get the YearMonth of the given date
                            YearMonth month = YearMonth.from(actionDate);
                            // Find the start date (first day of the month)
                            LocalDate start = month.atDay(1);
                            // Find the end date (last day of the month)
                            LocalDate end = month.atEndOfMonth();
                            date.put("start", start.toString());
                            date.put("end", end.toString());
                            dateRange.add(date);
                            entity.setTimeInterval(ActionableData.builder()
                                    .text(entity.getTimeInterval().toString())
                                    .values(buildDateRangeActionableDataValue(entity.getTimeInterval().toString(), dateRange)).build());
                            break;
                        // A year period gives the full calendar year as the filter range, as in
                        // the summary branch.
                        default:
                            entity.setTimeInterval(call.getPeriod());
                            String actionStartDate = call.getPeriod().concat("-01-01");
                            String actionEndDate = call.getPeriod().concat("-12-31");
                            date.put("start", actionStartDate);
                            date.put("end", actionEndDate);
                            dateRange.add(date);
                            entity.setTimeInterval(ActionableData.builder()
                                    .text(entity.getTimeInterval().toString())
                                    .values(buildDateRangeActionableDataValue(entity.getTimeInterval().toString(), dateRange)).build());
                            break;
                    }
                    // The parent row totals come from the row itself, so every detail line of a
                    // group carries the same parent values.
                    entity.setCallCount(Objects.nonNull(call.getCallCount()) ? call.getCallCount() : 0);
                    entity.setLegCount(Objects.nonNull(call.getLegCount()) ? call.getLegCount() : 0);
                    entity.setDuration((Objects.nonNull(call.getDurationValue())) ?
                            DateTimeUtility.setDurationOfReports(Long.valueOf(call.getDurationValue().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint())
                                : "0");
                    entity.setCost((Objects.nonNull(call.getCost())) ?
                            Formatter.formatFloatingPoint(call.getCost(), request.getDigitsAfterFloatPoint())
                                : Formatter.formatFloatingPoint("0.0", request.getDigitsAfterFloatPoint()));
                    // The same isVisited check on the dense rank ensures one parent row per group,
                    // as in the date-period detail branch.
                    if (Boolean.FALSE.equals(ReportUtility.isVisited(call.getDenseRank().toString(), entities))) {
                        if (request.isHasCustomColumnDefinitions()) {
                            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                            int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                            for (int i = 1; i <= numOptionalColumns; i++) {
                                CustomColumnBuilder.copyOptional(call, entity, i);
                            }
                        }
                        data.add(entity);
                    }
                    countt++;
                    // The null-label and skip rules are the same as in the date-period detail
                    // branch. Rows without a detail are dropped unless the detail is a number
                    // range, days or callDir.
                    if (Objects.isNull(call.getDetail()) && CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                            .noneMatch(subDetail -> request.getDetail().equals(subDetail)) && !request.getDetail().equals("days") && !"callDir".equals(request.getDetail())) {
                        detail.add(null);
                    } else {
                        // rows without a detail are skipped for number ranges and days; the last
                        // row still goes on so the final group is flushed
                        if (Objects.isNull(call.getDetail())
                                && (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))
                                || request.getDetail().equals("days"))) {
                            if (calls.size() != countt) continue;
                            detail.add(null);
                        } else if (Objects.nonNull(call.getDetail()) && call.getDetail().equals("DIGER")) {
                            detail.add(getOtherRowString(request, call, bundle));
                        } else if (request.getDetail().equals("days")) {
                            detail.add(bundle.getString(call.getDetail()));
                        } else if (request.getDetail().equals("months")) {
                            detail.add(generateMonthlyDetail(request, call, bundle,true));
                        } else if (request.getDetail().equals("quarters")) {
                            if (yearDistinct > 1) detail.add(call.getDetail() + bundle.getString("quarters_bundle") + ' ' + ", " + call.getYear());
                            else detail.add(call.getDetail() + bundle.getString("quarters_bundle"));
                        } else if (request.getDetail().equals("callType")) {
                            detail.add(CallListUtil.getCallTypeDetailTitle(call.getDetail()));
                        } else if (request.getDetail().equals("callDir")) {
                            detail.add(CallListUtil.getCallDirectionDetailTitle(call.getDetail(), request));
                        } else if (Objects.nonNull(call.getDetail()) && !call.getDetail().equals("DIGER")) {
                            detail.add(call.getDetail().equalsIgnoreCase("without_call_note") ? bundle.getString("without_call_note")
                                    : call.getDetail().equalsIgnoreCase("Other") ? bundle.getString("Other") : call.getDetail());
                        }
                    }
                    boolean showPercent = request.getEnablePercentView() != null &&
                            request.getEnablePercentView().contains("showPercentages");
                    boolean noPercent = request.getEnablePercentView() != null &&
                            request.getEnablePercentView().contains("noPercentages");
                    // Here the call and leg count details are read without a null fallback, so
                    // every row needs them set. Rows inserted by the filling set them to 0. The
                    // layout of the plain, value-with-share and share-only forms matches the
                    // date-period detail branch.
                    if (!showPercent) {
                        detail.add("");
                        detail.add("");
                        detail.add(isHideCallCount ? "" : call.getCallCountDetail().toString());
                        detail.add(call.getLegCountDetail().toString());
                        detail.add((Objects.nonNull(call.getDurationValueDetail())) ?
                                DateTimeUtility.setDurationOfReports(Long.valueOf(call.getDurationValueDetail().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint())
                                        : "0");
                        detail.add((Objects.nonNull(call.getCostDetail())) ?
                                Formatter.formatFloatingPoint(call.getCostDetail(), request.getDigitsAfterFloatPoint())
                                        : Formatter.formatFloatingPoint("0.0", request.getDigitsAfterFloatPoint()));
                    } else if (noPercent) {
                        detail.add("");
                        detail.add("");
                        detail.add(isHideCallCount ? ""
                                : (call.getCallCountDetail().toString() + " (" +
                                CallListUtil.percentFormat(call.getCallCountDetail(), call.getCallCount(), request.getDigitsAfterFloatPoint()) + ")"));
                        detail.add(call.getLegCountDetail().toString() + " (" +
                                CallListUtil.percentFormat(call.getLegCountDetail(), call.getLegCount(), request.getDigitsAfterFloatPoint()) + ")");
                        detail.add(call.getDurationValueDetail() + " (" +
                                CallListUtil.percentFormat(call.getDurationValueDetail().intValue(), call.getDurationValue().intValue(), request.getDigitsAfterFloatPoint()) + ")");
                        detail.add((Objects.nonNull(call.getCostDetail())) ?
                                Formatter.formatFloatingPoint(call.getCostDetail(), request.getDigitsAfterFloatPoint())
                                        : Formatter.formatFloatingPoint("0.0", request.getDigitsAfterFloatPoint()));
                    } else {
                        detail.add("");
                        detail.add("");
                        detail.add(isHideCallCount ? "" : CallListUtil.percentFormat(call.getCallCountDetail(), call.getCallCount(), request.getDigitsAfterFloatPoint()));
                        detail.add(CallListUtil.percentFormat(call.getLegCountDetail(), call.getLegCount(), request.getDigitsAfterFloatPoint()));
                        detail.add(CallListUtil.percentFormat(call.getDurationValueDetail().intValue(), call.getDurationValue().intValue(), request.getDigitsAfterFloatPoint()));
                        detail.add((Objects.nonNull(call.getCostDetail())) ?
                                Formatter.formatFloatingPoint(call.getCostDetail(), request.getDigitsAfterFloatPoint())
                                        : Formatter.formatFloatingPoint("0.0", request.getDigitsAfterFloatPoint()));
                    }
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int i = 1; i <= numOptionalColumns; i++) {
                            String optionalDetail = CustomColumnBuilder.getOptionalDetail(call, i);
                            detail.add(optionalDetail);
                        }
                    }
                    // The group boundary, the Other handling and the final flush work as in the
                    // date-period detail branch, keyed on the dense rank as text.
                    if (!p.equals("") && !call.getDenseRank().toString().equals(p)) {
                        if (!CollectionUtils.isEmpty(others)) {
                            detailList.add(others);
                            others = new ArrayList<>();
                        }
                        if (request.getDetail().equals("callDir")) {
                            callListUtil.fillEmptyCallDirectionsForDate(request,bundle,detailList);
                        }
                        rowDetail.add(detailList);
                        detailList = new ArrayList<>();
                    }
                    if ((detail.get(0) != null) && detail.get(0).equals(bundle.getString("Other") + " (" + (call.getDistinctCount() -
                            (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")")) {
                        others = new ArrayList<>(detail);
                    } else if (detail.get(0) != null){
                        detailList.add(detail);
                    }
                    p = call.getDenseRank().toString();
                    if (calls.size() == countt) {
                        if (!CollectionUtils.isEmpty(others)) {
                            detailList.add(others);
                            others = new ArrayList<>();
                        }
                        if (request.getDetail().equals("callDir")) {
                            callListUtil.fillEmptyCallDirectionsForDate(request,bundle,detailList);
                        }
                        rowDetail.add(detailList);
                    }
                }
            }
        }
        // data is copied into a new list, and details are sent only when a detail was requested.
        // fixLeft is kept only when it is below the header count, decimals default to 0, and grand
        // totals are dropped whenever top is set. For example, fixLeft 3 with 7 headers is kept,
        // while fixLeft 7 with 7 headers becomes null.
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details((Objects.isNull(request.getDetail())) ? null : rowDetail)
                .meta(Meta.builder()
                        .type(SummaryDateCallEntity.class)
                        .name((Objects.nonNull(request.getDatePeriod()) ?
                                dateCallReportUtility.getDateReportMetaName(request,bundle) : bundle.getString("Call_list_date")))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft((Objects.nonNull(reportMetaDataEntity.getFixLeft())
                                && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size())
                                ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(DateCallReportUtility.getCallDateExportStyleMap(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder()
                                .text(reportUtility.getRowDetailName(request, bundle))
                                .value("rowDetail")
                                .build())
                        .total(count)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .warnings(null)
                .build();
    }

    /**
     * Builds the filter payload attached to clickable date labels: a map with id date-time,
     * removable false, and a value whose dateSelect holds the fixed selector 9 and the given
     * ranges. The ranges list is stored by reference.
     */
    public static Map<String, Object> buildDateRangeActionableDataValue(String date, List<Map<String, String>> dateRanges) {
        Map<String, Object> dateObject = new HashMap<String, Object>();
        Map<String, Object> dateValue = new HashMap<String, Object>();
        Map<String, Object> dateSelect = new HashMap<String, Object>();
        dateSelect.put("date", 9);
        dateSelect.put("dateRanges", dateRanges);
        dateValue.put("dateSelect", dateSelect);
        dateObject.put("id", "date-time");
        dateObject.put("value", dateValue);
        dateObject.put("removable", false);
        return dateObject;
    }

    /**
     * The response for onlyCountsAndTotals has the same meta as the full response, with rCount as
     * the total, but no data and no details. Grand totals are sent even when top is set.
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(CallListReportNuxtRequest request, User user, ResourceBundle bundle,
                                                               ReportMetaDataEntity reportMetaDataEntity, Long rCount, List<String> grandTotals) {
        return GridResponse.builder()
                .grandTotals(grandTotals)
                .meta(Meta.builder()
                        .type(SummaryDateCallEntity.class)
                        .name((Objects.nonNull(request.getDatePeriod()) ?
                                dateCallReportUtility.getDateReportMetaName(request,bundle) : bundle.getString("Call_list_date")))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft((Objects.nonNull(reportMetaDataEntity.getFixLeft())
                                && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size())
                                ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(DateCallReportUtility.getCallDateExportStyleMap(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder()
                                .text(reportUtility.getRowDetailName(request, bundle))
                                .value("rowDetail")
                                .build())
                        .total(rCount)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /** This method generating monthly details
     @param {CallListReportNuxtRequest} This request includes different filter and criterias
     @param {SummaryDateCallEntity} This entity includes summary date call 
     @param {ResourceBundle} The message bundle used for month names
     @param subDetail whether the month is taken from the detail column
     @return A detail string
     */

    private String generateMonthlyDetail(CallListReportNuxtRequest request, SummaryDateCallEntity call, ResourceBundle bundle, boolean subDetail) {
        String detail = null;
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Reads the request dates again, so it sees the clamped values written by getAllDateCalls.
        // They must match yyyy-MM-dd HH:mm:ss, or LocalDate.parse throws DateTimeParseException.
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // monthDiff is only tested for being positive. Across years it becomes the end month plus
        // 12 minus the start month, and yearDiff decides the branch.
        int monthDiff = started.getYear() == ended.getYear() ?
                ended.getMonthValue() - started.getMonthValue() : ended.getMonthValue() + 12 - started.getMonthValue();
        int yearDiff = ended.getYear() - started.getYear();
        // The month number is 1-based text, taken from the detail when subDetail is true and from
        // datePeriod otherwise, so 3 gives index 2 into MONTHS. The month length uses the row's
        // year for details and the range end year otherwise, so February gives 29 in a leap year.
        int callMonthIndex = subDetail ? Integer.parseInt(call.getDetail()) - 1 : Integer.parseInt(call.getDatePeriod()) - 1;
        String monthName = bundle.getString(Constants.Months.MONTHS.get(callMonthIndex));
        YearMonth callMonthYear = YearMonth.of(subDetail ? call.getYear().intValue() : ended.getYear(), callMonthIndex + 1);
        int lastDayOfMonth = callMonthYear.lengthOfMonth();
        // Within one year spanning several months, the first and last months appear as partial
        // ranges when the range cuts them. Start 2024-03-15 and end 2024-05-10 give 15-31 March,
        // April and 1-10 May.
        if (yearDiff == 0 && monthDiff > 0) {
            if (started.getMonthValue() - 1 == callMonthIndex && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName;
            } else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1-" + ended.getDayOfMonth() + " " + monthName;
            } else {
                detail = monthName;
            }
        } else if (!subDetail && yearDiff > 0) {
            detail = monthName;
        } else if (subDetail && yearDiff > 0) {
            if (started.getMonthValue() - 1 == callMonthIndex && started.getYear() == call.getYear() && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName + " , " + call.getYear();
            } else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getYear() == call.getYear() && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1-" + ended.getDayOfMonth() + " " + monthName + " , " + call.getYear();
            } else {
                detail = monthName+ " , " + call.getYear();
            }
        }
        // Null is returned when the range lies within a single month, or when the end year is
        // before the start year, because no branch matches those cases.
        return detail;
    }

    /**
     * Lines up a summary result with the request's date breakdown. Rows are keyed by datePeriod,
     * which must equal a breakdown index as text, and the output follows breakdown order. Missing
     * buckets become zero rows, rows matching no index are dropped, and among rows with the same
     * period only the last is kept. Indexes 1, 2, 3 with rows for 1 and 3 give row 1, an empty
     * row, then row 3.
     */
    private List<SummaryDateCallEntity> prepareCallsAfterRangeBasedFilter(CallListReportNuxtRequest request,
                                                                          List<SummaryDateCallEntity> calls) {
        List<Breakdown> breakdownList = request.getDateBreakdownList();
        List<SummaryDateCallEntity> filledWithEmptyDetailCalls = new ArrayList<>();

        Map<String, SummaryDateCallEntity> callMap = new HashMap<>();
        for (SummaryDateCallEntity call : calls) {
            callMap.put(call.getDatePeriod(), call);
        }
        for (Breakdown breakdown : breakdownList) {
            SummaryDateCallEntity call = callMap.get(breakdown.getIndex().toString());
            if (call != null) {
                // The query entity is changed in place, so its datePeriod now holds the bucket
                // title instead of the index.
                call.setDatePeriod(breakdown.getTitle());
                filledWithEmptyDetailCalls.add(call);
            } else {
                // A zero row has counts of 0, formatted zero duration and cost, and custom columns
                // filled by setEmptyOptional. It has no dense rank, which the summary branch does
                // not read.
                SummaryDateCallEntity emptyCall = SummaryDateCallEntity.builder()
                        .datePeriod(breakdown.getTitle())
                        .callCount(0)
                        .legCount(0)
                        .duration(DateTimeUtility.setDurationOfReports(0L,request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .cost(Formatter.formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                        .build();
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int j = 1; j <= numOptionalColumns; j++) {
                        CustomColumnBuilder.setEmptyOptional(request, emptyCall, j);
                    }
                }
                filledWithEmptyDetailCalls.add(emptyCall);
            }
        }
        return filledWithEmptyDetailCalls;
    }

    /**
     * The detail-mode variant keeps every row of a period, in query order, each renamed to the
     * bucket title. Each empty bucket gets dense rank 0, then -1, -2 and so on, with distinctCount
     * 0. Consecutive empty buckets therefore differ in rank, and each starts its own detail group
     * in the caller.
     */
    private List<SummaryDateCallEntity> prepareCallsAfterRangeBasedFilter2(CallListReportNuxtRequest request,
                                                                           List<SummaryDateCallEntity> calls) {
        List<Breakdown> breakdownList = request.getDateBreakdownList();
        List<SummaryDateCallEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        Map<String, List<SummaryDateCallEntity>> callMap = new HashMap<>();

        for (SummaryDateCallEntity call : calls) {
            callMap.computeIfAbsent(call.getDatePeriod(), k -> new ArrayList<>()).add(call);
        }

        int emptyDataRank = 0;
        for (Breakdown breakdown : breakdownList) {
            // A period with no rows falls back to a new empty list, which selects the zero-row
            // branch.
            List<SummaryDateCallEntity> matchedCalls = callMap.getOrDefault(breakdown.getIndex().toString(), new ArrayList<>());
            if (!matchedCalls.isEmpty()) {
                for (SummaryDateCallEntity call : matchedCalls) {
                    call.setDatePeriod(breakdown.getTitle());
                    filledWithEmptyDetailCalls.add(call);
                }
            } else {
                SummaryDateCallEntity emptyCall = SummaryDateCallEntity.builder()
                        .datePeriod(breakdown.getTitle())
                        .callCount(0)
                        .legCount(0)
                        .duration(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .cost(Formatter.formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                        .denseRank(emptyDataRank--)
                        .distinctCount(0)
                        .build();
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int j = 1; j <= numOptionalColumns; j++) {
                        // setEmptyOptionalDetail is used here instead of setEmptyOptional, because
                        // these rows feed the detail cells through getOptionalDetail.
                        CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                    }
                }
                filledWithEmptyDetailCalls.add(emptyCall);
            }
        }
        return filledWithEmptyDetailCalls;
    }

    /**
     * Lines up a summary result with day buckets. For the days period the buckets are weekday
     * names: all seven from Monday to Sunday when the inclusive range is 7 days or more, and
     * otherwise the weekdays in the range in calendar order. 2024-03-04 to 2024-03-06 is 3 days
     * and gives Monday, Tuesday, Wednesday. Other periods use the request's date breakdown. Rows
     * match buckets by title.
     */
    private List<SummaryDateCallEntity> prepareCallsAfterRangeBasedDateFilter(CallListReportNuxtRequest request,
                                                                              List<SummaryDateCallEntity> calls) {
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // The day count is inclusive, so equal start and end dates give 1, and a 7-day range
        // switches to the full week.
        long dayDiff = ChronoUnit.DAYS.between(started, ended) + 1;
        String[] daysOfWeek = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        List<Breakdown> breakdownList;
        if (request.getDatePeriod().equals("days")) {
            breakdownList = new ArrayList<>();
            List<String> relevantDays = new ArrayList<>();
            if (dayDiff < 7) {
                for (LocalDate current = started; !current.isAfter(ended); current = current.plusDays(1)) {
                    relevantDays.add(current.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                }
            } else {
                relevantDays = Arrays.asList(daysOfWeek);
            }
            for (String day : relevantDays) {
                // Each bucket is built with the day name, which the matching below reads back as
                // its title, and with that day's 1-based position in daysOfWeek.
                Breakdown breakdown = new Breakdown("1", "0", day, Arrays.asList(daysOfWeek).indexOf(day) + 1);
                breakdownList.add(breakdown);
            }
            // Selected days are 1-based positions into daysOfWeek, with 1 for Monday and 7 for
            // Sunday. Both rows and buckets are narrowed to them, so [1, 3] keeps Monday and
            // Wednesday. A value outside 1 to 7 throws ArrayIndexOutOfBoundsException.
            if (Objects.nonNull(request.getDays())) {
                Set<String> specifiedDays = request.getDays().stream()
                        .map(day -> daysOfWeek[day - 1])
                        .collect(Collectors.toSet());
                calls = calls.stream()
                        .filter(call -> specifiedDays.contains(call.getDatePeriod()))
                        .collect(Collectors.toList());
                breakdownList = breakdownList.stream()
                        .filter(breakdown -> specifiedDays.contains(breakdown.getTitle()))
                        .collect(Collectors.toList());
            }

        } else {
            breakdownList = request.getDateBreakdownList();
        }

        List<SummaryDateCallEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        // Rows are keyed by datePeriod, and a later row with the same period replaces an earlier
        // one. Unmatched rows are dropped, and missing buckets become zero rows shaped as in
        // prepareCallsAfterRangeBasedFilter.
        Map<String, SummaryDateCallEntity> callMap = new HashMap<>();
        for (SummaryDateCallEntity call : calls) {
            callMap.put(call.getDatePeriod(), call);
        }
        for (Breakdown breakdown : breakdownList) {
            SummaryDateCallEntity call = callMap.get(breakdown.getTitle());
            if (call != null) {
                filledWithEmptyDetailCalls.add(call);
            } else {
                SummaryDateCallEntity emptyCall = SummaryDateCallEntity.builder()
                        .datePeriod(breakdown.getTitle())
                        .callCount(0)
                        .legCount(0)
                        .duration(DateTimeUtility.setDurationOfReports(0L,request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .cost(Formatter.formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                        .build();
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int j = 1; j <= numOptionalColumns; j++) {
                        CustomColumnBuilder.setEmptyOptional(request, emptyCall, j);
                    }
                }
                filledWithEmptyDetailCalls.add(emptyCall);
            }
        }
        return filledWithEmptyDetailCalls;
    }

    /**
     * Detail-mode counterpart with the same bucket selection and day filter. All rows of a bucket
     * are kept in query order, and empty buckets get descending non-positive dense ranks and
     * distinctCount 0.
     */
    private List<SummaryDateCallEntity> prepareCallsAfterRangeBasedDateFilter2(CallListReportNuxtRequest request,
                                                                               List<SummaryDateCallEntity> calls) {
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        long dayDiff = ChronoUnit.DAYS.between(started, ended) + 1;
        String[] daysOfWeek = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        List<Breakdown> breakdownList;
        if (request.getDatePeriod().equals("days")) {
            breakdownList = new ArrayList<>();
            List<String> relevantDays = new ArrayList<>();
            if (dayDiff < 7) {
                for (LocalDate current = started; !current.isAfter(ended); current = current.plusDays(1)) {
                    relevantDays.add(current.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                }
            } else {
                relevantDays = Arrays.asList(daysOfWeek);
            }
            for (String day : relevantDays) {
                Breakdown breakdown = new Breakdown("1", "0", day, Arrays.asList(daysOfWeek).indexOf(day) + 1);
                breakdownList.add(breakdown);
            }
            if (Objects.nonNull(request.getDays())) {
                Set<String> specifiedDays = request.getDays().stream()
                        .map(day -> daysOfWeek[day - 1])
                        .collect(Collectors.toSet());
                calls = calls.stream()
                        .filter(call -> specifiedDays.contains(call.getDatePeriod()))
                        .collect(Collectors.toList());
                breakdownList = breakdownList.stream()
                        .filter(breakdown -> specifiedDays.contains(breakdown.getTitle()))
                        .collect(Collectors.toList());
            }
        } else {
            breakdownList = request.getDateBreakdownList();
        }

        List<SummaryDateCallEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        Map<String, List<SummaryDateCallEntity>> callMap = new HashMap<>();

        for (SummaryDateCallEntity call : calls) {
            callMap.computeIfAbsent(call.getDatePeriod(), k -> new ArrayList<>()).add(call);
        }
        int emptyDataRank = 0;
        for (Breakdown breakdown : breakdownList) {
            List<SummaryDateCallEntity> matchedCalls = callMap.getOrDefault(breakdown.getTitle(), new ArrayList<>());
            if (!matchedCalls.isEmpty()) {
                filledWithEmptyDetailCalls.addAll(matchedCalls);
            } else {
                SummaryDateCallEntity emptyCall = SummaryDateCallEntity.builder()
                        .datePeriod(breakdown.getTitle())
                        .callCount(0)
                        .legCount(0)
                        .duration(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .cost(Formatter.formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                        .denseRank(emptyDataRank--)
                        .distinctCount(0)
                        .build();
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int j = 1; j <= numOptionalColumns; j++) {
                        CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                    }
                }
                filledWithEmptyDetailCalls.add(emptyCall);
            }
        }
        return filledWithEmptyDetailCalls;
    }

    /**
     * Fills number-range buckets inside each date group of a no-period detail result. Groups are
     * keyed by period and kept in first-seen order. Position i of a group is compared only to
     * bucket i, so rows must already arrive ordered by bucket index. The caller passes a non-empty
     * list, which findFirst().get() requires.
     */
    private List<SummaryDateCallEntity> prepareCallsAfterRangeBasedBreakdownFilter(CallListReportNuxtRequest request,
                                                                                   List<SummaryDateCallEntity> calls) {
        List<Breakdown> breakdownList = request.getBreakdownList();
        List<SummaryDateCallEntity> filledWithEmptyDetailCalls = new ArrayList<>();

        Map<String, List<SummaryDateCallEntity>> groupedCallsByCompany = calls.stream()
                .collect(Collectors.groupingBy(SummaryDateCallEntity::getPeriod));
        List<String> idOrder = new ArrayList<>(List.of(calls.stream().findFirst().get().getPeriod()));
        calls.forEach(call -> {if (!idOrder.contains(call.getPeriod())) idOrder.add(call.getPeriod());});

        Map<String, List<SummaryDateCallEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        idOrder.forEach(id -> sortRetainedGroupedCallsBySite.put(id, groupedCallsByCompany.get(id)));

        sortRetainedGroupedCallsBySite.forEach((key, companyCalls) -> {
            SummaryDateCallEntity anyCall = companyCalls.stream().findAny().get();
            // A row whose detail equals the bucket count as text counts as an extra Other bucket
            // and raises distinctCount by one. With 3 buckets, a row with detail 3 gives
            // distinctCount 4, which feeds the caller's Other (N) label.
            boolean isOtherRowPresent = companyCalls.stream()
                    .anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(breakdownList.size())));
            for (int i = 0; i < breakdownList.size(); i++) {
                // Empty rows copy period, parentPeriod, weekDay and the dense rank from a row of
                // the group, so the caller labels and groups them with it. Only the detail fields
                // are zeros.
                SummaryDateCallEntity emptyCall = SummaryDateCallEntity.builder()
                        .detail(breakdownList.get(i).getTitle())
                        .period(anyCall.getPeriod())
                        .parentPeriod(anyCall.getParentPeriod())
                        .weekDay(anyCall.getWeekDay())
                        .legCountDetail(0)
                        .callCountDetail(0)
                        .durationDetail(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .costDetail(Formatter.formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                        .distinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0))
                        .denseRank(anyCall.getDenseRank())
                        .build();
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int j = 1; j <= numOptionalColumns; j++) {
                        CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                    }
                }
                // With bucket indexes 0, 1, 2 and rows 0 and 2: at i 0 the row matches, at i 1 the
                // row with 2 is found and an empty row is inserted, and at i 2 row 2 now matches
                // and is renamed. Reading past the end throws IndexOutOfBoundsException, and the
                // catch appends the empty row instead.
                try {
                    if (!breakdownList.get(i).getIndex().toString().equals(companyCalls.get(i).getDetail()))
                        companyCalls.add(i, emptyCall);
                    else {
                        companyCalls.get(i).setDetail(breakdownList.get(i).getTitle());
                        companyCalls.get(i).setDistinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0));
                    }
                } catch (IndexOutOfBoundsException ignore) {
                    companyCalls.add(i, emptyCall);
                }
            }
            filledWithEmptyDetailCalls.addAll(companyCalls);
        });

        return filledWithEmptyDetailCalls;
    }

    /**
     * Same filling as prepareCallsAfterRangeBasedBreakdownFilter, but groups are keyed by
     * datePeriod, and empty rows copy only datePeriod and the dense rank, which is what the
     * date-period branch reads.
     */
    private List<SummaryDateCallEntity> prepareCallsAfterRangeBasedBreakdownForDatePeriod(CallListReportNuxtRequest request,
                                                                                          List<SummaryDateCallEntity> calls) {
        List<Breakdown> breakdownList = request.getBreakdownList();
        List<SummaryDateCallEntity> filledWithEmptyDetailCalls = new ArrayList<>();

        Map<String, List<SummaryDateCallEntity>> groupedCallsByCompany = calls.stream()
                .collect(Collectors.groupingBy(SummaryDateCallEntity::getDatePeriod));
        List<String> idOrder = new ArrayList<>(List.of(calls.stream().findFirst().get().getDatePeriod()));
        calls.forEach(call -> {if (!idOrder.contains(call.getDatePeriod())) idOrder.add(call.getDatePeriod());});

        Map<String, List<SummaryDateCallEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        idOrder.forEach(id -> sortRetainedGroupedCallsBySite.put(id, groupedCallsByCompany.get(id)));

        sortRetainedGroupedCallsBySite.forEach((key, companyCalls) -> {
            SummaryDateCallEntity anyCall = companyCalls.stream().findAny().get();
            boolean isOtherRowPresent = companyCalls.stream()
                    .anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(breakdownList.size())));
            for (int i = 0; i < breakdownList.size(); i++) {
                SummaryDateCallEntity emptyCall = SummaryDateCallEntity.builder()
                        .detail(breakdownList.get(i).getTitle())
                        .datePeriod(anyCall.getDatePeriod())
                        .legCountDetail(0)
                        .callCountDetail(0)
                        .durationDetail(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .costDetail(Formatter.formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                        .distinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0))
                        .denseRank(anyCall.getDenseRank())
                        .build();
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int j = 1; j <= numOptionalColumns; j++) {
                        CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                    }
                }
                try {
                    if (!breakdownList.get(i).getIndex().toString().equals(companyCalls.get(i).getDetail()))
                        companyCalls.add(i, emptyCall);
                    else {
                        companyCalls.get(i).setDetail(breakdownList.get(i).getTitle());
                        companyCalls.get(i).setDistinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0));
                    }
                } catch (IndexOutOfBoundsException ignore) {
                    companyCalls.add(i, emptyCall);
                }
            }
            filledWithEmptyDetailCalls.addAll(companyCalls);
        });
        return filledWithEmptyDetailCalls;
    }

    /**
     * Fills date-based detail buckets inside each datePeriod group. For the days detail, the
     * buckets are weekday names chosen as in prepareCallsAfterRangeBasedDateFilter. Otherwise the
     * request's breakdown list is used, and rows match buckets by title.
     */
    private List<SummaryDateCallEntity> prepareCallsAfterRangeBasedDateBreakdownForDatePeriod(CallListReportNuxtRequest request,
                                                                                              List<SummaryDateCallEntity> calls) {
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        long dayDiff = ChronoUnit.DAYS.between(started, ended) + 1;
        String[] daysOfWeek = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        List<Breakdown> breakdownList;
        // Here the weekday logic keys on the detail instead of the date period, and the selected
        // days filter rows by their detail value.
        if (request.getDetail().equals("days")) {
            breakdownList = new ArrayList<>();
            List<String> relevantDays = new ArrayList<>();
            if (dayDiff < 7) {
                for (LocalDate current = started; !current.isAfter(ended); current = current.plusDays(1)) {
                    relevantDays.add(current.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                }
            } else {
                relevantDays = Arrays.asList(daysOfWeek);
            }
            for (String day : relevantDays) {
                Breakdown breakdown = new Breakdown("1", "0", day, Arrays.asList(daysOfWeek).indexOf(day) + 1);
                breakdownList.add(breakdown);
            }
            if (Objects.nonNull(request.getDays())) {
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
        List<SummaryDateCallEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        Map<String, List<SummaryDateCallEntity>> groupedCallsByCompany = calls.stream()
                .collect(Collectors.groupingBy(SummaryDateCallEntity::getDatePeriod));
        // Unlike the number-range methods, this list starts empty, so a result emptied by the day
        // filter gives an empty output.
        List<String> idOrder = new ArrayList<>();
        calls.forEach(call -> {
            if (!idOrder.contains(call.getDatePeriod())) idOrder.add(call.getDatePeriod());
        });
        Map<String, List<SummaryDateCallEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        // An effectively final copy is needed by the lambdas, because breakdownList is reassigned
        // above.
        List<Breakdown> finalBreakdownList = breakdownList;
        idOrder.forEach(id -> {
            // Each group is sorted by the position of its detail among the bucket titles, with
            // unmatched details last. The sort is stable, so rows with equal keys keep query
            // order. Sorting lets the empty rows inserted at index i keep bucket order: titles A,
            // B, C with rows C, A become A, C, and then B is inserted at 1.
            List<SummaryDateCallEntity> sortedCompanyCalls = groupedCallsByCompany.get(id).stream()
                    .sorted(Comparator.comparing(call -> {
                        for (int i = 0; i < finalBreakdownList.size(); i++) {
                            if (finalBreakdownList.get(i).getTitle().equals(call.getDetail())) {
                                return i;
                            }
                        }
                        return finalBreakdownList.size();
                    }))
                    .collect(Collectors.toList());
            sortRetainedGroupedCallsBySite.put(id, sortedCompanyCalls);
        });
        sortRetainedGroupedCallsBySite.forEach((key, companyCalls) -> {
            SummaryDateCallEntity anyCall = companyCalls.stream().findAny().orElse(null);
            if (anyCall == null) return;
            boolean isOtherRowPresent = companyCalls.stream()
                    .anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(finalBreakdownList.size())));
            for (int i = 0; i < finalBreakdownList.size(); i++) {
                Breakdown breakdown = finalBreakdownList.get(i);
                boolean matchFound = false;
                // A matched row keeps its place and only gets the group's distinctCount. It is not
                // renamed, because its detail already equals the title.
                for (SummaryDateCallEntity call : companyCalls) {
                    if (breakdown.getTitle().equals(call.getDetail())) {
                        call.setDistinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0));
                        matchFound = true;
                        break;
                    }
                }
                if (!matchFound) {
                    SummaryDateCallEntity emptyCall = SummaryDateCallEntity.builder()
                            .detail(breakdown.getTitle())
                            .datePeriod(anyCall.getDatePeriod())
                            .legCountDetail(0)
                            .callCountDetail(0)
                            .durationDetail(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                            .costDetail(Formatter.formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                            .distinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0))
                            .denseRank(anyCall.getDenseRank())
                            .build();
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int j = 1; j <= numOptionalColumns; j++) {
                            CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                        }
                    }
                    // Inserting at i is right only because the group was sorted by bucket position
                    // and every earlier bucket already sits at a lower index.
                    companyCalls.add(i, emptyCall);
                }
            }
            filledWithEmptyDetailCalls.addAll(companyCalls);
        });
        return filledWithEmptyDetailCalls;
    }

    /**
     * No-period counterpart of prepareCallsAfterRangeBasedDateBreakdownForDatePeriod. Groups are
     * keyed by period, and empty rows also copy parentPeriod and weekDay so that the flag switch
     * in the caller can label them.
     */
    private List<SummaryDateCallEntity> prepareCallsAfterRangeBasedDateBreakdownFilter(CallListReportNuxtRequest request,
                                                                                       List<SummaryDateCallEntity> calls) {
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        long dayDiff = ChronoUnit.DAYS.between(started, ended) + 1;
        String[] daysOfWeek = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        List<Breakdown> breakdownList;
        if (request.getDetail().equals("days")) {
            breakdownList = new ArrayList<>();
            List<String> relevantDays = new ArrayList<>();
            if (dayDiff < 7) {
                for (LocalDate current = started; !current.isAfter(ended); current = current.plusDays(1)) {
                    relevantDays.add(current.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                }
            } else {
                relevantDays = Arrays.asList(daysOfWeek);
            }
            for (String day : relevantDays) {
                Breakdown breakdown = new Breakdown("1", "0", day, Arrays.asList(daysOfWeek).indexOf(day) + 1);
                breakdownList.add(breakdown);
            }
            if (Objects.nonNull(request.getDays())) {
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
        List<SummaryDateCallEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        Map<String, List<SummaryDateCallEntity>> groupedCallsByCompany = calls.stream()
                .collect(Collectors.groupingBy(SummaryDateCallEntity::getPeriod));
        List<String> idOrder = new ArrayList<>();
        calls.forEach(call -> {
            if (!idOrder.contains(call.getPeriod())) idOrder.add(call.getPeriod());
        });
        Map<String, List<SummaryDateCallEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        List<Breakdown> finalBreakdownList = breakdownList;
        idOrder.forEach(id -> {
            List<SummaryDateCallEntity> sortedCompanyCalls = groupedCallsByCompany.get(id).stream()
                    .sorted(Comparator.comparing(call -> {
                        for (int i = 0; i < finalBreakdownList.size(); i++) {
                            if (finalBreakdownList.get(i).getTitle().equals(call.getDetail())) {
                                return i;
                            }
                        }
                        return finalBreakdownList.size();
                    }))
                    .collect(Collectors.toList());
            sortRetainedGroupedCallsBySite.put(id, sortedCompanyCalls);
        });
        sortRetainedGroupedCallsBySite.forEach((key, companyCalls) -> {
            SummaryDateCallEntity anyCall = companyCalls.stream().findAny().orElse(null);
            if (anyCall == null) return;
            boolean isOtherRowPresent = companyCalls.stream()
                    .anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(finalBreakdownList.size())));
            for (int i = 0; i < finalBreakdownList.size(); i++) {
                Breakdown breakdown = finalBreakdownList.get(i);
                boolean matchFound = false;
                for (SummaryDateCallEntity call : companyCalls) {
                    if (breakdown.getTitle().equals(call.getDetail())) {
                        call.setDistinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0));
                        matchFound = true;
                        break;
                    }
                }
                if (!matchFound) {
                    SummaryDateCallEntity emptyCall = SummaryDateCallEntity.builder()
                            .detail(breakdown.getTitle())
                            .period(anyCall.getPeriod())
                            .parentPeriod(anyCall.getParentPeriod())
                            .weekDay(anyCall.getWeekDay())
                            .legCountDetail(0)
                            .callCountDetail(0)
                            .durationDetail(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                            .costDetail(Formatter.formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                            .distinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0))
                            .denseRank(anyCall.getDenseRank())
                            .build();
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int j = 1; j <= numOptionalColumns; j++) {
                            CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                        }
                    }
                    companyCalls.add(i, emptyCall);
                }
            }
            filledWithEmptyDetailCalls.addAll(companyCalls);
        });
        return filledWithEmptyDetailCalls;
    }

    /*This method setting other row string*/
    private String getOtherRowString(CallListReportNuxtRequest request, SummaryDateCallEntity call, ResourceBundle bundle){
        // Label for DIGER rows. For duration details it is just the bundle's Other text. Otherwise
        // it is Other followed by distinctCount minus (row - 1), or minus 4 without a row setting,
        // so distinctCount 12 with row 10 gives Other (3). This is the exact string the caller
        // tests to hold the line for the end of its group.
        List<String> subDetailsByNumberRanges = List.of("duration", "ringDuration", "totalDuration");
        if (subDetailsByNumberRanges.stream().anyMatch(subDetail -> subDetail.equals(request.getDetail()))) {
            return bundle.getString("Other");
        }
        return bundle.getString("Other") + " (" + (call.getDistinctCount() -
                (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")";
    }
    /*Constructor for the SummaryDateCallService*/    
    public SummaryDateCallService(final ISummaryDateCallRepository summaryDateCallRepository,
                                  final ReportUtility reportUtility,
                                  final DateCallReportUtility dateCallReportUtility,
                                  final IUpdateCallTablesService updateCallTablesService,
                                  final IPropertiesService propertiesService,
                                  final DateTimeUtility dateTimeUtility,
                                  final CallListUtil callListUtil) {
        // Each collaborator is assigned once here, and none is checked for null.
        this.summaryDateCallRepository = summaryDateCallRepository;
        this.reportUtility = reportUtility;
        this.dateCallReportUtility = dateCallReportUtility;
        this.updateCallTablesService = updateCallTablesService;
        this.propertiesService = propertiesService;
        this.dateTimeUtility = dateTimeUtility;
        this.callListUtil = callListUtil;
    }
}
