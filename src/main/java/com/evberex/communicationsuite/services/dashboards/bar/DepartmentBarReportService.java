/*
 * Turns per-department call statistics into stacked bar chart data, with one public method per
 * measure, such as cost, duration and several kinds of call count. Each method loads rows from the
 * repository using a measure keyword, groups them by department id, and asks BarChartUtility for
 * the column labels. It then picks one time-bucket scheme from the request's date type and from
 * the span DateTimeUtility.minDfiff returns plus one. For each department group it builds a series
 * in stack "1" with one slot per label, writes each row's value into the slot named by the row's
 * bucket field, and sums the rows of the group whose id is -1 under the localized "Other" name.
 * The series, labels and a localized title are returned in a BarReportResponse, and the three
 * injected collaborators are the only state the methods share.
 */
package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import java.util.Objects;

/**
 * Registered as a Spring service bean. The single constructor at the bottom of the class receives
 * all three collaborators, so Spring can build the bean from that constructor and every report
 * method finds its dependencies set before it is first called.
 */
@Service
public class DepartmentBarReportService implements IDepartmentBarReportService {

    /**
     * Supplies two things to every report: the column label list, from prepareLabelList, and each
     * series' starting slot list, from fillWithZeros. Labels are always prepared before any series
     * is filled, because the label count is the length passed to fillWithZeros.
     */
    private BarChartUtility barChartUtility;
    /**
     * Only its instance method minDfiff is used through this field, to measure the requested
     * range. The duration report also calls the static DateTimeUtility.setDurationOfReports
     * through the class name, not through this field.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * The single source of rows. Every report calls getDepartmentCosts, including the reports that
     * are not about cost. Its second argument is the measure keyword, for example "cost", "COUNT",
     * "duration" or "isfault", and it decides which value getter the rows are read through
     * afterwards.
     */
    private IDepartmentBarReportRepository departmentBarReportRepository;

    // Builds the department cost bar report: cost entities are grouped by department and each
    // series is filled with values placed by the date granularity of the request.
    @Override
    public BarReportResponse getDepartmentCostData(CallListReportRequest request, User user) {
        // Loads the "messages" bundle for the user's locale string. The "Other" series name, the
        // report title and the axis title all come from this bundle, so a missing key makes
        // getString throw MissingResourceException and the whole report fails.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // True when the request's date type is listed in Constants as relative. Only relative
        // types are bucketed by the minDiff thresholds below; absolute types are matched by their
        // number alone, such as 1 or 2 for hours or 7 for months.
        boolean isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to the result of minDfiff before any threshold is compared. For example, a
        // result of 1440 becomes 1441 and still passes the first, hourly-order test (<= 1441L),
        // while a result of 1441 becomes 1442 and falls through to the later branches.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // The "cost" keyword selects cost rows. Each row carries a department id and name, a cost,
        // and the bucket fields that the branches below read: hourOrder, hour, dayOfWeek, day,
        // month, yearOrder, orderDays and monthOrder.
        List<BarChartReportEntity> barChartReportEntities = departmentBarReportRepository.getDepartmentCosts(request, "cost");

        // Gathers one series per department group, in the order the loops visit the grouped map's
        // keys.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy throws NullPointerException for a row with a null department id. Every group
        // it creates holds at least one row, which is why the loops can read get(0) safely.
        // Nothing here fixes the key order, so the order of the series follows whatever order the
        // map's key set yields.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // The label list fixes the length of every slot list built below. A row whose bucket index
        // falls outside the list built by fillWithZeros makes ArrayList.set throw
        // IndexOutOfBoundsException, and that aborts the whole report.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // This test runs first, so a relative range with an adjusted span of at most 1441 is
        // bucketed by hourOrder before any date-type number is examined. The duration report
        // writes the same bound as 24 * 60 + 1.
        if (isRelativeDateType && minDiff <= 1441L) {
            // keySet().toArray()[i] is rebuilt on every access. The map is not changed inside the
            // loop, so index i keeps naming the same department key for the whole iteration.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                // Every series is put in stack "1". Because they share a stack, the chart piles
                // the departments on top of each other in each column instead of placing them side
                // by side.
                singleSeries.setStack("1");
                // Each series gets a new slot list built from the label count, so one department's
                // values cannot leak into the next department's series.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Department id -1 is shown as "Other"; its costs are summed per slot
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Only one group can take this path: the map is keyed by department id, so at
                    // most one key equals -1. That group is shown under the localized "Other" name
                    // instead of a department name.
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows with a null cost are skipped. Their slot keeps whatever total it
                        // already had, and Double.valueOf is never handed a null.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Reads the slot as text, parses it as a double, adds the row's cost,
                            // formats the sum to getDigitsAfterFloatPoint digits, and stores the
                            // result back as a Double. Formatting happens after every addition,
                            // not once at the end, so two Other rows with hourOrder 5 build up a
                            // single total in slot 5.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    // A named department takes its name from the group's first row. All rows in
                    // the group share the same id, so the first row is enough.
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Each row's formatted cost replaces the slot's value instead of being
                        // added to it. If two rows of the same department carry the same
                        // hourOrder, only the later row's value remains.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                // The finished list becomes the series' data, and the series is appended to the
                // result in group-visit order.
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Types 1 and 2 use the row's hour itself as the slot index, with no offset. An hour
            // of h goes to slot h, so the label list must have at least h + 1 entries.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                singleSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Same null-cost skip as in the hourly-order branch. A skipped row leaves
                        // the Other total in that hour unchanged.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Adds the row's cost to the running total of its hour slot and
                            // re-formats the sum. Other rows for hours 8, 8 and 9 leave one total
                            // in slot 8 and one in slot 9.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Named departments store the formatted cost of the row, replacing any
                            // earlier value in the same hour slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Types 3 and 4 index by dayOfWeek minus one: a dayOfWeek of 1 fills slot 0 and a
            // dayOfWeek of 7 fills slot 6. A dayOfWeek of 0 would give index -1, and ArrayList.set
            // would throw.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                singleSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The Other running sum is keyed by dayOfWeek - 1. Both the read and
                            // the write use the same shifted index, so the total stays in one
                            // slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Types 5 and 6 index by day minus one: day 1 goes to slot 0 and day 31 to slot 30.
            // The label list must therefore be at least as long as the largest day present in the
            // rows.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                singleSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Same shifted index for the read and the write. Two Other rows for
                            // day 15 both add into slot 14.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        } else if (request.getDateType() == 7) {
            // Type 7 indexes by month minus one. shortValue narrows the month before the
            // subtraction, so month 12 lands in slot 11 and month 1 in slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                singleSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        } else if (request.getDateType() == 8 || (isRelativeDateType && minDiff >= 527040L)) {
            // Type 8, or a relative span of 527040 or more, is bucketed by yearOrder. The duration
            // report writes 527040 as 366 * 24 * 60. Because this test comes before the orderDays
            // test, a long relative span never reaches the daily scheme.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                singleSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // yearOrder is used as a slot index with no offset, so a yearOrder of
                            // 0 fills the first column.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        } else if ((isRelativeDateType && minDiff <= 44641L) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Handles relative spans above 1441 and up to 44641 (31 * 24 * 60 + 1 in the duration
            // report), and also types 10 and 11 whatever their span. Rows go to the slot named by
            // orderDays, with no offset.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                singleSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // For example, two Other rows with orderDays 3 both add into slot 3. A
                            // third Other row with orderDays 4 starts its own total in slot 4.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        } else if (isRelativeDateType && minDiff <= 527041L) {
            // The remaining relative spans, above 44641 and below 527040, are bucketed by
            // monthOrder. A request that matches none of the tests leaves the series list empty,
            // and the response then carries only labels and titles.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                singleSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // This loop stores each row's formatted cost by monthOrder with no null
                        // test on the cost, so the value passed to the formatter may be null here.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        }

        // The title and the y-axis share the "Bar_call_cost" text. The categories are the same
        // label list whose size set the length of every series.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("Bar_call_cost"))
                .yAxisTitle(resourceBundle.getString("Bar_call_cost"))
                .series(series).build();
    }

    /**
     * Follows the same bucket order as the cost report, but for the "COUNT" measure, read through
     * getCount. The Other group's counts are added as whole numbers with no formatting step. Null
     * counts are not filtered: in the Other branch, intValue on a null count throws
     * NullPointerException.
     */
    @Override
    public BarReportResponse getDepartmentCountData(CallListReportRequest callListReportRequest,User user){
        // Loaded again on each call, like in the other reports. ResourceBundle caches bundles it
        // has already loaded, so repeated calls do not reread the resource files.
        ResourceBundle resourceBundle=ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean relativeDate= Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // The same adjusted span as in the cost report: the result of minDfiff plus one, which the
        // thresholds below are compared against.
        Long minDiff=dateTimeUtility.minDfiff(callListReportRequest.getDateStart(),callListReportRequest.getDateEnd())+1;
        // The keyword is passed exactly as written, in upper case, while most other reports pass
        // lower-case or mixed-case keywords. Changing its case changes the text the repository
        // receives.
        List<BarChartReportEntity> departmentCallCountListData=departmentBarReportRepository.getDepartmentCosts(callListReportRequest,"COUNT");
        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();
        // Grouping by department id. Each group has at least one row, so get(0) below is always
        // available.
        Map<Object,List<BarChartReportEntity>> departmentCallCountListGrouped=departmentCallCountListData.stream().collect(Collectors.groupingBy(w->w.getDepartmentId()));
        // The labels again set the slot count for every series built in this method.
        ArrayList<String> columnLabelArray=barChartUtility.prepareLabelList(callListReportRequest,resourceBundle,departmentCallCountListGrouped);
        // Each branch picks the column index matching the date granularity; department id -1 collects the "Other" entries, whose counts are summed.
        if(relativeDate && minDiff<=1441){
            // One pass per department key. The key array is rebuilt on each access, but the map is
            // not changed, so index i keeps naming the same key.
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        // Parses the slot text with Long.parseLong and adds the count as an int,
                        // so the slot ends up holding a Long. For example, if slot 3 holds 0 and
                        // two Other rows with hourOrder 3 carry counts 2 and 4, slot 3 holds 6
                        // after the loop.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Long.parseLong(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else {
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        // Named departments store the object returned by getCount directly. A
                        // second row with the same hourOrder replaces the first row's count.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else if(callListReportRequest.getDateType()==1 || callListReportRequest.getDateType()==2){
            // Types 1 and 2 bucket by hour, using the hour value as the index with no offset.
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        // Integer.parseInt requires the slot text to be a whole number within int
                        // range; text such as "0.0" would throw NumberFormatException. The sum is
                        // stored back as an Integer.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getHour(),Integer.parseInt(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())+departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else{
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        // The stored value is the row's own count object, so slots in a named
                        // series may hold a different boxed type than the Integer totals in the
                        // Other series.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getHour(),departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }

                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else if(callListReportRequest.getDateType()==3 || callListReportRequest.getDateType()==4){
            // Types 3 and 4 map dayOfWeek 1 to slot 0 and dayOfWeek 7 to slot 6, by subtracting
            // one.
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        // An Other row with dayOfWeek 2 and count 5 adds 5 to slot 1. A second
                        // such row with count 3 raises slot 1 by a further 3.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,Integer.parseInt(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString())+departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else {
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1, departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else if(callListReportRequest.getDateType()==5 || callListReportRequest.getDateType()==6){
            // Types 5 and 6 index by day minus one, so day 31 needs a label list of at least 31
            // entries.
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        // The read and the write both use day - 1, so the Other total accumulates
                        // in the same slot it was read from.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getDay()-1,Integer.parseInt(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString())+departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else {
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getDay()-1, departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }

                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else if(callListReportRequest.getDateType()==7){
            // Type 7 subtracts one from the month without first narrowing it with shortValue, as
            // the cost report does. Month 12 still lands in slot 11.
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        // The Other monthly totals build up as ints, parsed from the slot text on
                        // every row.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,Integer.parseInt(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getMonth()-1).toString())+departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else {
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getMonth()-1, departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }

                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else if( callListReportRequest.getDateType()==8 || (relativeDate && minDiff>=527040)){
            // Type 8, or a relative span of 527040 or more, uses yearOrder as the index. This is
            // the same bound the cost report uses.
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++) {
                        // Other rows that share a yearOrder are summed into that one slot.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else {
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }


                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else if( (relativeDate && minDiff<=44641) || callListReportRequest.getDateType()==10 || callListReportRequest.getDateType()==11){
            // Relative spans above 1441 and up to 44641, and types 10 and 11 at any span, are
            // indexed by orderDays.
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++) {
                        // For example, Other rows with orderDays 0, 0 and 2 and counts 1, 1 and 4
                        // leave 2 in slot 0 and 4 in slot 2, if those slots started at 0.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else {
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }


                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else if(relativeDate && minDiff<=527041){
            // Relative spans that passed every earlier test and are at most 527041 use monthOrder.
            // In practice these are spans from 44642 to 527039, because larger spans were taken by
            // the year branch.
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        // Long.parseLong here, as in the hourly-order branch, so the Other
                        // monthly-order totals are stored as Longs.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Long.parseLong(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else {
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }

                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        // The title and axis both use "Bar_call_legcount".
        return  BarReportResponse.builder().categories(columnLabelArray).reportTitle(resourceBundle.getString("Bar_call_legcount")).yAxisTitle(resourceBundle.getString("Bar_call_legcount")).series(series).build();
    }

    /**
     * The call-count report uses the "callCount" keyword and getCallCount. Unlike the leg-count
     * report, it adds the getter's result as it is, without calling intValue, so the type of each
     * sum follows the type getCallCount returns.
     */
    @Override
    public BarReportResponse getDepartmentCallCountData(CallListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The same adjusted span as the other reports: the result of minDfiff plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // this.departmentBarReportRepository is the same field used without the prefix elsewhere;
        // the keyword here is "callCount".
        List<BarChartReportEntity> entities = this.departmentBarReportRepository.getDepartmentCosts(request, "callCount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // One group per department id. A null id would make groupingBy throw before any series is
        // built.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // The label count set here is the slot count for every series below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Each branch puts the call counts into the column of the time bucket used for the chosen date range;
        // the "other" department (id -1) sums its rows per column.
        if (isRelativeDate && minDiff <= 1441) {
            // The hourly-order case for relative spans of at most 1441, checked before any
            // date-type number.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The slot is parsed with Long.parseLong before the row's call count is
                        // added. Other rows with hourOrder 7 keep adding into slot 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named departments write each row's call count directly. A repeated
                        // hourOrder keeps the later row's value.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Types 1 and 2 use hour as the index with no offset.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt parses the hour slot, so the slot text must be an
                        // int-range whole number.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Types 3 and 4 use dayOfWeek minus one, so dayOfWeek 1 is column 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Both the read and the write subtract one, so the Other total for
                        // dayOfWeek 3 grows in slot 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Types 5 and 6 use day minus one, with day 1 going to slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType() == 7) {
            // Type 7 uses month minus one, so month 6 fills slot 5.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType() == 8 || isRelativeDate && minDiff >= 527040) {
            // Written without parentheses, but && binds tighter than ||, so the test reads type ==
            // 8 || (isRelativeDate && minDiff >= 527040). It matches the cost report's year
            // condition.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // yearOrder indexes directly, and Other rows with the same yearOrder are
                        // summed.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (isRelativeDate && minDiff <= 44641 || request.getDateType() == 10 || request.getDateType() == 11) {
            // Also unparenthesised: it groups as (isRelativeDate && minDiff <= 44641) || type 10
            // || type 11, the same orderDays condition as in the cost report.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other rows with orderDays 5 and call counts 2 and 3 leave 5
                        // in slot 5, if slot 5 started at 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (isRelativeDate && minDiff <= 527041) {
            // The last case: relative spans from 44642 to 527039, indexed by monthOrder. Any
            // request outside every case returns an empty series list.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong is used here, matching the hourly-order branch rather
                        // than the Integer branches in between.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // "Bar_call_count" serves as both the title and the axis text.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_count"))
                .yAxisTitle(bundle.getString("Bar_call_count"))
                .series(series)
                .build();
    }

    /**
     * The duration report uses the same bucket order, but every stored value passes through
     * DateTimeUtility.setDurationOfReports with the mapped duration type and the digit count. The
     * Other group does not add up converted values: it adds raw durations into rawDurations and
     * stores the converted running total.
     */
    @Override
    public BarReportResponse getDepartmentDurationData(CallListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The same adjusted span: the result of minDfiff plus one, in a long.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // The "duration" keyword selects rows whose getDuration supplies the raw value to be
        // converted.
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "duration");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();


        // Grouped by department id. At most one key is -1, so only one group uses the raw-total
        // array.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Holds one raw total per column and is shared by every series in this call. Only the
        // Other branches add to it, and since only one group can have key -1, every total belongs
        // to that group. Java long arrays start at 0, so the first Other row in a column makes the
        // total equal to its own duration.
        long[] rawDurations = new long[columnLabelArray.size()];

        if (isRelativeDate && minDiff <= 24 * 60 + 1) {   // Set Labels between 0 - 24

            // Fill series
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Each series is built the same way as in the count reports: stack "1", a new slot
                // list, and a name from the bundle or from the first row.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                // Fill Series with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Checks if department id is = -1, then this department will be Other. then it fills the data with durations by Hour-Order
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Labels the single -1 group with the bundle's "Other" text.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The raw durations of each cell are summed in rawDurations, and the cell
                        // holds that raw total converted once. The duration type passed on maps null to 1 and 3
                        // to 2, and leaves any other value unchanged: 3 becomes 2, and 1 stays 1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                        Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()));
                    }
                }
                // It fills the data with durations by Hour-Order
                else {
                    // Named departments never touch rawDurations. Each row's duration is converted
                    // on its own, and the result replaces the slot's value.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()));
                    }
                }

                // Adds the series to the result in the order of the key set.
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // Set labels by hour (HOURS)
            if (request.getDateType() == 1 || request.getDateType() == 2) {
                // Fill series
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    // Types 1 and 2 use hour as the index. They are reached only when the
                    // hourly-order test above failed.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    // Fill Series with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // Checks if department id is = -1, then this department will be Other. then fill the data with durations by Hour
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // For example, Other rows with hour 9 and durations 120 and 30 first
                            // make rawDurations[9] 120 and store the converted 120, then make it
                            // 150 and store the converted 150, which overwrites the earlier value.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }
                    // Fill the data with durations by Hour
                    else {
                        // Named departments store each hour's converted duration, and a later row
                        // with the same hour replaces the earlier one.
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
                // Set labels between Date (Monday - Sunday) (WEEK)
            } else if (request.getDateType() == 3 || request.getDateType() == 4) {
                // Fill series
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    // Types 3 and 4 use dayOfWeek minus one for both the slot and the rawDurations
                    // cell.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    // Fill Series with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // Checks if department id is == -1, then this department will be Other. then fill the data with durations by Day-Of-Week
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // rawDurations and the data list share the index dayOfWeek - 1, so the
                            // stored value is always the converted total of every Other row seen
                            // so far for that weekday.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                    DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }
                    // Fill the data with durations by Day-of-Week
                    else {
                        // Named departments convert each weekday row separately.
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
                // Set labels between Date
            } else if (request.getDateType() == 5 || request.getDateType() == 6) {     //Between 1 to 31
                // Fill series
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    // Types 5 and 6 index both arrays by day minus one, so day 31 uses index 30 in
                    // each.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    // Fill Series with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // Checks if department id is  == -1, then this department will be Other. then fill the data with durations by days
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // getDuration().longValue() throws NullPointerException for a row with
                            // a null duration. This loop has no null guard.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,

                                    DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }
                    // Fill the data with durations by days
                    else {
                        // Named departments store converted values by day - 1, and a repeated day
                        // keeps the later row.
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,

                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            } else if (request.getDateType() == 7) {      // Between 1 to 12

                // Fill series
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    // Type 7 indexes by month minus one. The rawDurations length equals the label
                    // count, so month 12 needs at least 12 labels.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    // Fill Series with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // Checks if department id is == -1, then this department will be Other. then fill data with durations by month
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The Other raw total for a month accumulates across rows, and the
                            // slot holds its conversion after each row.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }
                    // Fill data with durations by month
                    else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }

                    entity.setData(data);
                    series.add(entity);

                }
                // Year order, order days or month order, depending on the date type and range
            } else {
                // 366 * 24 * 60 equals 527040, the same bound the count reports write as a
                // literal. Type 8 arrives here only after types 1 to 7 were ruled out by the tests
                // above.
                if (request.getDateType() == 8 ||
                        (isRelativeDate && minDiff >= 366 * 24 * 60) ) {
                    // yearOrder indexes both rawDurations and the slot list, with no offset.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        // Fill Series
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        // Fill Series with zeros
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Checks if department id is == -1, then this department will be Other. then fill data with durations by year-order
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Two Other rows with yearOrder 1 and durations 600 and 400 leave
                                // rawDurations[1] at 1000, and slot 1 holds the converted 1000.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                                request.getDigitsAfterFloatPoint()));
                            }
                        }
                        // Fill data by year-order
                        else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Named departments convert each yearOrder row separately, without
                                // keeping a raw total.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                                request.getDigitsAfterFloatPoint()));
                            }
                        }

                        entity.setData(data);
                        series.add(entity);
                    }
                } else if ((isRelativeDate && minDiff <= 31 * 24 * 60 + 1) || request.getDateType() == 10 || request.getDateType() == 11) {
                    // 31 * 24 * 60 + 1 is 44641, the orderDays bound the other reports write as a
                    // literal. Types 10 and 11 also land here at any span.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        // Fill Series
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        // Fill Series with zeros
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Checks if department id is == -1, then this department will be Other. then fill data with durations by order-days
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // The Other group adds raw durations by orderDays and stores the
                                // conversion of the running total.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                        DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                                request.getDigitsAfterFloatPoint()));
                            }
                        }
                        // Fill data by order-days
                        else {
                            // The named department's name comes from its first row, as in the
                            // other branches.
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Only this branch checks the duration. A row with a null duration leaves its
                                // bucket at zero.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration() != null)
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                            DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                    Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                                    request.getDigitsAfterFloatPoint()));
                            }
                        }

                        entity.setData(data);
                        series.add(entity);
                    }
                } else if (isRelativeDate && minDiff <= 366 * 24 * 60 + 1)      // Set labels by month order
                {
                    // 366 * 24 * 60 + 1 is 527041. Spans from 527040 upward were already taken by
                    // the yearOrder branch, so the spans that arrive here run from 44642 to
                    // 527039.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        // Fill Series
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        // Fill Series with zeros
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Checks if department id is ==  -1, then this department will be Other. then fill data durations with month-order
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Other rows are accumulated by monthOrder in rawDurations. Each
                                // slot is then overwritten with the conversion of the running
                                // total.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                                request.getDigitsAfterFloatPoint()));
                            }
                        }
                        // Fill data durations with month-order
                        else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Named departments store one converted duration per row, by
                                // monthOrder.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                                request.getDigitsAfterFloatPoint()));
                            }
                        }

                        entity.setData(data);
                        series.add(entity);
                    }

                }
            }
        }

        // The title and axis both use "Bar_call_duration".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_duration"))
                .yAxisTitle(bundle.getString("Bar_call_duration"))
                .series(series)
                .build();
    }

    /**
     * The answered-count report reads getAnsweredCount rows from the "answeredcount" keyword. It
     * places its long-span year bound lower, at 525600, than the cost, leg-count, call-count and
     * duration reports do. Every non-hourly-order case is nested under one else.
     */
    @Override
    public BarReportResponse getDepartmentAnsweredCountData(CallListReportRequest selectedFilterRequest, User user) {

        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean relativeDateTypeCheck = Constants.Headers.RELATIVE_DATE_TYPES.contains(selectedFilterRequest.getDateType());
        // dateFrequency is the same adjusted span as minDiff in the other reports: the result of
        // minDfiff plus one.
        Long dateFrequency = dateTimeUtility.minDfiff(selectedFilterRequest.getDateStart(),selectedFilterRequest.getDateEnd()) + 1L;

        // Parameter and variable names differ from the other reports, but the grouping and labels
        // are built the same way.
        List<BarChartReportEntity> reportEntityList = departmentBarReportRepository.getDepartmentCosts(selectedFilterRequest,"answeredcount");
        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped= reportEntityList.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));

        ArrayList<String> columnLabelArray=barChartUtility.prepareLabelList(selectedFilterRequest, messages,entityListGrouped);

        // Relative spans of at most 1441 are bucketed by hourOrder, before the else that holds
        // every other case.
        if (relativeDateTypeCheck && dateFrequency <= 1441){


            // Gruplanmış entity list size kadar donen dongu
            for(int i=0; i < entityListGrouped.keySet().size(); i++){

                BarChartSeriesEntity ent = new BarChartSeriesEntity();
                ent.setStack("1");
                // A raw ArrayList, so set accepts any element type and the compiler checks none of
                // the stored values.
                ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                // intValue unboxes the id before the -1 comparison. The test has the same effect
                // as the plain == -1 in the other reports.
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                    ent.setName(messages.getString("Other"));
                    // In the loop below, the (int) casts give an int index for both get and set,
                    // and the Other sum is computed with Long.parseLong, so the stored totals are
                    // Longs.
                    for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                        data.set((int)entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                (Long.parseLong(data.get((int)entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                }
                else {
                    ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Named departments store getAnsweredCount directly at the cast hourOrder
                        // index.
                        data.set((int)entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }


                ent.setData(data);
                series.add(ent);
            }

        }
        else {
            // The first nested test picks hour for types 1 and 2. The later else-if tests cover
            // the remaining date types.
            if (selectedFilterRequest.getDateType()==1 || selectedFilterRequest.getDateType()==2 ) {

                // Gruplanmış entity list size kadar donen dongu
                for(int i=0; i < entityListGrouped.keySet().size(); i++){

                    BarChartSeriesEntity ent = new BarChartSeriesEntity();
                    ent.setStack("1");
                    ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                    if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                        ent.setName(messages.getString("Other"));
                        // shortValue narrows the hour before it is used as an index. An hour of h
                        // still maps to slot h.
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                    (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                        }
                    }
                    else {
                        ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            // Named departments write the answered count at the narrowed hour
                            // index, and a repeated hour keeps the later value.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                        }
                    }

                    ent.setData(data);
                    series.add(ent);
                }
            } else if(selectedFilterRequest.getDateType()==3 || selectedFilterRequest.getDateType()==4){

                // Gruplanmış entity list size kadar donen dongu
                for(int i=0; i < entityListGrouped.keySet().size(); i++){

                    // Types 3 and 4 use the narrowed dayOfWeek minus one.
                    BarChartSeriesEntity ent = new BarChartSeriesEntity();
                    ent.setStack("1");
                    ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                    if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                        ent.setName(messages.getString("Other"));
                        // For example, Other rows with dayOfWeek 5 add into slot 4 through the
                        // Integer.parseInt sum.
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                    (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                        }
                    }
                    else {
                        ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                        }
                    }

                    ent.setData(data);
                    series.add(ent);
                }
            } else if(selectedFilterRequest.getDateType()==5 || selectedFilterRequest.getDateType()==6){

                // Gruplanmış entity list size kadar donen dongu
                for(int i=0; i < entityListGrouped.keySet().size(); i++){

                    // Types 5 and 6 use the narrowed day minus one, so day 1 is slot 0.
                    BarChartSeriesEntity ent = new BarChartSeriesEntity();
                    ent.setStack("1");
                    ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                    if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                        ent.setName(messages.getString("Other"));
                        // The Other totals per day accumulate in the same day - 1 slot they are
                        // read from.
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                    (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                        }
                    }
                    else {
                        ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                        }
                    }

                    ent.setData(data);
                    series.add(ent);
                }
            } else if(selectedFilterRequest.getDateType()==7){

                // Gruplanmış entity list size kadar donen dongu
                for(int i=0; i < entityListGrouped.keySet().size(); i++){

                    // Type 7 uses the narrowed month minus one.
                    BarChartSeriesEntity ent = new BarChartSeriesEntity();
                    ent.setStack("1");
                    ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                    if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                        ent.setName(messages.getString("Other"));
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                        }
                    }
                    else {
                        ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                        }
                    }


                    ent.setData(data);
                    series.add(ent);
                }
            } else if(selectedFilterRequest.getDateType()==8 || (relativeDateTypeCheck && dateFrequency >= 525600)){

                // Gruplanmış entity list size kadar donen dongu
                for(int i=0; i < entityListGrouped.keySet().size(); i++){

                    // The year bucket starts at 525600 here, below the 527040 used by the cost,
                    // leg-count, call-count and duration reports. An adjusted relative span from
                    // 525600 to 527039 is bucketed by yearOrder here but by monthOrder in those
                    // reports.
                    BarChartSeriesEntity ent = new BarChartSeriesEntity();
                    ent.setStack("1");
                    ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                    if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                        ent.setName(messages.getString("Other"));
                        // Other rows with the same yearOrder are summed as ints.
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                        }
                    }
                    else {
                        ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                        }
                    }

                    ent.setData(data);
                    series.add(ent);
                }
            } else {
                // Inside the final else, orderDays is tried first: relative spans of up to 44641,
                // or types 10 and 11.
                if ((relativeDateTypeCheck && dateFrequency <= 44641) || selectedFilterRequest.getDateType()==10 || selectedFilterRequest.getDateType()==11) {

                    // Gruplanmış entity list size kadar donen dongu
                    for(int i=0; i < entityListGrouped.keySet().size(); i++){

                        BarChartSeriesEntity ent = new BarChartSeriesEntity();
                        ent.setStack("1");
                        ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                        if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                            ent.setName(messages.getString("Other"));
                            // Other rows with the same orderDays are summed into that slot.
                            for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                                // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                        (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                            }
                        }
                        else {
                            ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                            }
                        }

                        ent.setData(data);
                        series.add(ent);
                    }
                }
                else if (relativeDateTypeCheck && dateFrequency <= 525601) {


                    // Gruplanmış entity list size kadar donen dongu
                    for(int i=0; i < entityListGrouped.keySet().size(); i++){

                        // Relative spans of up to 525601 reach here, but spans of 525600 and above
                        // were taken by the year branch, so only 44642 to 525599 arrive. Anything
                        // else leaves the series list empty.
                        BarChartSeriesEntity ent = new BarChartSeriesEntity();
                        ent.setStack("1");
                        ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                        if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                            ent.setName(messages.getString("Other"));
                            // Long.parseLong with (int) casts, as in the hourly-order branch of
                            // this report.
                            for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                                // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                                data.set((int)entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        (Long.parseLong(data.get((int)entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                            }
                        }
                        else {
                            ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                            }
                        }

                        ent.setData(data);
                        series.add(ent);
                    }
                }
            }
        }

        // Uses the "Answered_call_count" bundle key for both the title and the axis.
        return  BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(messages.getString("Answered_call_count"))
                .yAxisTitle(messages.getString("Answered_call_count"))
                .series(series).build();
    }

    /**
     * The unanswered-count report puts types 1 and 2 in the last else. Every other
     * non-hourly-order case sits in an inner chain, reached only when the type is neither 1 nor 2.
     * Its year bound is 525600, as in the answered report.
     */
    @Override
    public BarReportResponse getDepartmentUnansweredCountData(CallListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // The "unansweredcount" keyword selects rows read through getUnansweredCount.
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "unansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // The labels fix the slot count before any branch runs.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

            // The hourly-order case for relative spans of at most 1441, tested before the 1/2
            // exclusion.
            if (isRelativeDate && minDiff <= 1441) {
                for(int i = 0;i<entityListGrouped.keySet().size();i++){
                    BarChartSeriesEntity entity=new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            // The Other sum uses Long.parseLong. Rows with the same hourOrder add
                            // into one slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                    Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            // Named departments write each row's unanswered count directly by
                            // hourOrder.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (request.getDateType() != 1 && request.getDateType() != 2) {
                // Inside this block types 1 and 2 are already excluded. The chain then tries 3/4,
                // 5/6, 7, type 8 or long relative spans, orderDays, and monthOrder, in that order.
                if (request.getDateType() == 3 || request.getDateType() == 4) {
                    for(int i = 0;i<entityListGrouped.keySet().size();i++){
                        BarChartSeriesEntity entity=new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                // For example, Other rows with dayOfWeek 7 add into slot 6. Rows
                                // with dayOfWeek 1 add into slot 0.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                        Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1
                                        ,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                } else if (request.getDateType() == 5 || request.getDateType() == 6) {
                    // Types 5 and 6 index by day minus one.
                    for(int i = 0;i<entityListGrouped.keySet().size();i++){
                        BarChartSeriesEntity entity=new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,
                                        Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                } else if (request.getDateType() == 7) {
                    // Type 7 indexes by month minus one.
                    for(int i = 0;i<entityListGrouped.keySet().size();i++){
                        BarChartSeriesEntity entity=new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                        Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
                    // Type 8, or a relative span of at least 525600, is indexed by yearOrder.
                    for(int i = 0;i<entityListGrouped.keySet().size();i++){
                        BarChartSeriesEntity entity=new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() ==10 || request.getDateType() ==11) {
                    // Relative spans from 1442 up to 44641, and types 10 and 11, are indexed by
                    // orderDays.
                    for(int i = 0;i<entityListGrouped.keySet().size();i++){
                        BarChartSeriesEntity entity=new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                        Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()
                                        ,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                } else if (isRelativeDate && minDiff <= 525601) {
                    // Relative spans from 44642 to 525599 end here, indexed by monthOrder. A
                    // request that fits nothing in the inner chain leaves the series list empty.
                    for(int i = 0;i<entityListGrouped.keySet().size();i++){
                        BarChartSeriesEntity entity=new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                // Long.parseLong again, so the Other monthly-order totals are
                                // Longs, like the hourly-order totals.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Types 1 and 2 land in this final else and are bucketed by hour. It is reached
                // only after the hourly-order test failed.
                for(int i = 0;i<entityListGrouped.keySet().size();i++){
                    BarChartSeriesEntity entity=new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            // The Other hour totals are parsed with Integer.parseInt and summed
                            // with the row's unanswered count.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }


        // Uses the "Missed_call_count" bundle key for both the title and the axis.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Missed_call_count"))
                .yAxisTitle(bundle.getString("Missed_call_count"))
                .series(series)
                .build();
    }

    /**
     * The short-answered report uses the same bucket order as the answered and unanswered reports,
     * with the 525600 year bound, and reads getShortAnsweredCount from "shortansweredcount" rows.
     * Each branch carries a short block comment naming its bucket scheme.
     */
    @Override
    public BarReportResponse getDepartmentShortAnsweredCountData(CallListReportRequest request, User user) {
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A boxed Boolean, but contains returns a primitive, so it is never null. The && tests
        // below unbox it.
        Boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // The "shortansweredcount" keyword selects the rows for this report.
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "shortansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // The extra parentheses around the key expression do not change the grouping: the key is
        // still the department id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> (w.getDepartmentId())));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);

        // The hourly-order case for relative spans of at most 1441.
        if (isRelativeDate && minDiff <= 1441) {
            /* hourly */
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Other rows sum into their hourOrder slot through Long.parseLong.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named departments store each row's short-answered count directly, and a
                        // repeated index keeps the later value.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2) {
            /* by hour of day */
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // getDateType() is unboxed with intValue, so the date type must not be null once
                // this test is reached.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The Other hour totals are parsed as ints before the row's count is
                        // added.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            /* by day of week */
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Types 3 and 4 subtract one from dayOfWeek for the index.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, two Other rows with dayOfWeek 4 and counts 1 and 2 leave 3
                        // in slot 3, if slot 3 started at 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 5 || request.getDateType().intValue() == 6) {
            /* by day of month */
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Types 5 and 6 subtract one from day.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 7) {
            /* by month */
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Type 7 subtracts one from month.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 8 ||
                (isRelativeDate && minDiff >= 525600)) {
            /* by year */
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Type 8, or a relative span of at least 525600, is indexed by yearOrder.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 44641 ||
                request.getDateType().intValue() == 10 ||
                request.getDateType().intValue() == 11) {
            /* by day */
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Relative spans of up to 44641, or types 10 and 11, are indexed by orderDays.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff > 44641 && minDiff <= 525601) {
            /* by month of the range */
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // The explicit > 44641 bound matches what reaching this branch already implies for
                // relative types. Spans of 525600 and above were taken by the year branch, so
                // 44642 to 525599 arrive here.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong for the monthOrder Other sums, as in the hourly-order
                        // branch.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Uses the "Short_duration_count" bundle key for both the title and the axis.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(rb.getString("Short_duration_count"))
                .yAxisTitle(rb.getString("Short_duration_count"))
                .series(series)
                .build();
    }

  /**
   * The fault-count report maps date types to the same bucket schemes as the answered report, with
   * the 525600 year bound. Here, though, the choice is written as nested negated tests: the
   * matching else blocks near the bottom handle types 1/2, 3/4 and 5/6. getFaultCount supplies the
   * values of the "isfault" rows.
   */
  @Override
  public BarReportResponse getDepartmentFaultCountData(CallListReportRequest request, User user) {
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
    // The same adjusted span, reached through the this-prefixed field.
    Long minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
    // The "isfault" keyword selects rows whose getFaultCount is read below.
    List<BarChartReportEntity> entities = this.departmentBarReportRepository.getDepartmentCosts(request, "isfault");
    ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
    Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
        .collect(Collectors.groupingBy(w -> w.getDepartmentId()));
    ArrayList<String> columnLabelArray = this.barChartUtility
        .prepareLabelList(request, bundle, entityListGrouped);

    // The hourly-order case for relative spans of at most 1441. All other cases go through the
    // nested negations below.
    if (isRelativeDate && minDiff <= 1441L) {
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

        // intValue unboxes the id before the -1 comparison.
        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
            .intValue() == -1) {
          entity.setName(bundle.getString("Other"));

          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
              .size(); j++) {
            // The index passed to set comes straight from getHourOrder, while the read uses
            // getHourOrder().intValue(). Both name the same slot.
            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                .getHourOrder(),
                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet()
                    .toArray()[i])
                    .get(j)
                    .getHourOrder().intValue())
                    .toString()) +
                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                        .getFaultCount().intValue());
          }

        } else {
          entity
              .setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                  .getDepartmentName());

          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
              .size(); j++) {
            // Named departments store each fault count directly at its hourOrder.
            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                .getHourOrder(),
                entityListGrouped
                    .get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getFaultCount());
          }
        }
        entity.setData(data);
        series.add(entity);

      }
    } else if (request.getDateType().intValue() != 1 && request.getDateType().intValue() != 2) {
      // The nesting narrows level by level: this level excludes 3 and 4, the next excludes 5 and
      // 6, and each excluded pair is handled by the else at the bottom of its own level.
      if (request.getDateType().intValue() != 3 && request.getDateType().intValue() != 4) {
        // Types 5 and 6 fail this test and fall to the else further down, which uses day minus
        // one.
        if (request.getDateType().intValue() != 5 && request.getDateType().intValue() != 6) {
          // Type 7 indexes by the narrowed month minus one, so month 12 fills slot 11.
          if (request.getDateType().intValue() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
              BarChartSeriesEntity entity = new BarChartSeriesEntity();
              entity.setStack("1");
              ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

              if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
                  .intValue() == -1) {
                entity.setName(bundle.getString("Other"));

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .size(); j++) {
                  // Other fault counts for the same month are summed through Integer.parseInt.
                  data.set(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getMonth().shortValue() - 1, Integer.parseInt(
                          data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                              .get(j).getMonth().shortValue() - 1).toString())
                          +
                          entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                              .get(j).getFaultCount().intValue());
                }

              } else {
                entity.setName(
                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getDepartmentName());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .size(); j++) {
                  data.set(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getMonth().shortValue() - 1,
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getFaultCount());
                }
              }
              entity.setData(data);
              series.add(entity);

            }
          } else if (request.getDateType().intValue() != 8 && (!isRelativeDate || minDiff < 525600L)) {
            // Reached when the type is not 8 and the span is not a relative one of 525600 or more,
            // the exact negation of the yearOrder case. Inside, orderDays is tried before
            // monthOrder.
            if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10
                || request.getDateType().intValue() == 11) {
              for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
                    .intValue() == -1) {
                  entity.setName(bundle.getString("Other"));

                  for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .size(); j++) {
                    // Other rows with the same orderDays are summed into that slot.
                    data.set(
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getOrderDays(),
                        Integer.parseInt(
                            data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j)
                                .getOrderDays().intValue()).toString())
                            +
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getFaultCount().intValue());
                  }

                } else {
                  entity.setName(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(0).getDepartmentName());

                  for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .size(); j++) {
                    // Named departments write each fault count at its orderDays index.
                    data.set(
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getOrderDays(),
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getFaultCount());
                  }
                }
                entity.setData(data);
                series.add(entity);

              }
            } else if (isRelativeDate && minDiff <= 525601L) {
              // Relative spans from 44642 to 525599 are indexed by monthOrder. A request matching
              // neither inner test leaves the series list empty.
              for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
                    .intValue() == -1) {
                  entity.setName(bundle.getString("Other"));

                  for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .size(); j++) {
                    // The Other monthly-order sums use Long.parseLong.
                    data.set(
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getMonthOrder(),
                        Long.parseLong(
                            data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j)
                                .getMonthOrder().intValue()).toString())
                            +
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getFaultCount().intValue());
                  }

                } else {
                  entity.setName(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(0).getDepartmentName());

                  for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .size(); j++) {
                    data.set(
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getMonthOrder(),
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getFaultCount());
                  }
                }
                entity.setData(data);
                series.add(entity);

              }
            }
          } else {
            // This else collects type 8 and relative spans of 525600 or more, and buckets them by
            // yearOrder.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
              BarChartSeriesEntity entity = new BarChartSeriesEntity();
              entity.setStack("1");
              ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

              if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
                  .intValue() == -1) {
                entity.setName(bundle.getString("Other"));

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .size(); j++) {
                  // For example, Other rows with yearOrder 2 and fault counts 1 and 1 leave 2 in
                  // slot 2, if slot 2 started at 0.
                  data.set(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getYearOrder(),
                      Integer.parseInt(
                          data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                              .get(j)
                              .getYearOrder().intValue()).toString())
                          +
                          entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                              .get(j).getFaultCount().intValue());
                }

              } else {
                entity.setName(
                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getDepartmentName());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .size(); j++) {
                  data.set(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getYearOrder(),
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getFaultCount());
                }
              }
              entity.setData(data);
              series.add(entity);

            }
          }
        } else {
          // Types 5 and 6 arrive at this else of the third level and use the narrowed day minus
          // one.
          for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            BarChartSeriesEntity entity = new BarChartSeriesEntity();
            entity.setStack("1");
            ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
                .intValue() == -1) {
              entity.setName(bundle.getString("Other"));

              for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                  .size(); j++) {
                // Both the read and the write use day - 1, so day 10 totals collect in slot 9.
                data.set(
                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDay().shortValue() - 1, Integer.parseInt(
                        data.get(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getDay().shortValue() - 1)
                            .toString())

                        +
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getFaultCount().intValue());
              }

            } else {
              entity
                  .setName(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(0).getDepartmentName());

              for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                  .size(); j++) {
                data.set(
                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDay().shortValue() - 1,

                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getFaultCount()
                );
              }
            }
            entity.setData(data);
            series.add(entity);

          }
        }
      } else {
        // Types 3 and 4 arrive at this else of the second level and use the narrowed dayOfWeek
        // minus one.
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
          BarChartSeriesEntity entity = new BarChartSeriesEntity();
          entity.setStack("1");
          ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

          if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
              .intValue() == -1) {
            entity.setName(bundle.getString("Other"));

            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                .size(); j++) {
              // Other rows for dayOfWeek 1 sum into slot 0.
              data.set(
                  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                      .getDayOfWeek().shortValue() - 1,
                  Integer.parseInt(
                      data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j)
                          .getDayOfWeek().shortValue() - 1).toString()) +
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                          .getFaultCount().intValue());
            }

          } else {
            entity
                .setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                    .getDepartmentName());

            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                .size(); j++) {
              data.set(
                  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                      .getDayOfWeek().shortValue() - 1,
                  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                      .getFaultCount()
              );
            }
          }
          entity.setData(data);
          series.add(entity);

        }
      }

    } else {

      // Types 1 and 2 arrive at the outermost else and use the narrowed hour as the index.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
            .intValue() == -1) {
          entity.setName(bundle.getString("Other"));

          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
              .size(); j++) {
            // Other fault counts for the same hour are summed through Integer.parseInt.
            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                .getHour().shortValue(),
                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                    .toArray()[i])
                    .get(j)
                    .getHour().shortValue())
                    .toString()) +
                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                        .getFaultCount().intValue());
          }

        } else {
          entity
              .setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                  .getDepartmentName());

          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
              .size(); j++) {
            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                .getHour().shortValue(),
                entityListGrouped
                    .get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getFaultCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }
    }

    // Uses the "Fault_counts" bundle key for both the title and the axis.
    return BarReportResponse.builder()
        .categories(columnLabelArray)
        .reportTitle(bundle.getString("Fault_counts"))
        .yAxisTitle(bundle.getString("Fault_counts"))
        .series(series).build();
  }

    // Builds one stacked series per department; department id -1 is shown as "Other".
    // The column index depends on the date granularity of the request.
    @Override
    public BarReportResponse getDepartmentBusyCountData(CallListReportRequest request, User user) {
        // The bundle is loaded for the user's locale and supplies the "Other" name and the
        // "Busy_count" title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The same adjusted span as the other reports: the result of minDfiff plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // The "bcount" keyword selects rows read through getBusyCount.
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "bcount");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // The hourly-order case for relative spans of at most 1441. The year bound further down is
        // 525600, as in the answered report.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other rows with hourOrder 2 and busy counts 3 and 1 leave 4
                        // in slot 2, if slot 2 started at 0. The sum uses Long.parseLong.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named departments write each busy count directly by hourOrder.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Types 1 and 2 use hour as the index with no offset.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Types 3 and 4 use dayOfWeek minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Types 5 and 6 use day minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Type 7 uses month minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) {
            // Type 8, or a relative span of at least 525600, is indexed by yearOrder.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641L) || (request.getDateType() == 10) || (request.getDateType() == 11)) {
            // Relative spans of up to 44641, or types 10 and 11, are indexed by orderDays.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 525601L) {
            // Relative spans from 44642 to 525599 are indexed by monthOrder. Other requests return
            // an empty series list.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The Other monthly-order totals use Long.parseLong, as in the
                        // hourly-order branch.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }

        // Uses "Busy_count" for both the title and the axis.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Busy_count"))
                .yAxisTitle(bundle.getString("Busy_count"))
                .series(series)
                .build();
    }

    /**
     * Builds the missed-call count chart data, grouping the entities by department and placing each
     * value into its time-bucket slot according to the requested date type.
     */
    @Override
    public BarReportResponse getDepartmentMissedCountData(CallListReportRequest request, User user) {

        // The bundle supplies the "Other" name and the "User_unanswered_call_count" title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The same adjusted span: the result of minDfiff plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // The "missedcount" keyword selects rows read through getMissedCount.
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "missedcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();

        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));

        // The labels fix the slot count for every series in this method.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Rows of the "Other" department (id -1) are summed into their slot; other departments overwrite it.
        if (isRelativeDate && minDiff <= 1441) {
            // Here j walks the department keys and k walks the rows inside a group. These are
            // different letters from the i and j used in the other reports.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Long.parseLong reads the slot, and the missed count is added as an int.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Named departments store each missed count by hourOrder, and a repeated
                        // index keeps the later row.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Types 1 and 2 use the narrowed hour as the index.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour().shortValue(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour().shortValue()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour().shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Types 3 and 4 use the narrowed dayOfWeek minus one.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // For example, Other rows with dayOfWeek 6 add into slot 5.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek().shortValue()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek().shortValue() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek().shortValue()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Types 5 and 6 use the narrowed day minus one.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay().shortValue()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay().shortValue() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay().shortValue()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Type 7 uses the narrowed month minus one.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth().shortValue()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth().shortValue() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth().shortValue()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // Type 8, or a relative span of at least 525600, is indexed by yearOrder.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Relative spans of up to 44641, or types 10 and 11, are indexed by orderDays.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 525601) {
            // Relative spans from 44642 to 525599 are indexed by monthOrder. Any other request
            // leaves the series list empty.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // Uses the "User_unanswered_call_count" key for both the title and the axis.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("User_unanswered_call_count"))
                .yAxisTitle(bundle.getString("User_unanswered_call_count"))
                .series(series)
                .build();
    }

    /**
     * Builds the unique personnel count bar report: fetches the department data,
     * groups it by department and fills each series according to the requested date type.
     *
     * @return BarReportResponse
     */
    @Override
    public BarReportResponse getDepartmentPersonnalData(CallListReportRequest model, User currentUser) {

        // The bundle for the current user's locale supplies the "Other" name and the
        // "Unique_personnel_count" title.
        ResourceBundle rbundle = ResourceBundle.getBundle("messages",new Locale(currentUser.getLocale() ));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(model.getDateType());

        // The same adjusted span: the result of minDfiff plus one.
        Long minDiff = dateTimeUtility.minDfiff(model.getDateStart(), model.getDateEnd()) + 1;
        // The "UNIQUEPERSONCOUNTBYORGANIZATION" keyword selects rows read through
        // getUniquePersonnalCount.
        List<BarChartReportEntity> departmentCosts = departmentBarReportRepository.getDepartmentCosts(model,"UNIQUEPERSONCOUNTBYORGANIZATION");
        ArrayList<BarChartSeriesEntity> serieModelList = new ArrayList<BarChartSeriesEntity>();

        // Grouped by department id, so the -1 rows form at most one group.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = departmentCosts.stream()
                .collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(model, rbundle, entityListGrouped);

        // The hourly-order case for relative spans of at most 1441. This report also uses the
        // 525600 year bound.
        if (isRelativeDate && minDiff <= 1441L) { // for hour

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The Other group adds each row's unique count to the slot's current
                        // value. Rows with hourOrder 4 and counts 2 and 3 leave 5 in slot 4, if
                        // slot 4 started at 0.
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named departments store each row's count by hourOrder, and a repeated
                        // index keeps the later row.
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()));
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }

        } else if (model.getDateType() == 1 || model.getDateType() == 2) { // by hour of day


            // Types 1 and 2 use hour as the index with no offset.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }

        } else if (model.getDateType() == 3 || model.getDateType() == 4) { // by day of week
            // Types 3 and 4 use dayOfWeek minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()));
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }
        } else if (model.getDateType() == 5 || model.getDateType() == 6) { // by day of month

            // Types 5 and 6 use day minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }
        } else if (model.getDateType() == 7) { // by month

            // Type 7 uses month minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }
        } else if (model.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) { // by year

            // Type 8, or a relative span of at least 525600, is indexed by yearOrder.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }

        } else if ((isRelativeDate && minDiff <= 44641L) || model.getDateType() == 10 || model.getDateType() == 11) { // relative month - day

            // Relative spans of up to 44641, or types 10 and 11, are indexed by orderDays.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }

        } else if ((isRelativeDate && minDiff <= 525601L)) { // relative year

            // Relative spans from 44642 to 525599 are indexed by monthOrder. Other requests return
            // no series.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong for the Other monthly-order sums.
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }

        }

        // Uses "Unique_personnel_count" for both the title and the axis.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rbundle.getString("Unique_personnel_count"))
                .yAxisTitle(rbundle.getString("Unique_personnel_count"))
                .series(serieModelList).build();
    }

    /**
     * Constructor injection: Spring passes the three collaborators here. The fields are assigned
     * only in this constructor, and no method reassigns them.
     */
    public DepartmentBarReportService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility,
            final IDepartmentBarReportRepository departmentBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.departmentBarReportRepository = departmentBarReportRepository;
    }
}
