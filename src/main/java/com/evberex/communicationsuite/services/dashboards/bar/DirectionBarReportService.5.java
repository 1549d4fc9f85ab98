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
 * Builds the direction answered-call bar report, grouping entities by call
 * direction and filling each series by the requested date granularity.
 */
@Service
public class DirectionBarReportService implements IDirectionBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    private DirectionBarReportRepository directionBarReportRepository;

    /**
     * Builds one series per call direction, holding the answered count for each label slot. The
     * date type and minDiff decide which entity field picks the slot.
     */
    @Override
    public BarReportResponse getDirectionAnsweredCountData(CallListReportRequest callListReportRequest, User user) {
        // getBundle throws MissingResourceException when no "messages" bundle can be found.
        // getString throws the same exception for a missing key such as "Other".
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // One is added to the difference, so a difference of 1440 gives 1441 and still takes the
        // hour-order branch.
        final Long minDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1;

        final List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(callListReportRequest, "answeredcount");

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Collectors.groupingBy throws a NullPointerException on a null key, so a null direction
        // is grouped under a single space instead. Each group list holds at least one entity,
        // which is why the loops below read get(0) without a size check.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));

        // The label count fixes the length of every data list built below. Every slot index must
        // stay within it.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, rb, entityListGrouped);

        // Branch order matters. A relative date type with minDiff of 1441 or less is filled by
        // hour order here before any date type is checked. A date type that matches no branch
        // leaves series empty, and the response still carries the labels.
        if (isRelativeDate && minDiff <= 1441L) {
            // keySet().toArray()[i] is rebuilt on every access. The key order does not change
            // while the map is unmodified, so every read for a given i reaches the same group.
            // Series appear in that key order, which groupingBy does not define.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series uses stack "1", so the chart stacks all directions into one column
                // per label.
                entity.setStack("1");
                // Each series starts with one zero per label, so a label with no rows still shows
                // 0.
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Only the "-1" direction adds each row's count onto its slot. Every other
                // direction overwrites the slot, so a later row with the same index replaces an
                // earlier one. The current slot value is parsed from its string form, so it must
                // print as a whole number.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Hour order is the slot index as it stands, so it must lie between 0 and
                        // one below the label count.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                (Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Hour is narrowed to short and used directly as the slot index, so hour 0
                        // fills slot 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of week counts from 1 while slots count from 0, so day 1 fills slot
                        // 0. A value below 1 or above the label count makes ArrayList.set throw
                        // IndexOutOfBoundsException.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day counts from 1, so day 1 fills slot 0. The same bound against the
                        // label count applies.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month counts from 1, so month 1 fills slot 0. The same bound against the
                        // label count applies.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Year order is the slot index as it stands, starting at 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641L) || callListReportRequest.getDateType() == 10 || callListReportRequest.getDateType() == 11) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Order of days is the slot index as it stands, starting at 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 525601L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong here and in the hour-order branch makes each sum a long.
                        // The other branches use Integer.parseInt and store an int sum.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                (Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // The report title and the y-axis title come from the same bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("Answered_call_count"))
                .yAxisTitle(rb.getString("Answered_call_count"))
                .series(series)
                .build();
    }
}
