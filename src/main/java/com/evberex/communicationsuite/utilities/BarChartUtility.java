/*
 * Builds the x-axis label lists for bar-chart reports and, as a side effect, writes a slot index
 * (hour, day, month or year offset) into each BarChartReportEntity of the grouped map so its value
 * lands under the matching label. The request-specific entry points switch on the report's date
 * type. Fixed periods build labels from the current clock. Custom ranges parse "yyyy-MM-dd
 * HH:mm:ss" start and end strings and pick hourly, daily, monthly or yearly labels by span length.
 * The set* helpers mutate the entities passed in, so labels and entity orders stay aligned only
 * when each helper runs with the same start date as its label builder. fillWithZeros supplies a
 * zero-filled series of a given length.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class BarChartUtility {

    /**
     * Set only through the constructor; in this class it is read only by the bill-list overload,
     * to get a month difference for its custom-range branch.
     */
    private DateTimeUtility dateTimeUtility;

    /**
     * Chooses labels by request.getDateType(). Types 1–7 build labels from the clock alone and
     * leave the entities untouched. Type 8 and the custom-range types also write order fields into
     * the entities in entityListGrouped. A date type with no matching case returns an empty list.
     */
    public ArrayList<String> prepareLabelList(BaseReportRequest request, ResourceBundle bundle, Map<Object, List<BarChartReportEntity>> entityListGrouped) {
        // labels
        int hour = 0;
        ArrayList<String> labelList = new ArrayList();
        LocalDateTime now = LocalDateTime.now();
        switch (request.getDateType()) {
            case 1:
                // today
                hour = now.getHour();
                // Covers hours 0 through the current hour inclusive. At 14:20 this gives 15
                // labels, "00:00" to "14:00"; hours below 10 get a leading zero.
                for (int i = 0; i <= hour; ++i) {
                    if (i < 10) {
                        labelList.add("0" + i + ":" + "00");
                    } else {
                        labelList.add(i + ":" + "00");
                    }
                }
                break;
            // Always 24 hourly labels, whatever the current time.
            case 2:
                // yesterday
                for (int i = 0; i < 24; ++i) {
                    if (i < 10) {
                        labelList.add("0" + i + ":" + "00");
                    } else {
                        labelList.add(i + ":" + "00");
                    }
                }
                break;
            case 3:
                // this week
                for (int i = now.getDayOfWeek().getValue(); 0 < i; --i) {
                    // i counts down from the ISO day-of-week (Monday = 1) to 1, so minusDays(i -
                    // 1) walks from this week's Monday to today. On a Wednesday this yields three
                    // labels. Index 0 of DAYS is the Monday key, hence the - 1.
                    labelList.add(bundle.getString(Constants.Days.DAYS.get(now.minusDays(i - 1).getDayOfWeek().getValue() - 1)));
                }
                break;
            case 4:
                // last week
                // 1 - 7
                for (int i = 0; i < 7; ++i) {
                    // 7 + dow - 1 days back is always last week's Monday; on a Wednesday (3) that
                    // is 9 days. Adding 0..6 therefore always yields the seven day names in
                    // Monday-first order.
                    LocalDateTime startOfLastWeek = now.minusDays(7 + now.getDayOfWeek().getValue() - 1);
                    labelList.add(bundle.getString(Constants.Days.DAYS.get(startOfLastWeek.plusDays(i).getDayOfWeek().getValue() - 1)));
                }
                break;
            case 5:
                // this month
                // 1 - 31
                for (int i = 1; i <= now.getDayOfMonth(); ++i) {
                    // One label per day from 1 to today's day of month. Each is the day number
                    // plus the first three characters of the localized month name; substring(0, 3)
                    // throws if the bundle value is shorter than three characters.
                    labelList.add(i + " " + bundle.getString(Constants.Months.MONTHS.get(now.getMonth().getValue() - 1)).substring(0, 3));
                }
                break;
            // The day count comes from the previous month but with the current year's leap rule.
            // Month.minus(1) wraps, so in January the name is December's.
            case 6:
                // last month
                // 1 - 31
                for (int i = 1; i <= calculateDayCountOfMonth(now.minusMonths(1).getMonth(), now.getYear()); ++i) {
                    labelList.add(i + " " + bundle.getString(Constants.Months.MONTHS.get(now.getMonth().minus(1).getValue() - 1)).substring(0, 3));
                }
                break;
            case 7:
                // ths year
                // 1 - 12
                for (int i = 1; i <= now.getMonth().getValue(); ++i) {
                    // January through the current month, each followed by the last two digits of
                    // the current year.
                    labelList.add(bundle.getString(Constants.Months.MONTHS.get(i - 1)).substring(0, 3) + " " + Integer.toString(now.getYear()).substring(2));
                }
                break;
            case 8:
                // all time
                for (int i = 1; i <= now.getMonth().getValue(); ++i) {
                    // setMinMaxYear writes each entity's yearOrder and returns the year range; the
                    // labels are every year from the smallest to the largest entity year.
                    labelList = prepareLabelList(setMinMaxYear(entityListGrouped));
                }
                break;
            case 9:
            case 13:
            case 15:
                // custom + dashboard + kobı
                // - 24 saat
                // - 30- 31 gün
                // - 12 ay
                // - birden çok yıl
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                // Both strings must match the pattern exactly, including seconds, or parse throws
                // DateTimeParseException.
                LocalDateTime start = LocalDateTime.parse(request.getDateStart(), formatter);
                LocalDateTime end = LocalDateTime.parse(request.getDateEnd(), formatter);
                // Span thresholds in minutes: up to 1440 is hourly, up to 44640 (31 days) is
                // daily, up to 527041 (366 days plus one) is monthly, anything longer is yearly.
                // For example, 00:00:00 to 23:59:59 on one day is 1439 minutes, so it is hourly.
                long minuteDiff = ChronoUnit.MINUTES.between(start, end);
                if (minuteDiff <= 24 * 60 ) {
                    // Hour orders are counted from the request start hour, so order 0 matches the
                    // first label produced below.
                    setHourOrders(entityListGrouped, request.getDateStart());
                    labelList = prepareIntervalHourLabels(request.getDateStart(), request.getDateEnd());
                } else if (minuteDiff <= 31 * 24 * 60 ) {
                    // setMinMaxDays runs first as the argument, writing orderDays into the
                    // entities before its min/max drive the day labels.
                    labelList = prepareLabelListWithDate(bundle , setMinMaxDays(entityListGrouped, start, end));
                } else if (minuteDiff <= 366 * 24 * 60 + 1) {
                    // Month orders are counted from the earlier of the request start and the first
                    // entity month, matching the month labels that begin at the request start.
                    setMonthOrder(entityListGrouped, request.getDateStart());
                    labelList = prepareMonthLabelOnInterval(request.getDateStart(), request.getDateEnd(), bundle);
                } else {
                    labelList = prepareLabelList(setMinMaxYear(entityListGrouped));
                }
                break;
        }
        return labelList;
    }

    // call list
    public ArrayList<String> prepareLabelList(CallListReportRequest request, ResourceBundle bundle, Map<Object, List<BarChartReportEntity>> entityListGrouped) {
        int hour = 0;
        ArrayList<String> labelList = new ArrayList();
        LocalDateTime now = LocalDateTime.now();
        switch (request.getDateType()) {
            case 1:
                // today
                hour = now.getHour();
                for (int i = 0; i <= hour; ++i) {
                    if (i < 10) {
                        labelList.add("0" + i + ":" + "00");
                    } else {
                        labelList.add(i + ":" + "00");
                    }
                }
                break;
            case 2:
                // yesterday
                for (int i = 0; i < 24; ++i) {
                    if (i < 10) {
                        labelList.add("0" + i + ":" + "00");
                    } else {
                        labelList.add(i + ":" + "00");
                    }
                }
                break;
            case 3:
                // this week
                for (int i = now.getDayOfWeek().getValue(); 0 < i; --i) {
                    labelList.add(bundle.getString(Constants.Days.DAYS.get(now.minusDays(i - 1).getDayOfWeek().getValue() - 1)));
                }
                break;
            case 4:
                // last week
                // 1 - 7
                for (int i = 0; i < 7; ++i) {
                    LocalDateTime startOfLastWeek = now.minusDays(7 + now.getDayOfWeek().getValue() - 1);
                    labelList.add(bundle.getString(Constants.Days.DAYS.get(startOfLastWeek.plusDays(i).getDayOfWeek().getValue() - 1)));
                }
                break;
            case 5:
                // this month
                // 1 - 31
                for (int i = 1; i <= now.getDayOfMonth(); ++i) {
                    labelList.add(i + " " + bundle.getString(Constants.Months.MONTHS.get(now.getMonth().getValue() - 1)).substring(0, 3));
                }
                break;
            case 6:
                // last month
                // 1 - 31
                for (int i = 1; i <= calculateDayCountOfMonth(now.minusMonths(1).getMonth(), now.getYear()); ++i) {
                    labelList.add(i + " " + bundle.getString(Constants.Months.MONTHS.get(now.getMonth().minus(1).getValue() - 1)).substring(0, 3));
                }
                break;
            case 7:
                // ths year
                // 1 - 12
                for (int i = 1; i <= now.getMonth().getValue(); ++i) {
                    labelList.add(bundle.getString(Constants.Months.MONTHS.get(i - 1)).substring(0, 3) + " " + Integer.toString(now.getYear()).substring(2));
                }
                break;
            case 8:
                // all time
                for (int i = 1; i <= now.getMonth().getValue(); ++i) {
                    labelList = prepareLabelList(setMinMaxYear(entityListGrouped));
                }
                break;
            case 9:
            case 13:
            case 15:
                // custom + dashboard + kobı
                // - 24 saat
                // - 30- 31 gün
                // - 12 ay
                // - birden çok yıl
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                LocalDateTime start = LocalDateTime.parse(request.getDateStart(), formatter);
                LocalDateTime end = LocalDateTime.parse(request.getDateEnd(), formatter);
                long minuteDiff = ChronoUnit.MINUTES.between(start, end);
                if (minuteDiff <= 24 * 60 ) {
                    setHourOrders(entityListGrouped, request.getDateStart());
                    labelList = prepareIntervalHourLabels(request.getDateStart(), request.getDateEnd());
                } else if (minuteDiff <= 31 * 24 * 60 ) {
                    labelList = prepareLabelListWithDate(bundle , setMinMaxDays(entityListGrouped, start, end));
                } else if (minuteDiff <= 366 * 24 * 60 + 1) {
                    setMonthOrder(entityListGrouped, request.getDateStart());
                    labelList = prepareMonthLabelOnInterval(request.getDateStart(), request.getDateEnd(), bundle);
                } else {
                    labelList = prepareLabelList(setMinMaxYear(entityListGrouped));
                }
                break;
        }
        return labelList;
    }

    // bill list
    public ArrayList<String> prepareLabelList(BillListReportRequest request, ResourceBundle bundle, Map<Object, List<BarChartReportEntity>> entityListGrouped) {
        // labels
        ArrayList<String> labelList = new ArrayList();
        // Computed before the switch; only the custom-range branch reads it.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        LocalDateTime now = LocalDateTime.now();
        switch (request.getDateType()) {
            // Every fixed period 1–7 gets the same monthly labels for the current year, January
            // through the current month.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // ths year
                // 1 - 12
                for (int i = 1; i <= now.getMonth().getValue(); ++i) {
                    labelList.add(bundle.getString(Constants.Months.MONTHS.get(i - 1)).substring(0, 3) + " " + Integer.toString(now.getYear()).substring(2));
                }
                break;
            case 8:
                // all time
                for (int i = 1; i <= now.getMonth().getValue(); ++i) {
                    labelList = prepareLabelList(setMinMaxYear(entityListGrouped));
                }
                break;
            case 9:
            case 13:
            case 15:
                // custom + dashboard + kobı
                // - 12 ay
                // - birden çok yıl
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                LocalDateTime start = LocalDateTime.parse(request.getDateStart(), formatter);
                LocalDateTime end = LocalDateTime.parse(request.getDateEnd(), formatter);
                long minuteDiff = ChronoUnit.MINUTES.between(start, end);
                // Yearly labels are used only when the span exceeds 366 days plus one minute and
                // the month difference is not 12. Every other custom range, however short, gets
                // month labels with month orders.
                if (minuteDiff > 366 * 24 * 60 + 1 && monthDiff != 12) {
                    labelList = prepareLabelList(setMinMaxYear(entityListGrouped));
                } else {
                    setMonthOrder(entityListGrouped, request.getDateStart());
                    labelList = prepareMonthLabelOnInterval(request.getDateStart(), request.getDateEnd(), bundle);
                }
                break;
        }
        return labelList;
    }

    // personnel list
    public ArrayList<String> prepareLabelListForPersonnelList(PersonnelListReportRequest request, ResourceBundle bundle, Map<Object, List<BarChartReportEntity>> entityListGrouped, int typeOfOrder) {
        // labels
        int hour = 0;
        ArrayList<String> labelList = new ArrayList();
        LocalDateTime now = LocalDateTime.now();
        Integer dataType;
        String startDate;
        String endDate;
        if (typeOfOrder == 1) {
            dataType = request.getT1DateType();
            startDate = request.getT1DateStart();
            endDate = request.getT1DateEnd();
        } else if (typeOfOrder == 2) {
            dataType = request.getT2DateType();
            startDate = request.getT2DateStart();
            endDate = request.getT2DateEnd();
        } else  {
            dataType = request.getT3DateType();
            startDate = request.getT3DateStart();
            endDate = request.getT3DateEnd();
        }
        // dataType is an Integer unboxed by the switch, so a null date type throws
        // NullPointerException.
        switch (dataType) {
            case 1:
                // today
                hour = now.getHour();
                for (int i = 0; i <= hour; ++i) {
                    if (i < 10) {
                        labelList.add("0" + i + ":" + "00");
                    } else {
                        labelList.add(i + ":" + "00");
                    }
                }
                break;
            case 2:
                // yesterday
                for (int i = 0; i < 24; ++i) {
                    if (i < 10) {
                        labelList.add("0" + i + ":" + "00");
                    } else {
                        labelList.add(i + ":" + "00");
                    }
                }
                break;
            case 3:
                // this week
                for (int i = now.getDayOfWeek().getValue(); 0 < i; --i) {
                    labelList.add(bundle.getString(Constants.Days.DAYS.get(now.minusDays(i - 1).getDayOfWeek().getValue() - 1)));
                }
                break;
            case 4:
                // last week
                // 1 - 7
                for (int i = 0; i < 7; ++i) {
                    LocalDateTime startOfLastWeek = now.minusDays(7 + now.getDayOfWeek().getValue() - 1);
                    labelList.add(bundle.getString(Constants.Days.DAYS.get(startOfLastWeek.plusDays(i).getDayOfWeek().getValue() - 1)));
                }
                break;
            case 5:
                // this month
                // 1 - 31
                for (int i = 1; i <= now.getDayOfMonth(); ++i) {
                    labelList.add(i + " " + bundle.getString(Constants.Months.MONTHS.get(now.getMonth().getValue() - 1)).substring(0, 3));
                }
                break;
            case 6:
                // last month
                // 1 - 31
                for (int i = 1; i <= calculateDayCountOfMonth(now.minusMonths(1).getMonth(), now.getYear()); ++i) {
                    labelList.add(i + " " + bundle.getString(Constants.Months.MONTHS.get(now.getMonth().minus(1).getValue() - 1)).substring(0, 3));
                }
                break;
            case 7:
                // ths year
                // 1 - 12
                for (int i = 1; i <= now.getMonth().getValue(); ++i) {
                    labelList.add(bundle.getString(Constants.Months.MONTHS.get(i - 1)).substring(0, 3) + " " + Integer.toString(now.getYear()).substring(2));
                }
                break;
            case 8:
                // all time
                for (int i = 1; i <= now.getMonth().getValue(); ++i) {
                    labelList = prepareLabelList(setMinMaxYear(entityListGrouped));
                }
                break;
            case 9:
            case 13:
            case 15:
                // custom + dashboard + kobı
                // - 24 saat
                // - 30- 31 gün
                // - 12 ay
                // - birden çok yıl
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                LocalDateTime start = LocalDateTime.parse(startDate, formatter);
                LocalDateTime end = LocalDateTime.parse(endDate, formatter);
                long minuteDiff = ChronoUnit.MINUTES.between(start, end);
                if (minuteDiff <= 24 * 60 ) {
                    setHourOrders(entityListGrouped, startDate);
                    labelList = prepareIntervalHourLabels(startDate, endDate);
                } else if (minuteDiff <= 31 * 24 * 60 ) {
                    labelList = prepareLabelListWithDate(bundle , setMinMaxDays(entityListGrouped, start, end));
                } else if (minuteDiff <= 366 * 24 * 60 + 1) {
                    setMonthOrder(entityListGrouped, startDate);
                    labelList = prepareMonthLabelOnInterval(startDate, endDate, bundle);
                } else {
                    labelList = prepareLabelList(setMinMaxYear(entityListGrouped));
                }
                break;
        }
        return labelList;
    }

    /**
     * Labels each integer from "min" to "max" inclusive as text, so min 5 and max 7 give "5", "6",
     * "7". With the sentinels from an empty map (9999 and 0) the loop never runs and the list is
     * empty. A missing key throws on unboxing.
     */
    public ArrayList<String> prepareLabelList(HashMap<String, Integer> minMax) {
        ArrayList<String> labelList = new ArrayList();
        for(Integer i = minMax.get("min"); i <= minMax.get("max"); ++i) {
            labelList.add(i.toString());
        }
        return labelList;
    }

    public ArrayList<String> prepareLabelListWithDate(ResourceBundle bundle, HashMap<String, LocalDateTime> minMax) {
        ArrayList<String> labelList = new ArrayList();
        long dayDifference;
        // The count is the whole-day distance plus one whichever bound is later, but the loop
        // below always steps forward from "min".
        if (minMax.get("max").isBefore(minMax.get("min"))) {
            dayDifference = ChronoUnit.DAYS.between(minMax.get("max"), minMax.get("min")) + 1;
        } else {
            dayDifference = ChronoUnit.DAYS.between(minMax.get("min"), minMax.get("max")) + 1;
        }
        for (int i = 0; i < dayDifference; ++i) {
            LocalDateTime temp = minMax.get("min").plusDays(i);
            // Unlike the fixed-period labels, the month name here is not shortened, and the year
            // is always appended. For example, min day 3 and max day 5 of one month give three
            // labels.
            labelList.add(temp.getDayOfMonth() + " " + bundle.getString(Constants.Months.MONTHS.get(temp.getMonth().getValue() - 1))
                    + " " + temp.getYear());
        }
        return labelList;
    }

    /**
     * Returns a growable ArrayList of length zeros. Copying out of Arrays.asList, which is
     * fixed-size, lets callers add or replace entries. A null length throws on unboxing; a
     * negative one throws NegativeArraySizeException.
     */
    public ArrayList<Object> fillWithZeros(Integer length) {
        Integer[] data = new Integer[length];
        Arrays.fill(data, 0);
        List<Integer> list = Arrays.asList(data);
        ArrayList<Object> filledArray = new ArrayList<>();
        filledArray.addAll(list);
        return filledArray;
    }

    /**
     * February gets 29 days when the year is divisible by 4 and 28 otherwise. Every other month
     * uses Month.maxLength(), which is 30 or 31 for those months.
     */
    public Integer calculateDayCountOfMonth(Month month, Integer year) {
        boolean isLeapYear;
        isLeapYear = year % 4 == 0;
        if ((month.getValue() == 2) && isLeapYear) {
            return 29;
        } else if ((month.getValue() == 2) && !isLeapYear) {
            return 28;
        }
        return month.maxLength();
    }

    /**
     * The first pass finds the smallest and largest entity year from the sentinels 9999 and 0. The
     * second sets yearOrder = year - minYear, so years Y and Y+2 get orders 0 and 2.
     * keySet().toArray() is rebuilt on each access; this relies on the map's iteration order not
     * changing while the loops run.
     */
    public HashMap<String, Integer> setMinMaxYear(Map<Object, List<BarChartReportEntity>> entityListGrouped) {
        int minYear = 9999;
        int maxYear = 0;
        HashMap<String, Integer> minMax = new HashMap<>();
        for (int i = 0; i < entityListGrouped.keySet().size(); ++i) {
            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYear() > maxYear) {
                    maxYear = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYear();
                }
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYear() < minYear) {
                    minYear = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYear();
                }
            }
        }
        for (int i = 0; i < entityListGrouped.keySet().size(); ++i) {
            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                        .setYearOrder(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYear() - minYear);
            }
        }
        minMax.put("min", minYear);
        minMax.put("max", maxYear);
        return minMax;
    }

    /**
     * Finds the earliest entity month (normalized to day 1, midnight), then lowers it to the
     * request start if that is earlier, and sets each entity's monthOrder relative to it. An
     * entity in the minimum's year gets month - minMonth; any other year gets month + 12 -
     * minMonth. For example, with a minimum in month 11, month 11 gives 0 and month 2 of the next
     * year gives 3. An empty map leaves the minimum at the parsed start and updates nothing.
     */
    public void setMonthOrder(Map<Object, List<BarChartReportEntity>> entityListGrouped, String startDate) {
        LocalDateTime minDate = LocalDateTime.MAX;
        LocalDateTime maxDate = LocalDateTime.MIN;
        for (int i = 0; i < entityListGrouped.keySet().size(); ++i) {
            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                BarChartReportEntity entity = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j);
                LocalDateTime temp = LocalDateTime.of(entity.getYear(), entity.getMonth(), 1, 0, 0, 0);
                if (temp.isAfter(maxDate)) {
                    maxDate = temp;
                }
                if (temp.isBefore(minDate)) {
                    minDate = temp;
                }
            }
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime start = LocalDateTime.parse(startDate, formatter);
        // The start keeps its day and time, but only its year and month are read below, so a start
        // in the same month as the earliest entity gives the same orders.
        if (start.isBefore(minDate)) {
            minDate = start;
        }
        for (int i = 0; i < entityListGrouped.keySet().size(); ++i) {
            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                BarChartReportEntity entity = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j);
                if (entity.getYear() == minDate.getYear()) {
                    entity.setMonthOrder(entity.getMonth().shortValue() - minDate.getMonthValue());
                } else {
                    entity.setMonthOrder(entity.getMonth().shortValue() + 12 - minDate.getMonthValue());
                }
            }
        }
    }

    /**
     * Produces one label per calendar month from the start date to the end date. The first label
     * is prefixed with the start day when the start is not the 1st. The last is prefixed with the
     * end day unless that day is 30 or 31. The year is appended only when the range is not wholly
     * inside the current year.
     */
    public ArrayList<String> prepareMonthLabelOnInterval(String dateStart, String dateEnd, ResourceBundle bundle) {
        // Only the date part before the space is used. A single-digit month or day is zero-padded
        // so the strict yyyy-MM-dd parse below succeeds.
        String[] starts = dateStart.split(" ");
        String[] startArray = starts[0].split("-");
        if (startArray[1].length() < 2) {
            startArray[1] = "0" + startArray[1];
        }
        if (startArray[2].length() < 2) {
            startArray[2] = "0" + startArray[2];
        }
        dateStart = startArray[0] + "-" + startArray[1] + "-" + startArray[2];
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Unlike the start, the end must already match the full pattern. Subtracting one second
        // turns an exclusive midnight end on the 1st of a month into the last day of the previous
        // month, so that month gets no label.
        LocalDateTime dateTime = LocalDateTime.parse(dateEnd, formatter);
        LocalDateTime newEndDateTime =  dateTime.minusSeconds(1);
        String newEndDateTimes = newEndDateTime.format(formatter);
        String[] ends = newEndDateTimes.split(" ");
        String[] endArray = ends[0].split("-");
        if (endArray[1].length() < 2) {
            endArray[1] = "0" + endArray[1];
        }
        if (endArray[2].length() < 2) {
            endArray[2] = "0" + endArray[2];
        }
        dateEnd = endArray[0] + "-" + endArray[1] + "-" + endArray[2];
        ArrayList<String> labels = new ArrayList();
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate start = LocalDate.parse(dateStart, formatterDate);
        LocalDate end = LocalDate.parse(dateEnd, formatterDate);
        LocalDate now = LocalDate.now();
        // Assumes the end lies in the start's year or the next one. Within one year the count is
        // end month - start month; otherwise 12 is added to the end month.
        int monthDiff = start.getYear() == end.getYear() ? end.getMonthValue() - start.getMonthValue() : end.getMonthValue() + 12 - start.getMonthValue();
        StringBuilder day = new StringBuilder();
        for (int i = 0; i <= monthDiff; ++i) {
            // When start and end fall in the same month (monthDiff 0), only the start-day prefix
            // can apply because i == 0 is checked first. Example: start on day 15 of month 3 and
            // end on day 31 of month 5 in the current year give "15 <month 3> ", " <month 4> ", "
            // <month 5> ".
            if (i == 0 && start.getDayOfMonth() != 1) {
                day.append(start.getDayOfMonth());
            } else if (i == monthDiff && end.getDayOfMonth() != 30 && end.getDayOfMonth() != 31) {
                day.append(end.getDayOfMonth());
            }
            labels.add(day + " " + bundle.getString(Constants.Months.MONTHS.get(start.plusMonths(i).getMonthValue() - 1))
                    + " " + ((start.getYear() == end.getYear()) && (start.getYear() == now.getYear()) ? "" : start.plusMonths(i).getYear()));
            // Clearing the builder keeps the day prefix on the first and last labels only.
            day.setLength(0);
        }
        return labels;
    }

    /**
     * With no entity groups, returns the request start and end unchanged (times included) and
     * writes no orders. Otherwise min and max are the earliest and latest entity dates at
     * midnight. Each entity gets orderDays = whole days from min, so entities on day 3 and day 6
     * get 0 and 3 and the labels span four days. The label range follows the data, not the request
     * range.
     */
    public HashMap<String, LocalDateTime> setMinMaxDays(Map<Object, List<BarChartReportEntity>> entityListGrouped, LocalDateTime start, LocalDateTime end) {
        LocalDateTime minDate = LocalDateTime.MAX;
        LocalDateTime maxDate = LocalDateTime.MIN;
        HashMap<String, LocalDateTime> minMax = new HashMap<>();
        // communication log boş ise
        if (entityListGrouped.size() == 0) {
            minMax.put("min", start);
            minMax.put("max", end);
            return minMax;
        }
        for (int i = 0; i < entityListGrouped.keySet().size(); ++i) {
            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                BarChartReportEntity entity = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j);
                LocalDateTime temp = LocalDateTime.of(entity.getYear(), entity.getMonth(), entity.getDay(), 0, 0, 0);
                if (temp.isAfter(maxDate)) {
                    maxDate = temp;
                }
                if (temp.isBefore(minDate)) {
                    minDate = temp;
                }
            }
        }
        for (int i = 0; i < entityListGrouped.keySet().size(); ++i) {
            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                BarChartReportEntity entity = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j);
                LocalDateTime temp = LocalDateTime.of(entity.getYear(), entity.getMonth(), entity.getDay(), 0, 0, 0);
                int dayDiff = Long.valueOf(ChronoUnit.DAYS.between(minDate, temp)).intValue();
                entity.setOrderDays(dayDiff);
            }
        }
        minMax.put("min", minDate);
        minMax.put("max", maxDate);
        return minMax;
    }

    public ArrayList<String> prepareIntervalHourLabels(String startDate, String endDate) {
        ArrayList<String> labelList = new ArrayList<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime start = LocalDateTime.parse(startDate, formatter);
        LocalDateTime end = LocalDateTime.parse(endDate, formatter);
        // Whole hours between start and end, plus one when the start has a non-zero minute. For
        // example, 22:30 to 01:00 the next day gives 2 + 1 = 3, so the loop emits four labels: "
        // 22:00", "23:00", "00:00", "01:00".
        int hourDiff = Long.valueOf(ChronoUnit.HOURS.between(start, end)).intValue();
        hourDiff = start.getMinute() > 0 ? hourDiff+ 1 : hourDiff;
        for (int i = 0; i <= hourDiff; ++i) {
            if (i == 0) {
                // plusHours crosses midnight, so the hours wrap to 00. Only the first label
                // carries a leading space.
                labelList.add(" " + (start.plusHours(i).getHour() % 24 < 10 ? "0" + start.plusHours(i).getHour() : start.plusHours(i).getHour()) + ":" + "00");
            } else {
                labelList.add((start.plusHours(i).getHour() % 24 < 10 ? "0" + start.plusHours(i).getHour() : start.plusHours(i).getHour()) + ":" + "00");
            }
        }
        return labelList;
    }

    /**
     * Entities on the same day of month as the start get hour - startHour; any other day counts as
     * the next day and gets hour + 24 - startHour. With a start at 22:30, hour 23 on the same day
     * gives 1 and hour 1 on the next day gives 3, matching the "01:00" label from
     * prepareIntervalHourLabels. Only the day of month is compared, not the month or year.
     */
    public void setHourOrders(Map<Object, List<BarChartReportEntity>> entityListGrouped, String dateStart) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime start = LocalDateTime.parse(dateStart, formatter);
        for (int i = 0; i < entityListGrouped.keySet().size(); ++i) {
            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                BarChartReportEntity entity = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j);
                if (entity.getDay() == start.getDayOfMonth()) {
                    entity.setHourOrder(entity.getHour().shortValue() - start.getHour());
                } else {
                    entity.setHourOrder(entity.getHour().shortValue() + 24 - start.getHour());
                }
            }
        }
    }

    /**
     * Constructor injection is the only place dateTimeUtility is assigned.
     */
    public BarChartUtility(final DateTimeUtility dateTimeUtility) {
        this.dateTimeUtility = dateTimeUtility;
    }
}
