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
    private DirectionBarReportRepository directionBarReportRepository;
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    @Override
    public BarReportResponse getDirectionShortAnsweredCountData(CallListReportRequest callListReportRequest, User user) {
        // The bundle follows the user's locale string. A key missing from it, such as "Other" or
        // "Short_duration_count", throws MissingResourceException.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Only relative date types use the minute span. Other types are routed by getDateType
        // alone.
        boolean relativeDateCondition = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // The +1 counts the last minute as well. If minDfiff returns 1439 for one day, minute is
        // 1440 and the range still counts as daily.
        Long minute = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1L;

        List<BarChartReportEntity> directionShortAnsweredCount = directionBarReportRepository.getDirectionCosts(callListReportRequest, "shortansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // groupingBy rejects null keys, so rows without a direction are grouped under " ". Their
        // getCallDirection is still null, so they never take the "Other" branch. The map has no
        // guaranteed key order, and the series come out in that order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = directionShortAnsweredCount.stream().collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));
        // The label count fixes the length of every data array below. Every column index must be
        // below it, or set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, messages, entityListGrouped);
        // The first matching condition decides the column field, so the order of these checks
        // matters. The bounds are spans plus one: 1440 is one day, 44640 is 31 days and 525600 is
        // 365 days.
        if (relativeDateCondition && minute <= 1441) //minute <=Daily
        {
            // The map is never modified, so toArray returns the keys in the same order on every
            // call and index i names the same group throughout.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets stack "1", so all directions stack into one bar per column.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Every group has at least one row, and all its rows share one direction. The
                // first row therefore decides whether the whole group is "Other".
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    // "Other" entries are summed into their bucket
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The zero placeholder is read back through toString, so any numeric type
                        // works, and the sum is stored as a Long. Example: a column holding 3 plus
                        // a row count of 2 gives 5. A null count throws at intValue().
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Here each row overwrites its column, so when two rows share a column the
                        // later count remains. The count is stored as returned, null included.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2) //Hourly
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Hour is a 0-based index: hour 23 lands in the 24th column. This branch
                        // parses with Integer.parseInt and stores the sum as an Integer.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4) //Day of week
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of week is 1-based, so subtracting 1 sends day 1 to column 0 and day
                        // 7 to column 6. A value of 0 gives index -1 and throws.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6) //Day of month
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month is 1-based: day 31 goes to column 30.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 7) //Month of year
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month is 1-based: month 12 goes to column 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 8 || (relativeDateCondition && minute >= 525600)) //8 or minute >= 1 Year
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((relativeDateCondition && minute <= 44641) || //minute <=Monthly
                callListReportRequest.getDateType() == 10 ||
                callListReportRequest.getDateType() == 11)

        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Order of days is used directly as a 0-based column.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (relativeDateCondition && minute <= 525601) //minute <=Yearly
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month order is a 0-based column. Like the daily branch, this branch
                        // stores the sum as a Long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // If no condition matched, series stays empty but the labels are still returned. The title
        // and the y-axis share one message key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Short_duration_count"))
                .yAxisTitle(messages.getString("Short_duration_count"))
                .series(series).build();
    }
}
