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
 * Builds stacked bar data of missed call counts split by call direction. The time axis is picked
 * from the request's date type or, for relative dates, from the range length.
 */
@Service
public class DirectionBarReportService implements IDirectionBarReportService {

    private DirectionBarReportRepository directionBarReportRepository;
    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;

    //Yöne göre cevapsız çağrı sayısını veren metot

    @Override
    public BarReportResponse getDirectionMissedCountData(CallListReportRequest request, User user) {
        // getString throws MissingResourceException when a key is absent from this locale's bundle
        // and all of its fallbacks.
        ResourceBundle labels = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd());
        // The +1 shifts every relative threshold below by one. A raw difference of 1440 becomes
        // 1441 and still takes the first branch, while a raw 1441 becomes 1442 and falls through.
        minDiff+=1;
        // "missedcount" selects the measure the repository returns. Rows are read through
        // getMissedCount below.
        List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(request,"missedcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Collectors.groupingBy throws a NullPointerException on a null key, so rows without a
        // call direction are pooled under " ". That group never equals "-1" below, so it is named
        // through resolveName. The resulting map promises no key order, so the order of series in
        // the response is not tied to direction.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(reportEntity -> reportEntity.getCallDirection() == null ? " " : reportEntity.getCallDirection()));
        // These labels come from the request and the grouped rows, and their count fixes the
        // length of every series built below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, labels, entityListGrouped);
        if (isRelativeDate && minDiff<=1441) {                                   // relative range up to one day, by hour order
            // The map is not modified inside the loop, so keySet().toArray()[i] resolves to the
            // same key on every call within one iteration.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets the same stack id, so all directions stack into one bar per
                // category.
                entity.setStack("1");
                // The series has one slot per column label. An index outside 0 to size-1 throws
                // IndexOutOfBoundsException.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Every row in a group has the same direction, so the first row decides for the
                // whole group. groupingBy never yields an empty list, so get(0) always exists. For
                // "-1" rows, each count is added to the slot's current value, so several rows
                // landing on one slot are summed.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The cell holds either the zero from fillWithZeros or a sum already
                        // written, so it is read back through toString and parsed before adding.
                        // In this branch the stored sum is a long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    // Here each row replaces the slot value instead of adding to it. If two rows
                    // of one direction share a slot, the last one wins.
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2) {                           // by hour of day
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue()));
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {         // by day of week
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of week arrives 1-based and is shifted to a 0-based slot, so a value
                        // of 1 fills the first column.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue()));
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 5 || request.getDateType().intValue() == 6) {                                       // by day of month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month is 1-based. Day 31 needs at least 31 labels or the set
                        // throws.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue()));
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 7) {                  // by month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month is 1-based, so month 1 writes slot 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 8 || (isRelativeDate && minDiff>=525600L)) { // by year order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Year order is used as the slot index directly, without any shift.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff<=44641L) || request.getDateType().intValue() == 10 || request.getDateType().intValue() == 11) {                          // by day order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day order is used unshifted, so order 0 is the first column.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue()));
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff<=525601L) {                          // by month order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month order is used unshifted. The sum is kept as a long, as in the
                        // hour-order branch.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                (Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue()));
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // When no branch matched, series stays empty and the response carries only the categories.
        // The report title and the axis title use the same label key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(labels.getString("User_unanswered_call_count"))
                .yAxisTitle(labels.getString("User_unanswered_call_count"))
                .series(series)
                .build();

    }


}
