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

/**
 * Spring service that turns per-department cost rows into one bar series per department. It keeps
 * no per-request state, so each call builds its own label and series lists.
 */
@Service
public class DepartmentBarReportNuxtService implements IDepartmentBarReportNuxtService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarReportNuxtRepository departmentBarReportRepository;

    /**
     * Builds the department cost bar-chart report from call list data, grouped by department
     * and placed on the axis that matches the requested date type.
     */
    @Override
    public BarReportResponse getDepartmentCostData(CallListReportNuxtRequest request, User user) {

        // The user's locale string is used as the locale language. The bundle and the keys "Other"
        // and "Bar_call_cost" must exist; otherwise ResourceBundle throws
        // MissingResourceException.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ArrayList<String> columnLabelArray;
        ArrayList<BarChartSeriesEntity> series;

        // Relative date types are tested before the fixed types in the branch chain. For a
        // relative type, the axis therefore follows the span length rather than the date type
        // number. Reordering the branches changes which axis a request gets.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // The +1 pairs with the thresholds below. Each threshold is one above the minutes in a
        // day, 31 days or 366 days (1440, 44640, 527040). A span for which minDfiff returns
        // exactly 1440 gives 1441, so it still takes the first branch.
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
            // The grouping map gives no key order, so series appear in map iteration order, not
            // sorted by department. Every group holds at least one row, so get(0) below is always
            // valid.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share the stack key "1", so they belong to the same stack.
                entity.setStack("1");

                // The list is as long as the label list, so a slot with no matching row stays at
                // zero. A row whose slot index falls outside 0..size-1 throws
                // IndexOutOfBoundsException.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The -1 test and the department name come from the first row only. This relies on
                // all rows of a group sharing one department id, which the grouping guarantees.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Each new value is parsed from the current slot, added to the parsed cost
                        // string, then rounded to digitsAfterFloatPoint before it is stored.
                        // Rounding therefore happens after every row, not once on the final total.
                        // The slot index is hourOrder, used as a 0-based position.
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder().intValue()).toString())
                                + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Here the slot is overwritten rather than added to. A second row for the
                        // same department and slot replaces the first.
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            // Hour of day
        }
        else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // The hour is used directly as the slot index, so hour 0 lands in the
                        // first slot and hour 23 needs at least 24 labels.
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour().intValue()).toString())
                                + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // A row with a null cost is skipped, which leaves its slot at zero.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            // Day of week
        }
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Day of week is 1-based in the row and shifted to a 0-based slot: 1 goes
                        // to slot 0, 7 to slot 6.
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek() - 1).toString())
                                + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            // Day of month
        }
        else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Day of month is shifted by one, so day 1 goes to slot 0 and day 31 to
                        // slot 30. That needs at least 31 labels.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay() - 1).toString())
                                + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            // Month of year
        }
        else if (request.getDateType() == 7) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Month is shifted by one, so month 1 goes to slot 0 and month 12 to slot
                        // 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth() - 1).toString())
                                + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            // Relative with min diff <= 1M, or date type 10 or 11
        }
        else if ((isRelativeDate && minDiff <= 44641) || (request.getDateType() == 10 || request.getDateType() == 11)) {
            // This branch serves date types 10 and 11, and relative spans above one day up to
            // 44641 minute counts. Fixed types 1 to 7 were already taken by the branches above.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // orderDays is used as a 0-based slot index without any shift.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays()).toString())
                                + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            // Relative, min diff > 1M and <= 1Y
        }
        else if (isRelativeDate && minDiff <= 527041) {
            // Only relative spans from 44642 up to 527041 reach this branch, because all shorter
            // relative spans were taken earlier.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // monthOrder is used as a 0-based slot index without any shift.
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder()).toString())
                                + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            // Date type 8, or relative with min diff > 1Y
        }
        else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) {
            // The previous branch already took relative spans up to 527041. The >= 527040 test
            // therefore only catches relative spans of 527042 and above, plus date type 8.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // yearOrder is used as a 0-based slot index without any shift.
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder()).toString())
                                + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost() != null) {
                            data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // If no row came back, or no branch matched the date type, the series list is empty while
        // the categories still hold the prepared labels.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("Bar_call_cost"))
                .yAxisTitle(rb.getString("Bar_call_cost"))
                .series(series)
                .build();
    }
}
