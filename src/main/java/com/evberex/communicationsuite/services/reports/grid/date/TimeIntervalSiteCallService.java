/*
 * Builds a time-interval grid report of calls, with one summary row per hour, day, month or year,
 * a group of per-entity detail rows under each summary row, and the export cell format of each
 * column. getSiteCallList clamps the requested range to the years that hold records, picks a
 * granularity flag, localizes the first header, resolves column visibility, refreshes call tables
 * for non-"vcr" logins, then reads totals and rows from the repository. While walking the rows it
 * keeps the previous period in p and the periods seen so far in a list. From these, visited emits
 * one summary row per period, and each change of period closes the current detail group, which
 * orderAndSortDetails sorts while the "Other" row is held back and appended last. Summary rows,
 * their drill-down date ranges and detail groups are appended in step, so that their positions
 * match.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalSiteCallRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.ITimeIntervalSiteCallService;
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

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * All instance fields are injected through the Lombok all-args constructor; PKEY is static, so it
 * is not a constructor parameter.
 */
@Service
@AllArgsConstructor
public class TimeIntervalSiteCallService implements ITimeIntervalSiteCallService {

    private ITimeIntervalSiteCallRepository timeIntervalSiteCallRepository;
    private ITimeDistributionUtilityRepository timeDistributionUtilityRepository;
    private IUpdateCallTablesService updateCallTablesService;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private IPropertiesService propertiesService;
    /**
     * Property key whose values are joined into the busy cause code list sent with the request to
     * the repositories.
     */
    private final static String PKEY = "BusyCauseCodes";


    @Override
    public ReportResponse getSiteCallList(CallListReportRequest request, User user) throws ParseException {
        ReportResponse result = new ReportResponse();
        ArrayList<String> periods = new ArrayList<>();
        ReportHelper.setLengthWithTopParameter(request);
        String startDate = request.getDateStart();
        String endDate = request.getDateEnd();

        // Property values are joined with commas, so values a and b become "a,b". An empty result
        // is replaced by "-1", so the request never carries an empty busy list.
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));
        if (StringUtils.isEmpty(busyArray)){
            busyArray = "-1";
        }
        request.setBusyArrayStr(busyArray);

        // Both bounds are read after busyArrayStr is set, because the same request object is
        // passed to the repository.
        String oldestDate = timeDistributionUtilityRepository.getOldestRecordDate(request);
        String newestDate = timeDistributionUtilityRepository.getNewestRecordDate(request);

        // Only years are compared. An end date in the same year as the newest record is kept even
        // if it lies beyond that record, while an end year past the newest record's year is
        // replaced by the newest date itself. The start date is clamped the same way against the
        // oldest record.
        if(ReportHelper.getYear(endDate) > ReportHelper.getYear(newestDate)) {
            request.setDateEnd(newestDate);
            endDate = newestDate;
        }
        if(ReportHelper.getYear(startDate) < ReportHelper.getYear(oldestDate)) {
            request.setDateStart(oldestDate);
            startDate = oldestDate;
        }
        // The flag selects the granularity used everywhere below. 1 formats hours, 2 days, 3
        // months, and any other value years, as the row-labelling switch shows.
        Integer flag  = ReportHelper.getFlag(startDate, endDate);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Read from the request's where clause; when true, column 1 (call count) is hidden further
        // down.
        Boolean isCallCountHide = FilterSelector.createWhereClause(request).getHideCallCount();
        // The header list is copied so that replacing column 0 with the localized period label
        // does not change the shared constant.
        ArrayList<String> headerNames = new ArrayList<>(Constants.Headers.GRID_DATE_HEADER_NAMES);
        switch (flag) {
            case 1 : {
                // Within the hourly flag, a range inside one calendar day needs only the hour,
                // while a range spanning days needs day and hour. The daily and monthly cases
                // below drop the year only when both ends share it.
                if(ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate)) &&
                        ReportHelper.getMonth(startDate).equals(ReportHelper.getMonth(endDate)) &&
                        ReportHelper.getDay(startDate).equals(ReportHelper.getDay(endDate))) {
                    headerNames.set(0, bundle.getString("Hour"));
                } else {
                    headerNames.set(0, bundle.getString("Day_Hour"));
                }
                break;
            }
            case 2: {
                if(ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                    headerNames.set(0, bundle.getString("Month_Day"));
                } else {
                    headerNames.set(0, bundle.getString("Date"));
                }
                break;
            }
            case 3: {
                if(ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                    headerNames.set(0, bundle.getString("Month"));
                } else {
                    headerNames.set(0, bundle.getString("Year_Month"));
                }
                break;
            }
            default: {
                headerNames.set(0, bundle.getString("Year"));
                break;
            }
        }

        // Headers are localized and adjusted for the duration type, then completed with the
        // company default for this report id.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(headerNames, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "grid-date-list-site");
        JSONObject columnVisibility;
        // Stored per-user visibility is used only if it has exactly one entry per header. A
        // mismatch (for example 12 stored entries for 13 headers) throws on purpose, so the catch
        // block rebuilds defaults, and any failure to load lands there too.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "grid-date-list-site");
            if(columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            // In the default layout every header containing "%" (the ratio columns) starts hidden.
            for (int i = 0; i < headers.size(); i++) {
                if(headers.get(i).contains("%")) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        // Boolean.FALSE.equals is true when the login type is not "vcr" (case-insensitive), so
        // only those logins run the daily call-table update before counting.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, bundle);
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
        DateTimeUtility dateTimeUtility = new DateTimeUtility();
        // Totals are computed for the same flag as the rows. The reported size is derived from the
        // raw count and the top limit.
        CountsOfReports counts = timeIntervalSiteCallRepository.getTotal(request,flag);
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // Cells follow the grid column order: label, call count, legs, answered, answered %,
        // unanswered, unanswered %, faults, fault %, busy, busy %, duration, cost. Ratios are
        // fractions scaled by 100, so 0.255 becomes "25.5" before rounding and then gets "%". A
        // null answered or unanswered ratio shows "0", a null fault or busy ratio shows "0%". The
        // call count is "0" whenever internal calls are shown.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                request.isShowInternalCalls() ? "0" : counts.getCallCount().toString(),
                counts.getLegCount().toString(),
                counts.getAnsweredCallCount().toString(),
                Objects.nonNull(counts.getAnsweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio()*100),request.getDigitsAfterFloatPoint()).concat("%") : "0",
                counts.getUnansweredCallCount().toString(),
                Objects.nonNull(counts.getUnansweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio()*100),request.getDigitsAfterFloatPoint()).concat("%") : "0"  ,
                Objects.nonNull(counts.getFaultCounts()) ? counts.getFaultCounts() : "0"  ,
                Objects.nonNull(counts.getFaultRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio()*100),request.getDigitsAfterFloatPoint()).concat("%") : "0".concat("%"),
                Objects.nonNull(counts.getBusyCount()) ? counts.getBusyCount() : "0",
                Objects.nonNull(counts.getBusyRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio()*100),request.getDigitsAfterFloatPoint()).concat("%") : "0".concat("%"),
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(counts.getCost().toString(), request.getDigitsAfterFloatPoint())));
        // Grand totals appear only when no top limit is set.
        result.setGrandTotals(request.getTop()==null?grandTotals:null);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        // A zero page length returns only totals and counts. Headers, data and visibility stay
        // unset in that case.
        if (request.getLength() == 0) {
            return result;
        }

        // Each entity pairs a period with one entity's figures. Summary rows come from the first
        // row of a period, detail rows from every row. The grouping depends on rows of one period
        // arriving next to each other.
        List<TimeIntervalCallEntity> timeSiteCallEntities = timeIntervalSiteCallRepository.getSiteCallList(request, flag);
        Map<String,String> actionValue = new HashMap<>();
        ArrayList<Map<String, String>> actionValues = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<Object> rowDetail = new ArrayList<>();
        // The sort keyword and column index are applied to each detail group, not to the summary
        // rows.
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();
        ArrayList<String> others = new ArrayList<>();
        // Converts repository dates in yyyy-MM-dd form to dd-MM-yyyy for labels.
        Format sdf = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        // p holds the previous row's period so a change of period can be detected. count is
        // compared with the list size to spot the last row.
        String p = "";
        int count = 0;
        for(TimeIntervalCallEntity timeIntervalCallEntity : timeSiteCallEntities){
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            Map<String, String> date = new HashMap<>();
            // Only the first row of a period builds a summary row and its drill-down date map. The
            // hourly case leaves the map empty.
            if(!visited(timeIntervalCallEntity.getPeriod(), periods)) {
                String parentPeriod = timeIntervalCallEntity.getParentPeriod();
                switch(flag) {
                    case 1 :
                    {
                        // The hourly parent period is "date time". The date part is reformatted to
                        // dd-MM-yyyy and the time part is split on ":" for hour and minute.
                        String [] dateTime = parentPeriod.split(" ");
                        String parentTime = dateTime[0];
                        parentTime = sdf.format(sdf2.parse(parentTime));
                        String childTime = dateTime[1];
                        // LocalTime wraps at midnight, so the label for 23:00 ends at 00:00.
                        String childTimeToString = LocalTime.of(Integer.parseInt(childTime.split(":")[0]), Integer.parseInt(childTime.split(":")[1]))
                                .format(formatter);
                        String childTimePlusOneHourToString = LocalTime.of(Integer.parseInt(childTime.split(":")[0]), Integer.parseInt(childTime.split(":")[1]))
                                .plusHours(1).format(formatter);
                        // The hour label grows with the span of the range. Different years give
                        // "HH, dd-MM-yyyy". Different months give day.month (tr) or month/day plus
                        // an hour range. Different days give the day with the localized month
                        // name. A single day gives only "HH:00-HH:00".
                        if(!ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                            entity.add(childTime.split(":")[0] + ", " + parentTime);
                        }else if(!ReportHelper.getMonth(startDate).equals(ReportHelper.getMonth(endDate))) {
                            if (user.getLocale().equalsIgnoreCase("tr")) {
                                // The end hour is built by hand and padded below 10, so hour 09
                                // gives "09:00-10:00" and hour 23 gives "23:00-24:00".
                                entity.add(parentTime.split("-")[0] + "."  +  parentTime.split("-")[1] + " "  + childTime.split(":")[0]+":00-" +
                                   ((Integer.parseInt(childTime.split(":")[0]) + 1) < 10 ? "0" : "")
                                       + (Integer.parseInt(childTime.split(":")[0]) + 1) +":00");
                            }else {
                                entity.add(parentTime.split("-")[1] + "/" + parentTime.split("-")[0] + " " + childTime.split(":")[0]+":00-" +
                                        ((Integer.parseInt(childTime.split(":")[0]) + 1) < 10 ? "0" : "")
                                                + (Integer.parseInt(childTime.split(":")[0]) + 1) +":00");
                            }
                        }else if(!ReportHelper.getDay(startDate).equals(ReportHelper.getDay(endDate))) {
                          if (user.getLocale().equalsIgnoreCase("tr")) {
                              // The month number from the date is turned into a bundle key, and
                              // the day goes before the month name for the tr locale.
                              entity.add(parentTime.split("-")[0]
                                      + " " + bundle.getString(dateTimeUtility.getMonthFromIndex(Integer.parseInt(parentTime.split("-")[1])))
                                      + " " + childTimeToString + "-" + childTimePlusOneHourToString);
                          }else {
                              entity.add(bundle.getString(dateTimeUtility.getMonthFromIndex(Integer.parseInt(parentTime.split("-")[1])))
                                      + " " + parentTime.split("-")[0] + " " + childTimeToString + "-" + childTimePlusOneHourToString);
                          }
                        }else {
                            entity.add(childTime.split(":")[0] + ":00-" +
                                    ((Integer.parseInt(childTime.split(":")[0]) + 1) < 10 ? "0" : "")
                                        + (Integer.parseInt(childTime.split(":")[0]) + 1) +":00");
                        }
                        break;
                    }
                    // The daily period is yyyy-MM-dd, and its parent period is used directly as a
                    // bundle key for the month name. A weekday name is added only when the day
                    // difference lies between 1 and 31.
                    case 2 : {
                        String period = timeIntervalCallEntity.getPeriod();
                        period = sdf.format(sdf2.parse(period));
                        if (!ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                            if (ReportHelper.getDayDifference(startDate, endDate) < 32 && ReportHelper.getDayDifference(startDate, endDate) > 0) {
                                entity.add(bundle.getString(timeIntervalCallEntity.getWeekDay()) +" " + period);
                            } else {
                                entity.add(period);
                            }
                        } else {
                            if (ReportHelper.getDayDifference(startDate, endDate) < 32 && ReportHelper.getDayDifference(startDate, endDate) > 0) {
                                if (user.getLocale().equalsIgnoreCase("tr")) {
                                    entity.add(timeIntervalCallEntity.getPeriod().split("-")[2] + " " + bundle.getString(timeIntervalCallEntity.getParentPeriod()) + " " + bundle.getString(timeIntervalCallEntity.getWeekDay()));
                                } else {
                                    entity.add(bundle.getString(timeIntervalCallEntity.getParentPeriod()) + ", " + timeIntervalCallEntity.getPeriod().split("-")[2] + " " + bundle.getString(timeIntervalCallEntity.getWeekDay()));
                                }
                            } else if (user.getLocale().equalsIgnoreCase("tr")) {
                                entity.add(timeIntervalCallEntity.getPeriod().split("-")[2] + " " + bundle.getString(timeIntervalCallEntity.getParentPeriod()));
                            } else {
                                entity.add(bundle.getString(timeIntervalCallEntity.getParentPeriod()) + ", " + timeIntervalCallEntity.getPeriod().split("-")[2]);
                            }
                        }
                        // Drilling down from a day opens that single day as both start and end.
                        date.put("startDate", timeIntervalCallEntity.getPeriod());
                        date.put("endDate", timeIntervalCallEntity.getPeriod());
                        break;
                    }
                    // The monthly period is a month name used as a bundle key, and the parent
                    // period is the year. The drill-down date is built as year-Month-01 and parsed
                    // with an English full-month pattern, so the period must be an English month
                    // name or parsing throws.
                    case 3 : {
                        if(!ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                            entity.add(bundle.getString(timeIntervalCallEntity.getPeriod()) + ", " + timeIntervalCallEntity.getParentPeriod());
                        }else {
                            entity.add(bundle.getString(timeIntervalCallEntity.getPeriod()));
                        }
                        String actionDateString = timeIntervalCallEntity.getParentPeriod().concat("-").concat(timeIntervalCallEntity.getPeriod()).concat("-01");
                        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MMMM-dd", Locale.ENGLISH);
                        LocalDate actionDate = LocalDate.parse(actionDateString, dateTimeFormatter);
                        // YearMonth supplies the first and last day, so February of a leap year
                        // ends on the 29th.
                        YearMonth month = YearMonth.from(actionDate);
                        LocalDate start = month.atDay(1);
                        LocalDate end   = month.atEndOfMonth();
                        date.put("startDate", start.toString());
                        date.put("endDate", end.toString());
                        break;
                    }
                    // A yearly row drills down to the whole year, from 01-01 to 12-31.
                    default : {
                        entity.add(timeIntervalCallEntity.getPeriod());
                        String actionStartDate = timeIntervalCallEntity.getPeriod().concat("-01-01");
                        String actionEndDate = timeIntervalCallEntity.getPeriod().concat("-12-31");
                        date.put("startDate", actionStartDate);
                        date.put("endDate", actionEndDate);
                        break;
                    }
                }

                // Summary cells follow the grand-total column order. Missing values show "0", and
                // ratios are scaled by 100 with the requested number of decimals.
                if(!request.isShowInternalCalls()) {
                    entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalCallCount()) ? timeIntervalCallEntity.getTotalCallCount() : "0");
                }else {
                    entity.add("0");
                }
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalLegCount()) ? timeIntervalCallEntity.getTotalLegCount() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalAnsweredCall()) ? timeIntervalCallEntity.getTotalAnsweredCall() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalAnsweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getTotalAnsweredCallRatio()*100),request.getDigitsAfterFloatPoint()).concat("%") : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalUnansweredCall()) ? timeIntervalCallEntity.getTotalUnansweredCall() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalUnansweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getTotalUnansweredCallRatio()*100),request.getDigitsAfterFloatPoint()).concat("%") : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalFaultCount()) ? timeIntervalCallEntity.getTotalFaultCount() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalFaultRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getTotalFaultRatio()*100),request.getDigitsAfterFloatPoint()).concat("%") : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalBusyCount()) ? timeIntervalCallEntity.getTotalBusyCount() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalBusyRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getTotalBusyRatio()*100),request.getDigitsAfterFloatPoint()).concat("%") : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(timeIntervalCallEntity.getTotalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalCost()) ? Formatter.formatFloatingPoint(timeIntervalCallEntity.getTotalCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                // data and actionValues grow together, so the action at position i belongs to
                // summary row i.
                data.add(entity);
                actionValues.add(date);
            }
            // Counted for every row, repeated periods included, so the last-row check below
            // compares against the full list size.
            count++;
            if(Objects.isNull(timeIntervalCallEntity.getEntityName())) {
                detail.add("-");
            }else {
                if(timeIntervalCallEntity.getEntityName().equals("DIGER")) {
                    // The "DIGER" row is shown as "Other (n)". n is the distinct entity count
                    // minus (row - 1), or minus 4 when row is null; with 12 distinct entities and
                    // row 5 that gives "Other (8)".
                    detail.add(bundle.getString("Other")+ " (" + (timeIntervalCallEntity.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ?  (request.getRow() - 1) : 4)) + ")");
                } else {
                    detail.add(timeIntervalCallEntity.getEntityName());
                }
            }
            if(!request.isShowInternalCalls()) {
                detail.add(Objects.nonNull(timeIntervalCallEntity.getCallCount()) ? timeIntervalCallEntity.getCallCount() : "0");
            }else {
                detail.add("0");
            }
            detail.add(Objects.nonNull(timeIntervalCallEntity.getLegCount()) ? timeIntervalCallEntity.getLegCount() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getAnsweredCall()) ? timeIntervalCallEntity.getAnsweredCall() : "0");
            // Detail ratios use two decimals fewer than totals, never below zero: a setting of 3
            // gives 1, and 2 or less gives 0.
            detail.add(Objects.nonNull(timeIntervalCallEntity.getAnsweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getAnsweredCallRatio()*100),(request.getDigitsAfterFloatPoint() > 2 ? request.getDigitsAfterFloatPoint() - 2 : 0)).concat("%") : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getUnansweredCall()) ? timeIntervalCallEntity.getUnansweredCall() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getUnansweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getUnansweredCallRatio()*100),(request.getDigitsAfterFloatPoint() > 2 ? request.getDigitsAfterFloatPoint() - 2 : 0)).concat("%") : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getFaultCounts()) ? timeIntervalCallEntity.getFaultCounts() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getFaultRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getFaultRatio()*100),(request.getDigitsAfterFloatPoint() > 2 ? request.getDigitsAfterFloatPoint() - 2 : 0)).concat("%") : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getBusyCount()) ? timeIntervalCallEntity.getBusyCount() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getBusyRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getBusyRatio()*100),(request.getDigitsAfterFloatPoint() > 2 ? request.getDigitsAfterFloatPoint() - 2 : 0)).concat("%") : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(timeIntervalCallEntity.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getCost()) ? Formatter.formatFloatingPoint(timeIntervalCallEntity.getCost().toString(), request.getDigitsAfterFloatPoint()) : "0");

            // a new period starts: close the detail rows collected for the previous one
            if(!p.equals("") && !timeIntervalCallEntity.getPeriod().equals(p)) {
                // Before the new period's row is added, the finished group is sorted, its
                // held-back Other row is appended last, and the group is stored in rowDetail.
                detailList = orderAndSortDetails(detailList, index, order);
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The same label is rebuilt to recognize the Other row. It is kept in others instead
            // of detailList so that sorting never moves it out of the last position.
            if(detail.get(0).equals(bundle.getString("Other")+ " (" + (timeIntervalCallEntity.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ?  (request.getRow() - 1) : 4)) + ")")) {
                others = new ArrayList<>();
                others.addAll(detail);
            }else {
                detailList.add(detail);
            }
            p =   timeIntervalCallEntity.getPeriod();

            // The last row closes the final group. With no rows the loop never runs and rowDetail
            // stays empty.
            if (timeSiteCallEntities.size() == count) {
                detailList = orderAndSortDetails(detailList, index, order);
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Column 1 (call count) is hidden when internal calls are shown or the call count is
        // hidden. Column 12 (cost) is hidden unless direction is 1 and internal calls are not
        // shown.
        if(request.isShowInternalCalls()) {
            columnVisibility.put("1", false);
        }
        if(request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("12", false);
        }
        if(isCallCountHide) {
            columnVisibility.put("1",false);
        }

        // One flag per header: a "-" header is hidden outright, and any other header reads its
        // flag from the JSON key equal to its index.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for(int i = 0; i<headers.size(); i++) {
            if(headers.get(i).equals("-")) {
                visibility.add(false);
            }else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }
        // The single action redirects to this same report with each row's date range. Hourly
        // reports get no actions, since their rows carry no range.
        routeDetail.setAction("redirect");
        routeDetail.setTarget("grid-date-list-site");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "grid-date-list-site", 0));
        routeDetail.setValues(flag.equals(1) ? new ArrayList<>() : actionValues);
        actions.add(routeDetail);
        result.setReportTitle(bundle.getString("Time_Interval_Site_call"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(flag.equals(1)?new ArrayList<>():actions);
        result.setDraw(0);
        result.setReportId("grid-date-list-site");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setVisibility(visibility);
        // Equivalent to "row is null or non-zero": detail groups are attached unless row is 0.
        if((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(rowDetail);
        }
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The start date carries a " | " suffix so it reads as the left half of a range joined
        // with the end date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | " );
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Sorts one detail group in place and returns it. Columns 1, 2, 3, 5, 7 and 9 compare as
     * integers, 4, 6, 8 and 10 as percentages, 11 as a duration, 12 as a decimal, and any other
     * index by the name text. Any keyword other than "asc" reverses the order. Cells must parse in
     * the form built above, or the sort throws.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails (ArrayList<ArrayList<String>> detailList, Integer index, String order) {
        Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            switch (index) {
                case 1 : {
                    Integer tmp = Integer.parseInt(o1.get(1));
                    return tmp.compareTo(Integer.parseInt(o2.get(1)));
                }
                case 2 : {
                    Integer tmp = Integer.parseInt(o1.get(2));
                    return tmp.compareTo(Integer.parseInt(o2.get(2)));
                }
                case 3 : {
                    Integer tmp = Integer.parseInt(o1.get(3));
                    return tmp.compareTo(Integer.parseInt(o2.get(3)));
                }
                case 4 : {
                    return parsePercent(o1.get(4)).compareTo(parsePercent(o2.get(4)));
                }
                case 5 : {
                    Integer tmp = Integer.parseInt(o1.get(5));
                    return tmp.compareTo(Integer.parseInt(o2.get(5)));
                }
                case 6 : {
                    return parsePercent(o1.get(6)).compareTo(parsePercent(o2.get(6)));
                }
                case 7 : {
                    Integer tmp = Integer.parseInt(o1.get(7));
                    return tmp.compareTo(Integer.parseInt(o2.get(7)));
                }
                case 8 : {
                    return parsePercent(o1.get(8)).compareTo(parsePercent(o2.get(8)));
                }
                case 9 : {
                    Integer tmp = Integer.parseInt(o1.get(9));
                    return tmp.compareTo(Integer.parseInt(o2.get(9)));
                }
                case 10 : {
                    return parsePercent(o1.get(10)).compareTo(parsePercent(o2.get(10)));
                }
                case 11 : {
                    // Durations compare by value: seconds or minutes as numbers, "hh:mm:ss" as its seconds (a "0" cell as 0).
                    return o1.get(11).contains(":") || o2.get(11).contains(":")
                            ? Long.compare(Objects.requireNonNullElse(ReportHelper.hhMmSsDurationToSeconds(o1.get(11)), 0L), Objects.requireNonNullElse(ReportHelper.hhMmSsDurationToSeconds(o2.get(11)), 0L))
                            : Double.valueOf(o1.get(11)).compareTo(Double.valueOf(o2.get(11)));
                }
                case 12 : {
                    Double tmpD = Double.parseDouble(o1.get(12));
                    return tmpD.compareTo(Double.parseDouble(o2.get(12)));
                }
                default : {
                    return o1.get(0).compareTo(o2.get(0));
                }
            }
        };
        detailList.sort(!order.equalsIgnoreCase("asc")?Collections.reverseOrder(comparator):comparator);
        return detailList;
    }

    /**
     * Strips "%" before parsing, so "25.5%" gives 25.5 and a plain "0" cell gives 0.
     */
    private Double parsePercent(String value) {
        return Double.parseDouble(value.replace("%", "").trim());
    }

    // Reports whether the period was seen before and records it if not
    private Boolean visited(String period, ArrayList<String> periods) {
        // Linear scan over the list, so each call costs time proportional to the number of periods
        // seen.
        boolean found = false;
        if(periods.isEmpty()) {
            periods.add(period);
            return false;
        } else {
            for(String p : periods) {
                if(period.equals(p)) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                periods.add(period);
            }
            return found;
        }
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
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

        // The duration column follows the duration type: 2 is a float, 3 is seconds shown as
        // hh:mm:ss, and any other value, or null, is an integer.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(11, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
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

}
