/*
 * Turns repository rows into stacked bar-chart responses, one public method per metric keyword
 * passed to getPersonCosts, localized through the messages bundle of the user's locale. Each
 * method looks up the bundle, tests whether the date type is relative, widens the minDfiff span by
 * one, fetches rows and groups them by type, builds the x-axis labels, then picks a slot field per
 * row from date type and span and fills one list per group sized to the labels. Groups typed
 * "Other" add rows sharing a slot; other groups let a later row replace an earlier one. The
 * constructor sets the three collaborators once; no request data stays in fields.
 */
package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IPersonBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarBreakdownReportService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring creates one shared instance of this bean and, since the class has a single constructor,
 * passes the three collaborators through it; every request is served by that same instance, which
 * holds nothing request-specific between calls.
 */
@Service
public class PersonBarBreakdownReportService implements IPersonBarBreakdownReportService {
    /**
     * Source of both the x-axis labels and the starting value list of every series, which keeps
     * each series list exactly as long as the label list it is drawn against.
     */
    private BarChartUtility barChartUtility;
    /**
     * Only its minDfiff method is called through this field; duration conversion in the duration
     * chart goes through a static method of the same class and does not use this instance.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * The single data source; each builder calls getPersonCosts on it exactly once with its own
     * metric keyword, and no other repository method is used anywhere in the class.
     */
    private IPersonBarBreakdownReportRepository companyBarBreakdownReportRepository;

    /**
     * Builds the cost chart from rows fetched with the keyword "cost". Stored values go through
     * Formatter.formatFloatingPoint with the request's digit count and back through
     * Double.valueOf, so each written slot holds a Double. Rows whose cost is null are passed over
     * wherever the loop checks for null, leaving their slot at its fill value. The branch picked
     * decides which row field becomes the slot index, and prepareLabelList must return more labels
     * than the highest index any row carries, or ArrayList.set throws IndexOutOfBoundsException.
     */
    @Override
    public BarReportResponse getPersonCostData(CallListReportNuxtRequest callListReportNuxtRequest, User user) {
        // user.getLocale() becomes the language of a new Locale; a null value makes the Locale
        // constructor throw NullPointerException, and a bundle or key that cannot be found makes
        // getBundle or getString throw MissingResourceException before any series is returned.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // whether the requested date type is a relative one
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // difference between start and end in minutes
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1L;

        // One repository call per chart; the rows come back ungrouped, each carrying a type, the
        // slot fields for every granularity used below and the cost that is formatted into the
        // chart.
        List<BarChartReportEntity> list = companyBarBreakdownReportRepository.getPersonCosts(callListReportNuxtRequest, "cost");

        // Collects one series per type group, in the order the loops below visit the map's keys;
        // it is returned as the response's series list.
        ArrayList<BarChartSeriesEntity> rsList = new ArrayList<>();
        // groupingBy only creates a group for a type that has at least one row, so get(0) below
        // always finds a row, and that row's type equals the key. A row with a null type makes
        // groupingBy throw NullPointerException. groupingBy does not fix the key order, so series
        // order is whatever the map's iteration gives.
        Map<Object, List<BarChartReportEntity>> listGrouped = list.stream().collect(Collectors.groupingBy(w -> w.getType()));

        // labels of the x axis
        ArrayList<String> columns = barChartUtility.prepareLabelList(callListReportNuxtRequest, bundle, listGrouped);

        // relative range of up to one day: hourly buckets
        if ((isRelativeDate) && (minDiff <= 1441L)) {
            // A minDfiff of 1440 widens to 1441 and lands here, while 1441 widens to 1442 and
            // falls through; 1441 is 24*60+1. The key at position i is read from a fresh keySet
            // array on every access, which keeps naming the same group because nothing changes the
            // map during the loops.
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                // Every series carries the same stack id "1", so the chart piles all groups of one
                // slot into a single bar instead of drawing them side by side.
                rowEntity.setStack("1");
                //fill hourly array with zeros
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                // Keys are distinct types, so at most one group can match "Other"; that group gets
                // the bundle's localized name and sums its rows per slot, while every other group
                // writes each row directly.
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Running sum for slot getHourOrder(): the current slot value is read
                            // back through toString and Double.valueOf, the row's cost is added,
                            // and the total is formatted to the requested digits before it is
                            // stored. Each partial sum is formatted, so the next addition starts
                            // from the formatted value; rows costing 1.5 and 2.25 at hourOrder 3
                            // leave slot 3 at the formatted total of its fill value and 3.75.
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                        }
                } else {

                    // Groups other than "Other" are named with their raw type value, not a bundle
                    // entry, so their legend text is whatever the repository returned.
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    // Each row writes its formatted cost straight into its slot; if two rows of
                    // the group share an hourOrder, the later one in the list replaces the earlier
                    // one rather than adding to it.
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }
        // date types 1 and 2: by hour of day
        else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            // Reached for date types 1 and 2 only when the hourly relative test above failed.
            // getHour() is used as the slot as is, so hour 0 fills slot 0 and hour 23 fills slot
            // 23, which needs at least 24 labels from prepareLabelList.
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                rowEntity.setStack("1");
                // A fresh list per series, sized to the label count; slots that no row of this
                // group touches keep the value fillWithZeros put there, so every series has one
                // value per category.
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Same running sum keyed by getHour(); two "Other" rows at hour 14
                            // costing 0.4 and 0.6 leave slot 14 at the formatted total of its fill
                            // value and 1.0, while a null-cost row is skipped.
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                        }
                } else {
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    // A non-null cost replaces its slot; a null cost leaves the slot as filled, so
                    // a row without cost never clears a value written by an earlier row of the
                    // same hour.
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }
        // date types 3 and 4: by day of week
        else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            // getDayOfWeek() is taken as 1-based and shifted down by one, so 1 fills slot 0 and 7
            // fills slot 6; a value of 0 would produce index -1 and make get or set throw
            // IndexOutOfBoundsException.
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                rowEntity.setStack("1");
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The shift by one is applied in both the read and the write so the
                            // running total stays in a single slot; "Other" rows for dayOfWeek 2
                            // costing 3 and 4 both feed slot 1, which ends at the formatted total
                            // of its fill value and 7.
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                        }
                } else {
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    // Overwrite rather than add: the last non-null row for a weekday decides that
                    // weekday's bar segment for this group.
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }
        // date types 5 and 6: by day of month
        else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            // getDay() is 1-based, so day 1 fills slot 0 and day 31 fills slot 30; a row for day
            // 31 requires at least 31 labels or set throws IndexOutOfBoundsException.
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                rowEntity.setStack("1");
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Rows of the "Other" group for the same day add up; day 5 rows
                            // costing 10 and 2.5 leave slot 4 at the formatted total of its fill
                            // value and 12.5.
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                        }
                } else {
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    // One write per non-null row at slot day-1, the latest row for a day winning;
                    // days without rows keep their fill value.
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }
        // date type 7: by month
        else if (callListReportNuxtRequest.getDateType() == 7) {
            // Only date type 7 reaches this branch; getMonth() is 1-based, so 1 fills slot 0 and
            // 12 fills slot 11, which needs twelve labels.
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                rowEntity.setStack("1");
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The parentheses around getMonth() only group the call; the slot is
                            // month minus one in both the read and the write, so the running sum
                            // stays in one place.
                            rowList.set((listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getMonth()) - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get((listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getMonth()) - 1).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                        }
                } else {
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    // Non-null costs replace slot month-1; null costs are skipped and leave that
                    // month as filled.
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            rowList.set((listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getMonth()) - 1, Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }
        // relative range of up to 31 days, or date types 10 and 11: daily buckets
        else if (((isRelativeDate) && (minDiff <= 44641L)) || callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11) {
            // Date types 10 and 11 enter regardless of span; relative types enter with a widened
            // span from 1442 up to 44641, which is 24*31*60+1, since anything up to 1441 went
            // hourly. getOrderDays() is used as a 0-based slot, so order day 0 is the first label.
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                rowEntity.setStack("1");
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Running sum keyed by getOrderDays(); an order day whose "Other" rows
                            // all have a null cost keeps its fill value, and one with costs 8 and
                            // 2 ends at the formatted total of its fill value and 10.
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                        }
                } else {
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    // For ordinary groups each non-null row overwrites slot getOrderDays(), so a
                    // repeated order day shows only the last row's cost.
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }
        // relative range of up to one year: monthly buckets
        else if ((isRelativeDate) && (minDiff <= 527041L)) {
            // Relative spans from 44642 up to 527041 reach this branch, 527041 being 366*24*60+1;
            // a minDfiff of 527040 widens to 527041 and still lands here. getMonthOrder() is the
            // 0-based slot.
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                rowEntity.setStack("1");
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Running sum keyed by getMonthOrder(), skipping null costs; each
                            // addition is formatted before the next one reads it back.
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                        }
                } else {
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    // Every row of the group is written at its monthOrder; a repeated monthOrder
                    // keeps the last row's formatted cost.
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }
        // date type 8 or relative range of a year and more: yearly buckets
        else if (callListReportNuxtRequest.getDateType() == 8 || ((isRelativeDate) && (minDiff >= 527040L))) {
            // The relative test accepts 527040 and up, but spans up to 527041 were already claimed
            // by the monthly branch, so only 527042 and above arrive by that route. getYearOrder()
            // is the 0-based slot. A non-relative date type outside 1 to 8, 10 and 11 matches no
            // branch at all, and the response then carries an empty series list.
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                rowEntity.setStack("1");
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Running sum keyed by getYearOrder(), skipping null costs; two
                            // "Other" rows in year order 0 costing 100 and 50 leave slot 0 at the
                            // formatted total of its fill value and 150.
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                        }
                } else {
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    // Non-null costs overwrite slot getYearOrder(), the last row of each year
                    // order winning.
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }

        // The labels become the categories, and the single bundle entry "Bar_call_cost" serves as
        // both report title and y-axis title; an empty row list still yields whatever labels
        // prepareLabelList built, with no series.
        return BarReportResponse.builder().categories(columns).reportTitle(bundle.getString("Bar_call_cost")).yAxisTitle(bundle.getString("Bar_call_cost")).series(rsList).build();
    }

    /**
     * Builds the call-count chart from rows fetched with the keyword "COUNT". No formatting is
     * applied: ordinary groups store getCount() as returned, and the "Other" group stores parsed
     * sums whose type depends on the branch, a Long where the slot is read with Long.parseLong
     * (hourly and monthly) and an Integer where Integer.parseInt is used. Branch order and slot
     * fields match the cost chart.
     */
    @Override
    public BarReportResponse getPersonCountData(CallListReportNuxtRequest request, User user) {
        // The bundle is loaded before the repository call, so a missing bundle fails the request
        // without fetching any rows.
        ResourceBundle bundle=ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // This flag gates every span comparison below; for a non-relative type minDiff is computed
        // but never decides a branch, only the date type does.
        boolean isRelativeDate=Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1L shifts the span by one so the inclusive thresholds line up: a minDfiff of 44640
        // becomes 44641 and still passes the daily test, while 44641 becomes 44642 and goes
        // monthly.
        Long minDiff=dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd())+1L;

        // The keyword is passed to getPersonCosts exactly as written, upper-case unlike the
        // keywords of the other builders in this class.
        List<BarChartReportEntity> entities=companyBarBreakdownReportRepository.getPersonCosts(request, "COUNT");
        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();
        // This map drives both prepareLabelList and the series loops below, so the series come out
        // in its key order.
        Map<Object,List<BarChartReportEntity>> entityListGrouped=entities.stream().collect(Collectors.groupingBy(w->w.getType()));
        ArrayList<List<BarChartReportEntity>> entityListGrouped1=new ArrayList<>();
        for(int i=entityListGrouped.keySet().size()-1;i>=0;i--)if(!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other"))entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
        entityListGrouped1.sort((a,b)->Integer.compare(sumArrayListElementsBarChart(b),sumArrayListElementsBarChart(a)));
        for(int i=0;i<entityListGrouped.keySet().size();i++)if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other"))entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
        // The label count sizes every data list; each slot index taken from a row must stay below
        // it.
        ArrayList<String> columnLabelArray=barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Hourly branch for relative spans up to 1441; the int literal is compared with the
        // unboxed Long minDiff.
        if(isRelativeDate&&minDiff<=1441){
            // Each iteration builds and adds exactly one series, so the series count equals the
            // number of distinct types returned.
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // "Other" rows add into slot getHourOrder(): the current value is parsed
                        // with Long.parseLong and the row's count, narrowed by intValue(), is
                        // added, so the slot ends as a Long. Rows at hourOrder 5 with counts 3 and
                        // 4 leave slot 5 at its fill value plus 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups store getCount() unchanged, with no narrowing; a second
                        // row at the same hourOrder replaces the first, so counts 6 then 2 leave
                        // the slot at 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType()==1||request.getDateType()==2){
            // getHour().shortValue() supplies the index and widens back to int for get and set, so
            // hours 0 to 23 map to slots 0 to 23.
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The sum is computed in int through Integer.parseInt; two "Other" rows at
                        // hour 8 counting 2 and 9 add 11 to slot 8, and the stored value is an
                        // Integer.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrite at slot getHour(); the last row for an hour decides that
                        // hour's value for this group.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType()==3||request.getDateType()==4){
            // getDayOfWeek() is 1-based, so weekday 1 fills slot 0 and weekday 7 fills slot 6;
            // weekday 0 would index -1 and throw IndexOutOfBoundsException.
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The same shifted index is used for read and write; weekday 2 rows
                        // counting 1 and 5 add 6 to slot 1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups store the count at dayOfWeek-1 unchanged, a later row
                        // for the same weekday replacing an earlier one.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType()==5||request.getDateType()==6){
            // Day d lands in slot d-1; a day of 0 would give index -1 and make get or set throw
            // IndexOutOfBoundsException.
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot day-1; day 20 rows counting 4 and 4 add 8 to slot
                        // 19.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot day-1 with getCount() as returned.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType()==7){
            // Month branch for date type 7; month m fills slot m-1, so month 12 needs twelve
            // labels.
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot month-1; rows for month 12 counting 7 and 3 add 10
                        // to slot 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups store the count at month-1 unchanged, the last row per
                        // month winning.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if((isRelativeDate&&minDiff<=44641)||request.getDateType()==10||request.getDateType()==11){
            // Types 10 and 11 always land here; relative types arrive only with spans from 1442 to
            // 44641, since shorter ones went hourly. getOrderDays() is the 0-based slot.
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum keyed by getOrderDays(); the read uses intValue() on the
                        // same index the write unboxes, so both touch one slot, and order day 3
                        // rows counting 5 and 1 add 6 to slot 3.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getOrderDays() with the count as
                        // returned.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate&&minDiff<=527041){
            // Relative spans from 44642 to 527041 arrive here; getMonthOrder() is the 0-based
            // slot.
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long sum keyed by getMonthOrder(); month order 2 rows counting 12 and 30
                        // add 42 to slot 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getMonthOrder(); rows at monthOrder 4
                        // counting 6 then 2 leave slot 4 at 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType()==8||(isRelativeDate&&minDiff>=527040)){
            // Date type 8 enters directly; relative types reach here only above 527041, because
            // the monthly branch took everything up to that bound.
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum keyed by getYearOrder(); year order 1 rows counting 100 and
                        // 20 add 120 to slot 1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getYearOrder() with the count as
                        // returned.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Title and y-axis title both come from "Bar_call_legcount"; the series list is empty when
        // no branch matched or the repository returned no rows.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_legcount"))
                .yAxisTitle(bundle.getString("Bar_call_legcount"))
                .series(series)
                .build();
    }

    /**
     * Builds the call-duration chart from rows fetched with the keyword "duration". Every stored
     * value is the result of DateTimeUtility.setDurationOfReports, called with a raw duration, the
     * derived duration type and the request's digit count. Ordinary groups convert each row by
     * itself and overwrite its slot; the "Other" group converts the running raw total of its slot
     * each time a row is added. Branch order and slot fields follow the other builders, with an
     * explicit lower bound on the monthly span.
     */
    @Override
    public BarReportResponse getPersonDurationData(CallListReportNuxtRequest callListReportNuxtRequest, User reqBy) {
        // Only the locale is read from reqBy; the rows fetched depend on the request and the
        // keyword alone.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(reqBy.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // The int literal 1 is added to the unboxed Long and the sum is boxed again, giving the
        // same value as the +1L in the other builders.
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(),callListReportNuxtRequest.getDateEnd())+1;
        // Rows fetched with "duration"; each row's getDuration() is the raw value converted below.
        List<BarChartReportEntity> barChartReportEntities = companyBarBreakdownReportRepository.getPersonCosts(callListReportNuxtRequest,"duration");
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<>();
        // Grouped by type; the map's key order sets the series order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // Labels are built before rawDurations because their count sizes that array as well as
        // every series list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest,bundle,entityListGrouped);
        // One raw total per label, shared by every loop of this call; only the "Other" loops write
        // to it, and since only one branch runs and at most one group is "Other", each slot's
        // total belongs to that group. Its length equals the label count, so a slot index at or
        // past it throws ArrayIndexOutOfBoundsException while the arguments of set are evaluated.
        long[] rawDurations = new long[columnLabelArray.size()];
        // Hourly branch for relative spans up to 1441; getHourOrder() indexes both rawDurations
        // and the series list.
        if (isRelativeDate && minDiff<=1441){
            // One series per type group, each starting from its own filled list while rawDurations
            // is shared.
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Matching "Other" switches from direct writes to summing through rawDurations.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // "Other" is the one group that sums rows falling in the same slot. The
                        // raw durations of the slot are summed in rawDurations and the total is
                        // converted once by setDurationOfReports. The
                        // duration type passed on is 1 when the request has none, 2 when it asks
                        // for 3, and the request's own value otherwise.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()] +=entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Each ordinary row is converted on its own and written to its slot, so a
                        // repeated hourOrder keeps only the last row's converted duration.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                barChartSeriesEntity.setData(objects);


                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportNuxtRequest.getDateType()==1 || callListReportNuxtRequest.getDateType()==2){
            // Hour-of-day branch for date types 1 and 2; getHour() indexes rawDurations and the
            // list directly, hours 0 to 23 filling slots 0 to 23.
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Two "Other" rows at hour 10 with raw durations 30 and 45: the first call
                        // stores the converted 30, the second raises the raw total to 75 and
                        // stores its conversion in place of the first.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()] +=entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Ordinary rows are converted singly at slot getHour(), the last row for
                        // an hour winning.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                barChartSeriesEntity.setData(objects);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportNuxtRequest.getDateType()==3 || callListReportNuxtRequest.getDateType()==4){
            // Day-of-week branch for date types 3 and 4; getDayOfWeek()-1 indexes both the raw
            // totals and the list, so weekday 1 uses slot 0.
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // The same shifted index is used for rawDurations and the list, keeping
                        // the raw total and the shown value in step; weekday 3 rows with raw 60
                        // and 120 show the conversion of 180 in slot 2.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1] +=entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Ordinary rows are converted singly at slot dayOfWeek-1, a later row for
                        // the same weekday replacing an earlier one.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }


                barChartSeriesEntity.setData(objects);


                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportNuxtRequest.getDateType()==5 || callListReportNuxtRequest.getDateType()==6){
            // Day-of-month branch for date types 5 and 6; slot day-1, so day 1 is slot 0 and day
            // 31 needs 31 labels.
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Raw totals for slot day-1 accumulate across the "Other" rows; only the
                        // conversion made after the last row of each day remains visible.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1] +=entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Ordinary rows overwrite slot day-1 with their own conversion.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                barChartSeriesEntity.setData(objects);


                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportNuxtRequest.getDateType()==7){
            // Month branch for date type 7; slot month-1, so month 12 is slot 11.
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // The raw total for slot month-1 grows by each "Other" row's duration and
                        // is converted again each time, the last conversion staying in the list.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1] +=entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Ordinary rows overwrite slot month-1 with their own conversion.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                barChartSeriesEntity.setData(objects);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if ((isRelativeDate && minDiff<=44641) || callListReportNuxtRequest.getDateType()==10 || callListReportNuxtRequest.getDateType()==11){
            // Types 10 and 11, or relative spans from 1442 to 44641; getOrderDays() is the 0-based
            // slot for both the raw totals and the list.
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Raw total per order day, converted again after each "Other" row; order
                        // day 0 rows with raw 10 and 20 show the conversion of 30 in slot 0.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()] +=entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Only this branch skips rows, and only outside "Other". A row with a null
                        // duration leaves its slot at the fillWithZeros value, while "Other" rows are
                        // all added.
                        if (Objects.nonNull(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration())){
                            objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                        }

                    }
                }
                barChartSeriesEntity.setData(objects);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (isRelativeDate && minDiff>44641 && minDiff<=527041){
            // Relative spans from 44642 to 527041; the lower bound only restates what the daily
            // branch already took, so no relative span is routed differently because of it.
            // getMonthOrder() is the slot.
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Raw total per month order, reconverted after each "Other" row.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()] +=entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Ordinary rows overwrite slot getMonthOrder() with their own conversion.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                barChartSeriesEntity.setData(objects);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportNuxtRequest.getDateType()==8 || (isRelativeDate && minDiff>=525600)){
            // Date type 8, or relative spans of at least 525600, which is 365*24*60; spans up to
            // 527041 were claimed by the monthly branch, so relative requests arrive here only
            // above that.
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Raw total per year order, reconverted after each "Other" row.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()] +=entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Ordinary rows overwrite slot getYearOrder() with their own conversion.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                barChartSeriesEntity.setData(objects);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        // Title and y-axis title both come from "Bar_call_duration"; the values themselves are
        // whatever setDurationOfReports returned for each slot.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Bar_call_duration")).yAxisTitle(bundle.getString("Bar_call_duration")).series(barChartSeriesEntityArrayList).build();

    }

    /**
     * Returns the answered call count per period for a given employee identifier.
     * <p>
     * The purpose of this job is data filling on the bar chart according to the result.
     *
     * @param nuxtRequest report request has been sent by the user
     * @param user        employee info
     * @return Answered call count by employee identifier.
     */
    @Override
    public BarReportResponse getPersonAnsweredCountData(CallListReportNuxtRequest nuxtRequest, User user) {
        // The Locale is held in its own variable before the bundle lookup; a null locale string
        // throws NullPointerException here, before anything else runs. Answered counts are written
        // without formatting: ordinary groups store getAnsweredCount() as returned and "Other"
        // stores the parsed slot plus that count.
        Locale locale = new Locale(user.getLocale());
        ResourceBundle bundle = ResourceBundle.getBundle("messages", locale);
        // A boxed Boolean here, unboxed at each && test below.
        Boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(nuxtRequest.getDateType());
        // Widened span; with minDfiff 527041 the value becomes 527042 and a relative request goes
        // yearly.
        Long minDiff = dateTimeUtility.minDfiff(nuxtRequest.getDateStart(), nuxtRequest.getDateEnd()) + 1;
        // The keyword "answeredcount" selects the metric; each row's getAnsweredCount() is used
        // unconverted.
        List<BarChartReportEntity> barChartReportEntityList = companyBarBreakdownReportRepository.getPersonCosts(nuxtRequest, "answeredcount");
        ArrayList<BarChartSeriesEntity> seriesEntityArrayList = new ArrayList<>();

        // One group per type, and one series per group below.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntityList.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // The label list sizes every data list of this chart.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(nuxtRequest, bundle, entityListGrouped);

        // Hourly branch for relative spans up to 1441.
        if (isRelativeDate && minDiff <= 1441) {
            // Loops in map-key order; series order follows it.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong reads the slot and getAnsweredCount() is added as
                        // returned; "Other" rows at hourOrder 0 counting 2 and 3 add 5 to slot 0.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups store getAnsweredCount() at its hourOrder; a repeated
                        // hourOrder keeps the last row.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        } else if (nuxtRequest.getDateType() == 1 || nuxtRequest.getDateType() == 2) {
            // Date types 1 and 2; getHour() is the slot, 0 to 23.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt reads the slot before the count is added; hour 9 rows
                        // counting 1 and 1 add 2 to slot 9.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getHour(), so counts 4 then 7 for one
                        // hour leave 7.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        } else if (nuxtRequest.getDateType() == 3 || nuxtRequest.getDateType() == 4) {
            // Date types 3 and 4; weekday w fills slot w-1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Sum at slot dayOfWeek-1; the shifted index appears in both get and set,
                        // so weekday 7 rows all feed slot 6.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot dayOfWeek-1.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        } else if (nuxtRequest.getDateType() == 5 || nuxtRequest.getDateType() == 6) {
            // Date types 5 and 6; day d fills slot d-1, so day 31 needs 31 labels.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Sum at slot day-1; day 10 rows counting 3 and 2 add 5 to slot 9.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot day-1.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        } else if (nuxtRequest.getDateType() == 7) {
            // Date type 7; month m fills slot m-1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Sum at slot month-1; month 1 rows counting 8 and 1 add 9 to slot 0.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot month-1.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        } else if ((isRelativeDate && (minDiff <= 44641)) || (nuxtRequest.getDateType() == 10 || nuxtRequest.getDateType() == 11)) {
            // Types 10 and 11, or relative spans from 1442 to 44641; the extra parentheses do not
            // change the grouping that && already gives.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum keyed by getOrderDays(); order day 2 rows counting 6 and 6
                        // add 12 to slot 2.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getOrderDays().
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        } else if (isRelativeDate && (minDiff <= 527041)) {
            // Relative spans from 44642 to 527041; slot getMonthOrder().
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long sum keyed by getMonthOrder().
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getMonthOrder().
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        } else if (nuxtRequest.getDateType() == 8 || (isRelativeDate && (minDiff >= 525600))) {
            // Date type 8, or relative spans of at least 525600; relative requests reach it only
            // above 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum keyed by getYearOrder().
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getYearOrder().
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        }
        // Title and y-axis title come from "Answered_call_count".
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Answered_call_count"))
                .yAxisTitle(bundle.getString("Answered_call_count")).series(seriesEntityArrayList).build();
    }

    /**
     * Builds the unanswered-count chart from rows fetched with "unansweredcount" and titled from
     * "Missed_call_count". It repeats the count chart's shape with k as the group index and i as
     * the row index, the reverse of the other builders. "Other" sums narrow getUnansweredCount()
     * with intValue(); ordinary groups store it unchanged.
     */
    @Override
    public BarReportResponse getPersonUnansweredCountData(CallListReportNuxtRequest callListRequest, User user) {

        // Named localization here; it also supplies the localized "Other" series name and both
        // titles.
        ResourceBundle localization = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isDateTypeRelative;
        // Equivalent to assigning the contains result directly; both outcomes set the flag before
        // its first read.
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(callListRequest.getDateType())) {
            isDateTypeRelative = true;
        } else {
            isDateTypeRelative = false;
        }

        Long minDfiff = dateTimeUtility.minDfiff(callListRequest.getDateStart(),callListRequest.getDateEnd());

        // Without this increment a minDfiff of 1441 would still pass the hourly test; with it the
        // value is 1442 and the request goes daily, as in the other builders.
        minDfiff++;
        // Despite the variable name, these rows are fetched with "unansweredcount" and read
        // through getUnansweredCount().
        List<BarChartReportEntity> costList = companyBarBreakdownReportRepository.getPersonCosts(callListRequest,"unansweredcount");

        ArrayList<BarChartSeriesEntity> entities = new ArrayList<BarChartSeriesEntity>();

        // Grouped by type through the lambda parameter g; one series per group follows.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = costList.stream().collect(Collectors.groupingBy(g -> g.getType()));
        // Labels come from the request, bundle and groups; their count sizes every data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListRequest,localization,entityListGrouped);

        // The L suffix makes this a long comparison; the outcome matches the int literals used
        // elsewhere.
        if (isDateTypeRelative && minDfiff <= 1441L) {
            // k is declared before the loop and reset by its initializer; nothing reads it after
            // the loop.
            int k = 0;
            // One series per group in map-key order.
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Long sum at slot getHourOrder(); hourOrder 7 rows counting 2 and 2 add 4
                        // to slot 7.
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getHourOrder(), Long.parseLong(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getHourOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Ordinary groups overwrite slot getHourOrder() with the count as
                        // returned.
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        } else if (callListRequest.getDateType() == 1 ||
                callListRequest.getDateType() == 2) {
            int k = 0;
            // Date types 1 and 2; the hour is narrowed with shortValue() and widened back to int
            // as the index.
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Integer sum at slot getHour(); hour 12 rows counting 3 and 5 add 8 to
                        // slot 12.
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getHour().shortValue(), Integer.parseInt(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Ordinary groups overwrite slot getHour().
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        } else if (callListRequest.getDateType() == 3 ||
                callListRequest.getDateType() == 4) {
            int k = 0;
            // Date types 3 and 4; weekday w goes to slot w-1.
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Integer sum at slot dayOfWeek-1.
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getDayOfWeek().shortValue() - 1, Integer.parseInt(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Ordinary groups overwrite slot dayOfWeek-1.
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        } else if (callListRequest.getDateType() == 5 ||
                callListRequest.getDateType() == 6) {
            int k = 0;
            // Date types 5 and 6; day d goes to slot d-1.
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Integer sum at slot day-1; a day of 0 would index -1 and throw
                        // IndexOutOfBoundsException.
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getDay().shortValue() - 1, Integer.parseInt(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Ordinary groups overwrite slot day-1.
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        } else if (callListRequest.getDateType() == 7) {
            int k = 0;
            // Date type 7; month m goes to slot m-1.
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Integer sum at slot month-1.
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getMonth().shortValue() - 1, Integer.parseInt(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Ordinary groups overwrite slot month-1.
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        } else if (isDateTypeRelative && minDfiff <= 44641L || callListRequest.getDateType() == 10 || callListRequest.getDateType() == 11) {
            //for less than 31 days
            int k = 0;
            // && binds tighter than ||, so the test above reads as (relative and span up to
            // 44641L) or type 10 or type 11, the same test the other builders parenthesise.
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Integer sum at slot getOrderDays().
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getOrderDays(), Integer.parseInt(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getOrderDays().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Ordinary groups overwrite slot getOrderDays().
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        } else if (isDateTypeRelative && minDfiff <= 527041L) {
            //for up to a year
            int k = 0;
            // Reached by relative spans from 44642L to 527041L; getMonthOrder() is the slot.
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Long sum at slot getMonthOrder().
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getMonthOrder(), Long.parseLong(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getMonthOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Ordinary groups overwrite slot getMonthOrder().
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        } else if (callListRequest.getDateType() == 8 || isDateTypeRelative && minDfiff >= 525600L) {
            int k = 0;
            // Precedence makes the test above type 8 or (relative and span at least 525600L);
            // relative requests reach it only above 527041L.
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Integer sum at slot getYearOrder().
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getYearOrder(), Integer.parseInt(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getYearOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Ordinary groups overwrite slot getYearOrder().
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        }

        // Title and y-axis title come from "Missed_call_count"; series stay in map-key order.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(localization.getString("Missed_call_count"))
                .yAxisTitle(localization.getString("Missed_call_count"))
                .series(entities).build();
    }

    /**
     * Builds the short-answered-count chart from rows fetched with "shortansweredcount" and titled
     * from "Short_duration_count". Ordinary groups store getShortAnsweredCount() unchanged; the
     * "Other" group adds its intValue() to the parsed slot. The yearly test lists the relative
     * span before date type 8, which gives the same result since neither side has side effects.
     */
    @Override
    public BarReportResponse getPersonShortAnsweredCountData(CallListReportNuxtRequest request, User user) {
        // Bundle for the user's locale, loaded before any rows are fetched.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Widened span; a minDfiff of 0 becomes 1, so a relative request with equal start and end
        // goes hourly.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Repository rows for the "shortansweredcount" keyword.
        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getPersonCosts(request, "shortansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // The typed lambda parameter changes nothing; groups are still keyed by getType().
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy((BarChartReportEntity w) -> w.getType()));
        // The label count fixes every data list's length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Hourly branch for relative spans up to 1441L.
        if (isRelativeDate && minDiff <= 1441L) {
            // One series per group, in map-key order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long sum at slot getHourOrder(); hourOrder 1 rows counting 2 and 8 add
                        // 10 to slot 1.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getHourOrder().
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                    }
                }
                entity.setData(dataArray);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Date types 1 and 2; slot getHour().
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot getHour(); hour 23 needs 24 labels.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getHour().
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(dataArray);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Date types 3 and 4; slot dayOfWeek-1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot dayOfWeek-1.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot dayOfWeek-1.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(dataArray);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Date types 5 and 6; slot day-1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot day-1.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot day-1.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(dataArray);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Date type 7; slot month-1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot month-1.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot month-1.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(dataArray);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641L) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Types 10 and 11, or relative spans from 1442L to 44641L; slot getOrderDays().
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot getOrderDays().
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getOrderDays().
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(dataArray);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041L) {
            // Relative spans from 44642L to 527041L; slot getMonthOrder().
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long sum at slot getMonthOrder().
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getMonthOrder().
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(dataArray);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff >= 525600L) || request.getDateType() == 8) {
            // Relative spans of at least 525600L or date type 8; relative requests reach it only
            // above 527041L.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot getYearOrder().
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getYearOrder().
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(dataArray);
                series.add(entity);
            }
        }
        // Title and y-axis title come from "Short_duration_count".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Short_duration_count"))
                .yAxisTitle(bundle.getString("Short_duration_count"))
                .series(series)
                .build();
    }

    /**
     * Builds the fault-count chart from rows fetched with "isfault" and titled from
     * "Fault_counts". The tests are nested else blocks rather than an else-if chain, but each
     * inner if is the only statement of its else, so they run in the same order as the other
     * builders and at most one branch fills the series. "Other" sums cast getFaultCount() to int;
     * ordinary groups store it unchanged.
     */
    @Override
    public BarReportResponse getPersonFaultCountData(final CallListReportNuxtRequest request, final User user) {
        // final and var change no behaviour here; each var takes the type its initializer returns.
        final var bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        var isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Widened span, final since it is only read.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Rows for the "isfault" keyword.
        var entities = companyBarBreakdownReportRepository.getPersonCosts(request, "isfault");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups by type; series follow the map's key order.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // The label list that sizes every data list.
        var columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Hourly branch for relative spans up to 1441.
        if (isRelativeDate && minDiff <= 1441) {
            // One series per group.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName( bundle.getString("Other"));
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong reads the slot and the int-cast fault count is added;
                        // hourOrder 2 rows with 1 and 3 faults add 4 to slot 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getHourOrder().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // First nested test: date types 1 and 2, slot getHour().
            if (request.getDateType() == 1 || request.getDateType() == 2) {
                for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName( bundle.getString("Other"));
                        for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Integer sum at slot getHour().
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())  + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Ordinary groups overwrite slot getHour().
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else {
                // Date types 3 and 4, slot dayOfWeek-1.
                if (request.getDateType() == 3 || request.getDateType() == 4) {
                    for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName( bundle.getString("Other"));
                            for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Integer sum at slot dayOfWeek-1.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Ordinary groups overwrite slot dayOfWeek-1.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                } else {
                    // Date types 5 and 6, slot day-1.
                    if (request.getDateType() == 5 || request.getDateType() == 6) {
                        for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                entity.setName( bundle.getString("Other"));
                                for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Integer sum at slot day-1.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                                for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Ordinary groups overwrite slot day-1.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else {
                        // Date type 7, slot month-1.
                        if (request.getDateType() == 7) {
                            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                    entity.setName(  bundle.getString("Other"));
                                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        // Integer sum at slot month-1.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())  + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                    }
                                } else {
                                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        // Ordinary groups overwrite slot month-1.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                    }
                                }
                                entity.setData(data);
                                series.add(entity);
                            }
                        } else {
                            // Types 10 and 11, or relative spans from 1442 to 44641; slot
                            // getOrderDays().
                            if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {

                                for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                    entity.setStack("1");
                                    var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                        entity.setName(bundle.getString("Other"));
                                        for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                            // Integer sum at slot getOrderDays().
                                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                        }
                                    } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                                        for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                            // Ordinary groups overwrite slot getOrderDays().
                                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                        }
                                    }
                                    entity.setData(data);
                                    series.add(entity);
                                }
                            } else {
                                // Relative spans from 44642 to 527041; slot getMonthOrder().
                                if (isRelativeDate && minDiff <= 527041) {
                                    for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                        entity.setStack("1");
                                        var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                            entity.setName( bundle.getString("Other"));
                                            for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                // Long sum at slot getMonthOrder().
                                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                            }
                                        } else {
                                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                                            for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                // Ordinary groups overwrite slot getMonthOrder().
                                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                            }
                                        }
                                        entity.setData(data);
                                        series.add(entity);
                                    }
                                } else {
                                    // Innermost test: date type 8, or relative spans above 527041
                                    // in practice; if it fails, no series is built and the
                                    // response carries an empty list.
                                    if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
                                        for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                            entity.setStack("1");
                                            var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                            if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                                entity.setName( bundle.getString("Other"));
                                                for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                    // Integer sum at slot getYearOrder().
                                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                                }
                                            } else {
                                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                                                for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                    // Ordinary groups overwrite slot getYearOrder().
                                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                                }
                                            }
                                            entity.setData(data);
                                            series.add(entity);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Title and y-axis title come from "Fault_counts".
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle( bundle.getString("Fault_counts")).yAxisTitle( bundle.getString("Fault_counts")).series(series).build();
    }

    /**
     * Builds the busy-count chart from rows fetched with "bcount" and titled from "Busy_count".
     * Its thresholds are written as arithmetic rather than literals but evaluate to the same
     * bounds as the other builders. "Other" sums add getBusyCount() as is to a Long in the hourly
     * and monthly branches and add its int cast elsewhere; ordinary groups store it unchanged.
     */
    @Override
    public BarReportResponse getPersonBusyCountData(CallListReportNuxtRequest request, User user) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Relative-type flag gating every span test below.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Span widened by one, so a minDfiff of 1440 becomes 1441 and still counts as hourly.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Rows for the "bcount" keyword.
        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getPersonCosts(request, "bcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Groups by type; series follow the map's key order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // Labels that size every data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);


        // 24 * 60 + 1 is the constant 1441, the same hourly bound the other builders write as a
        // literal.
        if (isRelativeDate && minDiff <= 24 * 60 + 1) {
            // One series per group.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long sum at slot getHourOrder(); hourOrder 4 rows with 1 and 2 busy add
                        // 3 to slot 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), (Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getHourOrder().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {

            // Date types 1 and 2; slot getHour().
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot getHour() with the count cast to int.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + (int) (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getHour().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);

            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {

            // Date types 3 and 4; slot dayOfWeek-1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot dayOfWeek-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + (int) (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot dayOfWeek-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);

            }

        } else if (request.getDateType() == 5 || request.getDateType() == 6) {

            // Date types 5 and 6; slot day-1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot day-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + (int) (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot day-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);

            }
        } else if (request.getDateType() == 7) {
            // Date type 7; slot month-1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot month-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + (int) (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot month-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (isRelativeDate && minDiff <= 24 * 31 * 60 + 1 || request.getDateType() == 10 || request.getDateType() == 11) {

            // 24 * 31 * 60 + 1 is 44641, and && binding tighter than || makes the test above
            // (relative and span up to 44641) or type 10 or type 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot getOrderDays().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + (int) (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getOrderDays().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);

            }
        } else if (isRelativeDate && minDiff <= 366 * 24 * 60 + 1) {
            // 366 * 24 * 60 + 1 is 527041; relative spans from 44642 up to it land here, slot
            // getMonthOrder().
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long sum at slot getMonthOrder().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), (Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getMonthOrder().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 365 * 24 * 60)) {
            // 365 * 24 * 60 is 525600; relative requests arrive only above 527041 since the
            // monthly branch took the rest.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot getYearOrder().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + (int) (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getYearOrder().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);

            }
        }

        // Title and y-axis title come from "Busy_count".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Busy_count"))
                .yAxisTitle(bundle.getString("Busy_count"))
                .series(series)
                .build();

    }

    /**
     * Builds the missed-count chart from rows fetched with "missedcount" and titled from
     * "User_unanswered_call_count". Its daily test names types 10 and 11 first and bounds the
     * relative span on both sides, from 1442 to 44641; the lower bound restates what the hourly
     * branch already took. "Other" sums narrow getMissedCount() with intValue(); ordinary groups
     * store it unchanged.
     */
    @Override
    public BarReportResponse getPersonMissedCountData(CallListReportNuxtRequest request, User user) {
        // Bundle for the user's locale, loaded before the repository call.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Span widened by one before every threshold test.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Rows for the "missedcount" keyword.
        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getPersonCosts(request, "missedcount");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups by type; series follow the map's key order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getType()));
        // Labels that size every data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Entries of type "Other" are summed into their bucket; other types set the bucket directly.
        if (isRelativeDate && minDiff <= 1441) {
            // Hourly branch for relative spans up to 1441; one series per group.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long sum at slot getHourOrder(); hourOrder 6 rows counting 3 and 3 add 6
                        // to slot 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups store getMissedCount() at its hourOrder.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Date types 1 and 2; slot getHour().shortValue().
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot getHour().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getHour().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Date types 3 and 4; slot dayOfWeek-1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot dayOfWeek-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot dayOfWeek-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Date types 5 and 6; slot day-1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot day-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot day-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Date type 7; slot month-1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot month-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot month-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 10 || request.getDateType() == 11 || (isRelativeDate && minDiff >= 1442 && minDiff <= 44641)) {
            // Daily branch; getOrderDays() is the 0-based slot for types 10, 11 and relative spans
            // from 1442 to 44641.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot getOrderDays().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getOrderDays().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // Relative spans from 44642 to 527041; slot getMonthOrder().
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long sum at slot getMonthOrder().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getMonthOrder().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);

            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // Date type 8, or relative spans above 527041 in practice; slot getYearOrder().
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer sum at slot getYearOrder().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Ordinary groups overwrite slot getYearOrder().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // Title and y-axis title come from "User_unanswered_call_count".
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("User_unanswered_call_count")).yAxisTitle(bundle.getString("User_unanswered_call_count")).series(series).build();
    }

    /**
     * Adds getCount().intValue() over every record in order; an empty list gives 0, a null count
     * throws NullPointerException, and the int total wraps past Integer.MAX_VALUE.
     */
    private int sumArrayListElementsBarChart(List<BarChartReportEntity> records) {
        int sum = 0;
        for (int i = 0; i < records.size(); i++) {
            sum += records.get(i).getCount().intValue();
        }
        return sum;
    }

    /**
     * PersonBarBreakdownReportServiceConstructor
     *
     * @param barChartUtility                      bar chart utility
     * @param dateTimeUtility                      date time utility
     * @param companyBarBreakdownReportRepository  personBreakdownReportRepository
     */
    public PersonBarBreakdownReportService(final BarChartUtility barChartUtility,
                                           final DateTimeUtility dateTimeUtility,  final IPersonBarBreakdownReportRepository companyBarBreakdownReportRepository) {
        // Each collaborator is stored once here; no field is reassigned anywhere else in the
        // class, so all builders share the same three instances.
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.companyBarBreakdownReportRepository = companyBarBreakdownReportRepository;
    }

}
