package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportNuxtService;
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
 * Builds the per-site call duration bar chart: one series per site ID, bucketed by hour, weekday,
 * day, month or year depending on the request.
 */
@Service
public class SiteBarReportNuxtService implements ISiteBarReportNuxtService {

    private BarChartUtility barChartUtility;

    private ISiteBarReportNuxtRepository siteBarReportRepository;

    private DateTimeUtility dateTimeUtility;

    /**
     * Returns the categories, both titles and one series per site ID. A null duration type reaches
     * setDurationOfReports as 1 and type 3 as 2; any other value passes through unchanged,
     * together with the request's digits after the point.
     */
    @Override
    public BarReportResponse getSiteDurationData(CallListReportNuxtRequest callListReportRequest, User user) {
        ResourceBundle messages;
        // new Locale throws NullPointerException when the user's locale is null. getBundle and
        // getString throw MissingResourceException when the bundle or a key is absent.
        messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // minDiff only affects bucket choice for relative date types. For all other types the date
        // type alone picks the branch.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // The +1 shifts every threshold below by one: a difference of 1440 becomes 1441 and still
        // passes the first check.
        Long minDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1;
        // Rows are fetched with the "duration" argument. Every branch reads getDuration, and only
        // the bucket field differs between branches.
        List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(callListReportRequest, "duration");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Group by site ID
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));
        // Create label array
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, messages, entityListGrouped);

        // Branch order matters. Date types 1 to 7 are tested before the wider relative ranges, and
        // each relative threshold only catches what the earlier ones let through. With the +1
        // already added, a difference of up to 1440 from minDfiff lands here.
        if (isRelativeDate && minDiff <= 1441) {
            // Series order follows the key iteration order of the grouped map, which groupingBy
            // does not tie to the row order from the repository. Each pass converts keySet to an
            // array again, so the map must not change during the loop.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets the same stack key "1", so all sites share one stack in each
                // column.
                entity.setStack("1");
                // The data list is built from the label count, and ArrayList.set throws
                // IndexOutOfBoundsException for an index at or past its end. Every bucket index in
                // the rows must therefore fit the labels prepared for this request.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Collectors.groupingBy never creates an empty group, so get(0) always exists. The
                // site ID of the first row decides the whole group, and -1 puts the group under
                // the localized "Other" name.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    // Rows of the "Other" group are summed per bucket. The current value is read
                    // back through toString and Double.parseDouble, and the long cast cuts it to a
                    // whole number. The row's duration is then added and the total formatted
                    // again. For example, a stored 12.7 and a duration of 30 give 42 before
                    // formatting. This relies on setDurationOfReports returning text that parses
                    // as a number.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf((long) Double.parseDouble(
                                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder())
                                                                .toString())
                                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For a named site each row replaces its bucket rather than adding to it,
                        // so a second row with the same hour order overwrites the first.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2) {
            // Hours are used as indices directly, so hour 0 fills the first column.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf((long) Double.parseDouble(
                                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour())
                                                                .toString())
                                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                DateTimeUtility.setDurationOfReports
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4) {
            // Day of week is shifted down by one, so day 1 fills index 0. A day of week of 0 would
            // give index -1 and throw.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf((long) Double.parseDouble(
                                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1)
                                                                .toString())
                                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                DateTimeUtility.setDurationOfReports
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6) {
            // Day 1 goes to index 0 and day 31 to index 30, so the labels need at least as many
            // entries as the highest day returned.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf((long) Double.parseDouble(
                                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1)
                                                                .toString())
                                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                DateTimeUtility.setDurationOfReports
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 7) {
            // Month 1 goes to index 0 and month 12 to index 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf((long) Double.parseDouble(
                                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1)
                                                                .toString())
                                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                DateTimeUtility.setDurationOfReports
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || callListReportRequest.getDateType() == 10 || callListReportRequest.getDateType() == 11) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf((long) Double.parseDouble(
                                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays())
                                                                .toString())
                                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // In this branch only, a named site's row with a null cost is skipped, so
                        // its bucket stays at zero even when the row carries a duration. The
                        // "Other" group above has no such check.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    DateTimeUtility.setDurationOfReports
                                            (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                    Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                            : callListReportRequest.getDurationType() == 3 ? 2
                                                            : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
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
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf((long) Double.parseDouble(
                                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder())
                                                                .toString())
                                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                DateTimeUtility.setDurationOfReports
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf((long) Double.parseDouble(
                                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder())
                                                                .toString())
                                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                DateTimeUtility.setDurationOfReports
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // A request that matches no branch still returns the label list, with an empty series
        // list.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Bar_call_duration"))
                .yAxisTitle(messages.getString("Bar_call_duration"))
                .series(series)
                .build();
    }

}
