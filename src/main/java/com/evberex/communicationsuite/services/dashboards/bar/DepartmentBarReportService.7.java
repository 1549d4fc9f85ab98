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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds the stacked bar chart of short-answered call counts per department. There is one series
 * per department, and all series share stack "1" so they pile into a single bar per column.
 */
@Service
public class DepartmentBarReportService implements IDepartmentBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarReportRepository departmentBarReportRepository;

    @Override
    public BarReportResponse getDepartmentShortAnsweredCountData(CallListReportRequest request, User user) {
        // Labels, the "Other" series name and the chart titles all come from the "messages" bundle
        // in the user's locale.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 is part of every threshold below. A raw difference of 1440 becomes 1441 and still
        // falls in the hourly branch, while 1441 becomes 1442 and does not.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "shortansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Each group holds at least one row, so get(0) below is always present. The map is not
        // reordered, so keySet().toArray() gives the same order on every call within the loop, but
        // that order is not the row order from the repository. If there are no rows, no series are
        // built, though categories and titles are still returned.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> (w.getDepartmentId())));
        // Every data array below is sized from this label list. Each slot index taken from a row
        // must be below its size, or data.set throws.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);

        // Branch order matters. A relative range of up to 1441 is drawn hourly before any dateType
        // test. A relative range of 525600 or 525601 matches the by-year test first, so the
        // month-of-range branch only gets 44642 to 525599.
        if (isRelativeDate && minDiff <= 1441) {
            /* hourly */
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Department id -1 is the "Other" bucket. Its rows add into the slot, because
                // several rows can land on the same column.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The current slot value is read back through its string form and parsed
                        // before adding. With rows of 3 and 4 at hourOrder 2, slot 2 ends at 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount()));
                    }
                } else {
                    // Named departments assign rather than add. If two rows hit the same slot, the
                    // last one wins.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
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
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The hour is used as-is as a 0-based slot index.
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
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // dayOfWeek is 1-based: 1 goes to slot 0 and 7 to slot 6.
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
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month is 1-based: day 1 goes to slot 0 and day 31 to slot 30.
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
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month is 1-based: month 1 goes to slot 0 and month 12 to slot 11.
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
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // yearOrder is used directly as a 0-based slot index.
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
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // orderDays is used directly as a 0-based slot index.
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
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // monthOrder is used directly as a 0-based slot index. The "Other" sum is
                        // parsed as a long, as in the hourly branch.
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
        // If no branch matched, series stays empty, but categories and both titles are still sent.
        // The report title and the y-axis share the same bundle key.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(rb.getString("Short_duration_count"))
                .yAxisTitle(rb.getString("Short_duration_count"))
                .series(series)
                .build();
    }
}
