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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring service that turns per-department report rows into stacked bar-chart series of
 * short-answered counts, one series per department.
 */
@Service
public class DepartmentBarReportNuxtService implements IDepartmentBarReportNuxtService {

    private IDepartmentBarReportNuxtRepository departmentBarReportRepository;
    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;

    /**
     * Builds the short-answered-count bar report: groups report entities by department and fills each
     * series with counts placed by hour, day, month or year according to the requested date type.
     */
    @Override
    public BarReportResponse getDepartmentShortAnsweredCountData(
            CallListReportNuxtRequest request, User user) {
        // The bundle follows the user's locale. getString throws MissingResourceException if
        // "Other" or "Short_duration_count" is absent from it.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean _isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 shifts every threshold below by one. 1441 admits a raw difference of at most
        // 1440, 44641 at most 44640, and 527041 at most 527040.
        Long minDfiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = departmentBarReportRepository
                .getDepartmentCosts(request, "shortansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy never produces an empty group, so get(0) in the loops below always finds a
        // row. A null department id throws NullPointerException. Series order follows the map's
        // key order, which need not match the repository's row order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // Its size fixes the length of every data array below. Every slot index taken from a row
        // must be below that size, or set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);
        // Branch order matters. A relative date with a small span is handled here before any date
        // type is tested, so its rows are placed by getHourOrder even if its type number is also
        // checked further down.
        if (_isRelativeDate && minDfiff <= 1441) {
            // keySet().toArray() is rebuilt on every access, but the map is not modified inside
            // the loop, so index i names the same department for a whole iteration. With no rows
            // the map is empty and no series is added.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets the same stack key, so the departments share one stack per
                // category.
                entity.setStack("1");
                // All slots start at zero, so a department with no row for a category still
                // carries a zero there.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Department id -1 collects its rows under the localised "Other" name. Its counts
                // are summed because several rows can fall into one slot. Named departments below
                // overwrite instead, so each slot keeps the count of the last row with that index.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The current slot value is read back through toString and parsed because
                        // data holds plain Objects. This works for whatever a slot holds, as long
                        // as its text is an integer. This branch and the month-order branch store
                        // Long sums, the others Integer sums. intValue narrows each added count to
                        // int.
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
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);

            }
        } else {
            if (request.getDateType() == 1 || request.getDateType() == 2) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        entity.setName(rb.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // getHour is used as the slot index directly, so hour 0 lands in slot
                            // 0.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getHour(),
                                    Integer.parseInt(data.get((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j)
                                            .getShortAnsweredCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getHour(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j)
                                            .getShortAnsweredCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);

                }
            } else {
                if (request.getDateType() == 3 || request.getDateType() == 4) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(rb.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // getDayOfWeek is treated as 1-based here. Subtracting one maps
                                // day 1 to slot 0 and day 7 to slot 6.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getDayOfWeek() - 1,
                                        Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j)
                                                .getShortAnsweredCount().intValue());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getDayOfWeek() - 1,
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j)
                                                .getShortAnsweredCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);

                    }
                } else {
                    if (request.getDateType() == 5 || request.getDateType() == 6) {
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                                entity.setName(rb.getString("Other"));
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Day 1 of the month maps to slot 0 and day 31 to slot 30, so
                                    // the labels must cover every day that occurs in the rows.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j)
                                                    .getShortAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j)
                                                    .getShortAnsweredCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);

                        }
                    } else {
                        if (request.getDateType() == 7) {
                            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                                    entity.setName(rb.getString("Other"));
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        // Month 1 maps to slot 0 and month 12 to slot 11.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(j)
                                                        .getShortAnsweredCount().intValue());
                                    }
                                } else {
                                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(j)
                                                        .getShortAnsweredCount());
                                    }
                                }
                                entity.setData(data);
                                series.add(entity);

                            }
                        } else {
                            // This branch is reached only when the date is not relative or its
                            // span passed the first check, and the type is none of 1 to 7.
                            // Relative spans up to 44641 and types 10 and 11 are placed by
                            // getOrderDays, which must stay below the label count.
                            if ((_isRelativeDate && minDfiff <= 44641) || (request.getDateType() == 10) || (request.getDateType() == 11)) {
                                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                    entity.setStack("1");
                                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                                        entity.setName(rb.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                            .get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                            .get(j)
                                                            .getShortAnsweredCount().intValue());
                                        }

                                    } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                            .get(j)
                                                            .getShortAnsweredCount());
                                        }
                                    }
                                    entity.setData(data);
                                    series.add(entity);

                                }
                            } else {

                                if (_isRelativeDate && minDfiff <= 527041) {
                                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                        entity.setStack("1");
                                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                                            entity.setName(rb.getString("Other"));
                                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                // As in the hour-order branch, the "Other" sums here
                                                // are stored as Long.
                                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                                        Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                                        .get(j).getMonthOrder())
                                                                .toString()) + entityListGrouped
                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                .get(j).getShortAnsweredCount().intValue());
                                            }
                                        } else {
                                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                                .get(j)
                                                                .getShortAnsweredCount());
                                            }
                                        }
                                        entity.setData(data);
                                        series.add(entity);
                                    }
                                } else {
                                    // Relative spans from 525600 to 527041 were already taken by
                                    // the branch above, so for relative dates this branch only
                                    // sees spans above 527041. A request that matches none of the
                                    // branches adds no series, and the response then carries the
                                    // labels with an empty series list.
                                    if (request.getDateType() == 8 || (_isRelativeDate && minDfiff >= 525600)) {
                                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                            entity.setStack("1");
                                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                                                entity.setName(rb.getString("Other"));
                                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                    // getYearOrder is used as a zero-based slot index
                                                    // into the year labels.
                                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                                    .get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                                    .get(j)
                                                                    .getShortAnsweredCount().intValue());
                                                }
                                            } else {
                                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                                    .get(j)
                                                                    .getShortAnsweredCount());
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
        // The report title and the y-axis title both use the same message key.
        BarReportResponse response = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("Short_duration_count"))
                .yAxisTitle(rb.getString("Short_duration_count"))
                .series(series).build();
        return response;
    }
}
