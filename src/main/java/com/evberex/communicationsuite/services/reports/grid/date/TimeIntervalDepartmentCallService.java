/*
 * Builds a call-statistics grid report that groups calls by time period and, inside each period,
 * gives one detail line per department entity. getDepartmentCallList clamps the requested date
 * range to the stored records and picks a period granularity flag. It then prepares localized
 * headers and column visibility, and fetches period rows and totals from the repository. A single
 * pass over the rows makes a summary row from the first row of each period and collects every
 * row's detail line into per-period groups. Each group is sorted with orderAndSortDetails, and any
 * "Other" line goes last. getExcelColumnFormat describes the same thirteen-column layout for
 * spreadsheet export.
 */
package com.evberex.communicationsuite.services.reports.grid.date;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.date.TimeIntervalCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.ITimeDistributionUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalDepartmentCallRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.ITimeIntervalDepartmentCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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
public class TimeIntervalDepartmentCallService implements ITimeIntervalDepartmentCallService {

    /**
     * Supplies the per-period, per-entity rows and the aggregate totals, both queried with the
     * same request and flag.
     */
    private ITimeIntervalDepartmentCallRepository timeIntervalDepartmentCallRepository;
    /**
     * Gives the oldest and newest record dates that bound the requested range.
     */
    private ITimeDistributionUtilityRepository timeDistributionUtilityRepository;
    /**
     * Called before the data query for logins other than "vcr", with the headers and visibility
     * built here.
     */
    private IUpdateCallTablesService updateCallTablesService;
    /**
     * Source of saved column visibility, default visibility and the saved order column for this
     * report id.
     */
    private IReportOptionsService reportOptionsService;
    /**
     * Builds the localized header row and closes it with the company default columns.
     */
    private HeaderUtility headerUtility;
    /**
     * Looked up with PKEY to get the busy cause codes placed on the request.
     */
    private IPropertiesService propertiesService;

    /**
     * Property key whose values are joined into the comma-separated busy list sent with every
     * query in this service.
     */
    private static final String PKEY = "BusyCauseCodes";

    /**
     * Produces the whole report in one call. The order of steps matters: busy codes and clamped
     * dates are written into the request before any repository call reads it. The flag is then
     * derived from the clamped range, and the headers must exist before visibility is resolved.
     * Totals are filled in before the zero-length early return, so a length of 0 still reports
     * counts and grand totals but no rows. The request is changed in place: dates, busy list and
     * length.
     */
    @Override
    public ReportResponse getDepartmentCallList(CallListReportRequest request, User user) throws ParseException {
        ReportResponse result = new ReportResponse();
        // Periods that already produced a summary row; visited() reads and fills it.
        ArrayList<String> periods = new ArrayList<>();

        // Runs first because the later repository calls receive this same request object.
        ReportHelper.setLengthWithTopParameter(request);
        String startDate, endDate;
        startDate = request.getDateStart();
        endDate = request.getDateEnd();
        String oldestDate, newestDate;

        // Codes are joined with commas, so codes "17" and "21" give "17,21".
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));

        // When no codes are configured, "-1" is sent instead, so the busy list is never empty.
        if (StringUtils.isEmpty(busyArray)) {
            busyArray = "-1";
        }
        request.setBusyArrayStr(busyArray);

        // Both bounds are read after the busy list is set, because they are queried with the same
        // request.
        oldestDate = timeDistributionUtilityRepository.getOldestRecordDate(request);
        newestDate = timeDistributionUtilityRepository.getNewestRecordDate(request);

        // The clamp compares years only: an end date whose year is later than the newest record's
        // year is replaced by that record's date. An end date in the same year stays as requested.
        if (ReportHelper.getYear(endDate) > ReportHelper.getYear(newestDate)) {
            request.setDateEnd(newestDate);
            endDate = newestDate;
        }

        // Same year-only clamp on the start side, against the oldest record.
        if (ReportHelper.getYear(startDate) < ReportHelper.getYear(oldestDate)) {
            request.setDateStart(oldestDate);
            startDate = oldestDate;
        }
        // The flag sets the granularity used below. From how periods are parsed, 1 is hourly, 2 is
        // daily, 3 is monthly and any other value is yearly.
        Integer flag = ReportHelper.getFlag(startDate, endDate);

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // When true, the call count column is hidden near the end.
        Boolean isCallCountHide = FilterSelector.createWhereClause(request).getHideCallCount();

        /* setting period column name */
        ArrayList<String> periodHeaderNames = new ArrayList<>(Constants.Headers.GRID_DATE_HEADER_NAMES);
        // Only the first header, the period column, is renamed. Its label depends on the
        // granularity and on whether the range stays inside one year.
        switch (flag) {
            case 3:
                if (ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                    periodHeaderNames.set(0, bundle.getString("Month"));
                } else {
                    periodHeaderNames.set(0, bundle.getString("Year_Month"));
                }
                break;
            case 2:

                if (ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                    periodHeaderNames.set(0, bundle.getString("Month_Day"));
                } else {
                    periodHeaderNames.set(0, bundle.getString("Date"));
                }
                break;
            // "Hour" is used only when start and end fall on the same calendar day; otherwise each
            // label must also carry the day.
            case 1:
                if (ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))
                        && ReportHelper.getMonth(startDate).equals(ReportHelper.getMonth(endDate))
                        && ReportHelper.getDay(startDate).equals(ReportHelper.getDay(endDate))
                ) {
                    periodHeaderNames.set(0, bundle.getString("Hour"));
                } else {
                    periodHeaderNames.set(0, bundle.getString("Day_Hour"));
                }
                break;
            default:
                periodHeaderNames.set(0, bundle.getString("Year"));
                break;
        }

        ArrayList<String> headers = headerUtility.prepareHeaderNames(
                periodHeaderNames,
                bundle,
                request.getDurationType());

        // The report id passed here is reused for the visibility lookup, the route target and the
        // result, so all four must match.
        headers = headerUtility.closeHeaderWithCompanyDefault(
                headers,
                user.getUserId(),
                "grid-date-list-department");

        JSONObject columnVisibility;
        // Saved visibility is kept only when it has exactly one entry per header. A size mismatch
        // is thrown on purpose so that it lands in the same fallback as any failure in the lookup.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "grid-date-list-department");

            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // The fallback starts from default visibility and hides every column whose header
            // contains "%", which are the ratio columns.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%")) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        /* check visible and hide call count column */
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, bundle);

        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
        DateTimeUtility dateTimeUtility = new DateTimeUtility();

        List<TimeIntervalCallEntity> timeDepartmentCallEntities;
        // Several rows can share a period, one per entity. The grouping below expects rows of the
        // same period to arrive next to each other.
        timeDepartmentCallEntities = timeIntervalDepartmentCallRepository.getDepartmentCallList(request, flag);

        CountsOfReports counts = timeIntervalDepartmentCallRepository.getTotal(request, flag);
        // Total from the query's record count combined with the top limit. It is used for both the
        // filtered and the total record counts.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());

        // Grand totals follow the same column order as the summary rows. Ratios are scaled by 100
        // and formatted with the full digit setting, while row ratios use two fewer digits. A null
        // answered or unanswered ratio prints "0", while a null fault or busy ratio prints "0%".
        // Duration and cost are read without a null check.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                request.isShowInternalCalls() ? "0" : counts.getCallCount().toString(),
                counts.getLegCount().toString(),
                counts.getAnsweredCallCount().toString(),
                Objects.nonNull(counts.getAnsweredCallRatio())
                        ? Formatter.formatFloatingPointPercentage(
                        Float.toString(counts.getAnsweredCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%")
                        : "0",
                counts.getUnansweredCallCount().toString(),
                Objects.nonNull(counts.getUnansweredCallRatio())
                        ? Formatter.formatFloatingPointPercentage(
                        Float.toString(counts.getUnansweredCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%")
                        : "0",
                Objects.nonNull(counts.getFaultCounts()) ?
                        counts.getFaultCounts()
                        : "0",
                Objects.nonNull(counts.getFaultRatio())
                        ? Formatter.formatFloatingPointPercentage(
                        Float.toString(counts.getFaultRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%")
                        : "0".concat("%"),
                Objects.nonNull(counts.getBusyCount()) ?
                        counts.getBusyCount()
                        : "0",
                Objects.nonNull(counts.getBusyRatio())
                        ? Formatter.formatFloatingPointPercentage(
                        Float.toString(counts.getBusyRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%")
                        : "0".concat("%"),
                DateTimeUtility.setDurationOfReports(
                        Long.valueOf(counts.getDuration().toString()),
                        request.getDurationType(),
                        request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(counts.getCost().toString(), request.getDigitsAfterFloatPoint())));

        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        // A zero page length ends here with counts and totals only: no headers, data, visibility
        // or title are set.
        if (request.getLength() == 0) {
            return result;
        }

        Map<String, String> requestCostOrderMap = new HashMap<>();
        ArrayList<Map<String, String>> actionValues = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<Object> rowDetail = new ArrayList<>();

        // Period of the previous row. It stays empty before the first row so the first row never
        // closes a group.
        String p = "";
        Map<String, String> date;
        // Column index and direction used to sort each period's detail lines.
        var order = request.getOrderSortKeyword();
        var index = request.getOrderColumnIndex();
        // Counts processed rows so the final row can flush the last group.
        int count = 0;
        // Holds the current period's "Other" line, kept apart so it is appended after sorting
        // instead of being sorted in.
        ArrayList<String> others = new ArrayList<>();
        // The pair turns a yyyy-MM-dd text into dd-MM-yyyy: parse with the second, format with the
        // first.
        Format sdf = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        for (TimeIntervalCallEntity timeIntervalCallEntity : timeDepartmentCallEntities) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            date = new HashMap<>();

            // A summary row is built only for the first row of a period. Later rows of the same
            // period contribute detail lines only.
            if (!visited(timeIntervalCallEntity.getPeriod(), periods)) {
                String parentPeriod = timeIntervalCallEntity.getParentPeriod();
                switch (flag) {
                    case 1:
                        // The parent period holds a date, a space and a time of at least hour and
                        // minute. The date part is reformatted to dd-MM-yyyy.
                        String[] dateTime = parentPeriod.split(" ");
                        String parentTime = dateTime[0];
                        parentTime = sdf.format(sdf2.parse(parentTime));
                        String childTime = dateTime[1];

                        // Both labels come from LocalTime, so adding one hour wraps at midnight:
                        // hour 23 gives "23:00" and "00:00".
                        String childTimeToString = LocalTime.of(Integer.parseInt(childTime.split(":")[0]), Integer.parseInt(childTime.split(":")[1])).format(formatter);
                        String childTimePlusOneHourToString = LocalTime.of(Integer.parseInt(childTime.split(":")[0]), Integer.parseInt(childTime.split(":")[1])).plusHours(1).format(formatter);


                        // Across different years the label is the bare hour, a comma and the
                        // dd-MM-yyyy date.
                        if (!ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                            entity.add(childTime.split(":")[0] + ", " + parentTime);
                        } else if (!ReportHelper.getMonth(startDate).equals(ReportHelper.getMonth(endDate))) {
                            if (user.getLocale().equalsIgnoreCase("tr")) {
                                entity.add(parentTime.split("-")[0] + "." + parentTime.split("-")[1] + " " + childTime.split(":")[0] + ":00-" + ((Integer.parseInt(childTime.split(":")[0]) + 1) < 10 ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                            } else {
                                entity.add(parentTime.split("-")[1] + "/" + parentTime.split("-")[0] + " " + childTime.split(":")[0] + ":00-" + ((Integer.parseInt(childTime.split(":")[0]) + 1) < 10 ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                            }
                        } else {
                            // Within one month but over several days, the label is the day with
                            // the localized month name (order depends on locale) plus the
                            // LocalTime hour range.
                            if (!ReportHelper.getDay(startDate).equals(ReportHelper.getDay(endDate))) {
                                if (user.getLocale().equalsIgnoreCase("tr")) {
                                    entity.add(parentTime.split("-")[0] + " " + bundle.getString(dateTimeUtility.getMonthFromIndex(Integer.parseInt(parentTime.split("-")[1]))) + " " + childTimeToString + "-" + childTimePlusOneHourToString);
                                } else {
                                    entity.add(bundle.getString(dateTimeUtility.getMonthFromIndex(Integer.parseInt(parentTime.split("-")[1]))) + " " + parentTime.split("-")[0] + " " + childTimeToString + "-" + childTimePlusOneHourToString);
                                }
                            } else {
                                // When start and end fall on the same day, only the hour range is
                                // shown, built as text with the same padding rule.
                                entity.add(childTime.split(":")[0] + ":00-" + ((Integer.parseInt(childTime.split(":")[0]) + 1) < 10 ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                            }
                        }
                        break;
                    // Daily rows carry the period as yyyy-MM-dd, reformatted here to dd-MM-yyyy
                    // for the cross-year label.
                    case 2:
                        String period = timeIntervalCallEntity.getPeriod();

                        period = sdf.format(sdf2.parse(period));

                        if (!ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                            // The weekday name is added only when the day difference is between 1
                            // and 31.
                            if (ReportHelper.getDayDifference(startDate, endDate) < 32 && ReportHelper.getDayDifference(startDate, endDate) > 0) {
                                entity.add(bundle.getString(timeIntervalCallEntity.getWeekDay()) + " " + period);
                            } else {
                                entity.add(period);
                            }
                        } else {
                            // Within one year the parent period is used as a bundle key for the
                            // month name, and the day comes from the third dash-separated part of
                            // the period.
                            if (ReportHelper.getDayDifference(startDate, endDate) < 32 && ReportHelper.getDayDifference(startDate, endDate) > 0) {
                                if (user.getLocale().equalsIgnoreCase("tr")) {
                                    entity.add(timeIntervalCallEntity.getPeriod().split("-")[2] + " " + bundle.getString(timeIntervalCallEntity.getParentPeriod()) + " " + bundle.getString(timeIntervalCallEntity.getWeekDay()));
                                } else {
                                    entity.add(bundle.getString(timeIntervalCallEntity.getParentPeriod()) + ", " + timeIntervalCallEntity.getPeriod().split("-")[2] + " " + bundle.getString(timeIntervalCallEntity.getWeekDay()));
                                }
                            } else {
                                if (user.getLocale().equalsIgnoreCase("tr")) {
                                    entity.add(timeIntervalCallEntity.getPeriod().split("-")[2] + " " + bundle.getString(timeIntervalCallEntity.getParentPeriod()));
                                } else {
                                    entity.add(bundle.getString(timeIntervalCallEntity.getParentPeriod()) + ", " + timeIntervalCallEntity.getPeriod().split("-")[2]);
                                }
                            }
                        }
                        // The drill-down range for a daily row is that single day.
                        date.put("startDate", timeIntervalCallEntity.getPeriod());
                        date.put("endDate", timeIntervalCallEntity.getPeriod());

                        break;
                    // Monthly rows carry the month name as the period and the year as the parent
                    // period. Both are bundle keys or plain text for the label.
                    case 3:
                        if (!ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                            entity.add(bundle.getString(timeIntervalCallEntity.getPeriod()) + ", " + timeIntervalCallEntity.getParentPeriod());
                        } else {
                            entity.add(bundle.getString(timeIntervalCallEntity.getPeriod()));
                        }

                        // The text "year-Month-01" is parsed with an English full month pattern,
                        // so the period must be an English month name or parsing throws.
                        var actionDateString = timeIntervalCallEntity.getParentPeriod().concat("-")
                                .concat(timeIntervalCallEntity.getPeriod()).concat("-01");

                        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MMMM-dd", Locale.ENGLISH);
                        LocalDate actionDate = LocalDate.parse(actionDateString, dateTimeFormatter);
                        YearMonth month = YearMonth.from(actionDate);

                        // YearMonth supplies the real month length, so February ends on day 28 or
                        // 29 depending on the year.
                        LocalDate start = month.atDay(1);
                        LocalDate end = month.atEndOfMonth();

                        date.put("startDate", start.toString());
                        date.put("endDate", end.toString());

                        break;
                    // Yearly rows carry the year as the period, and the drill-down range spans
                    // January 1 to December 31 of that year.
                    default:
                        entity.add(timeIntervalCallEntity.getPeriod());

                        var actionStartDate = timeIntervalCallEntity.getPeriod().concat("-01-01");
                        var actionEndDate = timeIntervalCallEntity.getPeriod().concat("-12-31");

                        date.put("startDate", actionStartDate);
                        date.put("endDate", actionEndDate);
                        break;
                }
                // Summary cells after the period follow this order: call count, leg count,
                // answered, ratio, unanswered, ratio, fault, ratio, busy, ratio, duration, cost.
                // This gives indices 0 to 12, matching the comparator and the export format.
                if (!request.isShowInternalCalls()) {
                    entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalCallCount()) ?
                            timeIntervalCallEntity.getTotalCallCount() : "0");
                } else {
                    entity.add("0");
                }
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalLegCount()) ?
                        timeIntervalCallEntity.getTotalLegCount() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalAnsweredCall()) ?
                        timeIntervalCallEntity.getTotalAnsweredCall() : "0");
                // Row ratios use two fewer fractional digits than requested, never below zero. A
                // setting of 4 gives 2 digits, and a setting of 2 or less gives 0.
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalAnsweredCallRatio())
                        ? Formatter.formatFloatingPointPercentage(Float.toString(
                                timeIntervalCallEntity.getTotalAnsweredCallRatio().floatValue() * 100),
                                request.getDigitsAfterFloatPoint() <= 2 ? 0 : request.getDigitsAfterFloatPoint() - 2).concat("%")
                        : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalUnansweredCall()) ?
                        timeIntervalCallEntity.getTotalUnansweredCall() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalUnansweredCallRatio())
                        ? Formatter.formatFloatingPointPercentage(Float.toString(
                                timeIntervalCallEntity.getTotalUnansweredCallRatio().floatValue() * 100),
                                request.getDigitsAfterFloatPoint() <= 2 ? 0 : request.getDigitsAfterFloatPoint() - 2).concat("%")
                        : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalFaultCount()) ?
                        timeIntervalCallEntity.getTotalFaultCount() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalFaultRatio())
                        ? Formatter.formatFloatingPointPercentage(Float.toString(
                                timeIntervalCallEntity.getTotalFaultRatio().floatValue() * 100),
                                request.getDigitsAfterFloatPoint() <= 2 ? 0 : request.getDigitsAfterFloatPoint() - 2).concat("%")
                        : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalBusyCount()) ?
                        timeIntervalCallEntity.getTotalBusyCount() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalBusyRatio())
                        ? Formatter.formatFloatingPointPercentage(Float.toString(
                                timeIntervalCallEntity.getTotalBusyRatio().floatValue() * 100),
                                request.getDigitsAfterFloatPoint() <= 2 ? 0 : request.getDigitsAfterFloatPoint() - 2).concat("%")
                        : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalDuration())
                        ? DateTimeUtility.setDurationOfReports(
                        Long.valueOf(timeIntervalCallEntity.getTotalDuration().toString()),
                        request.getDurationType(),
                        request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalCost()) ?
                        Formatter.formatFloatingPoint(
                                timeIntervalCallEntity.getTotalCost().toString(),
                                request.getDigitsAfterFloatPoint()) : "0");

                // Rows and drill-down ranges are appended together, so a range sits at the same
                // index as its summary row. Hourly rows add an empty map.
                data.add(entity);
                actionValues.add(date);
            }
            // Counted for every row, not only summary rows, so the count matches the list size at
            // the last row.
            count = count + 1;
            // A missing entity name shows as "-" and is treated as an ordinary detail line.
            if (Objects.isNull(timeIntervalCallEntity.getEntityName())) {
                detail.add("-");
            } else {
                // The "DIGER" bucket is labelled Other, with the number of entities not listed by
                // name. That number is the distinct count minus (row - 1), or minus 4 when row is
                // null. With 12 distinct entities and row 6, 12 - 5 = 7 gives "Other (7)".
                if (timeIntervalCallEntity.getEntityName().equals("DIGER")) {
                    detail.add(bundle.getString("Other") +
                            " (" + (timeIntervalCallEntity.getDistinctEntityCount() -
                            (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");


                } else {
                    detail.add(timeIntervalCallEntity.getEntityName());
                }
            }

            // Detail cells use the same column order and the same reduced ratio digits as the
            // summary row.
            if (!request.isShowInternalCalls()) {
                detail.add(Objects.nonNull(timeIntervalCallEntity.getCallCount()) ?
                        timeIntervalCallEntity.getCallCount() : "0");
            } else {
                detail.add("0");
            }

            detail.add(Objects.nonNull(timeIntervalCallEntity.getLegCount()) ?
                    timeIntervalCallEntity.getLegCount() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getAnsweredCall()) ?
                    timeIntervalCallEntity.getAnsweredCall() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getAnsweredCallRatio())
                    ? Formatter.formatFloatingPointPercentage(Float.toString(
                            timeIntervalCallEntity.getAnsweredCallRatio().floatValue() * 100),
                            request.getDigitsAfterFloatPoint() <= 2 ? 0 : request.getDigitsAfterFloatPoint() - 2).concat("%")
                    : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getUnansweredCall()) ?
                    timeIntervalCallEntity.getUnansweredCall() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getUnansweredCallRatio())
                    ? Formatter.formatFloatingPointPercentage(Float.toString(
                            timeIntervalCallEntity.getUnansweredCallRatio().floatValue() * 100),
                            request.getDigitsAfterFloatPoint() <= 2 ? 0 : request.getDigitsAfterFloatPoint() - 2).concat("%")
                    : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getFaultCounts()) ?
                    timeIntervalCallEntity.getFaultCounts() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getFaultRatio())
                    ? Formatter.formatFloatingPointPercentage(Float.toString(
                            timeIntervalCallEntity.getFaultRatio().floatValue() * 100),
                            request.getDigitsAfterFloatPoint() <= 2 ? 0 : request.getDigitsAfterFloatPoint() - 2).concat("%")
                    : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getBusyCount()) ?
                    timeIntervalCallEntity.getBusyCount() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getBusyRatio())
                    ? Formatter.formatFloatingPointPercentage(Float.toString(
                            timeIntervalCallEntity.getBusyRatio().floatValue() * 100),
                            request.getDigitsAfterFloatPoint() <= 2 ? 0 : request.getDigitsAfterFloatPoint() - 2).concat("%")
                    : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getDuration()) ?
                    DateTimeUtility.setDurationOfReports(
                            Long.valueOf(timeIntervalCallEntity.getDuration().toString()),
                            request.getDurationType(),
                            request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getCost()) ?
                    Formatter.formatFloatingPoint(
                            timeIntervalCallEntity.getCost().toString(),
                            request.getDigitsAfterFloatPoint()) : "0");
            // A change of period closes the previous group. Its named lines are sorted, the Other
            // line is appended last, and the group is added to the row details. With consecutive
            // periods, group i lines up with summary row i.
            if (!p.equals("")) {
                if (!timeIntervalCallEntity.getPeriod().equals(p)) {
                    detailList = orderAndSortDetails(detailList, index, order);
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();

                }
            }
            // The Other label is rebuilt with the same formula to recognise the bucket line. Any
            // detail whose first cell equals it replaces the held Other line, so each period keeps
            // at most one.
            if (detail.get(0).equals(bundle.getString("Other") +
                    " (" + (timeIntervalCallEntity.getDistinctEntityCount() -
                    (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others = new ArrayList<>();
                others.addAll(detail);
            } else {
                detailList.add(detail);
            }
            // Recorded after the boundary check, so the next row compares against this row's
            // period.
            p = timeIntervalCallEntity.getPeriod();

            // The last row flushes its own group, because no later period change will close it.
            // With no rows, the row details stay empty.
            if (timeDepartmentCallEntities.size() == count) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Column 1 is the call count, which is hidden when internal calls are shown or when the
        // filter asks to hide it.
        if (request.isShowInternalCalls()) {
            columnVisibility.put("1", false);
        }

        // Column 12 is the cost, shown only for direction 1 without internal calls.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("12", false);
        }
        if (isCallCountHide) {
            columnVisibility.put("1", false);
        }

        // Each header gets one flag read from the visibility entry keyed by its index. A "-"
        // header is forced hidden whatever the saved value.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
            }
        }

        // One redirect action for the same report id. Its values are the per-row date ranges, so a
        // click drills into that period. Hourly reports get neither values nor actions.
        routeDetail.setAction("redirect");
        routeDetail.setTarget("grid-date-list-department");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "grid-date-list-department", 0));
        routeDetail.setValues(
                (flag.equals(1)
                        ? new ArrayList<Map<String, String>>()
                        : actionValues));

        actions.add(routeDetail);

        result.setReportTitle(bundle.getString("Time_Interval_Department_call"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions((flag.equals(1)) ? new ArrayList<>() : actions);
        result.setDraw(0);
        result.setReportId("grid-date-list-department");
        // Keeps the period column fixed when the grid scrolls.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setVisibility(visibility);
        // Row details are attached when row is null or non-zero. A row value of 0 leaves them out.
        if ((Objects.nonNull(request.getRow()) && (request.getRow() != 0)) || (Objects.isNull(request.getRow()))) {
            result.setRowDetail(rowDetail);
        }
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The trailing " | " separates the start date from the end date in the displayed range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(
                request.getDateStart(),
                new Locale(user.getLocale())
        ) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(
                request.getDateEnd(),
                new Locale(user.getLocale())));

        return result;
    }

    /**
     * Sorts one period's detail lines by the requested column. Count columns are compared as
     * integers, ratio, duration and cost columns as doubles, and the other columns as text. Any order other
     * than "asc", ignoring case, sorts descending. The list is sorted in place and also returned.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index, String order) {
        // The index chooses the column. Count columns compare as integers, ratio columns through
        // parsePercentage, and cost as a double. Any other index compares column 0, the entity
        // name, as text.
        Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            Integer tmp;
            Double tmpD;
            switch (index) {
                case 1:
                    tmp = Integer.parseInt(o1.get(1));
                    return tmp.compareTo(Integer.parseInt(o2.get(1)));
                case 2:
                    tmp = Integer.parseInt(o1.get(2));
                    return tmp.compareTo(Integer.parseInt(o2.get(2)));
                case 3:
                    tmp = Integer.parseInt(o1.get(3));
                    return tmp.compareTo(Integer.parseInt(o2.get(3)));
                case 4:
                    return parsePercentage(o1.get(4)).compareTo(parsePercentage(o2.get(4)));
                case 5:
                    tmp = Integer.parseInt(o1.get(5));
                    return tmp.compareTo(Integer.parseInt(o2.get(5)));
                case 6:
                    return parsePercentage(o1.get(6)).compareTo(parsePercentage(o2.get(6)));
                case 7:
                    tmp = Integer.parseInt(o1.get(7));
                    return tmp.compareTo(Integer.parseInt(o2.get(7)));
                case 8:
                    return parsePercentage(o1.get(8)).compareTo(parsePercentage(o2.get(8)));
                case 9:
                    tmp = Integer.parseInt(o1.get(9));
                    return tmp.compareTo(Integer.parseInt(o2.get(9)));
                case 10:
                    return parsePercentage(o1.get(10)).compareTo(parsePercentage(o2.get(10)));
                // The duration column can hold plain numbers or "hh:mm:ss" text depending on the
                // duration type. A colon in either cell switches to comparing seconds.
                case 11:
                    // Durations compare by value: seconds or minutes as numbers, "hh:mm:ss" as its seconds (a "0" cell as 0).
                    return o1.get(11).contains(":") || o2.get(11).contains(":")
                            ? Long.compare(Objects.requireNonNullElse(ReportHelper.hhMmSsDurationToSeconds(o1.get(11)), 0L), Objects.requireNonNullElse(ReportHelper.hhMmSsDurationToSeconds(o2.get(11)), 0L))
                            : Double.valueOf(o1.get(11)).compareTo(Double.valueOf(o2.get(11)));
                case 12:
                    tmpD = Double.parseDouble(o1.get(12));
                    return tmpD.compareTo(Double.parseDouble(o2.get(12)));
                default:
                    return o1.get(0).compareTo(o2.get(0));
            }
        };
        // Any order other than "asc" reverses the comparator. List.sort is stable, so lines that
        // compare equal keep their query order in both directions.
        detailList.sort(!order.equalsIgnoreCase("asc") ? Collections.reverseOrder(comparator) : comparator);
        return detailList;
    }

    /**
     * Strips the percent sign and turns a decimal comma into a dot, so "12,5%" becomes 12.5.
     */
    private Double parsePercentage(String value) {
        return Double.parseDouble(value.replace("%", "").replace(",", "."));
    }

    /**
     * Returns whether the period is already listed, and adds it when it is not. The first call on
     * an empty list adds the period and returns false, so each period is reported unseen exactly
     * once. The check is a linear scan over the list.
     */
    private Boolean visited(String period, ArrayList<String> periods) {
        boolean b = false;
        if (periods.isEmpty()) {
            periods.add(period);
            return false;
        }
        for (String p : periods) {
            if (period.equals(p)) {
                b = true;
                break;
            }
        }
        if (!b)
            periods.add(period);
        return b;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        var excelFormat = new HashMap<Integer, Integer>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(6, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(8, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(10, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(9, ExportCellFormatEnums.INTEGER.getValue());
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType() == 2) {
                excelFormat.put(11, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType() == 3) {
                excelFormat.put(11, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
        }
        excelFormat.put(12, ExportCellFormatEnums.FLOAT.getValue());

        return excelFormat;

    }

    /**
     * Every collaborator is supplied through this constructor and stored as it is given.
     */
    public TimeIntervalDepartmentCallService(final ITimeIntervalDepartmentCallRepository timeIntervalDepartmentCallRepository,
                                             final ITimeDistributionUtilityRepository timeDistributionUtilityRepository,
                                             final IUpdateCallTablesService updateCallTablesService,
                                             final IReportOptionsService reportOptionsService,
                                             final HeaderUtility headerUtility,
                                             final IPropertiesService propertiesService) {
        this.timeIntervalDepartmentCallRepository = timeIntervalDepartmentCallRepository;
        this.timeDistributionUtilityRepository = timeDistributionUtilityRepository;
        this.updateCallTablesService = updateCallTablesService;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.propertiesService = propertiesService;
    }
}
