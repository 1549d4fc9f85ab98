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
 * Builds a stacked bar chart of unanswered counts, with one series per distinct row type and one
 * column per label from prepareLabelList. The date type and span of the request pick which bucket
 * field of each row places its count.
 */
@Service
public class DepartmentBarBreakdownReportService implements IDepartmentBarBreakdownReportService {

    private IDepartmentBarBreakdownReportRepository departmentBarBreakdownReportRepository;
    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;


    /**
     * With no rows from the repository, the series list is empty but the categories are still
     * returned. If no date branch matches, the series list is also empty. ResourceBundle.getString
     * throws MissingResourceException if "Missed_call_count" is missing, or "Other" when an Other
     * group exists.
     */
    @Override
    public BarReportResponse getDepartmentUnansweredCountData(CallListReportNuxtRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minDiff carries a +1, and the thresholds below match it: 1441 = 24*60 + 1, 44641 =
        // 31*24*60 + 1, 527041 = 366*24*60 + 1. So a span of exactly one day, 31 days or 366 days
        // still falls in the smaller bucket.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        List<BarChartReportEntity> entities = departmentBarBreakdownReportRepository.getDepartmentCosts(request, "unansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy throws NullPointerException if any row has a null type. Series order follows
        // the map's iteration order, which groupingBy does not tie to the order of the repository
        // rows.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // The label count fixes the length of every data list. Each bucket index computed below
        // must be below this size, or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Each type group becomes one stacked series; the bucket index depends on the date granularity.
        if (isRelativeDate && minDiff <= 1441L) {
            // Branches are tested top to bottom and the first match wins. A relative span up to
            // 1441 lands here before any dateType code is checked. hourOrder is used as a
            // zero-based index as it stands.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series shares stack "1", so the types stack into one bar per column.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The group key is the type, so get(0).getType() is the same for every row in the
                // group.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Only the "Other" group gets a localized name and sums rows that share a
                    // bucket. Other types keep their raw type as the name.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The current slot is read back through toString and parsed, so every slot
                        // must hold a value that parses as a number.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named types overwrite the slot, so if two rows share a bucket, only the
                        // last one counts.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // hour is used directly as a zero-based slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // dayOfWeek is one-based: 1 goes to slot 0. A value of 0 gives index -1 and makes set
            // throw.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // day is one-based: day 31 goes to slot 30, which needs at least 31 labels.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 7) {
            // month is one-based: month 12 goes to slot 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if ((isRelativeDate && minDiff <= 44641L) || request.getDateType() == 10 || request.getDateType() == 11) {
            // This covers relative spans from 1442 to 44641, because shorter ones were taken by
            // the first branch, and absolute types 10 and 11. orderDays is used as a zero-based
            // slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041L) {
            // This covers relative spans from 44642 to 527041, and monthOrder is used as a
            // zero-based slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) {
            // For relative dates this is reached only above 527041, because the branch before
            // takes everything up to there. Absolute type 8 also lands here, and yearOrder is used
            // as a zero-based slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }
        // The title and the y-axis share one bundle key, so both show the same text.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Missed_call_count"))
                .yAxisTitle(bundle.getString("Missed_call_count"))
                .series(series)
                .build();
    }

}
