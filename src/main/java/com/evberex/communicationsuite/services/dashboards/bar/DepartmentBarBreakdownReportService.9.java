package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarBreakdownReportService;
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

/**
 * Builds the busy-count stacked bar chart per department type, with the bucketing chosen by the
 * request's date type and range.
 */
@Service
public class DepartmentBarBreakdownReportService implements IDepartmentBarBreakdownReportService {

    private BarChartUtility barChartUtility;

    private IDepartmentBarBreakdownReportRepository departmentBarBreakdownReportRepository;

    private DateTimeUtility dateTimeUtility;

    /**
     * Only the first matching branch fills the series. If none matches, the series list stays
     * empty, but the categories from prepareLabelList are still returned.
     */
    @Override
    public BarReportResponse getDepartmentBusyCountData(CallListReportNuxtRequest callListReportNuxtRequest, User user) {
        // Throws MissingResourceException if the "messages" bundle cannot be found. A null user
        // locale makes the Locale constructor throw before any data is read.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // The added 1 moves each threshold below up by one. For example, a minDfiff result of 1440
        // gives minDiff 1441, which still takes the first branch; 1441 gives 1442, which falls
        // through.
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(),
                callListReportNuxtRequest.getDateEnd()) + 1L;
        List<BarChartReportEntity> entities = departmentBarBreakdownReportRepository.getDepartmentCosts(callListReportNuxtRequest,
                "bcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy throws NullPointerException if any row's type is null. Every list it builds
        // has at least one row, so the get(0) calls below cannot fail on an empty group.
        // groupingBy does not fix the map type, so the order of the series is not fixed either.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getType()));
        // Labels are built before the series because each data array is sized from the label
        // count. A bucket index at or beyond that count throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest, rb, entityListGrouped);
        // Each branch repeats the same structure: one series per type, zero-filled, then rows
        // written into their bucket. Only the accessor that supplies the bucket index and any
        // offset changes.
        if (isRelativeDate && minDiff <= 1441L) {
            // keySet().toArray() is rebuilt on every access. It gives a consistent key for index i
            // only because the map is not changed inside the loop.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets the same stack value, so all department types stack into one
                // bar per bucket.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows of type "Other" are summed into their bucket, because several such rows can
                // share one bucket. Any other type overwrites the bucket, so the last row for an
                // index wins.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The sum reads the slot back through toString and parse. Each slot must
                        // therefore hold text that parses as an integer. This branch stores a
                        // Long, while most other "Other" branches store an Integer.
                        data.set((Integer) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    // Non-"Other" series are named with the raw type value, not a localized
                    // string.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Hour order is used as the index as-is, so it must be zero-based. A null
                        // value fails on unboxing.
                        data.set((Integer) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((Short) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get((Short) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((Short) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The same minus-one offset must be applied in both the index and the
                        // read-back, or the sum would read one slot and write another.
                        data.set(
                                ((Short) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()) - 1,
                                Integer.parseInt(data.get(((Short) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()) - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((Short) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(((Short) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()) - 1,
                                Integer.parseInt(data.get(((Short) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()) - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(((Short) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()) - 1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                ((short) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()) - 1,
                                Integer.parseInt(data.get(((short) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()) - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641L)
                || callListReportNuxtRequest.getDateType() == 10
                || callListReportNuxtRequest.getDateType() == 11) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                (Integer) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get((Integer) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((Integer) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((Integer) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get((Integer) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((Integer) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((Integer) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get((Integer) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((Integer) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The report title and the axis title both use the "Busy_count" key. A missing key throws
        // MissingResourceException after all the series have been built.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(rb.getString("Busy_count"))
                .yAxisTitle(rb.getString("Busy_count"))
                .series(series)
                .build();
    }

}
