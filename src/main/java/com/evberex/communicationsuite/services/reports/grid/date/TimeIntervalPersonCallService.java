/*
 * Builds a localized call-statistics grid in which each main row is one time period and each
 * period carries a sorted list of per-person detail rows. getPersonCallList clamps the requested
 * range to the years that hold records and picks a period granularity flag. The flag chooses the
 * first header, the label format of each period and whether drill-down actions are offered. The
 * method then reads stored column visibility, totals and the row list from the repositories. It
 * groups consecutive rows of one period into a main row plus a detail list, using visited,
 * orderAndSortDetails and compareNumeric. getExcelColumnFormat maps the same column indexes to
 * export cell formats.
 */
package com.evberex.communicationsuite.services.reports.grid.date;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.date.TimeIntervalCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.ITimeDistributionUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalPersonCallRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.ITimeIntervalPersonCallService;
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
public class TimeIntervalPersonCallService implements ITimeIntervalPersonCallService {

    /**
     * Collaborators are set once by the constructor and hold no per-request state, so each call of
     * getPersonCallList works on its own local lists.
     */
    private ITimeIntervalPersonCallRepository timeIntervalPersonCallRepository;
    private ITimeDistributionUtilityRepository timeDistributionUtilityRepository;
    private IUpdateCallTablesService updateCallTablesService;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private IPropertiesService propertiesService;

    /**
     * Property key whose values are joined into the comma-separated busy cause list that is stored
     * on the request.
     */
    private static final String PKEY = "BusyCauseCodes";

    @Override
    public ReportResponse getPersonCallList(CallListReportRequest request, User user) throws ParseException {

        ReportResponse result = new ReportResponse(); //object to be returned at the end of the method
        ArrayList<String> periods = new ArrayList<>(); //periods already added to the grid

        // Busy cause codes
        String startDate = request.getDateStart();
        String endDate = request.getDateEnd();

        // The values are joined with commas. An empty or null result is replaced by "-1" so that
        // the request never carries an empty busy list.
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));
        if(StringUtils.isEmpty(busyArray))
            busyArray="-1";

        // This is stored on the request before the request is passed to the repository calls
        // below.
        request.setBusyArrayStr(busyArray);

        // getting the oldest and newest record dates
        String oldestDate = timeDistributionUtilityRepository.getOldestRecordDate(request);
        // The oldest and newest record dates bound the range. Only their years are compared with
        // the requested dates.
        String newestDate = timeDistributionUtilityRepository.getNewestRecordDate(request);

        // The end date is clamped only when its year is later than the newest record's year. An
        // end date later within the newest record's own year is kept as given.
        if (ReportHelper.getYear(endDate) > ReportHelper.getYear(newestDate)) {
            request.setDateEnd(newestDate);
            endDate = newestDate;
        }

        // The start date is clamped the same way, only when its year is earlier than the oldest
        // record's year. It must happen before getFlag so that the flag reflects the clamped
        // range.
        if (ReportHelper.getYear(startDate) < ReportHelper.getYear(oldestDate)) {
            request.setDateStart(oldestDate);
            startDate = oldestDate;
        }

        //Flag => 1:Hour/Day_Hour, 2:Date/Month_Day, 3:Month/Year_Month, 4:Year
        Integer flag = ReportHelper.getFlag(startDate, endDate);

        // Every label below is looked up by key in this bundle, including keys taken from row data
        // such as month names and weekdays. A missing key makes getString throw a
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // localized name of the first header depends on the period granularity
        ArrayList<String> headerNames = new ArrayList<>(Constants.Headers.GRID_DATE_PERSON_HEADER_NAMES);
        // The header key depends on the flag and on whether start and end share year, month or
        // day. The loop repeats these comparisons, so the header matches the period labels.
        switch (flag){
            case 1:
                // With flag 1 and the same year, month and day, the grid shows hours of one day,
                // so the header is "Hour". Any other flag-1 range gets "Day_Hour".
                if (ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate)) && ReportHelper.getMonth(startDate).equals(ReportHelper.getMonth(endDate)) && ReportHelper.getDay(startDate).equals(ReportHelper.getDay(endDate))) {
                    // This writes the localized first header into this request's copy of the
                    // header list. It must happen before prepareHeaderNames reads that list.
                    headerNames.set(0, bundle.getString("Hour"));
                }
                /* Extract hour part of the datetime string if start and end point are same => Ayni yil, ay, gun */
                else {
                    headerNames.set(0, bundle.getString("Day_Hour"));
                }
                break;
            case 2:
                // Flag 2 across different years uses "Date", matching the full dd-MM-yyyy labels
                // built in the loop. Within one year it uses "Month_Day".
                if(!(ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate)))) {
                    headerNames.set(0, bundle.getString("Date"));
                }
                /* Extract day part of the datetime string if start and end point are same => Ayni yil, ay */
                else{
                    headerNames.set(0, bundle.getString("Month_Day"));
                }
                break;
            case 3:
                // Flag 3 within one year shows bare month names. Across years the label also
                // carries the year, hence "Year_Month".
                if(ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                    headerNames.set(0, bundle.getString("Month"));
                }
                /* Extract Month part of the datetime string if start and end point are same => Ayni yil */
                else{
                    headerNames.set(0, bundle.getString("Year_Month"));
                }
                break;

            case 4:
            // Flag 4 and any unexpected flag value fall through to the yearly header.
            default:
                headerNames.set(0,bundle.getString("Year"));
                break;
        }

        // prepareHeaderNames receives the duration type. closeHeaderWithCompanyDefault is keyed by
        // the report id "grid-date-list-person", the same id used for stored visibility and
        // routing.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(headerNames, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "grid-date-list-person");

        JSONObject columnVisibility;

        // A stored visibility whose size differs from the header count is rejected by throwing.
        // Any failure from getColumnVisibility is handled the same way, so a stale layout never
        // maps onto the wrong columns.
        try{
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(),"grid-date-list-person");
            if(columnVisibility.length() != headers.size()){
                throw new Exception();
            }
        }
        catch (Exception e){
            // The fallback starts from the default visibility for this header count. It then hides
            // every column whose header contains "%", so the ratio columns start hidden.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for(int i = 0; i < headers.size(); i++){
                if(headers.get(i).contains("%"))
                    columnVisibility.put(String.valueOf(i), false);
            }
        }

        //run the daily call table update unless the login type is vcr
        if(Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            // headers and columnVisibility must already be built here because they are passed into
            // the daily call table update.
            updateCallTablesService.runCallTableUpdateDaily(true, request, columnVisibility, headers, false, bundle);
        }

        // getTotal returns the overall counts for the whole range. Its row count feeds paging and
        // its sums feed the grand total row.
        CountsOfReports counts = this.timeIntervalPersonCallRepository.getTotal(request, flag);

        // The reported size is derived from the row count and the top parameter.
        // setLengthWithTopParameter then changes the request's length, which is read by the early
        // return and the list query below.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        ReportHelper.setLengthWithTopParameter(request);

        // Cells follow header order: label, calls, answered, ratio, unanswered, ratio, fault,
        // ratio, busy, ratio, duration, cost. Ratios are fractions, so 0.256 becomes 25.6 before
        // formatting and gets a "%" suffix. A missing answered or unanswered ratio shows "0",
        // while a missing fault or busy ratio shows "0%".
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
            bundle.getString("Overall_total"),
            counts.getCallCount().toString(),
            counts.getAnsweredCallCount().toString(),
            Objects.nonNull(counts.getAnsweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0",
            counts.getUnansweredCallCount().toString(),
            Objects.nonNull(counts.getUnansweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0",
            Objects.nonNull(counts.getFaultCounts()) ? counts.getFaultCounts() : "0",
            Objects.nonNull(counts.getFaultRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0".concat("%"),
            Objects.nonNull(counts.getBusyCount()) ? counts.getBusyCount() : "0",
            Objects.nonNull(counts.getBusyRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0".concat("%"),
            DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
            Formatter.formatFloatingPoint(counts.getCost().toString(), request.getDigitsAfterFloatPoint())
        ));

        // The grand total row is returned only when no top limit is requested.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        // A zero length returns only the totals and record counts, without querying or building
        // any rows.
        if (request.getLength() == 0) return result;

        // Formats hour labels such as "08:00" in the flag-1 branch.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
        DateTimeUtility dateTimeUtility = new DateTimeUtility();

        // Grouping below relies on rows of one period arriving consecutively. A change of period
        // is what closes the previous period's detail list.
        List<TimeIntervalCallEntity> timePersonCallEntities = this.timeIntervalPersonCallRepository.getPersonCallList(request, flag);

        // Holds one date-range map per main row, in the same order as data, and serves as the
        // values of the drill-down action.
        ArrayList<Map<String, String>> actionValues = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();

        // data holds main rows. detailList collects the current period's detail rows. rowDetail
        // receives one sorted detail list per period, in the same order as data.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<Object> rowDetail = new ArrayList<>();

        // The request's sort keyword and column index decide how each period's detail rows are
        // ordered by orderAndSortDetails.
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();
        // Holds the aggregated "other" detail row of the current period. It is kept apart from the
        // sort and appended last.
        ArrayList<String> others = new ArrayList<>();

        // sdf2 parses "yyyy-MM-dd" period strings and sdf re-renders them as "dd-MM-yyyy", so
        // later splits on "-" give day at index 0 and month at index 1.
        Format sdf = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");

        // p remembers the previous row's period to detect where one period's group ends. count
        // detects the last row.
        String p = "";
        int count = 0;
        for (TimeIntervalCallEntity timeIntervalCallEntity: timePersonCallEntities) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            Map<String, String> date;
            date = new HashMap<>();

            // visited records a period the first time it is seen and returns false then, so only
            // the first row of each period creates a main row.
            if(!visited(timeIntervalCallEntity.getPeriod(),periods)) {

                String parentPeriod = timeIntervalCallEntity.getParentPeriod();

                //flag -> 1:Hour, 2:Day, 3:Month, 4:Year
                switch (flag){
                    case 1:
                        // In hourly mode the parent period is a date and a time separated by a
                        // space. The date part is re-rendered as "dd-MM-yyyy" and the time part is
                        // split on ":" for its hour and minute.
                        String[] dateTime = parentPeriod.split(" ");

                        String parentTime = dateTime[0];
                        parentTime = sdf.format(sdf2.parse(parentTime));
                        String childTime = dateTime[1];

                        // LocalTime.plusHours wraps around midnight, so a 23:00 start gives
                        // "23:00-00:00" in the labels that use these two strings.
                        String childTimeToString   = LocalTime.of(Integer.parseInt(childTime.split(":")[0]), Integer.parseInt(childTime.split(":")[1])).format(formatter);
                        String childTimePlusOneHourToString = LocalTime.of(Integer.parseInt(childTime.split(":")[0]), Integer.parseInt(childTime.split(":")[1])).plusHours(1).format(formatter);

                        //Formatting  the period as "hh, dd-mm-yyyy"
                        if (!ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                            // When the range spans years, the label is the hour and the full date,
                            // e.g. "08, dd-MM-yyyy".
                            entity.add(childTime.split(":")[0] + ", " + parentTime);
                        }
                        // Formatting  the period as "dd.mm hh:00-hh:00" (tr) or "mm/dd hh:00-hh:00"
                        else if (!ReportHelper.getMonth(startDate).equals(ReportHelper.getMonth(endDate))) {
                            // When the range spans months, Turkish labels put the day first
                            // ("dd.MM 08:00-09:00") and others the month first ("MM/dd ..."). The
                            // end hour is the integer hour plus one, padded with "0" below 10, so
                            // hour 23 gives "24:00".
                            if(user.getLocale().equalsIgnoreCase("tr")) {
                                entity.add(parentTime.split("-")[0] + "." + parentTime.split("-")[1] + " " + childTime.split(":")[0] + ":00-" + ( (Integer.parseInt(childTime.split(":")[0]) + 1 < 10) ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                            }
                            else {
                                entity.add(parentTime.split("-")[1] + "/" + parentTime.split("-")[0] + " " + childTime.split(":")[0] + ":00-" + ( (Integer.parseInt(childTime.split(":")[0]) + 1 < 10) ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                            }

                        }
                        // Formatting  the time interval as "dd Month hh:mm-hh:mm"
                        else if (!ReportHelper.getDay(startDate).equals(ReportHelper.getDay(endDate))) {
                            // When the range spans days within one month, the month number picks a
                            // month-name key for the bundle. The day comes before the month name
                            // for Turkish and after it otherwise, followed by the hour span.
                            if(user.getLocale().equalsIgnoreCase("tr")) {
                                entity.add(parentTime.split("-")[0] + " "
                                        + bundle.getString(dateTimeUtility.getMonthFromIndex(Integer.parseInt(parentTime.split("-")[1]))) + " "
                                        +  childTimeToString + "-" + childTimePlusOneHourToString);
                            }
                            else {
                                entity.add(bundle.getString(dateTimeUtility.getMonthFromIndex(Integer.parseInt(parentTime.split("-")[1]))) + " "
                                        + parentTime.split("-")[0] + " "
                                        + childTimeToString + "-"
                                        + childTimePlusOneHourToString);
                            }
                        }
                        //Formatting the period as "hh:00-hh:00"
                        else {
                            // Within one day only the hour span is shown, e.g. hour "08" gives
                            // "08:00-09:00".
                            entity.add(childTime.split(":")[0] + ":00-" + ( (Integer.parseInt(childTime.split(":")[0]) + 1 < 10) ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1) + ":00");
                        }
                        // The hourly branch leaves the date map empty. The empty map is still
                        // added to actionValues, but the actions are dropped for flag 1 further
                        // down.
                        break;
                    case 2:
                        //Formatting the period as "Weekday dd-mm-yyyy" or "dd-mm-yyyy"
                        String period = timeIntervalCallEntity.getPeriod();
                        // The daily period is reformatted to "dd-MM-yyyy" only for the cross-year
                        // label. The same-year labels read the original "yyyy-MM-dd" value, whose
                        // index 2 is the day.
                        period = sdf.format(sdf2.parse(period));

                        if (!ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                            // The weekday prefix is added only when the day difference is between
                            // 1 and 31.
                            if(ReportHelper.getDayDifference(startDate, endDate) < 32 && ReportHelper.getDayDifference(startDate, endDate) > 0) {
                                entity.add(bundle.getString(timeIntervalCallEntity.getWeekDay()) + " " + period);
                            }
                            else {
                                entity.add(period);
                            }
                        }else{
                            //Formatting  the period as "dd Month"
                            if(ReportHelper.getDayDifference(startDate, endDate) < 32 && ReportHelper.getDayDifference(startDate, endDate) > 0) {
                                if(user.getLocale().equalsIgnoreCase("tr")) {
                                    // Within one year the parent period is used as the bundle key
                                    // for the month name. Turkish puts the day first and others
                                    // put the month first.
                                    entity.add(timeIntervalCallEntity.getPeriod().split("-")[2] + " " + bundle.getString(timeIntervalCallEntity.getParentPeriod()) + " " + bundle.getString(timeIntervalCallEntity.getWeekDay()));
                                }
                                else {
                                    entity.add(bundle.getString(timeIntervalCallEntity.getParentPeriod()) + ", " + timeIntervalCallEntity.getPeriod().split("-")[2] + " " + bundle.getString(timeIntervalCallEntity.getWeekDay()));
                                }
                            }
                            else {
                                if(user.getLocale().equalsIgnoreCase("tr")) {
                                    entity.add(timeIntervalCallEntity.getPeriod().split("-")[2] + " " + bundle.getString(timeIntervalCallEntity.getParentPeriod()));
                                }
                                else {
                                    entity.add(bundle.getString(timeIntervalCallEntity.getParentPeriod()) + ", " + timeIntervalCallEntity.getPeriod().split("-")[2]);
                                }
                            }

                        }
                        // A daily row drills down to exactly that day as both start and end.
                        date.put("startDate", timeIntervalCallEntity.getPeriod());
                        date.put("endDate", timeIntervalCallEntity.getPeriod());
                        break;
                    case 3:
                        //Formatting the period as "Month Year"
                        if (!ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                            // In monthly mode the period is a month-name bundle key and the parent
                            // period is the year.
                            entity.add(bundle.getString(timeIntervalCallEntity.getPeriod()) + ", " + timeIntervalCallEntity.getParentPeriod());
                        } else {
                            //Formatting  the period as "Month"
                            entity.add(bundle.getString(timeIntervalCallEntity.getPeriod()));
                        }
                        //get first and last day of corresponding action date in order to call next route
                        String actionDateString = timeIntervalCallEntity.getParentPeriod().concat("-").concat(timeIntervalCallEntity.getPeriod()).concat("-01");
                        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MMMM-dd", Locale.ENGLISH);

                        LocalDate actionDate = LocalDate.parse(actionDateString, dateTimeFormatter);

                        // YearMonth yields the true last day, so February ends on day 28 or 29
                        // depending on the year.
                        YearMonth month = YearMonth.from(actionDate);
                        LocalDate start = month.atDay(1);
                        LocalDate end   = month.atEndOfMonth();

                        date.put("startDate", start.toString());
                        date.put("endDate", end.toString());
                        break;
                    //Formatting  the period as "Year"
                    case 4:
                    default:
                        // In yearly mode the period is the year itself and its drill-down range
                        // runs from "-01-01" to "-12-31".
                        entity.add(timeIntervalCallEntity.getPeriod());

                        String actionStartDate = timeIntervalCallEntity.getPeriod().concat("-01-01");
                        String actionEndDate = timeIntervalCallEntity.getPeriod().concat("-12-31");

                        date.put("startDate", actionStartDate);
                        date.put("endDate", actionEndDate);
                        break;
                }

                //Adding the period totals as the main grid row
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalLegCount()) ? timeIntervalCallEntity.getTotalLegCount() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalAnsweredCall()) ? timeIntervalCallEntity.getTotalAnsweredCall() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalAnsweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getTotalAnsweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalUnansweredCall()) ? timeIntervalCallEntity.getTotalUnansweredCall() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalUnansweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getTotalUnansweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalFaultCount()) ? timeIntervalCallEntity.getTotalFaultCount() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalFaultRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getTotalFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalBusyCount()) ? timeIntervalCallEntity.getTotalBusyCount() : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalBusyRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getTotalBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(timeIntervalCallEntity.getTotalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalCost()) ? Formatter.formatFloatingPoint(timeIntervalCallEntity.getTotalCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                // data and actionValues grow together, so index i of actionValues is the date
                // range of main row i.
                data.add(entity);
                actionValues.add(date);
            }

            // detail | inner table
            count++;
            // A null name shows "-". The "DIGER" marker becomes the localized "Other" label with a
            // count of the entities not listed: distinct count minus (row − 1), or minus 4 when
            // row is null. For example, 12 distinct with row 5 gives "Other (8)".
            if (Objects.isNull(timeIntervalCallEntity.getEntityName())) {
                detail.add("-");
            } else if(timeIntervalCallEntity.getEntityName().equals("DIGER")) {
                detail.add(bundle.getString("Other") + " (" + (timeIntervalCallEntity.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else {
                detail.add(timeIntervalCallEntity.getEntityName());
            }
            detail.add(Objects.nonNull(timeIntervalCallEntity.getLegCount()) ? timeIntervalCallEntity.getLegCount() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getAnsweredCall()) ? timeIntervalCallEntity.getAnsweredCall() : "0");
            // Detail ratios use two fewer fraction digits than the main rows, never below zero.
            // Four requested digits give 2 here, and 2 or fewer give 0.
            detail.add(Objects.nonNull(timeIntervalCallEntity.getAnsweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getAnsweredCallRatio() * 100), ((request.getDigitsAfterFloatPoint() <= 2) ? 0 : request.getDigitsAfterFloatPoint() - 2)).concat("%") : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getUnansweredCall()) ? timeIntervalCallEntity.getUnansweredCall() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getUnansweredCallRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getUnansweredCallRatio() * 100), ((request.getDigitsAfterFloatPoint() <= 2) ? 0 : request.getDigitsAfterFloatPoint() - 2)).concat("%") : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getFaultCounts()) ? timeIntervalCallEntity.getFaultCounts() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getFaultRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getFaultRatio() * 100), ((request.getDigitsAfterFloatPoint() <= 2) ? 0 : request.getDigitsAfterFloatPoint() - 2)).concat("%") : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getBusyCount()) ? timeIntervalCallEntity.getBusyCount() : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getBusyRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getBusyRatio() * 100), ((request.getDigitsAfterFloatPoint() <= 2) ? 0 : request.getDigitsAfterFloatPoint() - 2)).concat("%") : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(timeIntervalCallEntity.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(timeIntervalCallEntity.getCost()) ? Formatter.formatFloatingPoint(timeIntervalCallEntity.getCost().toString(), request.getDigitsAfterFloatPoint()) : "0");

            // When the period changes, the previous period's list is closed before the current
            // detail is added. It is sorted, its "other" row is appended last, and it is pushed to
            // rowDetail, so the current detail starts a fresh list.
            if(!p.equals("") && !timeIntervalCallEntity.getPeriod().equals(p)) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // The "Other" label is rebuilt with the same formula to recognise the aggregated row.
            // That row replaces any earlier one of this period instead of joining the sorted list.
            if(detail.get(0).equals(bundle.getString("Other") + " (" + (timeIntervalCallEntity.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others = new ArrayList<>();
                others.addAll(detail);
            }else {
                detailList.add(detail);
            }
            p = timeIntervalCallEntity.getPeriod();
            // The last row closes the final group in the same way. An empty result never enters
            // the loop and leaves rowDetail empty.
            if(timePersonCallEntities.size() == count){
                detailList = orderAndSortDetails(detailList, index, order);
                if(!CollectionUtils.isEmpty(others)){
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Column 11, the cost column, is hidden unless direction is 1 and internal calls are not
        // shown. The change is made on columnVisibility before it is turned into the visibility
        // list.
        if(request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("11", false);
        }

        ArrayList<Boolean> visibility = new ArrayList<>();
        // Columns whose header is "-" are always hidden. Every other column reads its flag from
        // columnVisibility under its index as a string key.
        for(int i = 0 ; i < headers.size() ; i++) {
            if(headers.get(i).equals("-")) visibility.add(false);
            else visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
        }

        // action detail configurations
        routeDetail.setAction("redirect");
        routeDetail.setTarget("grid-date-list-person");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "grid-date-list-person", 0));
        // Hourly grids get no drill-down, since their date maps are empty.
        routeDetail.setValues(flag.equals(1) ? new ArrayList<>() : actionValues);
        actions.add(routeDetail);

        result.setReportTitle(bundle.getString("Time_Interval_Person_call"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(flag.equals(1) ? new ArrayList<>() : actions);
        result.setDraw(0);
        result.setReportId("grid-date-list-person");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setVisibility(visibility);
        // Detail rows are attached unless row is exactly 0, so a null row still sends them.
        if((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(rowDetail);
        }
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The " | " suffix lets the client show the localized start and end side by side as one
        // range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    /**
     * Sorts the given list in place and returns it. The column index picks the comparison: 3, 5,
     * 7, 9 and 10 are numeric via compareNumeric, 11 is a double, 1, 2, 4, 6 and 8 are integers,
     * and any other index compares the name text. Only "asc", in any case, sorts ascending; every
     * other keyword reverses the comparator.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index, String order) {
        Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            Integer tmp;
            switch (index) {
                // Columns 3, 5, 7, 9 and 10 are compared by their numeric value, so "9%" sorts before "10%".
                case (3):
                    return compareNumeric(o1.get(3), o2.get(3));
                case (5):
                    return compareNumeric(o1.get(5), o2.get(5));
                case (7):
                    return compareNumeric(o1.get(7), o2.get(7));
                case (9):
                    return compareNumeric(o1.get(9), o2.get(9));
                case (10):
                    return compareNumeric(o1.get(10), o2.get(10));
                case (11):
                    Double tmpD;
                    tmpD = Double.parseDouble(o1.get(11));
                    return tmpD.compareTo(Double.parseDouble(o2.get(11)));
                case (1):
                    tmp = Integer.parseInt(o1.get(1));
                    return tmp.compareTo(Integer.parseInt(o2.get(1)));
                case (2):
                    tmp = Integer.parseInt(o1.get(2));
                    return tmp.compareTo(Integer.parseInt(o2.get(2)));
                case (4):
                    tmp = Integer.parseInt(o1.get(4));
                    return tmp.compareTo(Integer.parseInt(o2.get(4)));
                case (6):
                    tmp = Integer.parseInt(o1.get(6));
                    return tmp.compareTo(Integer.parseInt(o2.get(6)));
                case (8):
                    tmp = Integer.parseInt(o1.get(8));
                    return tmp.compareTo(Integer.parseInt(o2.get(8)));
                default:
                    return o1.get(0).compareTo(o2.get(0));
            }
        };

        detailList.sort(order.equalsIgnoreCase("asc")?(comparator):Collections.reverseOrder(comparator));
        return detailList;
    }

    /**
     * Compares two formatted cell values by number, reading "%" values and colon-separated
     * durations. Values that are not numeric are compared as text.
     */
    private int compareNumeric(String a, String b) {
        // If either value fails to parse, both are compared as plain strings instead.
        try {
            return Double.compare(toSortValue(a), toSortValue(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * Strips "%" and folds colon-separated parts in base 60, so "01:02:03" becomes (1·60+2)·60+3 =
     * 3723 and "12.5%" becomes 12.5.
     */
    private double toSortValue(String s) {
        double value = 0;
        for (String part : s.replace("%", "").trim().split(":")) {
            value = value * 60 + Double.parseDouble(part);
        }
        return value;
    }

    /**
     * Returns true if the period was already recorded. Otherwise it records the period and returns
     * false, so the caller's list grows as a side effect. An empty list gives the same outcome as
     * a miss.
     */
    private Boolean visited(String period, ArrayList<String> periods) {
        boolean b = false;
        if(periods.isEmpty()) {
            periods.add(period);
            b = false;
        }
        else {
            for (String p: periods) {
                if(period.equals(p)) {
                    b = true;
                    break;
                }
            }
            if(!b) {
                periods.add(period);
            }
        }
        return b;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(5, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
        // The duration column 10 takes its format from the duration type: 2 gives FLOAT, 3 gives
        // DURATION_SEC_TO_HH_MM_SS, and any other or null type gives INTEGER.
        if(Objects.nonNull(request.getDurationType())){
            if(request.getDurationType().equals(2))
                excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());
            else if(request.getDurationType().equals(3))
                excelFormat.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
        }
        else
            excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());

        // Column 11, the cost column, is exported as a float, matching the double comparison used
        // for sorting it.
        excelFormat.put(11, ExportCellFormatEnums.FLOAT.getValue());
        return  excelFormat;
    }


    /**
     * This is the only constructor, so Spring uses it to inject all six collaborators.
     */
    public TimeIntervalPersonCallService(final ITimeIntervalPersonCallRepository timeIntervalPersonCallRepository, final ITimeDistributionUtilityRepository timeDistributionUtilityRepository, final IUpdateCallTablesService updateCallTablesService, final IReportOptionsService reportOptionsService, final HeaderUtility headerUtility, final IPropertiesService propertiesService) {
        this.timeIntervalPersonCallRepository = timeIntervalPersonCallRepository;
        this.timeDistributionUtilityRepository = timeDistributionUtilityRepository;
        this.updateCallTablesService = updateCallTablesService;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.propertiesService = propertiesService;
    }
}
