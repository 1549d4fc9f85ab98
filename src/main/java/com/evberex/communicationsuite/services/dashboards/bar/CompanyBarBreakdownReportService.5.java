package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarBreakdownReportService;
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
 * Service implementation for {@link ICompanyBarBreakdownReportService}
 */
@Service
public class CompanyBarBreakdownReportService implements ICompanyBarBreakdownReportService  {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ICompanyBarBreakdownReportRepository companyBarBreakdownReportRepository;

    /**
     * Builds one stacked bar series per row type from the "answeredcount" query, with one column
     * per label. When the query returns no rows, the series list stays empty and only the labels
     * and titles are returned.
     */
    @Override
    public BarReportResponse getCompanyAnsweredCountData(CallListReportNuxtRequest request, User user) {
        // Every bundle key read below must exist in "messages" for the user's locale or its
        // fallback, or getString throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Only relative date types are routed by duration; other types are matched by their number
        // in the branches below.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The thresholds below are compared with the difference plus one. For example, a
        // difference of 1440 gives 1441 and still takes the first branch.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getCompanyCosts(request, "answeredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> entityListGrouped;
        // groupingBy throws if a row's type is null. The map gives no ordering guarantee, so
        // series order follows map iteration and not the query's row order.
        entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(x -> x.getType()));
        // The label list is built from the same grouped rows. Its size fixes the length of every
        // data array, so each index used below must be below that size or set throws
        // IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,
                bundle, entityListGrouped);

        // Column index depends on the period: hour order, hour, weekday, day, month, day order, month order or year order
        if (isRelativeDate && minDiff <= 1441) {
            // Branches are tested in order and the first match wins. A relative range of up to
            // 1441 lands here even when the date type is 1 or 2. If no branch matches, the series
            // list stays empty while the labels are still returned.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share stack "1", so their bars pile into one column per label.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // get(0) always has an element, because groupingBy only creates a list once it has
                // a row.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    // Rows of type "Other" are summed into their column, since several of them can
                    // fall on the same index. Every other type writes with set, so a later row for
                    // the same index replaces an earlier one.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The cell holds an Object from fillWithZeros, so its text is parsed back
                        // to a number before adding.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).
                                        getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    // Type names other than "Other" are shown as they come from the query, not
                    // looked up in the bundle.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // In this branch and the "Other" sums below that use Integer.parseInt, a
                        // stored total above Integer.MAX_VALUE makes the next parse throw
                        // NumberFormatException. The hour-order and month-order branches parse
                        // with Long instead.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        // The hour value is used as the index as it is, so it must already count
                        // from zero.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue()  == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of week counts from one, so it is shifted to a zero-based index. Day
                        // 1 goes to index 0 and day 7 to index 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 5 || request.getDateType().intValue() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month counts from one. Day 31 goes to index 30, so the label list
                        // needs at least 31 entries for it.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month counts from one. Month 1 goes to index 0 and month 12 to index 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType().intValue() == 10 || request.getDateType().intValue() == 11) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The day order is used as the index as it is, so it must count from zero.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 8 || (isRelativeDate && minDiff >= 525600)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The year order is used as the index as it is, so it must count from
                        // zero.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // The report title and the y-axis title come from the same bundle key.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Answered_call_count"))
                .yAxisTitle(bundle.getString("Answered_call_count")).series(series)
                .build();
    }

}
