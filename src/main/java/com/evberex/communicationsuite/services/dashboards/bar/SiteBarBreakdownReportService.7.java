package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarBreakdownReportService;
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
 * Turns per-site short-answered counts into a stacked bar chart response, bucketed by hour, day,
 * week day, month or year depending on the request's date settings.
 */
@Service
public class SiteBarBreakdownReportService implements ISiteBarBreakdownReportService {

    private ISiteBarBreakdownReportRepository siteBarBreakdownReportRepository;
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;


    /**
     * Builds one stacked bar series per row type, with one data slot per label. The bucket field
     * is chosen from the date type and the range value computed below.
     */
    @Override
    public BarReportResponse getSiteShortAnsweredCountData(CallListReportNuxtRequest requestModel, User user) {
        // Both "Other" and "Short_duration_count" must exist in the messages bundle for the user's
        // locale or a fallback; otherwise ResourceBundle.getString throws
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // This flag only opens the hour-order, order-days, month-order and year-order branches.
        // The other branches test the date type alone.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(requestModel.getDateType());
        // The +1 moves each threshold below up by one. For example, a difference of 1440 becomes
        // 1441 and still takes the first branch, while 1441 becomes 1442 and falls through.
        Long minDiff = dateTimeUtility.minDfiff(requestModel.getDateStart(), requestModel.getDateEnd()) + 1L;
        // The same getSiteCosts query serves several metrics; the "shortansweredcount" key selects
        // this one. The rows are read through getShortAnsweredCount below.
        List<BarChartReportEntity> entities = siteBarBreakdownReportRepository.getSiteCosts(requestModel, "shortansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Collectors.groupingBy builds a HashMap, so the series follow hash order of the type
        // values, not the repository's row order. A row whose type is null makes groupingBy throw
        // NullPointerException. Every group holds at least one row, so get(0) below cannot fail on
        // an empty list.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // The label count fixes the length of every data list. Any bucket index from a row at or
        // beyond this size makes data.set throw IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(requestModel, bundle, entityListGrouped);

        // The branches are tried in order and only the first match builds series. A relative date
        // whose value is 1441 or less is always bucketed by hour order, whatever its date type, so
        // moving a date-type branch above this one changes which bucket such a request gets.
        if (isRelativeDate && minDiff <= 1441) {
            // by hour order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series shares stack "1", so the chart stacks all types into one bar per
                // label rather than drawing them side by side.
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Only the "Other" group adds each row onto the slot's running total. Every other
                // group assigns the value, so if two rows share a slot, the later row replaces the
                // earlier one. The sum re-reads the slot through toString and Long.parseLong, so
                // each slot must hold a value whose text is a plain integer.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Only "Other" gets a name from the bundle. Other series keep the raw type
                    // value as their name.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getHourOrder is used as the index directly, with no offset, unlike the
                        // day, day-of-week and month branches.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestModel.getDateType() == 1 || requestModel.getDateType() == 2) {
            // by hour
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0)
                        .getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getHour is used as the slot index unchanged, so hour 0 fills slot 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestModel.getDateType() == 3 || requestModel.getDateType() == 4) {
            // by day of week
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0)
                        .getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getDayOfWeek is taken as starting at 1, so subtracting one gives a
                        // zero-based slot. A value of 0 would give index -1 and throw.
                        data.set(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestModel.getDateType() == 5 || requestModel.getDateType() == 6) {
            // by day of month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0)
                        .getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getDay starts at 1 here, so day 1 fills slot 0 and day 31 fills slot 30.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestModel.getDateType() == 7) {
            // by month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0)
                        .getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getMonth starts at 1 here, so month 12 fills slot 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || requestModel.getDateType() == 10 || requestModel.getDateType() == 11) {
            // by order days
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0)
                        .getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getOrderDays is used as a zero-based index directly. Date types 10 and
                        // 11 land here even when the date is not relative.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // by month order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0)
                        .getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getMonthOrder is used as a zero-based index directly.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestModel.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // by year order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0)
                        .getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getYearOrder is used as a zero-based index directly.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles use the same bundle key, so changing that text changes the report title and
        // the axis title together.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Short_duration_count"))
                .yAxisTitle(bundle.getString("Short_duration_count"))
                .series(series)
                .build();
    }
}
