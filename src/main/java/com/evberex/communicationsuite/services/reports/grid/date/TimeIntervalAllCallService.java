/*
 * Builds the all-calls time-interval report as a grid whose rows are periods of hours, days,
 * months or years, picked by a granularity flag that getFlag derives from the request's date
 * range. getAllCallList reads the busy cause codes and the stored column visibility, and may
 * refresh the call tables. It then narrows the range to the years that hold records and asks the
 * repository for totals and per-period rows. Each row becomes a localized label followed by count,
 * ratio, duration and cost columns, plus a date range the client can use to redirect into that
 * period, except at hour granularity. getExcelColumnFormat gives the export cell type for each of
 * those metric column indices.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalAllCallRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.ITimeIntervalAllCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import static com.evberex.communicationsuite.models.filters.reports.FilterSelector.createWhereClause;
import static com.evberex.communicationsuite.utilities.DateTimeUtility.setDurationOfReports;
import static com.evberex.communicationsuite.utilities.Formatter.formatFloatingPoint;
import static com.evberex.communicationsuite.utilities.Formatter.formatFloatingPointPercentage;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.delegateSizeOfReports;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.getDay;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.getDayDifference;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.getFlag;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.getMonth;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.getYear;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.setLengthWithTopParameter;
import static java.util.Objects.nonNull;

/**
 * Spring service whose only state is the collaborators set by the constructor; everything else
 * lives in local variables of each call.
 */
@Service
public class TimeIntervalAllCallService implements ITimeIntervalAllCallService {

    private ITimeIntervalAllCallRepository timeIntervalAllCallRepository;
    private IUpdateCallTablesService updateCallTablesService;
    private ITimeDistributionUtilityRepository timeDistributionUtilityRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private IPropertiesService propertiesService;
    /**
     * Property key whose values are joined with commas and handed to the repository queries
     * through setBusyArrayStr as the busy cause codes.
     */
    private static final String PKEY = "BusyCauseCodes";

    /**
     * Assembles the whole grid response in one pass: header naming, visibility, range clamping,
     * totals, rows, then the redirect action. The request is mutated along the way (busy codes,
     * paging, possibly start and end dates), so repository calls see those changes.
     */
    @Override
    public ReportResponse getAllCallList(final CallListReportRequest request, User user) throws ParseException {

        ReportResponse result = new ReportResponse();
        // Every header, period label and month or weekday name below is looked up in this bundle
        // for the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The where clause is only consulted here for its hide-call-count flag, which later hides
        // column 1.
        Boolean isCallCountHide = createWhereClause(request).getHideCallCount();
        String startDate = request.getDateStart();
        String endDate = request.getDateEnd();
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));

        // An empty property falls back to the single code -1, so the request carries a non-empty
        // list.
        if (StringUtils.isEmpty(busyArray))
        {
            busyArray = "-1";
        }

        request.setBusyArrayStr(busyArray);

        // This first flag comes from the requested range and only renames header 0. For example,
        // with flag 1 a range within one day gets "Hour", while two different days get "Day_Hour";
        // flag 2 gets "Month_Day" within one year, else "Date".
        Integer flag = getFlag(startDate,endDate);
        ArrayList<String> headerNames = new ArrayList<>(Constants.Headers.GRID_DATE_HEADER_NAMES);
        switch (flag) {
            case 1:
                if (getYear(startDate).equals(getYear(endDate))) {
                    if (getMonth(startDate).equals(getMonth(endDate))) {
                        if (getDay(startDate).equals(getDay(endDate))) {
                            headerNames.set(0,bundle.getString("Hour"));
                        }else {
                            headerNames.set(0,bundle.getString("Day_Hour"));
                        }
                    }else {
                        headerNames.set(0,bundle.getString("Day_Hour"));
                    }
                }else {
                    headerNames.set(0, bundle.getString("Day_Hour"));
                }
                break;
            case 2:
                if (getYear(startDate).equals(getYear(endDate))) {
                    headerNames.set(0,bundle.getString("Month_Day"));
                }else {
                    headerNames.set(0,bundle.getString("Date"));
                }
                break;
            case 3:
                if (getYear(startDate).equals(getYear(endDate))) {
                    headerNames.set(0,bundle.getString("Month"));
                }else {
                    headerNames.set(0,bundle.getString("Year_Month"));
                }
                break;
            default:
                headerNames.set(0,bundle.getString("Year"));
                break;
        }
        // Headers are localized and adjusted for the duration type first, then closed with the
        // company default for this report id.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(headerNames,bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "grid-date-list-all");
        JSONObject columnVisibility;

        // The catch takes any exception from the lookup as well as the forced one on a size
        // mismatch, so both end in the default visibility.
        try {
            // if the stored visibility doesn't match the headers, fall back to the default visibility with percentage columns hidden.
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "grid-date-list-all");

            if(columnVisibility.length() != headers.size())
                throw new Exception();

        }catch (Exception e){
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());

            // Any header containing "%" starts hidden in the default, e.g. the answered and
            // unanswered ratio columns.
            for(int i = 0; i < headers.size(); i++)
                if(headers.get(i).contains("%")) columnVisibility.put(String.valueOf(i), false);
        }

        // Call tables are refreshed for every login type except "vcr", compared
        // case-insensitively.
        if(Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request,columnVisibility,headers,false,bundle);
        }

        // Runs before the count and list queries; the length checked further down is read from the
        // request after this call.
        setLengthWithTopParameter(request);

      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
      DateTimeUtility dateTimeUtility = new DateTimeUtility();

      // Clamping compares years only: an end date in a later year than the newest record moves to
      // the newest record date, a start date in an earlier year than the oldest record moves to
      // the oldest; dates within those years stay as requested.
      String oldestDate = timeDistributionUtilityRepository.getOldestRecordDate(request);
      String newestDate = timeDistributionUtilityRepository.getNewestRecordDate(request);

      if(getYear(endDate) > getYear(newestDate))
        {
          request.setDateEnd(newestDate);
          endDate=newestDate;
        }

      if(getYear(startDate) < getYear(oldestDate))
      {
        request.setDateStart(oldestDate);
        startDate=oldestDate;
      }

        // The flag is recomputed from the possibly narrowed range; this value, not the one used
        // for header 0, drives the totals query, row labels and actions.
        flag = getFlag(startDate,endDate);
        CountsOfReports counts = timeIntervalAllCallRepository.getTotal(request,flag);
        // The reported total is derived from the row count together with the request's top
        // parameter.
        Long totalCount = delegateSizeOfReports(counts.getRCount(), request.getTop());
      	// Ratios arrive as fractions and are multiplied by 100 before formatting, e.g. 0.25
      	// becomes "25" with the requested decimals plus "%". A null answered or unanswered ratio
      	// shows "0", while a null fault or busy ratio shows "0%".
      	ArrayList<String> grandTotals = new ArrayList<String>(Arrays.asList(
      			bundle.getString("Overall_total"),
      			counts.getCallCount().toString(),
      			counts.getLegCount().toString(),
      			counts.getAnsweredCallCount().toString(),
            Objects.nonNull(counts.getAnsweredCallRatio()) ? formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio() * 100),request.getDigitsAfterFloatPoint()).concat("%") : "0",
      			counts.getUnansweredCallCount().toString(),
            Objects.nonNull(counts.getUnansweredCallRatio()) ? formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio() * 100),request.getDigitsAfterFloatPoint()).concat("%") : "0",
            Objects.nonNull(counts.getFaultCounts()) ? counts.getFaultCounts() : "0",
            Objects.nonNull(counts.getFaultRatio()) ? formatFloatingPointPercentage(Float.toString(counts.getFaultRatio() * 100),request.getDigitsAfterFloatPoint()).concat("%") : "0".concat("%"),
            Objects.nonNull(counts.getBusyCount()) ? counts.getBusyCount() : "0",
            Objects.nonNull(counts.getBusyRatio()) ? formatFloatingPointPercentage(Float.toString(counts.getBusyRatio() * 100),request.getDigitsAfterFloatPoint()).concat("%") : "0".concat("%"),
            setDurationOfReports(Long.valueOf(counts.getDuration().toString()),request.getDurationType(),request.getDigitsAfterFloatPoint()),
            formatFloatingPoint(counts.getCost().toString(), request.getDigitsAfterFloatPoint())));

    // A top-limited report gets no grand totals row.
    result.setGrandTotals(request.getTop() == null ? grandTotals : null);
    result.setRecordsFiltered(totalCount);
    result.setRecordsTotal(totalCount);

    // With a zero length only the counts and totals go back; headers, data, visibility and title
    // stay unset.
    if(request.getLength() == 0) return result;
    List<TimeIntervalCallEntity> timeIntervalCallEntities = timeIntervalAllCallRepository.getCallList(request,flag);
    Map<String,ArrayList<String>> detailGridData = new HashMap<>();
    ArrayList<Map<String, String>> actionValues = new ArrayList<>();
    ActionRouteDetail routeDetail = new ActionRouteDetail();
    ArrayList<ActionRouteDetail> actions = new ArrayList<ActionRouteDetail>();
    ArrayList<ArrayList<String>> data = new ArrayList<>();
    // These two formats turn a yyyy-MM-dd string into dd-MM-yyyy; the labels below then split that
    // result on "-" as day, month, year.
    java.text.Format sdf= new SimpleDateFormat("dd-MM-yyyy");
    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");

      // Each row starts with a period label whose form depends on the granularity of the date range,
      // followed by the count, ratio, duration and cost columns.
      String finalStartDate = startDate;
      String finalEndDate = endDate;
      // Each iteration appends exactly one row to data and one map to actionValues, so the date
      // map at index i belongs to row i.
      for(TimeIntervalCallEntity timeIntervalCallEntity : timeIntervalCallEntities)
        {
          ArrayList<String> entity = new ArrayList<>();
          String parentPeriod = timeIntervalCallEntity.getParentPeriod();
          Map<String, String> date = new HashMap<>();
        switch (flag) {
            case 1:
              // For hourly rows the parent period holds a date and a time separated by a space;
              // the time's first two colon-separated fields are read as hour and minute.
              String[] dateTime = parentPeriod.split(" ");
              String parentTime = dateTime[0];
              try {
                // On a parse failure the stack trace is printed and parentTime keeps its raw form.
                parentTime = sdf.format(sdf2.parse(parentTime));
              } catch (ParseException e) {
                e.printStackTrace();
              }

              String childTime = dateTime[1];
              // Built with LocalTime, so 23:00 plus one hour wraps to 00:00 in the second string.
              String childTimeToString = LocalTime.of(Integer.parseInt(childTime.split(":")[0]), Integer.parseInt(childTime.split(":")[1])).format(formatter);
              String childTimePlusOneHourToString =
                  LocalTime.of(Integer.parseInt(childTime.split(":")[0]), Integer.parseInt(childTime.split(":")[1])).plusHours(1).
                  format(formatter);

              try {
                // The label form depends on which part of the range differs; across years it is
                // the hour then the dd-MM-yyyy date, e.g. "09, " followed by the date.
                if (!getYear(finalStartDate).equals(getYear(finalEndDate))) {
                  entity.add((childTime.split(":")[0]) + ", " + parentTime);
                } else if (!getMonth(finalStartDate).equals(getMonth(finalEndDate))) {
                  // Across months in one year, Turkish shows day.month and others month/day, then
                  // an hour range whose end is integer addition padded below 10: hour 09 gives
                  // "09:00-10:00", hour 23 gives "23:00-24:00".
                  if (user.getLocale().equalsIgnoreCase("tr")) {
                    entity.add(parentTime.split("-")[0] + "." + parentTime.split("-")[1] + " " + (childTime.split(":")[0]) + ":00-" + ((Integer.parseInt(childTime.split(":")[0]) + 1 < 10 ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1)) + ":00");
                  } else {
                    entity.add(parentTime.split("-")[1] + "/" + parentTime.split("-")[0] + " " + (childTime.split(":")[0]) + ":00-" + ((Integer.parseInt(childTime.split(":")[0]) + 1 < 10 ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1)) + ":00");
                  }
                } else if (!getDay(finalStartDate).equals(getDay(finalEndDate))) {
                  // Within one month the month number is mapped to a month-name key via
                  // getMonthFromIndex and localized, then paired with the LocalTime range.
                  if (user.getLocale().equalsIgnoreCase("tr")) {
                    entity.add(
                        parentTime.split("-")[0] + " " + bundle.getString(dateTimeUtility.getMonthFromIndex(Integer.parseInt(parentTime.split("-")[1]))) + " " + childTimeToString + "-" + childTimePlusOneHourToString);
                  } else {
                    entity.add(
                        bundle.getString(dateTimeUtility.getMonthFromIndex(Integer.parseInt(parentTime.split("-")[1]))) + " " + parentTime.split("-")[0] + " " + childTimeToString + "-" + childTimePlusOneHourToString);
                  }
                } else {
                  // A single-day range shows only the hour range, e.g. "14:00-15:00".
                  entity.add((childTime.split(":")[0]) + ":00-" + ((Integer.parseInt(childTime.split(":")[0]) + 1 < 10 ? "0" : "") + (Integer.parseInt(childTime.split(":")[0]) + 1)) + ":00");
                }
              }
              catch (ParseException e) {
                // A ParseException from the year, month or day comparison leaves the switch before
                // a label is added.
                break;
              }
              break;
            case 2:
              // Daily rows carry the period as yyyy-MM-dd; a parse failure breaks out of the
              // switch before a label or date entry is added.
              String period = timeIntervalCallEntity.getPeriod();

              try {
                period = sdf.format(sdf2.parse(period));
              }catch (ParseException e) { break; }

                try {
                    if (!getYear(finalStartDate).equals(getYear(finalEndDate))){
                      try {
                        // A day difference from 1 to 31 inclusive prefixes the localized weekday;
                        // longer ranges across years show only the dd-MM-yyyy date.
                        if (getDayDifference(finalStartDate, finalEndDate) < 32 && getDayDifference(finalStartDate, finalEndDate) > 0 ) {       // If time range is less than a month...
                          entity.add(bundle.getString(timeIntervalCallEntity.getWeekDay()) + " " + period);
                        } else {
                          entity.add(period);
                        }
                      } catch (ParseException e) {
                        break;
                      }
                    } else{
                      try {
                        if (getDayDifference(finalStartDate, finalEndDate) < 32 && getDayDifference(finalStartDate, finalEndDate) > 0 ) {
                          if(user.getLocale().equalsIgnoreCase("tr")) {
                            // Within one year the raw period's third part is the day, while the
                            // parent period and weekday are used as bundle keys; Turkish puts the
                            // day first, others lead with the month and a comma.
                            entity.add(timeIntervalCallEntity.getPeriod().split("-")[2] + " " + bundle.getString(timeIntervalCallEntity.getParentPeriod()) + " " + bundle.getString(timeIntervalCallEntity.getWeekDay()));
                          } else {
                            entity.add(bundle.getString(timeIntervalCallEntity.getParentPeriod()) + ", " + timeIntervalCallEntity.getPeriod().split("-")[2] + " " + bundle.getString(timeIntervalCallEntity.getWeekDay()));
                          }
                        } else {
                          if(user.getLocale().equalsIgnoreCase("tr")) {
                            entity.add(timeIntervalCallEntity.getPeriod().split("-")[2] + " " + bundle.getString(timeIntervalCallEntity.getParentPeriod()));
                          } else {
                            entity.add(bundle.getString(timeIntervalCallEntity.getParentPeriod()) + ", " + timeIntervalCallEntity.getPeriod().split("-")[2]);
                          }
                        }
                      } catch (ParseException e) {
                        e.printStackTrace();
                      }
                    }
                } catch (ParseException e) {
                    break;
                }

          // Date values which is created for actions' processes
          date.put("startDate", timeIntervalCallEntity.getPeriod());
          // Start and end are the same raw period, so a redirect from a daily row covers just that
          // day.
          date.put("endDate", timeIntervalCallEntity.getPeriod());
              break;
            case 3:
                try {
                    // Monthly rows use the period as a month key; the parent period, the year, is
                    // appended only when the range spans years.
                    if(!getYear(finalStartDate).equals(getYear(finalEndDate)))
                        entity.add(bundle.getString(timeIntervalCallEntity.getPeriod()) + ", " + timeIntervalCallEntity.getParentPeriod());
                    else
                        entity.add(bundle.getString(timeIntervalCallEntity.getPeriod()));
                } catch (ParseException e) {
                    break;
                }

          // Date values which is created for actions' processes
                String actionDateString = timeIntervalCallEntity.getParentPeriod().concat("-").concat(timeIntervalCallEntity.getPeriod()).concat("-01");
                // The action date is built as year-MonthName-01 and parsed with English full month
                // names, so the period must be such a name; YearMonth then yields the first and
                // last day, e.g. February of a leap year ends on the 29th.
                DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MMMM-dd", Locale.ENGLISH);
                LocalDate actionDate = LocalDate.parse(actionDateString, dateTimeFormatter);
                YearMonth month = YearMonth.from(actionDate);

                LocalDate start = month.atDay(1);
                LocalDate end = month.atEndOfMonth();

                date.put("startDate", start.toString());
                date.put("endDate", end.toString());
              break;
            default:
              // Yearly rows show the period unchanged and redirect to the whole year, first of
              // January to thirty-first of December.
              entity.add(timeIntervalCallEntity.getPeriod());

              // Start and end dates of each year in year-month-date format
              String actionStartDate = timeIntervalCallEntity.getPeriod().concat("-01-01");
              String actionEndDate = timeIntervalCallEntity.getPeriod().concat("-12-31");

              date.put("startDate", actionStartDate);
              date.put("endDate", actionEndDate);

              break;
        }

		  		// Twelve metric columns follow the label in the order that getExcelColumnFormat
		  		// numbers 1 to 12; a null count becomes "0".
		  		entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalCallCount()) ? timeIntervalCallEntity.getTotalCallCount() : "0");
				  entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalLegCount()) ? timeIntervalCallEntity.getTotalLegCount() : "0");
		  		entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalAnsweredCall()) ? timeIntervalCallEntity.getTotalAnsweredCall() : "0");
		  		// Row ratios are scaled by 100 like the totals, but a null ratio shows "0" without
		  		// a percent sign.
		  		entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalAnsweredCallRatio())
                ? formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getTotalAnsweredCallRatio() * 100),request.getDigitsAfterFloatPoint()).concat("%") : "0");
          entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalUnansweredCall()) ? timeIntervalCallEntity.getTotalUnansweredCall() : "0");
          entity.add(Objects.nonNull(timeIntervalCallEntity.getUnansweredCallRatio())
                ? formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getUnansweredCallRatio() * 100),request.getDigitsAfterFloatPoint()).concat("%") : "0");
          entity.add(Objects.nonNull(timeIntervalCallEntity.getFaultCounts()) ? timeIntervalCallEntity.getFaultCounts() : "0");
          entity.add(Objects.nonNull(timeIntervalCallEntity.getFaultRatio())
                ? formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getFaultRatio() * 100),request.getDigitsAfterFloatPoint()).concat("%") : "0");
          entity.add(Objects.nonNull(timeIntervalCallEntity.getBusyCount()) ? timeIntervalCallEntity.getBusyCount() : "0");
          entity.add(Objects.nonNull(timeIntervalCallEntity.getBusyRatio())
                ? formatFloatingPointPercentage(Float.toString(timeIntervalCallEntity.getBusyRatio() * 100),request.getDigitsAfterFloatPoint()).concat("%") : "0");
          entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalDuration()) ?  setDurationOfReports(Long.valueOf(timeIntervalCallEntity.getTotalDuration().toString()),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
          entity.add(Objects.nonNull(timeIntervalCallEntity.getTotalCost()) ? formatFloatingPoint(timeIntervalCallEntity.getTotalCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
		  data.add(entity);
        actionValues.add(date);
      }

      // These overrides apply after the rows are built: column 1 is the call count, hidden for
      // internal calls or when the filter hides counts, and column 12 is cost, hidden unless
      // direction is 1 and internal calls are off.
      if(request.isShowInternalCalls()) columnVisibility.put("1",false);
      if(request.getDirection() != 1 || request.isShowInternalCalls()) columnVisibility.put("12",false);
      if(isCallCountHide) columnVisibility.put("1",false);

      ArrayList<Boolean> visibility = new ArrayList<>();
      // Headers that are just "-" are forced hidden; every other index must have a key in
      // columnVisibility, whose value is read as a boolean through its string form.
      for (int i = 0; i < headers.size(); i++){
        if (headers.get(i).equals("-")){
          visibility.add(false);
        } else {
          visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }
      }

      // A single redirect action points back at this same report, ordered by the column stored in
      // the report options, with 0 as the fallback.
      routeDetail.setAction("redirect");
      routeDetail.setTarget("grid-date-list-all");
      routeDetail.setColumn(reportOptionsService.getOrderColumn(user,"grid-date-list-all", 0));
      // Hourly rows get no date values, and the action list itself is emptied for that flag
      // further down.
      routeDetail.setValues(flag.equals(1) ? new ArrayList<>() : actionValues);
      actions.add(routeDetail);

    result.setReportTitle(bundle.getString("Time_Interval_All_call"));
		result.setData(data);
    result.setHeaders(headers);
    result.setActions(flag.equals(1) ? new ArrayList<>() : actions);
    result.setDraw(0);
    result.setReportId("grid-date-list-all");
    // The first column, the period label, stays fixed on the left.
    result.setFixedColumnsLeft(1);
    result.setFixedColumnsRight(0);
    result.setVisibility(visibility);
    result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
    // The start label ends with " | " so it reads together with the end label; both come from the
    // request, after any clamping above.
    result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
    result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(),new Locale(user.getLocale())));
    return result;
    }

    /**
     * Maps each metric column index to an export cell type; index 0, the period label, has no
     * entry and keeps whatever default the exporter uses.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request){
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());   // Call Count
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());   // Leg Count
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());   // Answered Call
        excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());   // Answered Call %
        excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());   // Unanswered Call
        excelFormat.put(6, ExportCellFormatEnums.PERCENTAGE.getValue());  // Unanswered Call %
        excelFormat.put(8, ExportCellFormatEnums.PERCENTAGE.getValue());  // Error %
        excelFormat.put(10, ExportCellFormatEnums.PERCENTAGE.getValue()); // Busy Call %
        excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());   // Error
        excelFormat.put(9, ExportCellFormatEnums.INTEGER.getValue());   // Busy Number
        // Duration column 11 depends on the duration type: 2 exports as a float, 3 as seconds
        // shown as hh:mm:ss, and any other or a null type as an integer.
        if (nonNull(request.getDurationType())) {
            if(request.getDurationType().equals(2))
                excelFormat.put(11, ExportCellFormatEnums.FLOAT.getValue()); // Duration

            else if(request.getDurationType().equals(3))
                excelFormat.put(11, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());

            else
                excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
        }
        else{
            excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
        }

        excelFormat.put(12, ExportCellFormatEnums.FLOAT.getValue());    // Cost

        return excelFormat;
    }

    /**
     * Receives every collaborator the report calls; none is replaced after construction.
     */
    public TimeIntervalAllCallService(final ITimeIntervalAllCallRepository timeIntervalAllCallRepository,
                                      final IUpdateCallTablesService updateCallTablesService,
                                      final ITimeDistributionUtilityRepository timeDistributionUtilityRepository,
                                      final IReportOptionsService reportOptionsService,
                                      final HeaderUtility headerUtility,
                                      final IPropertiesService propertiesService){
        this.timeIntervalAllCallRepository = timeIntervalAllCallRepository;
        this.updateCallTablesService = updateCallTablesService;
        this.timeDistributionUtilityRepository = timeDistributionUtilityRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.propertiesService = propertiesService;
    }
}
