package com.evberex.communicationsuite.services.dashboards.bar;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.DirectionBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDirectionBarReportService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class DirectionBarReportService implements IDirectionBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private DirectionBarReportRepository directionBarReportRepository;

    /**
     * Builds the call count bar chart grouped by call direction: one series per direction,
     * bucketed by hour, weekday, day, month or order depending on the date type and range.
     */
    @Override
    public BarReportResponse getDirectionCallCountData(CallListReportRequest bcRequest, User loggedInUser) {
        // The user's locale string is passed as the language argument of the Locale constructor.
        // Message keys such as "Other" and "Bar_call_count" must exist in the bundle, or getString
        // throws MissingResourceException.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(loggedInUser.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(bcRequest.getDateType());
        // The + 1 shifts the span so the boundary values below (1441, 44641, 525601) include the
        // end point of a full range.
        Long minDiff = dateTimeUtility.minDfiff(bcRequest.getDateStart(), bcRequest.getDateEnd()) + 1L;
        List<BarChartReportEntity> bcReportEntities = directionBarReportRepository.getDirectionCosts(bcRequest, "callCount");
        ArrayList<BarChartSeriesEntity> bcSeriesEntities = new ArrayList<>();
        // Collectors.groupingBy throws NullPointerException on a null key, so rows without a call
        // direction are grouped under a single-space key instead.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
                bcReportEntities.stream().collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));
        // Labels are built first because their count fixes the length of every series. A bucket
        // index at or beyond that count makes data.set throw IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray=barChartUtility.prepareLabelList(bcRequest, rb, entityListGrouped);
        // Branches are tested in order and the first match wins. The minDiff limits therefore
        // overlap on purpose: the last branch only sees relative ranges that fell through every
        // earlier test. If no branch matches, the response carries labels but no series.
        if (isRelativeDate && minDiff <= 1441)
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                // Every series gets the same stack id, so the chart stacks all directions into one
                // bar per bucket.
                bcSeriesEntity.setStack("1");
                // Buckets start at zero so periods without rows still appear. The "Other" sum also
                // parses the existing entry through toString, so it must hold a number.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // A group is classified by its first row only; every row in a group shares the
                // same key, so the first row stands for the whole group. The "-1" group adds each
                // row onto the bucket. Every other group overwrites the bucket, so for two rows
                // with the same bucket, only the last row's count is kept.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // hourOrder is used directly as a 0-based index; hour order 0 lands in the
                        // first column.
                        Long val = Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        else if (bcRequest.getDateType() == 1 || bcRequest.getDateType() == 2)
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        Integer val = Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        else if (bcRequest.getDateType() == 3 || bcRequest.getDateType() == 4)
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Without the - 1, the last weekday would index one past a seven-label
                        // list.
                        Integer val = Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        else if (bcRequest.getDateType() == 5 || bcRequest.getDateType() == 6)
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        Integer val = Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        else if (bcRequest.getDateType() == 7)
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        Integer val = Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        else if (bcRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600))
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The "Other" series indexes by orderDays, while the named series below
                        // index by yearOrder; the two loops use different getters.
                        Integer val = Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        else if ((isRelativeDate && minDiff <= 44641) || bcRequest.getDateType() == 10 || bcRequest.getDateType() == 11)
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // In this branch the "Other" series indexes by yearOrder and the named
                        // series by orderDays.
                        Integer val = Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        else if (isRelativeDate && (minDiff <= 525601))
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // monthOrder is used as a 0-based index. Long is used for the sum here,
                        // while most other branches use Integer.
                        Long val = Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        // The report title and the y-axis title share the same message key.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(rb.getString("Bar_call_count")).yAxisTitle(rb.getString("Bar_call_count")).series(bcSeriesEntities).build();
    }
}
