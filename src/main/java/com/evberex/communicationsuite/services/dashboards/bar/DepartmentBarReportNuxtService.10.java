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
 * Builds the missed-call bar report for departments, grouping the entities by department and filling
 * each series according to the requested date type.
 */
@Service
public class DepartmentBarReportNuxtService implements IDepartmentBarReportNuxtService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarReportNuxtRepository departmentBarReportRepository;

    /**
     * Returns one stacked series per department group, with the missed count placed in the slot
     * chosen by the date type. If the repository returns no rows, the response carries the
     * prepared labels and an empty series list.
     */
    @Override
    public BarReportResponse getDepartmentMissedCountData(
            CallListReportNuxtRequest request,
            User user
    ) {
        // The user's locale picks the "messages" bundle. ResourceBundle.getBundle throws
        // MissingResourceException when no bundle can be found, and getString throws the same
        // exception for a missing key such as "Other".
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));


        // The date type decides the branch for fixed types 1 to 8, 10 and 11. For relative types
        // the span from dateStart to dateEnd decides instead.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to the value from minDfiff before the thresholds are compared. A result of
        // 1440 becomes 1441, which still satisfies the first `<= 1441` test.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd())+1L;


        // The string "missedcount" is passed to the repository with the request. The counts read
        // below come from getMissedCount on the returned rows.
        List<BarChartReportEntity> entities =
                departmentBarReportRepository.getDepartmentCosts(request, "missedcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Collectors.groupingBy builds a HashMap, so the series come out in that map's key order,
        // not in repository row order. A department id can be null and still forms its own group.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        ArrayList<String> columnLabelArray;
        // The labels are built from the grouped rows before any series is filled. Their count
        // fixes the length of every data array.
        columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // The branches are tested top to bottom and the first match wins. The relative thresholds
        // rise from 1441 to 44641 to 527041, so each relative range only reaches the first branch
        // whose bound it fits.
        if ((isRelativeDate && minDiff <= 1441)) {
            for(int i =0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets the same stack "1", so all departments are stacked into one
                // bar per category.
                entity.setStack("1");
                // Each data array has one slot per category label, so every series lines up with
                // the categories. A row index at or past the label count makes data.set throw
                // IndexOutOfBoundsException.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows with department id -1 all go into one "Other" series, and several rows can
                // fall on the same slot, so their counts are added to what the slot already holds.
                // Named departments below assign instead of add, so a later row for the same slot
                // replaces an earlier one.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The slot is read back through toString and parseLong, so it must hold a
                        // numeric value, either the starting value from fillWithZeros or a sum
                        // already written. For example, 3 already in slot 5 plus a row with 2
                        // leaves 5 in that slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()
                                ,
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder())
                                        .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for(int i =0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour())
                                        .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for(int i =0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getDayOfWeek is shifted down by one before it is used as an index. A
                        // value of 1 lands in slot 0, and a value of 0 would throw.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1)
                                        .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for(int i =0;i<entityListGrouped.keySet().size();i++){
              BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getDay is one-based like getDayOfWeek. Day 1 goes to slot 0.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1)
                                        .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
               entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            for(int i =0;i<entityListGrouped.keySet().size();i++){
               BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getMonth is one-based. Month 12 goes to slot 11, so the label list must
                        // have at least 12 entries.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1)
                                                .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10
                || request.getDateType() == 11) {
            for(int i =0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays())
                                        .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if(isRelativeDate && minDiff <= 527041){
            for(int i =0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder())
                                        .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            for(int i =0;i<entityListGrouped.keySet().size();i++){
               BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder())
                                        .toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // The same bundle key is used for both the report title and the y-axis title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("User_unanswered_call_count"))
                .yAxisTitle(bundle.getString("User_unanswered_call_count"))
                .series(series)
                .build();
    }
}
