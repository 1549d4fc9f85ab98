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
 * Department bar report service. The unanswered-count report groups the department rows,
 * then fills each department's series by hour, day, month or year depending on the
 * requested date type.
 */
@Service
public class DepartmentBarReportService implements IDepartmentBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    private IDepartmentBarReportRepository departmentBarReportRepository;

    /**
     * Builds one series of unanswered counts per department, with slots that line up with the
     * category labels. An empty repository result yields categories with no series.
     */
    @Override
    public BarReportResponse getDepartmentUnansweredCountData(CallListReportRequest request, User user) {
        // Labels and titles come from the "messages" bundle for the user's locale. If a key is
        // absent from every candidate bundle, getString throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Every range threshold below is compared against this value, which already includes the
        // added 1.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "unansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy gives no ordering guarantee for its map, so series follow the map's key
        // order, not the repository's row order. keySet().toArray() is rebuilt on each access
        // below. The map is not changed inside the loops, so index i names the same key throughout
        // one pass.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // The label count fixes the length of every data list. Each slot index computed below must
        // be less than it, or set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

            // Relative ranges up to this threshold are placed by hour order, whatever the date
            // type.
            if (isRelativeDate && minDiff <= 1441) {
                for(int i = 0;i<entityListGrouped.keySet().size();i++){
                    BarChartSeriesEntity entity=new BarChartSeriesEntity();
                    // Every series gets the same stack key, so all departments share one stack per
                    // category.
                    entity.setStack("1");
                    // A fresh zero-filled list for each department keeps slots with no rows at 0
                    // rather than missing.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // A group is never empty, and all its rows share one department id, so the
                    // first row decides how the whole group is handled. An id of -1 marks the
                    // "Other" bucket.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            // Rows in the "Other" group are added onto the slot's current value,
                            // so several rows with the same hour order add up. For example, counts
                            // 2 and 5 at hour order 3 leave 7 in slot 3. The cell is read back
                            // through its string form, so any numeric type that fillWithZeros
                            // stores will parse.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                    Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                        }
                    } else {
                        // Only the first row's name is used for the series.
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            // Named departments overwrite the slot instead. With the same two
                            // rows, slot 3 ends at 5, the value of the later row in repository
                            // order.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (request.getDateType() != 1 && request.getDateType() != 2) {
                if (request.getDateType() == 3 || request.getDateType() == 4) {
                    for(int i = 0;i<entityListGrouped.keySet().size();i++){
                        BarChartSeriesEntity entity=new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                // Day of week is 1-based, so day 1 goes to slot 0.
                                // Integer.parseInt is used here, not the Long.parseLong of the
                                // hour-order and month-order branches. It throws
                                // NumberFormatException if a running total goes beyond the int
                                // range.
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
                    for(int i = 0;i<entityListGrouped.keySet().size();i++){
                        BarChartSeriesEntity entity=new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                // Day is 1-based; day 1 fills slot 0.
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
                    for(int i = 0;i<entityListGrouped.keySet().size();i++){
                        BarChartSeriesEntity entity=new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                // Month is 1-based; month 1 fills slot 0.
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
                    for(int i = 0;i<entityListGrouped.keySet().size();i++){
                        BarChartSeriesEntity entity=new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                // Year order is used as a 0-based slot with no adjustment.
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
                    for(int i = 0;i<entityListGrouped.keySet().size();i++){
                        BarChartSeriesEntity entity=new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                // Order days is used as a 0-based slot with no adjustment.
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
                    for(int i = 0;i<entityListGrouped.keySet().size();i++){
                        BarChartSeriesEntity entity=new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                                // Month order is used as a 0-based slot, unlike the 1-based month
                                // in the date type 7 branch.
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
                // Reached when the date type is 1 or 2 and the relative short-range branch did not
                // apply. Rows are placed by hour.
                for(int i = 0;i<entityListGrouped.keySet().size();i++){
                    BarChartSeriesEntity entity=new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for(int j = 0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            // Hour is used directly as the slot index.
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


        // The report title and the y-axis title use the same bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Missed_call_count"))
                .yAxisTitle(bundle.getString("Missed_call_count"))
                .series(series)
                .build();
    }
}
