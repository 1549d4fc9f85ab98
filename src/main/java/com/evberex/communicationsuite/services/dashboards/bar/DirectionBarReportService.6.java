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
 * Builds the stacked bar report of unanswered call counts, with one series per call direction.
 */
@Service
public class DirectionBarReportService implements IDirectionBarReportService {

    private DirectionBarReportRepository directionBarReportRepository;

    private DateTimeUtility dateTimeUtility;

    private BarChartUtility barChartUtility;

    /**
     * Builds the unanswered-call count bar report, grouping entities by call direction and
     * filling each series by the granularity that the requested date range implies.
     */
    @Override
    public BarReportResponse getDirectionUnansweredCountData(CallListReportRequest request, User user) {
        // Labels and titles are read from the "messages" bundle for the user's locale. A key
        // missing from that bundle throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // The thresholds below are multiples of 1440, so this difference is compared as minutes.
        // The +1 is why each upper bound is written as N * 1440 + 1.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(request, "unansweredcount");

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Collectors.groupingBy rejects null keys, so rows with no call direction are grouped
        // under " " instead. Every group holds at least one row, and all rows in a group share one
        // direction.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
                entities.stream().collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " "
                        : w.getCallDirection()));

        // The label count fixes the length of every series, and each bucket index used below must
        // fall inside it.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        BarChartSeriesEntity entity;
        String name;
        ArrayList<Object> data;

        // Branches are tried in order and the first match wins, so each range goes to exactly one
        // granularity. A relative range is checked against thresholds in multiples of 1440, and
        // minDiff already includes its +1. For example, a one-day relative range gives 1440 + 1 =
        // 1441, which passes this test and is bucketed by hour order.
        if (isRelativeDate && (minDiff <= 1440 + 1)) {

            // Series come out in the map's iteration order. The default map from groupingBy does
            // not sort them by direction.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                // Every series gets the same stack id, so all directions stack into one bar per
                // category.
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Only the first row is checked, because every row in a group has the same
                // direction. The "-1" group is labelled "Other" and adds each row's count to its
                // bucket. Other directions instead overwrite the bucket.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Slots are typed Object, so the current total is read back through its
                        // string form before adding. hourOrder must lie in 0 to
                        // columnLabelArray.size() - 1, or set throws IndexOutOfBoundsException.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // This overwrites rather than adds, so if two rows share an hour order,
                        // the later row's count is kept.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The hour is used directly as the index, with no offset.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of week is 1-based here, so day 1 goes to slot 0 and day 7 goes to
                        // slot 6.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month is 1-based, so day 31 lands in slot 30. The label list must
                        // have at least that many entries.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month is 1-based, so month 12 lands in slot 11.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 365 * 1440)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 10 || request.getDateType() == 11 || (isRelativeDate && minDiff <= 31 * 1440 + 1)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 365 * 1440 + 1) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // If no branch matched, the series list is empty but the categories are still returned.
        // The title and the y-axis title share one bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Missed_call_count"))
                .yAxisTitle(bundle.getString("Missed_call_count"))
                .series(series)
                .build();
    }

}
