/*
 * Builds a localized grid report of company call statistics grouped by time period, and a map of
 * export cell formats for the same columns. getCompanyCallList clamps the requested range to the
 * years of the stored records, picks a granularity with ReportHelper.getFlag, and builds headers
 * and column visibility. It then fetches overall totals and, unless the page length is zero, the
 * per-period rows. Consecutive rows sharing a period are folded into one summary row plus a sorted
 * group of per-entity detail rows, so rows of one period are expected to arrive next to each
 * other. visited records which periods already produced a summary row, and orderAndSortDetails
 * with compareNumericText orders each detail group.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalCompanyCallRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.ITimeIntervalCompanyCallService;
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

/**
 * The type Time interval company call service.
 *
 */
@Service
public class TimeIntervalCompanyCallService implements ITimeIntervalCompanyCallService {

    /**
     * Collaborators are set once by the constructor and only read afterwards.
     */
    private ITimeIntervalCompanyCallRepository timeIntervalCompanyCallRepository;
    private ITimeDistributionUtilityRepository timeDistributionUtilityRepository;
    private IUpdateCallTablesService updateCallTablesService;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private IPropertiesService propertiesService;
    /**
     * Property key whose values become the comma-separated busy code list placed on the request.
     */
    private static final String PKEY = "BusyCauseCodes";

    /**
     * Get company call list (grid-date-list-company)
     *
     * @param request
     * @param user
     * @return ReportResponse
     */
    @Override
    public ReportResponse getCompanyCallList(CallListReportRequest request, User user) throws ParseException {
        ReportResponse result = new ReportResponse();
        // Shared with visited, which appends each period the first time it is seen; it lives for
        // this call only.
        ArrayList<String> periods = new ArrayList<>();
        DateTimeUtility dateTimeUtility = new DateTimeUtility();
        ReportHelper.setLengthWithTopParameter(request);
        String startDate = request.getDateStart(); // 2021-02-15 15:00:00
        String endDate = request.getDateEnd(); // 2021-02-15 16:00:00
        // The property values are joined with commas, so values "x" and "y" become "x,y".
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));

        // An empty join is replaced by a single placeholder value, so the request never carries an
        // empty busy string.
        if (StringUtils.isEmpty(busyArray)) {
            busyArray = "-1";
        }

        request.setBusyArrayStr(busyArray);
        // The busy string is set on the request before these two lookups, so the request passed to
        // them already carries it.
        String oldestDate = timeDistributionUtilityRepository.getOldestRecordDate(request);
        String newestDate = timeDistributionUtilityRepository.getNewestRecordDate(request);
        // restrict time interval
        if (ReportHelper.getYear(endDate) > ReportHelper.getYear(newestDate)) {
            request.setDateEnd(newestDate);
            endDate = newestDate;
        }
        // The start is clamped the same way, by year only, to the oldest record date.
        if (ReportHelper.getYear(startDate) < ReportHelper.getYear(oldestDate)) {
            request.setDateStart(oldestDate);
            startDate = oldestDate;
        }
        // The flag drives the header label, the repository queries, the text of the period cell
        // and whether drill-down actions are returned.
        Integer flag = ReportHelper.getFlag(startDate, endDate);
        // ResourceBundle.getString throws MissingResourceException for an absent key, so every
        // label and month or weekday key used below must exist in the messages bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Boolean isCallCountHide = FilterSelector.createWhereClause(request).getHideCallCount();

        // set grid date header names
        ArrayList<String> headerNames = new ArrayList<>(Constants.Headers.GRID_DATE_HEADER_NAMES);
        switch (flag) {
            case 1:
                // hour
                if (ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate)) && ReportHelper.getMonth(startDate).equals(ReportHelper.getMonth(endDate)) && ReportHelper.getDay(startDate).equals(ReportHelper.getDay(endDate))) {
                    // Slot 0 of this request's copy of the header list is the period column. It
                    // must be set before prepareHeaderNames reads the list below. The label depends on the
                    // granularity (1 hour, 2 day, 3 month, otherwise year) and on whether the
                    // range crosses a day or year boundary.
                    headerNames.set(0, bundle.getString("Hour"));
                } else {
                    headerNames.set(0, bundle.getString("Day_Hour"));
                }
                break;
            case 2:
                // day
                if (ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                    headerNames.set(0, bundle.getString("Month_Day"));
                } else {
                    headerNames.set(0, bundle.getString("Date"));
                }
                break;
            case 3:
                // month
                if (ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                    headerNames.set(0, bundle.getString("Month"));
                } else {
                    headerNames.set(0, bundle.getString("Year_Month"));
                }
                break;
            default:
                // year
                headerNames.set(0, bundle.getString("Year"));
                break;
        }

        // The full header list is derived from the labelled copy and the request's duration type,
        // then completed with the company defaults for this report id.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(headerNames, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "grid-date-list-company");
        JSONObject columnVisibility;

        // Any failure to load stored visibility, including the deliberate throw on a length
        // mismatch, falls back to the default visibility for the current header count.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "grid-date-list-company");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            // percentage columns are hidden by default
            for (int i = 0; i < headers.size(); i++) {
                // This hiding runs only on the fallback path; stored settings keep whatever the
                // user saved for the percentage columns.
                if (headers.get(i).contains("%")) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        // Call tables are refreshed unless the login type equals "vcr", compared without regard to
        // case.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, bundle);
        }

        // Totals are fetched before the rows so that the counts and grand totals can be returned
        // even when no rows are requested.
        CountsOfReports counts = timeIntervalCompanyCallRepository.getTotal(request, flag);


        // The reported record count is derived from the raw row count and the request's top value,
        // and is used for both filtered and total.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // The cells follow the header order: label, calls, legs, answered, answered %, unanswered,
        // unanswered %, faults, fault %, busy, busy %, duration, cost. Ratios are scaled by 100,
        // so 0.4567 becomes 45.67 before formatting. A null answered or unanswered ratio shows
        // "0", a null fault or busy ratio "0%", and the call count is "0" when internal calls are
        // shown.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), request.isShowInternalCalls() ? "0" : counts.getCallCount().toString(),
                counts.getLegCount().toString(),
                counts.getAnsweredCallCount().toString(),
                Objects.nonNull(counts.getAnsweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint()).concat("%") : "0",
                counts.getUnansweredCallCount().toString(),
                Objects.nonNull(counts.getUnansweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint()).concat("%") : "0",
                Objects.nonNull(counts.getFaultCounts()) ? counts.getFaultCounts().toString() : "0",
                Objects.nonNull(counts.getFaultRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint()).concat("%") : "0".concat("%"),
                Objects.nonNull(counts.getBusyCount()) ? counts.getBusyCount().toString() : "0",
                Objects.nonNull(counts.getBusyRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint()).concat("%") : "0".concat("%"),
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(counts.getCost().toString(), request.getDigitsAfterFloatPoint())));

        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        // A zero length returns the counts and totals without querying the rows.
        if (request.getLength() == 0)
            return result;

        List<TimeIntervalCallEntity> timeCompanyCallEntities = timeIntervalCompanyCallRepository.getCompanyCallList(request, flag);

        Map<String, Object> action = new HashMap<>();
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        // The sort keyword and column index apply only to detail rows within each period, not to
        // the summary rows.
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();
        ArrayList<String> others = new ArrayList<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
        // Dates are parsed as yyyy-MM-dd by sdf2 and re-formatted as dd-MM-yyyy by sdf, so after
        // splitting on "-" index 0 is the day and index 1 the month.
        Format sdf = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        // p holds the previous row's period, with the empty string meaning no row has been seen
        // yet; count tells when the last row is reached.
        String p = "";
        int count = 0;
        for (TimeIntervalCallEntity timeIntervalCallEntity : timeCompanyCallEntities) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            Map<String, Object> dateType = new HashMap<>();
            Map<String, Object> date = new HashMap<>();
            // Only the first row of a period builds the summary cells and drill-down values; every
            // row, first or not, adds a detail row below.
            if (!visited(timeIntervalCallEntity.getPeriod(), periods)) {
                String parentPeriod = timeIntervalCallEntity.getParentPeriod();

                switch (flag) {
                    case 1:
                        // For hourly data the parent period is a date and a time separated by a
                        // space.
                        String[] dateTime = parentPeriod.split(" ");
                        String parentTime = dateTime[0].concat("");    // "2021-03-12";
                        parentTime = sdf.format(sdf2.parse(parentTime));
                        String childTime = dateTime[1].concat("");  // "14:00:00";
                        // Both hour labels come from LocalTime, so 23:00 plus one hour wraps to
                        // 00:00.
                        String childTimeToString = LocalTime.of(Integer.parseInt(childTime.split(":")[0]), Integer.parseInt(childTime.split(":")[1])).format(formatter);  // 14:00
                        String childTimePlusOneHourToString = LocalTime.of(Integer.parseInt(childTime.split(":")[0]), Integer.parseInt(childTime.split(":")[1])).plusHours(1).format(formatter);   // 15:00
                        // A range crossing years shows the hour followed by the full dd-MM-yyyy
                        // date.
                        if (!ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                            entity.add(childTime.split(":")[0] + ", " + parentTime);
                        } else if (!ReportHelper.getMonth(startDate).equals(ReportHelper.getMonth(endDate))) {
                            if (user.getLocale().equalsIgnoreCase("tr")) {
                                entity.add(parentTime.split("-")[0] + "." + parentTime.split("-")[1] + " " + childTime.split(":")[0] + ":00-" +
                                        (Integer.parseInt(childTime.split(":")[0]) + 1 < 10 ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                            } else {
                                entity.add(parentTime.split("-")[1] + "/" + parentTime.split("-")[0] + " " + childTime.split(":")[0] + ":00-" +
                                        (Integer.parseInt(childTime.split(":")[0]) + 1 < 10 ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                            }
                        } else if (!ReportHelper.getDay(startDate).equals(ReportHelper.getDay(endDate))) {
                            if (user.getLocale().equalsIgnoreCase("tr")) {
                                entity.add(parentTime.split("-")[0] + " " + bundle.getString(dateTimeUtility.getMonthFromIndex(Integer.parseInt(parentTime.split("-")[1]))) + " " + childTimeToString + "-" + childTimePlusOneHourToString);
                            } else {
                                entity.add(bundle.getString(dateTimeUtility.getMonthFromIndex(Integer.parseInt(parentTime.split("-")[1]))) + " " + parentTime.split("-")[0] + " " + childTimeToString + "-" + childTimePlusOneHourToString);
                            }
                        } else {
                            // A single-day range shows only the hour span, padded the same integer
                            // way.
                            entity.add(childTime.split(":")[0] + ":00-" + (Integer.parseInt(childTime.split(":")[0]) + 1 < 10 ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                        }
                        break;
                    case 2:
                        // For daily data the period is a yyyy-MM-dd date, shown re-formatted as
                        // dd-MM-yyyy when the range crosses years.
                        String period = timeIntervalCallEntity.getPeriod().concat("");
                        period = sdf.format(sdf2.parse(period));
                        if (!ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                            // The weekday label is prefixed only when the day difference is
                            // between 1 and 31.
                            if (ReportHelper.getDayDifference(startDate, endDate) < 32 && ReportHelper.getDayDifference(startDate, endDate) > 0) { // week days are shown for periods shorter than a month
                                entity.add(bundle.getString(timeIntervalCallEntity.getWeekDay()) + " " + period);
                            } else {
                                entity.add(period);
                            }
                        } else {
                            if (ReportHelper.getDayDifference(startDate, endDate) < 32 && ReportHelper.getDayDifference(startDate, endDate) > 0) {

                                if (user.getLocale().equalsIgnoreCase("tr")) {
                                    // Within one year the parent period is used as a bundle key
                                    // for the month name, and the day is the third part of the raw
                                    // yyyy-MM-dd period.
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
                        // A daily row drills down to that single day as both start and end.
                        date.put("date_start", timeIntervalCallEntity.getPeriod());
                        date.put("date_end", timeIntervalCallEntity.getPeriod());
                        break;
                    case 3:
                        // For monthly data the period is a month-name bundle key and the parent
                        // period a year, which is appended only when the range crosses years.
                        if (!ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                            entity.add(bundle.getString(timeIntervalCallEntity.getPeriod()) + ", " + timeIntervalCallEntity.getParentPeriod());
                        } else {
                            entity.add(bundle.getString(timeIntervalCallEntity.getPeriod()));
                        }
                        String actionDateString = (timeIntervalCallEntity.getParentPeriod().concat("-").concat(timeIntervalCallEntity.getPeriod())).concat("-01");
                        // The period must be a full English month name, because the built text is
                        // year, month name and "-01" parsed with the English MMMM pattern; any
                        // other text makes LocalDate.parse throw.
                        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MMMM-dd", Locale.ENGLISH);
                        LocalDate actionDate = LocalDate.parse(actionDateString, dateTimeFormatter);
                        YearMonth month = YearMonth.from(actionDate);
                        LocalDate start = month.atDay(1);
                        // atEndOfMonth gives the true last day, including 29 for February in a
                        // leap year.
                        LocalDate end = month.atEndOfMonth();
                        date.put("date_start", start.toString());
                        date.put("date_end", end.toString());
                        break;
                    default:
                        // Yearly data drills down from the first of January to the thirty-first of
                        // December of that year.
                        entity.add(timeIntervalCallEntity.getPeriod());
                        String actionStartDate = timeIntervalCallEntity.getPeriod().concat("-01-01");
                        String actionEndDate = timeIntervalCallEntity.getPeriod().concat("-12-31");
                        date.put("date_start", actionStartDate);
                        date.put("date_end", actionEndDate);
                        break;

                }
                // When internal calls are shown the call count cell is "0" whatever the entity
                // holds.
                if (!request.isShowInternalCalls()) {
                    entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalCallCount()) ? timeIntervalCallEntity.getTotalCallCount() : "0");
                } else {
                    entity.add("0");
                }

                // Any null count becomes "0", and summary ratios use the request's full digit
                // setting.
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalLegCount()) ? timeIntervalCallEntity.getTotalLegCount() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalAnsweredCall()) ? timeIntervalCallEntity.getTotalAnsweredCall() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalAnsweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getTotalAnsweredCallRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint()).concat("%") : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalUnansweredCall()) ? timeIntervalCallEntity.getTotalUnansweredCall() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalUnansweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getTotalUnansweredCallRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint()).concat("%") : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalFaultCount()) ? timeIntervalCallEntity.getTotalFaultCount() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalFaultRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getTotalFaultRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint()).concat("%") : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalBusyCount()) ? timeIntervalCallEntity.getTotalBusyCount() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalBusyRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getTotalBusyRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint()).concat("%") : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(timeIntervalCallEntity.getTotalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalCost()) ? Formatter.formatFloatingPoint(timeIntervalCallEntity.getTotalCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                data.add(entity);
                date.put("value", String.valueOf(9));
                dateType.put("date_type", date);
                dateType.put("time_type", "-1");
                // actionValues grows only with data, so each drill-down entry shares the index of
                // its summary row.
                actionValues.add(dateType);
            }


            // Counted for every row, including rows that add no summary, so it reaches the list
            // size on the last row.
            count++;
            // A null entity name shows "-"; the literal "DIGER" becomes the localized Other label
            // with a count, and other names pass through unchanged.
            if (Objects.isNull(timeIntervalCallEntity.getEntityName()))
                detail.add("-");
            else if (timeIntervalCallEntity.getEntityName().equals("DIGER"))
                detail.add(bundle.getString("Other") + " (" + (timeIntervalCallEntity.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            else
                detail.add(timeIntervalCallEntity.getEntityName());
            if (!request.isShowInternalCalls()) {
                detail.add(Objects.nonNull(timeIntervalCallEntity.getCallCount()) ? timeIntervalCallEntity.getCallCount() : "0");
            } else {
                detail.add("0");
            }
            detail.add(Objects.nonNull(timeIntervalCallEntity.getLegCount()) ? timeIntervalCallEntity.getLegCount() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getAnsweredCall()) ? timeIntervalCallEntity.getAnsweredCall() : "0");
            // Detail ratios use two fewer decimals than the summary, never below zero: digits 4
            // gives 2 and digits 2 gives 0.
            detail.add(Objects.nonNull(timeIntervalCallEntity.getAnsweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getAnsweredCallRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint() <= 2 ? 0 : request.getDigitsAfterFloatPoint() - 2).concat("%") : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getUnansweredCall()) ? timeIntervalCallEntity.getUnansweredCall() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getUnansweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getUnansweredCallRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint() <= 2 ? 0 : request.getDigitsAfterFloatPoint() - 2).concat("%") : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getFaultCounts()) ? timeIntervalCallEntity.getFaultCounts() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getFaultRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getFaultRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint() <= 2 ? 0 : request.getDigitsAfterFloatPoint() - 2).concat("%") : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getBusyCount()) ? timeIntervalCallEntity.getBusyCount() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getBusyRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getBusyRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint() <= 2 ? 0 : request.getDigitsAfterFloatPoint() - 2).concat("%") : "0");
            // Duration is formatted by the same routine as in the summary, so detail and summary
            // durations share one form for a given duration type.
            detail.add(Objects.nonNull(timeIntervalCallEntity.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(timeIntervalCallEntity.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getCost()) ? Formatter.formatFloatingPoint(timeIntervalCallEntity.getCost().toString(), request.getDigitsAfterFloatPoint()) : "0");

            // A change of period closes the previous group: it is sorted, its Other row is
            // appended last, and it is pushed to rowDetail.
            if (!p.equals("") && !timeIntervalCallEntity.getPeriod().equals(p)) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // The Other row is recognised by rebuilding the same label text, and is kept apart so
            // sorting cannot move it; a second such row in one group would replace the first.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (timeIntervalCallEntity.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")"))
                others = new ArrayList<>(detail);
            else
                detailList.add(detail);
            p = timeIntervalCallEntity.getPeriod();

            // The last row closes the final group; with no rows the loop never runs and rowDetail
            // stays empty.
            if (timeCompanyCallEntities.size() == count) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Column 1 is the call count, hidden when internal calls are shown or call counts are
        // hidden by the filter.
        if (request.isShowInternalCalls())
            columnVisibility.put("1", false);
        // Column 12 is the cost, shown only for direction 1 without internal calls.
        if (request.getDirection() != 1 || request.isShowInternalCalls())
            columnVisibility.put("12", false);
        if (isCallCountHide)
            columnVisibility.put("1", false);

        // JSONObject.get throws for an absent key, so visibility must hold every key from "0" to
        // one less than the header count.
        ArrayList<Boolean> visibility = new ArrayList<>();
        // columns whose header is "-" are always hidden
        for (int i = 0; i < headers.size(); i++) {
            // Stored or default settings are overridden for any column whose header is "-".
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        routeDetail.setAction("redirect");
        routeDetail.setTarget("grid-date-list-company");
        // The drill-down redirects to this same report id, with the ordering column read from the
        // user's report options.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "grid-date-list-company", 0));
        // Hourly results carry no drill-down values or actions, matching that no date range is
        // built for hourly rows.
        routeDetail.setValues(flag.equals(1) ? new ArrayList<>() : actionValues);
        actions.add(routeDetail);

        result.setReportTitle(bundle.getString("Time_Interval_Company_call"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(flag.equals(1) ? new ArrayList<>() : actions);
        result.setDraw(0);
        result.setReportId("grid-date-list-company");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);
        // Detail groups are attached when row is null or any non-zero value, and left out when it
        // is exactly 0.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()))
            result.setRowDetail(new ArrayList<>(rowDetail));
        // The start text ends with " | " so that start and end read as one range when shown
        // together.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Sorts the list in place and returns the same list; the index must match the detail cell
     * order, where 1, 2, 3, 5, 7 and 9 hold counts, 4, 6, 8 and 10 percentages, 11 duration and 12
     * cost.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index, String order) {
        Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            Integer tmp;
            Double tmpD;


            switch (index) {
                // Count cells hold integer text, or "0" for a null value, so Integer.parseInt can
                // read them.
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
                    // Percentage cells carry a trailing "%", so they go through compareNumericText
                    // instead of a plain parse.
                    return compareNumericText(o1.get(4), o2.get(4));
                case 5:
                    tmp = Integer.parseInt(o1.get(5));
                    return tmp.compareTo(Integer.parseInt(o2.get(5)));
                case 6:
                    return compareNumericText(o1.get(6), o2.get(6));
                case 7:
                    tmp = Integer.parseInt(o1.get(7));
                    return tmp.compareTo(Integer.parseInt(o2.get(7)));
                case 8:
                    return compareNumericText(o1.get(8), o2.get(8));
                case 9:
                    tmp = Integer.parseInt(o1.get(9));
                    return tmp.compareTo(Integer.parseInt(o2.get(9)));
                case 10:
                    return compareNumericText(o1.get(10), o2.get(10));
                case 11:
                    // Durations in "hh:mm:ss" compare by their seconds (a "0" cell as 0).
                    return o1.get(11).contains(":") || o2.get(11).contains(":")
                            ? Long.compare(Objects.requireNonNullElse(ReportHelper.hhMmSsDurationToSeconds(o1.get(11)), 0L), Objects.requireNonNullElse(ReportHelper.hhMmSsDurationToSeconds(o2.get(11)), 0L))
                            : compareNumericText(o1.get(11), o2.get(11));
                // Cost cells are formatted decimal text, compared as doubles.
                case 12:
                    tmpD = Double.parseDouble(o1.get(12));
                    return tmpD.compareTo(Double.parseDouble(o2.get(12)));
                // Any other index, including 0, compares the entity names as text.
                default:
                    return o1.get(0).compareTo(o2.get(0));
            }
        };

        // Only "asc", in any case, sorts ascending; every other keyword reverses the comparator
        // and sorts descending.
        detailList.sort(order.equalsIgnoreCase("asc") ? comparator : Collections.reverseOrder(comparator));
        return detailList;
    }

    /**
     * Compares two cell texts by their numeric value, ignoring a trailing "%". Text that is not
     * numeric is compared as text.
     */
    private int compareNumericText(String a, String b) {
        // Numeric comparison orders "9.5%" before "10%", whereas plain text comparison would put
        // "10%" first.
        try {
            return Double.compare(Double.parseDouble(a.replace("%", "")), Double.parseDouble(b.replace("%", "")));
        } catch (NumberFormatException e) {
            // If either cell is not numeric, such as "-", both are compared as plain text instead.
            return a.compareTo(b);
        }
    }

    /**
     * Returns whether the period was seen before and records it when new, so only the first call
     * for a period returns false; the scan is linear in the number of periods seen.
     */
    private Boolean visited(String period, ArrayList<String> periods) {
        boolean b = false;
        // An empty list takes the period at once; the loop below would reach the same result.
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
        if (!b) {
            periods.add(period);
        }

        return b;
    }

    /**
     * This function is utilized to create column formatting for excel operation.
     * The function will provide us detailed information about the date type of the column.
     * I.e String, Date etc.
     *
     * @return
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Maps a column index to an export cell format; column 0, the period label, has no entry.
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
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
        // Duration type 2 exports as a float, 3 as seconds shown in hh:mm:ss, and any other value
        // or null as an integer.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2))
                excelFormat.put(11, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                excelFormat.put(11, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
        } else
            excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
        // Cost, column 12, is exported as a float in every case.
        excelFormat.put(12, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }

    /**
     * TimeIntervalCompanyCall Service Injected repository fields.
     *
     * @param timeIntervalCompanyCallRepository
     * @param timeDistributionUtilityRepository
     * @param updateCallTablesService
     */
    public TimeIntervalCompanyCallService(final ITimeIntervalCompanyCallRepository timeIntervalCompanyCallRepository,
                                          final ITimeDistributionUtilityRepository timeDistributionUtilityRepository,
                                          final IUpdateCallTablesService updateCallTablesService,
                                          final IReportOptionsService reportOptionsService,
                                          final HeaderUtility headerUtility,
                                          final IPropertiesService propertiesService) {
        // Each collaborator is stored as given, and the fields are read only by the report
        // methods.
        this.timeIntervalCompanyCallRepository = timeIntervalCompanyCallRepository;
        this.timeDistributionUtilityRepository = timeDistributionUtilityRepository;
        this.updateCallTablesService = updateCallTablesService;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.propertiesService = propertiesService;
    }
}
