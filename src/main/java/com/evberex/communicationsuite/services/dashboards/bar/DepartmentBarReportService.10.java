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
 * Builds department bar-chart data. Each department becomes one series whose data list has one
 * slot per column label.
 */
@Service
public class DepartmentBarReportService implements IDepartmentBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarReportRepository departmentBarReportRepository;

    /**
     * Builds the missed-call count chart data, grouping the entities by department and placing each
     * value into its time-bucket slot according to the requested date type.
     */
    @Override
    public BarReportResponse getDepartmentMissedCountData(CallListReportRequest request, User user) {

        // The user's locale string selects the "messages" bundle. getString throws
        // MissingResourceException if "Other" or the title key is missing from it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to the minDfiff result, so the thresholds below sit one above round
        // figures: 1441 = 1440 + 1, 44641 = 44640 + 1 and 525601 = 525600 + 1. Read as minutes,
        // these are one day, 31 days and 365 days. The 525600 test further down has no +1, so a
        // change to this offset has to be weighed against all four comparisons.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // Only getMissedCount and the slot fields are read from these rows. The "missedcount"
        // argument is passed on to the repository as is.
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "missedcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();

        // Each group holds at least one row, so get(0) below always finds an entity. The default
        // grouping map does not order its keys by id or name, and series follow that key order. A
        // null department id makes the collector throw NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));

        // Labels are prepared before any series because their count fixes the length of every data
        // list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Rows of the "Other" department (id -1) are summed into their slot; other departments overwrite it.
        if (isRelativeDate && minDiff <= 1441) {
            // keySet().toArray() is rebuilt on every access. Index j keeps naming the same key
            // only because the map is not changed inside the loop.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets the same stack key "1", so all departments share one stack in
                // each category.
                entity.setStack("1");
                // The data list is as long as the label list. Every slot index computed below must
                // be less than columnLabelArray.size(), or set throws IndexOutOfBoundsException.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // The slot is read back through toString and parsed. This works whether
                        // the slot still holds the zero from fillWithZeros or a sum written by an
                        // earlier row. This branch stores a Long, while the Integer.parseInt
                        // branches store an Integer.
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder()).toString()) +
                                        ((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getHourOrder(),
                                ((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // The hour is used unchanged as the slot index: hour 0 fills slot 0 and
                        // hour 23 fills slot 23.
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getHour().shortValue(),
                                Integer.parseInt(data.get(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getHour().shortValue()).toString()) +
                                        ((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getHour().shortValue(),
                                ((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // dayOfWeek is treated as 1-based: a row with dayOfWeek 1 fills slot 0 and
                        // dayOfWeek 7 fills slot 6. A value of 0 would give index -1 and throw.
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getDayOfWeek().shortValue()-1,
                                Integer.parseInt(data.get(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getDayOfWeek().shortValue() - 1).toString()) +
                                        ((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getDayOfWeek().shortValue()-1,
                                ((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // day is treated as 1-based: day 31 goes to slot 30, so that row needs at
                        // least 31 labels.
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getDay().shortValue()-1,
                                Integer.parseInt(data.get(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getDay().shortValue() - 1).toString()) +
                                        ((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getDay().shortValue()-1,
                                ((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // month is treated as 1-based: month 1 fills slot 0 and month 12 fills
                        // slot 11.
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMonth().shortValue()-1,
                                Integer.parseInt(data.get(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMonth().shortValue() - 1).toString()) +
                                        ((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMonth().shortValue()-1,
                                ((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // yearOrder is used directly as a 0-based slot index, with no offset.
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getYearOrder(),
                                Integer.parseInt(data.get(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getYearOrder()).toString()) +
                                        ((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getYearOrder(),
                                ((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // orderDays is used directly as a 0-based slot index, with no offset.
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getOrderDays(),
                                Integer.parseInt(data.get(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getOrderDays()).toString()) +
                                        ((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getOrderDays(),
                                ((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 525601) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // monthOrder is used directly as a 0-based slot index. As in the hourOrder
                        // branch, the sum is parsed as a Long.
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMonthOrder(),
                                Long.parseLong(data.get(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMonthOrder()).toString()) +
                                        ((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(((BarChartReportEntity) entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0)).getDepartmentName());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMonthOrder(),
                                ((BarChartReportEntity)entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k)).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // One bundle entry serves as both the report title and the y-axis title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("User_unanswered_call_count"))
                .yAxisTitle(bundle.getString("User_unanswered_call_count"))
                .series(series)
                .build();
    }

}
