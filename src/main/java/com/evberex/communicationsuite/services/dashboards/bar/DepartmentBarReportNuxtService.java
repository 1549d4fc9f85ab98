/*
 * Builds stacked bar-chart responses of per-department call statistics, with one public method for
 * each metric keyword passed to the repository. Every method runs the same pipeline. It loads the
 * \"messages\" bundle for the user's locale, decides whether the date type is relative and
 * measures the range with dateTimeUtility.minDfiff, fetches flat rows from the repository and
 * groups them by department id, then gets the category labels from barChartUtility. A chain of
 * date-type and range tests then picks one slot field per row: hour order, hour, weekday, day,
 * month, order days, month order or year order. Each department group becomes one zero-filled
 * series; the group with id -1 is named \"Other\" and adds into its slots, while named departments
 * write each row's value straight into its slot. The three injected collaborators are the only
 * state, and nothing is kept between calls.
 */
package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportNuxtService;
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
 * Registered as a Spring service bean. It has a single constructor, so the container passes the
 * three collaborators through it when it creates the bean.
 */
@Service
public class DepartmentBarReportNuxtService implements IDepartmentBarReportNuxtService {

    /**
     * Supplies the category labels through prepareLabelList and the zero-filled data lists through
     * fillWithZeros. The label count fixes the length of every series, because each data list is
     * created with that size.
     */
    private BarChartUtility barChartUtility;
    /**
     * Used here only for minDfiff. Its result plus one is compared with minute thresholds to
     * choose the slot field for relative date types. The duration report calls
     * setDurationOfReports statically on the class, not through this instance.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * The single data source. Every metric method calls its getDepartmentCosts with the request
     * and a metric keyword and reads the matching value getter from the returned rows. Each row
     * carries a department id and name, the slot fields and the metric value.
     */
    private IDepartmentBarReportNuxtRepository departmentBarReportRepository;

    /**
     * Builds the department cost bar-chart report from call list data, grouped by department
     * and placed on the axis that matches the requested date type.
     */
    @Override
    public BarReportResponse getDepartmentCostData(CallListReportNuxtRequest request, User user) {

        // The locale is built from the user's locale string and drives the \"Other\" label and the
        // report titles. ResourceBundle.getString throws MissingResourceException when a key is
        // absent, so every key used below must exist in each messages bundle.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Assigned only after the rows are grouped. Its size fixes the length of every data list,
        // because each list comes from fillWithZeros(columnLabelArray.size()).
        ArrayList<String> columnLabelArray;
        // Starts empty and gains one entry per department group. If the repository returns no
        // rows, or no branch matches the date type, it goes back empty while the labels are still
        // returned.
        ArrayList<BarChartSeriesEntity> series;

        // A relative type is tested against the range length. The first test (one day or less)
        // comes before the fixed types 1 to 7, and the longer relative ranges are only reached
        // after those fixed types have been ruled out.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Adding one shifts every comparison by a minute. If minDfiff returns 1440, minDiff is
        // 1441 and the hour-order branch is taken; if it returns 1441, minDiff is 1442 and the
        // chain moves on. The bounds 1441, 44641 and 527041 equal 24*60+1, 24*60*31+1 and
        // 24*60*366+1, the forms that getDepartmentBusyCountData writes out.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // Fetch report data
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "cost");

        // Initiate series
        series = new ArrayList<>();

        // Group by departments
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getDepartmentId()));

        // Prepare labels
        columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);

        /*
             There is 1 series per department. Department id -1 is shown as "Other" and its
             costs are summed per slot; other departments set the cost of each slot directly.
             The slot index depends on the date type and, for relative dates, on min diff.
         */

        // Relative date and min diff <= 1d
        if (isRelativeDate && minDiff <= 1441) {
            // One series per department group. keySet().toArray() is rebuilt on every access, but
            // the map is not changed inside the loop, so index j names the same key for the whole
            // iteration. Series order follows the map's iteration order, which groupingBy does not
            // promise to sort by department id.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                // A new series object per group. Every series in every method gets stack \"1\", so
                // all departments share one stack group.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                // Zero-filled so that a slot with no row still holds a number. The list is exactly
                // as long as the labels, so each slot index computed below must lie between 0 and
                // size-1, or ArrayList.set throws IndexOutOfBoundsException.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // groupingBy never makes an empty group, so get(0) always exists. Its department
                // id equals the group key, so the first row decides for the whole group. A row
                // with a null department id never reaches this point, because groupingBy throws
                // NullPointerException when it maps to a null key.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    // The label comes from the bundle, so \"Other\" is translated. No department
                    // name from the rows is used for this group.
                    entity.setName(rb.getString("Other"));
                    // Several \"Other\" rows can share one hour-order slot, so each row adds to
                    // what the slot already holds instead of replacing it.
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // A row with a null cost is skipped and the slot keeps its running total.
                        // This also keeps Double.valueOf from receiving a null.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            // The slot's value is read back through toString and parsed as a
                            // double. The row cost is added, the sum is formatted to
                            // getDigitsAfterFloatPoint digits, and the result is parsed into a
                            // Double again, so rounding is applied after every addition. With two
                            // digits, a slot holding 1.25 plus a cost of 2.5 stores 3.75. The
                            // first read relies on the zero from fillWithZeros parsing as a
                            // double.
                            data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder().intValue()).toString())
                                    + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    // Named departments use the first row's department name as the series label.
                    // All rows of a group share one department id, so the first row stands for the
                    // group.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    // In this relative hour-order branch, named-department rows are written
                    // without a cost check. A second row with the same hour order replaces the
                    // first one's value rather than adding to it.
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // The cost is formatted once to the requested digits and stored as a
                        // Double. The slot's previous value is not read.
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                // The data list is attached only after every row of the group has been placed.
                entity.setData(data);
                // Appended in key-iteration order, which becomes the series order in the response.
                series.add(entity);
            }
            // Hour of day
        }
        else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Only date types 1 and 2 reach this, and only when the relative one-day test above
            // failed. The slot is the row's hour used directly as an index: hour 0 goes to slot 0
            // and hour 23 to slot 23, provided the labels have that many entries.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                // Built the same way as in the hour-order branch: a new series on stack \"1\".
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                // Zero-filled to the label count; an hour beyond the last label would make
                // data.set throw.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The first row of the group decides between the \"Other\" label and a named
                // department.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            // Same read, add, format and parse cycle as the hour-order branch,
                            // keyed by getHour. The (int) cast in set and intValue in get both
                            // turn the hour into the same list index.
                            data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour().intValue()).toString())
                                    + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    // The series label is the department name from the group's first row.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Here named-department rows with a null cost are skipped, so such a row
                        // leaves its slot at zero or at an earlier row's value.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            // Overwrites the hour slot with the cost formatted to the requested
                            // digits. Rows sharing an hour replace one another.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                // The finished slot list becomes the series data.
                entity.setData(data);
                // One series per department, added in grouping order.
                series.add(entity);
            }
            // Day of week
        }
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Date types 3 and 4 place rows by day of week. The row value is 1-based and the slot
            // 0-based: day 1 goes to slot 0 and day 7 to slot 6. A day value of 0 would give index
            // -1 and ArrayList.set would throw.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                // One series per department on stack \"1\", as in every branch.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                // Sized to the labels, which for this branch must cover every weekday the rows can
                // carry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The -1 department id picks the summing path for this group.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    // Translated \"Other\" label from the bundle.
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            // \"Other\" costs for the same weekday accumulate, with rounding after
                            // each addition. For example, with two digits, rows of 0.10 and 0.25
                            // on day 2 leave 0.35 in slot 1.
                            data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek() - 1).toString())
                                    + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    // Department name from the group's first row.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            // Named departments overwrite their weekday slot; only rows that have
                            // a cost are written.
                            data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                // Weekday slots attached to the series.
                entity.setData(data);
                // Added to the response list.
                series.add(entity);
            }
            // Day of month
        }
        else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Date types 5 and 6 place rows by day of month, shifted to 0-based: day 1 goes to
            // slot 0 and day 31 to slot 30, which needs at least 31 labels.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                // Series setup identical to the other branches.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                // One zero per label; days with no calls stay zero.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // First row's id decides whether this is the \"Other\" group.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    // \"Other\" label from the bundle.
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            // The day index has no (int) cast here, unlike the named branch below,
                            // because getDay() - 1 is already usable as an index. The slot's
                            // running total gets the cost added and is re-rounded to the requested
                            // digits.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay() - 1).toString())
                                    + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    // Department name from the first row.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            // Overwrites the day slot with the formatted cost of the last row for
                            // that day.
                            data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                // Attach the day-of-month slots.
                entity.setData(data);
                // Collect the series.
                series.add(entity);
            }
            // Month of year
        }
        else if (request.getDateType() == 7) {
            // Date type 7 places rows by month: month 1 to 12 maps to slots 0 to 11.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                // Same series construction as above.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                // Zero-filled to the label count; twelve labels are needed for December to fit.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The department id of the first row selects the branch for the whole group.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    // Translated \"Other\" name.
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            // \"Other\" costs of the same month are summed with rounding after
                            // every step, using the same text round-trip as the other branches.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth() - 1).toString())
                                    + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    // Named department label.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            // The month slot is replaced by the formatted cost of the row.
                            data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                // Month slots become the data.
                entity.setData(data);
                // Series appended.
                series.add(entity);
            }
            // Relative with min diff <= 1M, or date type 10 or 11
        }
        else if ((isRelativeDate && minDiff <= 44641) || (request.getDateType() == 10 || request.getDateType() == 11)) {
            // Reached by relative ranges that failed the one-day test but have minDiff of at most
            // 44641 (minDfiff at most 24*60*31), and by date types 10 and 11 whatever their range.
            // The order-days value is used as a 0-based slot with no shift.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                // Series object with the shared stack value.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                // The label count must exceed the largest order-days value in the rows.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Chooses between the summing \"Other\" path and the overwriting named path.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    // Translated \"Other\" label.
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            // Adds each \"Other\" cost to its order-days slot and re-rounds the
                            // total. With two digits, 1.5 followed by 2.25 on the same day stores
                            // 3.75.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays()).toString())
                                    + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    // Name of the department from its first row.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            // Skips rows without cost and overwrites the slot with the formatted
                            // cost.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                // Order-days slots attached.
                entity.setData(data);
                // Series added.
                series.add(entity);
            }
            // Relative, min diff > 1M and <= 1Y
        }
        else if (isRelativeDate && minDiff <= 527041) {
            // Only relative ranges reach this. Ranges up to 44641 were taken above, so minDiff
            // here runs from 44642 to 527041: a minDfiff of 100000 gives 100001 and lands here.
            // Slots follow the month-order field directly.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                // Series with stack \"1\".
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                // Zero-filled month-order slots matching the labels.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The first row's department id picks the path.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    // \"Other\" label.
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            // Month-order slots of \"Other\" accumulate costs, rounded to the
                            // requested digits after each addition.
                            data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder()).toString())
                                    + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    // Named series label.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    // Named-department rows in this branch are written without a cost check, as in
                    // the relative hour-order branch.
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Replaces the month-order slot with the formatted cost.
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                // Month-order data attached.
                entity.setData(data);
                // Series appended.
                series.add(entity);
            }
            // Date type 8, or relative with min diff > 1Y
        }
        else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) {
            // A non-relative date type 8 reaches this once types 1 to 7, 10 and 11 are ruled out.
            // For relative types, everything up to 527041 was already taken, so the >= 527040
            // clause only admits 527042 and above. A non-relative type matching no branch skips
            // all filling.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                // Series on the shared stack.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                // Zero per label, one label per year slot.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The group's first row decides the path.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    // Translated \"Other\".
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            // Year-order slots of \"Other\" sum their costs with rounding after
                            // each addition.
                            data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder()).toString())
                                    + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    // Department name label.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            // Rows with a cost overwrite their year-order slot with the formatted
                            // value.
                            data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                // Year-order data attached.
                entity.setData(data);
                // Series added.
                series.add(entity);
            }
        }
        // The labels built before the branch are returned even when there were no rows. The report
        // title and the y-axis title share the key Bar_call_cost.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("Bar_call_cost"))
                .yAxisTitle(rb.getString("Bar_call_cost"))
                .series(series)
                .build();
    }

    /**
     * Leg-count report. The repository is asked with \"COUNT\" and each slot holds getCount().
     * Slot selection matches getDepartmentCostData, but values are whole numbers: no digit
     * formatting, and no null check on the count.
     */
    @Override
    public BarReportResponse getDepartmentCountData(CallListReportNuxtRequest callListReportNuxtRequest, User user) {
        // Bundle for the user's locale, used for \"Other\" and the Bar_call_legcount title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A relative date type is tested against the range length before the fixed-type checks.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // Same plus-one as in the cost report, so the tests compare against 1441, 44641 and 527041
        // in the same way.
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1L;

        // The keyword tells the repository which measure to return; this method then reads only
        // getCount from the rows.
        List<BarChartReportEntity> barChartDataList = departmentBarReportRepository.getDepartmentCosts(callListReportNuxtRequest, "COUNT");
        // Gains one series per department group; stays empty for no rows or an unmatched date
        // type.
        ArrayList<BarChartSeriesEntity> seriesArray = new ArrayList<>();
        // Keyed by department id, so at most one group has key -1, the group that becomes
        // \"Other\".
        Map<Object, List<BarChartReportEntity>> barChartDataListGrouped = barChartDataList.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // The labels depend on both the request and the grouped rows, and their count sets each
        // series length.
        ArrayList<String> labels = barChartUtility.prepareLabelList(callListReportNuxtRequest, bundle, barChartDataListGrouped);

        // Relative ranges of one day or less (minDfiff at most 1440) use hour-order slots.
        if (isRelativeDate && minDiff <= 1441) {//Daily
            // One series per key. The key array is rebuilt on each access, but the map does not
            // change during the loop.
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                // New series per department.
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                // Same stack value for every series, so the counts stack in each category.
                barChartSeries.setStack("1");
                // Zero-filled slots, one per label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                // get(0) always exists because groupingBy makes no empty groups.
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized \"Other\" label.
                    barChartSeries.setName(bundle.getString("Other"));

                    // Walks every \"Other\" row; rows that share a slot are summed.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The slot is re-parsed with Long.parseLong and the row count added. For
                        // example, counts 3 and 4 in hour order 2 leave 7 in slot 2.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    // First row's department name.
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Every row of the named department is written.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named departments overwrite: if two rows of one department share an hour
                        // order, only the later count remains.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                // Hour-order counts attached.
                barChartSeries.setData(data);
                // Series appended.
                seriesArray.add(barChartSeries);
            }
        } else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {//Daily
            // Loop over department keys.
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                // Fresh series.
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                // Shared stack.
                barChartSeries.setStack("1");
                // Zero per hour label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                // Detects the \"Other\" group.
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // \"Other\" label.
                    barChartSeries.setName(bundle.getString("Other"));

                    // Sum all \"Other\" rows per hour.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt reads the running total here, whereas the hour-order
                        // branch uses Long.parseLong. Each stored total must therefore stay within
                        // int range, or the next parse throws NumberFormatException.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    // Department name.
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Each named row.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the hour slot with the row count.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getHour(), barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                // Attach hour data.
                barChartSeries.setData(data);
                // Add series.
                seriesArray.add(barChartSeries);
            }
        } else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {//Weekly
            // Loop per department.
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                // Stack \"1\".
                barChartSeries.setStack("1");
                // Zero-filled.
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                // \"Other\" check on the first row.
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    barChartSeries.setName(bundle.getString("Other"));

                    // Rows for \"Other\".
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds the count into the weekday slot: day 1 updates slot 0, and two rows
                        // of 5 and 2 on day 1 leave 7.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    // Department name.
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the weekday slot with the count.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                // Attach data.
                barChartSeries.setData(data);
                // Add series.
                seriesArray.add(barChartSeries);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) { //Monthly
            // Per department.
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                // Shared stack.
                barChartSeries.setStack("1");
                // Zero per day label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                // \"Other\" detection.
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    barChartSeries.setName(bundle.getString("Other"));

                    // \"Other\" rows.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Sums counts into day-1 slots, reading the total back with
                        // Integer.parseInt.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    // Department name.
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the day slot.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                // Attach data.
                barChartSeries.setData(data);
                // Add series.
                seriesArray.add(barChartSeries);
            }
        } else if (callListReportNuxtRequest.getDateType() == 7) {
            // Per department.
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                // Shared stack.
                barChartSeries.setStack("1");
                // Zero per month label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                // \"Other\" detection.
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    barChartSeries.setName(bundle.getString("Other"));

                    // \"Other\" rows.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds each count into its month slot.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    // Department name.
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the month slot.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                // Attach data.
                barChartSeries.setData(data);
                // Add series.
                seriesArray.add(barChartSeries);
            }
        } else if (isRelativeDate && minDiff <= 44641 || callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11) { //Monthly
            // Per department.
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                // Shared stack.
                barChartSeries.setStack("1");
                // Zero per day-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                // \"Other\" detection.
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    barChartSeries.setName(bundle.getString("Other"));

                    // \"Other\" rows.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds each count into its order-days slot.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    // Department name.
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the order-days slot.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                // Attach data.
                barChartSeries.setData(data);
                // Add series.
                seriesArray.add(barChartSeries);
            }
        } else if ((isRelativeDate && minDiff <= 527041)) { //Monthly
            // Per department.
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                // Shared stack.
                barChartSeries.setStack("1");
                // Zero per month-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                // \"Other\" detection.
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    barChartSeries.setName(bundle.getString("Other"));

                    // \"Other\" rows.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Reads the total with Long.parseLong, as in the hour-order branch, and
                        // adds the count.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    // Department name.
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the month-order slot.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                // Attach data.
                barChartSeries.setData(data);
                // Add series.
                seriesArray.add(barChartSeries);
            }
        } else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) {//Yearly
            // Per department.
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                // Shared stack.
                barChartSeries.setStack("1");
                // Zero per year label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                // \"Other\" detection.
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    barChartSeries.setName(bundle.getString("Other"));

                    // \"Other\" rows.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Sums counts per year order using Integer.parseInt.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    // Department name.
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the year-order slot.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                // Attach data.
                barChartSeries.setData(data);
                // Add series.
                seriesArray.add(barChartSeries);
            }
        }
        // The title and y-axis both use Bar_call_legcount; the categories are returned even with
        // an empty series list.
        return BarReportResponse.builder()
                .categories(labels)
                .reportTitle(bundle.getString("Bar_call_legcount"))
                .yAxisTitle(bundle.getString("Bar_call_legcount"))
                .series(seriesArray)
                .build();
    }

    /**
     * Call-count report. The repository keyword is \"callCount\" and slots hold getCallCount();
     * the title key is Bar_call_count. The slot chain and the summing of \"Other\" match the other
     * count reports.
     */
    @Override
    public BarReportResponse getDepartmentCallCountData(CallListReportNuxtRequest request, User user) {
        // prepare resource bundle
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // check selected date type is relative
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // calculate begin and end date difference in minutes for relative dates type
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // get department call counts
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "callCount");

        // prepare series
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // prepare group depart id
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));

        //  prepare column labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // DEPARTEMAN
        if (isRelativeDate && minDiff <= 1441) { // RELATIVE UP TO 1 DAY, According to the hour order
            // One iteration per department key, in the grouped map's iteration order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series per department.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share stack \"1\".
                entity.setStack("1");
                // Slot list sized to the labels.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The first row's id stands for the group, since all rows in a group share the
                // key.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    // Translated \"Other\".
                    entity.setName(bundle.getString("Other"));
                    // Every \"Other\" row is added, with no null check on the call count.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Long.parseLong re-reads the hour-order total before the call count is
                        // added. Rows of 2 and 5 calls in hour order 0 leave 7 in slot 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder() , Long.parseLong( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    // Department name of the first row.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Every named row.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // A named row replaces its slot's value.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                // Attach hour-order data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) { // DAILY, OBJECTIVE OR SUBJECTIVE
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per hour label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Integer.parseInt reads the hour total, so the stored sum must fit in an
                        // int for the next parse.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour() , Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Overwrites the hour slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) { //  WEEKLY OBJECTIVE OR SUBJECTIVE
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per weekday label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Weekday minus one is used for both the read and the write, so day 4
                        // accumulates into slot 3.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() -1).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Overwrites the weekday slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) { //  MONTHLY, by day of month
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per day label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Day of month minus one: day 15 adds into slot 14.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() -1).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Overwrites the day slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 7) { // YEARLY 12 MONTH
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per month label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Month minus one: March adds into slot 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() -1).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Overwrites the month slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) { // RELATIVE UP TO 31 DAYS, DAILY ORDER
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per day-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Order days index the slot directly; the running total is read with
                        // Integer.parseInt.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Overwrites the order-days slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) { // RELATIVE ~ 1Y MONTHLY ORDER
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per month-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Long.parseLong reads the month-order total before the call count is
                        // added.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Overwrites the month-order slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) { // YEAR ORDER
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per year label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Sums call counts per year order using Integer.parseInt.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Overwrites the year-order slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }

        // prepare bar response
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_count"))
                .yAxisTitle(bundle.getString("Bar_call_count"))
                .series(series)
                .build();
    }

    // Builds the duration bar-chart report: call entities are grouped by department and each
    // series is filled per hour, weekday, day, month or year depending on the requested date type.
    @Override
    public BarReportResponse getDepartmentDurationData(CallListReportNuxtRequest request, User user) {
        // Bundle for the user's locale: \"Other\" and the Bar_call_duration titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Relative date types are tested against the range length first.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adds one to the minDfiff result, which moves the range bounds by one minute as in the
        // other reports.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Rows for the \"duration\" keyword carry getDuration, which is formatted by
        // DateTimeUtility.setDurationOfReports before it enters a slot.
        List<BarChartReportEntity> entities = this.departmentBarReportRepository.getDepartmentCosts(request, "duration");
        // One series per department once filled.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // At most one group has key -1, which matters for the shared otherDurations array below.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> (w.getDepartmentId())));


        // The label count sets the length of both the data lists and otherDurations.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Raw running totals for \"Other\", one per slot, kept as longs beside the formatted data
        // list; Java starts them at zero. Only the group with key -1 writes here and there is at
        // most one such group, so the totals of different departments never mix even though the
        // array outlives each loop iteration.
        long[] otherDurations = new long[columnLabelArray.size()];

        // Relative ranges of one day or less use hour-order slots.
        if ((isRelativeDate && minDiff <= 1441)) {
            // Per department key.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero-filled data, as long as otherDurations.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The first row's id picks the \"Other\" path.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized \"Other\".
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows for "Other" add into their slot instead of replacing it. The raw
                        // durations are summed per slot, and the slot is set to the formatted
                        // total of that raw sum.
                        otherDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()] +=
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration();
                        // The duration-type argument maps null to 1 and 3 to 2 and passes every
                        // other value unchanged, so a request with type 3 is formatted exactly
                        // like type 2. The same expression recurs in every call below.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        otherDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()],
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named department's duration is formatted on its own; a second row with
                        // the same hour order overwrites the first rather than adding to it.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                }

                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if((request.getDateType() == 1 || request.getDateType() == 2)) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per hour label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The compound assignment inside the argument both updates otherDurations
                        // and yields the new total, so the slot always receives the formatted
                        // running sum: rows of 60 and 90 at hour 9 store the formatted 60 and then
                        // the formatted 150. shortValue() narrows the hour before it widens back
                        // to an int index.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                DateTimeUtility.setDurationOfReports(
                                        otherDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()] +=
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The hour slot gets the formatted duration of the row, replacing any
                        // earlier value.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if(request.getDateType() == 3 || request.getDateType() == 4){
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per weekday label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The same 0-based weekday index selects both the raw total and the slot:
                        // weekday 3 updates otherDurations[2] and data slot 2 together.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        otherDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1] +=
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the weekday slot with the formatted duration.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }else if(request.getDateType() == 5 || request.getDateType() == 6){
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per day label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month minus one indexes both arrays, and the slot takes the
                        // formatted raw total.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        otherDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1] +=
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the day slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }else if(request.getDateType() == 7){
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per month label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month minus one indexes the raw total and the slot; December uses index
                        // 11 in both.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        otherDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1] +=
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the month slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }else if((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11){
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per day-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Order days index otherDurations and the slot with no shift.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                DateTimeUtility.setDurationOfReports(
                                        otherDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()] +=
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only in this branch are rows with a null duration skipped, and only for
                        // named departments; the "Other" loop above still adds every row.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration() != null){
                            // Formats the non-null duration into its order-days slot, replacing
                            // any earlier value.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    DateTimeUtility.setDurationOfReports(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                            (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                            request.getDigitsAfterFloatPoint()
                                    )
                            );
                        }
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }else if((isRelativeDate && minDiff <= 527041)){
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per month-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month order indexes both the raw total and the slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        otherDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()] +=
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the month-order slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }else if((request.getDateType() == 8 || (isRelativeDate && minDiff >= 527040))){
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per year label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Year order indexes both the raw total and the slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        otherDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()] +=
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the year-order slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }

        // The title and y-axis share Bar_call_duration; the categories come back even with no
        // series.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_duration"))
                .yAxisTitle(bundle.getString("Bar_call_duration"))
                .series(series)
                .build();
    }

	/**
	 * Answered-count report. The keyword is \"answeredcount\", the slots hold getAnsweredCount(),
	 * and the title key is Answered_call_count.
	 */
	@Override
	public BarReportResponse getDepartmentAnsweredCountData(CallListReportNuxtRequest request, User user) {
		// Locale-specific bundle for the labels.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		// Relative check, as in the other reports.
		boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		// 1l is a long literal; the plus-one is the same as elsewhere.
		Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1l;
		// Rows whose getAnsweredCount feeds the slots.
		List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "answeredcount");
		// Series list, filled per department.
		ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
		// Grouped by department id.
		Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getDepartmentId()));
		// The labels fix each series length.
		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
		// The l suffixes make the bounds long literals; the values equal those of the other
		// reports.
		if ((isRelativeDate && minDiff <= 1441l)) {
			 // Per department.
			 for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				 // New series.
				 BarChartSeriesEntity entity = new BarChartSeriesEntity();
				 // Shared stack.
				 entity.setStack("1");
				 // Zero per hour-order label.
				 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				 // \"Other\" detection.
				 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
					 // Localized label.
					 entity.setName(bundle.getString("Other"));
					 // \"Other\" rows.
					 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						 // Long.parseLong re-reads the hour-order total and the answered count is
						 // added.
						 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong((data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder())).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					 }
				 } else {
					 // Department name.
					 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
					// Named rows.
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

						// Overwrites the hour-order slot.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
						}			
				}
				 // Attach data.
				 entity.setData(data);
				 // Add series.
				 series.add(entity);
				 }
			}else if (request.getDateType() == 1 || request.getDateType() == 2) {
		    // Per department.
		    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
			 // New series.
			 BarChartSeriesEntity entity = new BarChartSeriesEntity();
			 // Shared stack.
			 entity.setStack("1");
			 // Zero per hour label.
			 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
			 // \"Other\" detection.
			 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
				 // Localized label.
				 entity.setName(bundle.getString("Other"));
				 // \"Other\" rows.
				 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
					 // Sums answered counts per hour, reading the total with Integer.parseInt.
					 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt((data.get((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour())).toString())) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());						 
				}
			 } else {
				 // Department name.
				 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
				 // Named rows.
				 for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

					// Overwrites the hour slot.
					data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}			
			}
			 // Attach data.
			 entity.setData(data);
			 // Add series.
			 series.add(entity);
			 }

		} else if (request.getDateType() == 3 || request.getDateType() == 4) {
			// Per department.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				 // New series.
				 BarChartSeriesEntity entity = new BarChartSeriesEntity();
				 // Shared stack.
				 entity.setStack("1");
				 // Zero per weekday label.
				 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				 // \"Other\" detection.
				 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
					 // Localized label.
					 entity.setName(bundle.getString("Other"));
					 // \"Other\" rows.
					 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						 // Weekday minus one for both the read and the write.
						 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1, Integer.parseInt((data.get((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1)).toString())) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}
				 } else {
					 // Department name.
					 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
					// Named rows.
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

						// Overwrites the weekday slot.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
						}			
				}
				 // Attach data.
				 entity.setData(data);
				 // Add series.
				 series.add(entity);
				 }
			}else if (request.getDateType() == 5 || request.getDateType() == 6) {
				// Per department.
				for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
					 // New series.
					 BarChartSeriesEntity entity = new BarChartSeriesEntity();
					 // Shared stack.
					 entity.setStack("1");
					 // Zero per day label.
					 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					 // \"Other\" detection.
					 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
						 // Localized label.
						 entity.setName(bundle.getString("Other"));
						 // \"Other\" rows.
						 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
							 // Day of month minus one; counts on the same day add up.
							 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1, Integer.parseInt((data.get((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1)).toString())) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());						 
						}
					 } else {
						 // Department name.
						 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
						// Named rows.
						for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

							// Overwrites the day slot.
							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
							}			
					}
					 // Attach data.
					 entity.setData(data);
					 // Add series.
					 series.add(entity);
					 }
				}else if (request.getDateType() == 7) {
					// Per department.
					for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
						 // New series.
						 BarChartSeriesEntity entity = new BarChartSeriesEntity();
						 // Shared stack.
						 entity.setStack("1");
						 // Zero per month label.
						 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
						 // \"Other\" detection.
						 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
							 // Localized label.
							 entity.setName(bundle.getString("Other"));
							 // \"Other\" rows.
							 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
								 // Month minus one; counts of the same month add up.
								 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1, Integer.parseInt((data.get((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1)).toString())) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());						 
							}
						 } else {
							 // Department name.
							 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
							 // Named rows.
							 for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

								// Overwrites the month slot.
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
								}			
						}
						 // Attach data.
						 entity.setData(data);
						 // Add series.
						 series.add(entity);
						 }
			}else if ((isRelativeDate && minDiff <=44641l) || request.getDateType() == 10 || request.getDateType() == 11) {
		// Per department.
		for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
			 // New series.
			 BarChartSeriesEntity entity = new BarChartSeriesEntity();
			 // Shared stack.
			 entity.setStack("1");
			 // Zero per day-order label.
			 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
			 // \"Other\" detection.
			 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
				 // Localized label.
				 entity.setName(bundle.getString("Other"));
				 // \"Other\" rows.
				 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
					 // Order days index the slot directly; the total is read with
					 // Integer.parseInt.
					 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt((data.get((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()))).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());						 
					}
			 } else {
				 // Department name.
				 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
				// Named rows.
				for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

					// Overwrites the order-days slot.
					data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}			
			}
			 // Attach data.
			 entity.setData(data);
			 // Add series.
			 series.add(entity);
			 }
			} else if (isRelativeDate && minDiff <= 527041l) {
			// Per department.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
			 // New series.
			 BarChartSeriesEntity entity = new BarChartSeriesEntity();
			 // Shared stack.
			 entity.setStack("1");
			 // Zero per month-order label.
			 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
			 // \"Other\" detection.
			 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
				 // Localized label.
				 entity.setName(bundle.getString("Other"));
				 // \"Other\" rows.
				 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
					 // Long.parseLong re-reads the month-order total.
					 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong((data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder())).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());						 
					}
			 } else {
				 // Department name.
				 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
				 // Named rows.
				 for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
					// Overwrites the month-order slot.
					data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}			
			}
			 // Attach data.
			 entity.setData(data);
			 // Add series.
			 series.add(entity);
			 }
				 } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600l)) {
					// Per department.
					for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
					 // New series.
					 BarChartSeriesEntity entity = new BarChartSeriesEntity();
					 // Shared stack.
					 entity.setStack("1");
					 // Zero per year label.
					 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					 // \"Other\" detection.
					 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
						 // Localized label.
						 entity.setName(bundle.getString("Other"));
						 // \"Other\" rows.
						 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
							 // Sums answered counts per year order.
							 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt((data.get((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()))).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());						 
							}
					 } else {
						 // Department name.
						 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
						// Named rows.
						for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

							// Overwrites the year-order slot.
							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
							}			
					}
					 // Attach data.
					 entity.setData(data);
					 // Add series.
					 series.add(entity);
					 }
				} 

		// Built into a local and returned; the title and y-axis use Answered_call_count.
		BarReportResponse barReportResponse = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Answered_call_count"))
                .yAxisTitle(bundle.getString("Answered_call_count"))
                .series(series)
                .build();
		// Returns the response with categories even when no series were added.
		return barReportResponse;
	}

    /**
     * Unanswered-count report. The keyword is \"unansweredcount\", the slots hold
     * getUnansweredCount(), and the title key is Missed_call_count.
     */
    @Override
    public BarReportResponse getDepartmentUnansweredCountData(CallListReportNuxtRequest request, User currentUser) {
        // İsteği gerçekleştiren userın lokasyonu tespit edilerek buna göre ilgili dile ait serviste öndeğerler setlenir.

        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        // A relative date type is tested against the range first.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minDfiff plus one, compared with the same bounds as the other reports.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // Rows for the \"unansweredcount\" keyword.
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "unansweredcount");
        // Filled with one series per department.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        /**
         * Repodan dönen listedeki nesneler departman bazlı olarak gruplanır.
         * HashMap<Key,List<Value>> şeklindedir.
         */
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // Labels from the request and the grouped rows; their count is the series length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages,entityListGrouped);

        // One day or less (minDfiff at most 1440) uses hour-order slots.
        if (isRelativeDate && minDiff <= 1441) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per hour-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(messages.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong re-reads the total before the unanswered count is added.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the hour-order slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per hour label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(messages.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Sums per hour, with the total read back by Integer.parseInt.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the hour slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per weekday label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(messages.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Weekday minus one for both reading and writing.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the weekday slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per day label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(messages.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month minus one; same-day counts add up.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the day slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per month label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(messages.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month minus one; same-month counts add up.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the month slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 44641 || request.getDateType() == 10 || request.getDateType() == 11) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per day-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(messages.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Order days index the slot directly.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the order-days slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per month-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(messages.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong re-reads the month-order total.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the month-order slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per year label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(messages.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Sums unanswered counts per year order.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the year-order slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }

        // The title and y-axis use the Missed_call_count key.
        BarReportResponse response = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Missed_call_count"))
                .yAxisTitle(messages.getString("Missed_call_count"))
                .series(series)
                .build();
        // Returns the labels even if the series list is empty.
        return response;
    }

    /**
     * Builds the short-answered-count bar report: groups report entities by department and fills each
     * series with counts placed by hour, day, month or year according to the requested date type.
     */
    @Override
    public BarReportResponse getDepartmentShortAnsweredCountData(
            CallListReportNuxtRequest request, User user) {
        // Bundle for the user's locale.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Relative check; the leading underscore is only part of the local name.
        boolean _isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Local with the same spelling as the utility method; it holds minDfiff plus one.
        Long minDfiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Rows for the \"shortansweredcount\" keyword.
        List<BarChartReportEntity> entities = departmentBarReportRepository
                .getDepartmentCosts(request, "shortansweredcount");
        // Filled per department below.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped by department id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // Labels that fix every series length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);
        // One day or less uses hour-order slots.
        if (_isRelativeDate && minDfiff <= 1441) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per hour-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(rb.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // intValue() turns the row's short-answered count into an int before it is
                        // added to the long total parsed from the slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getHourOrder(),
                                Long.parseLong(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(j).getHourOrder())
                                                .toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named slots receive getShortAnsweredCount() as returned, without
                        // intValue, replacing any earlier value.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);

            }
        } else {
            // Written as nested else blocks instead of an else-if chain, but the tests run in the
            // same order as in the other reports: hour, weekday, day, month, order days, month
            // order, year order.
            if (request.getDateType() == 1 || request.getDateType() == 2) {
                // Per department.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    // New series.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    // Shared stack.
                    entity.setStack("1");
                    // Zero per hour label.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // \"Other\" detection.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        // Localized label.
                        entity.setName(rb.getString("Other"));
                        // \"Other\" rows.
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The (int) cast on the hour applies only to the read index; set and
                            // get still address the same slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getHour(),
                                    Integer.parseInt(data.get((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j)
                                            .getShortAnsweredCount().intValue());
                        }
                    } else {
                        // Department name.
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        // Named rows.
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Overwrites the hour slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getHour(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j)
                                            .getShortAnsweredCount());
                        }
                    }
                    // Attach data.
                    entity.setData(data);
                    // Add series.
                    series.add(entity);

                }
            } else {
                // Weekday slots for date types 3 and 4.
                if (request.getDateType() == 3 || request.getDateType() == 4) {
                    // Per department.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        // New series.
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        // Shared stack.
                        entity.setStack("1");
                        // Zero per weekday label.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // \"Other\" detection.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            // Localized label.
                            entity.setName(rb.getString("Other"));
                            // \"Other\" rows.
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Weekday minus one; the count is added as an int.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getDayOfWeek() - 1,
                                        Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j)
                                                .getShortAnsweredCount().intValue());
                            }
                        } else {
                            // Department name.
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            // Named rows.
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Overwrites the weekday slot.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getDayOfWeek() - 1,
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j)
                                                .getShortAnsweredCount());
                            }
                        }
                        // Attach data.
                        entity.setData(data);
                        // Add series.
                        series.add(entity);

                    }
                } else {
                    // Day-of-month slots for date types 5 and 6.
                    if (request.getDateType() == 5 || request.getDateType() == 6) {
                        // Per department.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            // New series.
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            // Shared stack.
                            entity.setStack("1");
                            // Zero per day label.
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            // \"Other\" detection.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                                // Localized label.
                                entity.setName(rb.getString("Other"));
                                // \"Other\" rows.
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Day of month minus one for both the read and the write.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j)
                                                    .getShortAnsweredCount().intValue());
                                }
                            } else {
                                // Department name.
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                                // Named rows.
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Overwrites the day slot.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j)
                                                    .getShortAnsweredCount());
                                }
                            }
                            // Attach data.
                            entity.setData(data);
                            // Add series.
                            series.add(entity);

                        }
                    } else {
                        // Month slots for date type 7.
                        if (request.getDateType() == 7) {
                            // Per department.
                            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                // New series.
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                // Shared stack.
                                entity.setStack("1");
                                // Zero per month label.
                                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                // \"Other\" detection.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                                    // Localized label.
                                    entity.setName(rb.getString("Other"));
                                    // \"Other\" rows.
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        // Month minus one; same-month counts add up.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(j)
                                                        .getShortAnsweredCount().intValue());
                                    }
                                } else {
                                    // Department name.
                                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                                    // Named rows.
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        // Overwrites the month slot.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(j)
                                                        .getShortAnsweredCount());
                                    }
                                }
                                // Attach data.
                                entity.setData(data);
                                // Add series.
                                series.add(entity);

                            }
                        } else {
                            // Order-days slots for relative ranges up to 44641, or for date types
                            // 10 and 11.
                            if ((_isRelativeDate && minDfiff <= 44641) || (request.getDateType() == 10) || (request.getDateType() == 11)) {
                                // Per department.
                                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                    // New series.
                                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                    // Shared stack.
                                    entity.setStack("1");
                                    // Zero per day-order label.
                                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                    // \"Other\" detection.
                                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                                        // Localized label.
                                        entity.setName(rb.getString("Other"));
                                        // \"Other\" rows.
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                            // Adds into the order-days slot, reading the total
                                            // with Integer.parseInt.
                                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                            .get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                            .get(j)
                                                            .getShortAnsweredCount().intValue());
                                        }

                                    } else {
                                        // Department name.
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                                        // Named rows.
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                            // Overwrites the order-days slot.
                                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                            .get(j)
                                                            .getShortAnsweredCount());
                                        }
                                    }
                                    // Attach data.
                                    entity.setData(data);
                                    // Add series.
                                    series.add(entity);

                                }
                            } else {

                                // Month-order slots for relative ranges from 44642 to 527041.
                                if (_isRelativeDate && minDfiff <= 527041) {
                                    // Per department.
                                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                        // New series.
                                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                        // Shared stack.
                                        entity.setStack("1");
                                        // Zero per month-order label.
                                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                        // \"Other\" detection.
                                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                                            // Localized label.
                                            entity.setName(rb.getString("Other"));
                                            // \"Other\" rows.
                                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                // Long.parseLong re-reads the month-order total.
                                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                                        Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                                        .get(j).getMonthOrder())
                                                                .toString()) + entityListGrouped
                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                .get(j).getShortAnsweredCount().intValue());
                                            }
                                        } else {
                                            // Department name.
                                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                                            // Named rows.
                                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                // Overwrites the month-order slot.
                                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                                .get(j)
                                                                .getShortAnsweredCount());
                                            }
                                        }
                                        // Attach data.
                                        entity.setData(data);
                                        // Add series.
                                        series.add(entity);
                                    }
                                } else {
                                    // Year-order slots. The 525600 bound only admits relative
                                    // ranges above 527041 here, because every smaller one was
                                    // handled above.
                                    if (request.getDateType() == 8 || (_isRelativeDate && minDfiff >= 525600)) {
                                        // Per department.
                                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                            // New series.
                                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                            // Shared stack.
                                            entity.setStack("1");
                                            // Zero per year label.
                                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                            // \"Other\" detection.
                                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                                                // Localized label.
                                                entity.setName(rb.getString("Other"));
                                                // \"Other\" rows.
                                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                    // Sums short-answered counts per year order.
                                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                                    .get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                                    .get(j)
                                                                    .getShortAnsweredCount().intValue());
                                                }
                                            } else {
                                                // Department name.
                                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                                                // Named rows.
                                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                    // Overwrites the year-order slot.
                                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                                    .get(j)
                                                                    .getShortAnsweredCount());
                                                }
                                            }
                                            // Attach data.
                                            entity.setData(data);
                                            // Add series.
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
        // The title and y-axis use the Short_duration_count key.
        BarReportResponse response = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("Short_duration_count"))
                .yAxisTitle(rb.getString("Short_duration_count"))
                .series(series).build();
        // Returns the labels and whatever series were built.
        return response;
    }

    /**
     * Fault-count report. The keyword is \"isfault\", slots hold getFaultCount(), and the title
     * key is Fault_counts. The loops have no braces, so each loop body is the single statement
     * that follows it.
     */
    @Override
    public BarReportResponse getDepartmentFaultCountData(CallListReportNuxtRequest request, User user) {
        // Bundle for the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Relative check.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minDfiff plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Rows for the \"isfault\" keyword.
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "isfault");
        // Series list.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped by department id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // Labels that fix the series length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // One day or less uses hour-order slots; 1441L is a long literal.
        if(isRelativeDate && minDiff <= 1441L) {
            // Per department.
            for ( int i = 0; i< entityListGrouped.keySet().size() ; i++){
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per hour-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // The unbraced loop repeats only the next statement: it adds each fault count,
                    // as an int, to the hour-order total read with Long.parseLong.
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else
                {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // The unbraced loop overwrites each hour-order slot with the row's fault
                    // count.
                    for ( int j=0 ; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }
        else if(request.getDateType() == 1 || request.getDateType() == 2)
        {
            // Per department.
            for ( int i = 0; i< entityListGrouped.keySet().size() ; i++){
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per hour label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // shortValue() narrows the hour before it becomes an index; the fault count is
                    // added to the Integer.parseInt total.
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString() )+ entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else {
                    // Department name.
                    entity.setName(entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Overwrites the hour slot for each named row.
                    for  ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }
        //Per day of week
        else if(request.getDateType() == 3 || request.getDateType() == 4)
        {
            // Per department.
            for ( int i = 0; i< entityListGrouped.keySet().size() ; i++){
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per weekday label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // Weekday narrowed with shortValue() and shifted by one: day 1 adds into slot
                    // 0.
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString() )+ entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else {
                    // Department name.
                    entity.setName(entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Overwrites the weekday slot.
                    for  ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }
        //Per day of month
        else if(request.getDateType() == 5 || request.getDateType() == 6)
        {
            // Per department.
            for ( int i = 0; i< entityListGrouped.keySet().size() ; i++){
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per day label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // Day of month minus one; same-day fault counts add up.
                    for ( int j=0 ; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString() )+ entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else {
                    // Department name.
                    entity.setName(entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Overwrites the day slot.
                    for  ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }
        //Per month
        else if(request.getDateType() == 7)
        {
            // Per department.
            for ( int i = 0; i< entityListGrouped.keySet().size() ; i++){
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per month label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // Month minus one; same-month fault counts add up.
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()  )+ entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Overwrites the month slot.
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }
        //Per day - relative range up to 44640 mins, or date types 10 and 11
        else if((isRelativeDate && minDiff <= 44641L) || request.getDateType() == 10 || request.getDateType() == 11)
        {
            // Per department.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++){
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per day-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // Order days index the slot directly, with no shift.
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString() )+ entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Overwrites the order-days slot.
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }
        //Per month - relative range greater than 44640 mins and up to 527040 mins
        else if(isRelativeDate && minDiff <= 527041L)
        {
            // Per department.
            for(int i =0 ; i< entityListGrouped.keySet().size() ; i++)
            {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per month-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // Long.parseLong re-reads the month-order total.
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString() )+ entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else
                {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Overwrites the month-order slot.
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }
        //Per year
        else if(request.getDateType() == 8 || ( isRelativeDate && minDiff >= 525600L))
        {
            // Per department. The 525600L bound above only admits relative ranges beyond 527041,
            // since smaller ones were handled earlier.
            for ( int i = 0; i< entityListGrouped.keySet().size() ; i++){
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per year label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // Sums fault counts per year order.
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString() )+ entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else
                {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Overwrites the year-order slot.
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }
        // One builder chain: the labels, the Fault_counts title for both the chart and the y-axis,
        // and the series.
        BarReportResponse response = BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Fault_counts")).yAxisTitle(bundle.getString("Fault_counts")).series(series).build();
        // Returned even when no branch added a series.
        return response;
    }

    /**
     * This function returns department busy count data for dashboard call list component.
     * @param reportRequest Contains request data(date interval type, start date, end date etc.)
     * @param userData User information
     * @return API result
     */
    @Override
    public BarReportResponse getDepartmentBusyCountData(CallListReportNuxtRequest reportRequest, User userData) {
        // Bundle for the user's locale.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userData.getLocale()));
        // var infers a boolean from contains.
        var isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequest.getDateType());
        // var takes the type of minDfiff(...) + 1, which is compared below with minute arithmetic.
        var minDiff = dateTimeUtility.minDfiff(reportRequest.getDateStart(), reportRequest.getDateEnd()) + 1;
        // Rows for the \"bcount\" keyword, whose getBusyCount feeds the slots.
        List<BarChartReportEntity> barsEntityList = departmentBarReportRepository.getDepartmentCosts(reportRequest, "bcount");
        // Filled per department.
        ArrayList<BarChartSeriesEntity> responseSeries = new ArrayList<>();
        // Grouped by department id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barsEntityList.stream()
                .collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // Labels that fix the series length.
        var columnLabelArray = barChartUtility.prepareLabelList(reportRequest, resourceBundle, entityListGrouped);
        // 24 * 60 + 1 = 1441, the same one-day bound the other reports write as a literal.
        if (isRelativeDate && minDiff <= 24 * 60 + 1) {
            // Per department.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                var barItem = new BarChartSeriesEntity();
                // Shared stack.
                barItem.setStack("1");
                // Zero per hour-order label.
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // intValue() unwraps the department id before comparing it with -1.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    barItem.setName(resourceBundle.getString("Other"));
                    // \"Other\" rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds the busy count, as an int, to the hour-order total read with
                        // Long.parseLong.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    // Department name.
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    // Named rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the hour-order slot.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                // Attach data.
                barItem.setData(itemData);
                // Add series.
                responseSeries.add(barItem);
            }
        } else if (reportRequest.getDateType() == 1 || reportRequest.getDateType() == 2) {
            // Per department.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                var barItem = new BarChartSeriesEntity();
                // Shared stack.
                barItem.setStack("1");
                // Zero per hour label.
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    barItem.setName(resourceBundle.getString("Other"));
                    // \"Other\" rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Sums busy counts per hour with Integer.parseInt.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    // Department name.
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    // Named rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the hour slot.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                // Attach data.
                barItem.setData(itemData);
                // Add series.
                responseSeries.add(barItem);
            }
        } else if (reportRequest.getDateType() == 3 || reportRequest.getDateType() == 4) {
            // Per department.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                var barItem = new BarChartSeriesEntity();
                // Shared stack.
                barItem.setStack("1");
                // Zero per weekday label.
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    barItem.setName(resourceBundle.getString("Other"));
                    // \"Other\" rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Weekday minus one; same-weekday busy counts add up.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    // Department name.
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    // Named rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the weekday slot.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                // Attach data.
                barItem.setData(itemData);
                // Add series.
                responseSeries.add(barItem);
            }
        } else if (reportRequest.getDateType() == 5 || reportRequest.getDateType() == 6) {
            // Per department.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                var barItem = new BarChartSeriesEntity();
                // Shared stack.
                barItem.setStack("1");
                // Zero per day label.
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    barItem.setName(resourceBundle.getString("Other"));
                    // \"Other\" rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month minus one.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    // Department name.
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    // Named rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the day slot.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                // Attach data.
                barItem.setData(itemData);
                // Add series.
                responseSeries.add(barItem);
            }
        } else if (reportRequest.getDateType() == 7) {
            // Per department.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                var barItem = new BarChartSeriesEntity();
                // Shared stack.
                barItem.setStack("1");
                // Zero per month label.
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    barItem.setName(resourceBundle.getString("Other"));
                    // \"Other\" rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month minus one.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    // Department name.
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    // Named rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the month slot.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                // Attach data.
                barItem.setData(itemData);
                // Add series.
                responseSeries.add(barItem);
            }
        } else if ((isRelativeDate && minDiff <= (24 * 60 * 31) + 1) || reportRequest.getDateType() == 10 || reportRequest.getDateType() == 11) {
            // Per department.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                var barItem = new BarChartSeriesEntity();
                // Shared stack.
                barItem.setStack("1");
                // Zero per day-order label.
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    barItem.setName(resourceBundle.getString("Other"));

                    // \"Other\" rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Order days index the slot directly.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    // Department name.
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    // Named rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the order-days slot.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                // Attach data.
                barItem.setData(itemData);
                // Add series.
                responseSeries.add(barItem);
            }
        } else if (isRelativeDate && minDiff <= (24 * 60 * 366) + 1) {
            // Per department.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                var barItem = new BarChartSeriesEntity();
                // Shared stack.
                barItem.setStack("1");
                // Zero per month-order label.
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    barItem.setName(resourceBundle.getString("Other"));
                    // \"Other\" rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong re-reads the month-order total.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    // Department name.
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    // Named rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the month-order slot.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                // Attach data.
                barItem.setData(itemData);
                // Add series.
                responseSeries.add(barItem);
            }
        } else if (reportRequest.getDateType() == 8 || (isRelativeDate && minDiff >= (24 * 60 * 365))) {
            // Per department.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                var barItem = new BarChartSeriesEntity();
                // Shared stack.
                barItem.setStack("1");
                // Zero per year label.
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    barItem.setName(resourceBundle.getString("Other"));
                    // \"Other\" rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Sums busy counts per year order.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    // Department name.
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    // Named rows.
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the year-order slot.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                // Attach data.
                barItem.setData(itemData);
                // Add series.
                responseSeries.add(barItem);
            }
        }

        // The title and y-axis use Busy_count.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("Busy_count"))
                .yAxisTitle(resourceBundle.getString("Busy_count"))
                .series(responseSeries)
                .build();
    }

    /**
     * Missed-count report. The keyword is \"missedcount\", slots hold getMissedCount(), and the
     * title key is User_unanswered_call_count.
     */
    @Override
    public BarReportResponse getDepartmentMissedCountData(
            CallListReportNuxtRequest request,
            User user
    ) {
        // Bundle for the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));


        // Relative check.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minDfiff plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd())+1L;


        // Rows for the \"missedcount\" keyword.
        List<BarChartReportEntity> entities =
                departmentBarReportRepository.getDepartmentCosts(request, "missedcount");
        // Series list.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped by department id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // Declared here, then assigned from prepareLabelList on the next line.
        ArrayList<String> columnLabelArray;
        // Labels that fix the series length.
        columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // One day or less uses hour-order slots.
        if ((isRelativeDate && minDiff <= 1441)) {
            // Per department.
            for(int i =0;i<entityListGrouped.keySet().size();i++){
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per hour-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds the missed count to the hour-order total read with Long.parseLong.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()
                                ,
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder())
                                        .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the hour-order slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Per department.
            for(int i =0;i<entityListGrouped.keySet().size();i++){
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per hour label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Sums per hour with Integer.parseInt.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour())
                                        .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the hour slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Per department.
            for(int i =0;i<entityListGrouped.keySet().size();i++){
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per weekday label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Weekday minus one.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1)
                                        .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the weekday slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Per department.
            for(int i =0;i<entityListGrouped.keySet().size();i++){
              // New series.
              BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per day label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month minus one.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1)
                                        .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the day slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
               // Attach data.
               entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Per department.
            for(int i =0;i<entityListGrouped.keySet().size();i++){
               // New series.
               BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per month label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month minus one.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1)
                                                .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the month slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10
                || request.getDateType() == 11) {
            // Per department.
            for(int i =0;i<entityListGrouped.keySet().size();i++){
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per day-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Order days index the slot directly.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays())
                                        .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the order-days slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if(isRelativeDate && minDiff <= 527041){
            // Per department.
            for(int i =0;i<entityListGrouped.keySet().size();i++){
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per month-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong re-reads the month-order total.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder())
                                        .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the month-order slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // Per department.
            for(int i =0;i<entityListGrouped.keySet().size();i++){
               // New series.
               BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per year label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Sums missed counts per year order.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder())
                                        .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the year-order slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }

        // The title and y-axis use User_unanswered_call_count.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("User_unanswered_call_count"))
                .yAxisTitle(bundle.getString("User_unanswered_call_count"))
                .series(series)
                .build();
    }

    /**
     * Unique-personnel report. The keyword is UNIQUEPERSONCOUNTBYORGANIZATION and slots hold
     * getUniquePersonnalCount(). Within each branch the read index and the write index are
     * computed differently but always address the same slot.
     */
    @Override
    public BarReportResponse getDepartmentPersonnalData(CallListReportNuxtRequest request, User user) {
        // Bundle for the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Relative check.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minDfiff plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // Rows for the UNIQUEPERSONCOUNTBYORGANIZATION keyword.
        List<BarChartReportEntity> entities = this.departmentBarReportRepository.getDepartmentCosts(request, "UNIQUEPERSONCOUNTBYORGANIZATION");
        
        // Series list.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Grouped by department id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));

        // Labels that fix the series length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        
        //IF dateType is in relative dates and difference is at most 1440 minutes then the data is indexed by [hour order]
        if (isRelativeDate && minDiff <= 1441) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per hour-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // intValue() unwraps the department id for the -1 test.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer.valueOf only boxes the hour order; ArrayList.get unboxes it back
                        // to an int, so it reads the slot that set writes. The total is read with
                        // Long.parseLong.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(Integer.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder())).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the hour-order slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } 
        //ELSE IF dateType is 1 or 2 then the data is indexed by [hour]
        else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per hour label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Boxing the hour for get reads the same index as set; the total is read
                        // with Integer.parseInt.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(Integer.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour())).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the hour slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } 
        //ELSE IF dateType is 3 or 4 then the data is indexed by [day of the week]
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per weekday label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The read index goes through the weekday's text and back before
                        // subtracting one, so it matches the write index: day 5 becomes \"5\",
                        // then 5, then slot 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(Integer.parseInt(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().toString()) - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the weekday slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } 
        //ELSE IF dateType is 5 or 6 then the data is indexed by [day of the month]
        else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per day label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The day is parsed from its text and shifted by one for the read,
                        // matching the day-minus-one write: day 12 reads and writes slot 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(Integer.parseInt(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().toString()) - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                     }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the day slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } 
        //ELSE IF dateType is 7 then the data is indexed by [month of the year]
        else if (request.getDateType() == 7) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per month label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The month is parsed from its text and shifted by one for the read, the
                        // same slot the write uses.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(Integer.parseInt(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().toString()) - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the month slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } 
        //ELSE IF dateType is in relative dates and the difference is at most 31 days, or dateType is 10 or 11, then the data is indexed by [day order]
        else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per day-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Order days index both the read and the write directly.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the order-days slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } 
        //ELSE IF dateType is in relative dates and the difference is at most 366 days then the data is indexed by [month order]
        else if (isRelativeDate && minDiff <= 527041) {
            // Per department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per month-order label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong re-reads the month-order total.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the month-order slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        } 
        //ELSE IF dateType is 8, or relative dates span at least 525600 minutes, then the data is indexed by [year order]
        else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // Per department; only relative ranges above 527041 reach this clause, since smaller
            // ones were taken above.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // New series.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack.
                entity.setStack("1");
                // Zero per year label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // \"Other\" detection.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    // Localized label.
                    entity.setName(bundle.getString("Other"));
                    // \"Other\" rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The year order is parsed from its text for the read, with no shift,
                        // matching the write index.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(Integer.parseInt(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().toString())).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    // Department name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // Named rows.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites the year-order slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                // Attach data.
                entity.setData(data);
                // Add series.
                series.add(entity);
            }
        }

        // The title and y-axis use Unique_personnel_count; the labels are returned with whatever
        // series were built.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Unique_personnel_count")).yAxisTitle(bundle.getString("Unique_personnel_count")).series(series).build();
    }

    /**
     * The only constructor, through which Spring supplies the three collaborators. The fields are
     * assigned nowhere else, so every method relies on them being set here.
     */
    public DepartmentBarReportNuxtService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility,
            final IDepartmentBarReportNuxtRepository departmentBarReportRepository) {
        // Label and zero-fill helper for every report.
        this.barChartUtility = barChartUtility;
        // Range helper behind minDfiff.
        this.dateTimeUtility = dateTimeUtility;
        // Repository that serves every metric keyword.
        this.departmentBarReportRepository = departmentBarReportRepository;
    }
}
