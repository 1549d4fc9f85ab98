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

/**
 * Builds the busy-count bar chart split by call direction: one series per distinct direction, each
 * holding one value per category label in columnRange.
 */
@Service
public class DirectionBarReportService implements IDirectionBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private DirectionBarReportRepository directionBarReportRepository;

    /**
     * The date type and span pick which row field becomes the slot index. Branches are tried in
     * order and the first match wins. If none match, the response still carries the categories but
     * has an empty series list.
     */
    @Override
    public BarReportResponse getDirectionBusyCountData(CallListReportRequest callListReportObj, User user) {
        //Set Locale
        ResourceBundle messageBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Only relative date types use the span thresholds below; other types are matched by their
        // numeric code.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportObj.getDateType());
        // One is added to the minDfiff result, so every threshold compares against the inclusive
        // count. For example, a result of 1440 gives 1441 and still takes the first branch.
        Long betweenDate = dateTimeUtility.minDfiff(callListReportObj.getDateStart(), callListReportObj.getDateEnd()) + 1L;

        //Get Direction Data
        List<BarChartReportEntity> entityList = directionBarReportRepository.getDirectionCosts(callListReportObj, "bcount");

        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();

        // In the grouping below, a null direction is mapped to " " because Collectors.groupingBy
        // throws NullPointerException on a null key. An empty entity list gives no groups and so
        // no series.
        ArrayList<String> columnRange;

        //Grouping list according to Direction values
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));

        //To List categories
        columnRange = barChartUtility.prepareLabelList(callListReportObj, messageBundle, entityListGrouped);

        // This is tested before any date-type code, so a relative type with a short span always
        // uses hour order, whatever its numeric code.
        if (isRelativeDate && betweenDate <= 1441) {
            // Collectors.groupingBy does not guarantee key order, so series order is not the query
            // order. keySet().toArray() is rebuilt on each access, but the map is not modified
            // inside the loop, so index i keeps pointing at the same group.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series gets the same stack key, so all directions share one stack.
                barChartSeriesEntity.setStack("1");

                // The slot index taken from each row must be below columnRange.size(), or
                // ArrayList.set throws IndexOutOfBoundsException.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    // Only the first row of the group is checked. That is enough because all rows
                    // in a group share one direction, and groupingBy never produces an empty
                    // group.
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    // For direction "-1", rows landing on the same slot are summed. Two rows with
                    // hourOrder 3 and busy counts 2 and 5 leave 7 in slot 3.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Cells are read back through toString() so the parse works whatever boxed
                        // number type the cell holds.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    // resolveName receives the loop index, not the key, so it depends on the same
                    // key order used here.
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For named directions a later row with the same slot overwrites the
                        // earlier one. With the counts 2 and 5 above, slot 3 ends at 5, not 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }

        } else if (callListReportObj.getDateType() == 1 || callListReportObj.getDateType() == 2) {
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt throws NumberFormatException if an accumulated cell has
                        // grown past the int range. The hour-order and month-order branches parse
                        // as long instead.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (callListReportObj.getDateType() == 3 || callListReportObj.getDateType() == 4) {
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of week is shifted down by one, so day 1 fills slot 0 and day 7
                        // fills slot 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() -1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() -1).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() -1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (callListReportObj.getDateType() == 5 || callListReportObj.getDateType() == 6) {
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month is shifted the same way: day 1 fills slot 0 and day 31
                        // fills slot 30.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() -1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() -1).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() -1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (callListReportObj.getDateType() == 7) {
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month is shifted down by one, so month 1 fills slot 0 and month 12 fills
                        // slot 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() -1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() -1).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() -1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (callListReportObj.getDateType() == 8 || (isRelativeDate && betweenDate >= 525600)) {
            // Type 8, or any relative span of 525600 or more, lands here. Because this branch
            // comes first, those spans never reach the two span checks that follow.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // yearOrder is used as a zero-based slot with no shift.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (isRelativeDate && betweenDate <= 44641 || callListReportObj.getDateType() == 10 || callListReportObj.getDateType() == 11) {
            // && binds tighter than ||, so types 10 and 11 take this branch for any span. The
            // 44641 limit applies only to relative types.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // orderDays is used as a zero-based slot with no shift.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (isRelativeDate && betweenDate <= 525601) {
            // Spans of 525600 and above were already taken by the year-order branch, so only
            // relative spans above 44641 and below 525600 arrive here.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // monthOrder is used as a zero-based slot, and cells are parsed as long
                        // here.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }
        }

        // The report title and the y-axis title use the same bundle key. ResourceBundle.getString
        // throws MissingResourceException if that key or "Other" is absent for the user's locale.
        return BarReportResponse.builder()
                .categories(columnRange)
                .reportTitle(messageBundle.getString("Busy_count"))
                .yAxisTitle(messageBundle.getString("Busy_count"))
                .series(seriesEntityList)
                .build();
    }

}
