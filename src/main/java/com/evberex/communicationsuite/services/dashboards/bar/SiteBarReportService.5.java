package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportService;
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
 * Spring service for the site bar chart: one series per site group, each a list of counts lined up
 * with the category labels.
 */
@Service
public class SiteBarReportService implements ISiteBarReportService {

    private ISiteBarReportRepository siteBarReportRepository;

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    /*
     * Builds the answered-call-count bar chart per site. Entities are grouped by site and each
     * series is filled by the bucket that fits the requested date type; site id -1 is summed
     * into an "Other" series.
     */
    @Override
    public BarReportResponse getSiteAnsweredCountData(CallListReportRequest request, User user) {
        // Labels and series names come from the "messages" bundle in the user's locale; a missing
        // bundle or key throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // For relative date types the bucket size is chosen from the length of the span, not from
        // the type number.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // The +1 here is matched by the +1 in the bounds below, which are written in minutes: 60 *
        // 24 + 1 = 1441 for a span one day long.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // Each row carries a site and several bucket fields; each branch below reads only one of
        // those bucket fields.
        List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(request, "answeredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // The grouped map does not keep row order, so series order follows map iteration, not site
        // order. A null site id throws here. Every group holds at least one row, so get(0) below
        // always finds one.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(w -> w.getSiteId()));

        // The label count fixes the length of every data list, so each bucket index below must be
        // smaller than it or set() throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // The first matching branch wins, and the relative checks are spread among the fixed date
        // types, so the order of these branches matters. A request that matches no branch, such as
        // a non-relative type outside 1 to 8, 10 and 11, returns the labels with an empty series
        // list.
        if (isRelativeDate && minDiff <= 60 * 24 + 1) {
            // The key set is turned into an array on every access. This gives the same order each
            // time only because the map is not changed inside the loop.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets the same stack key, so their bars stack into one column per
                // category.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // All rows in a group share one site id, so the first row decides for the whole
                // group. Rows for site -1 are named "Other" and added up, because several of them
                // can fall into the same bucket.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The cell is read back through toString and parsed, so it must hold a
                        // whole number; the starting zeros and earlier sums always do. It is
                        // parsed as a long here and in the month-order branch, and as an int in
                        // the others, while the added count is narrowed with intValue in all of
                        // them.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getHourOrder()).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    // A named site is expected to have one row per bucket. A second row for the
                    // same bucket replaces the first instead of adding to it.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getHour()).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // getDayOfWeek is 1-based, so day 1 goes to index 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getDayOfWeek() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getDayOfWeek() - 1).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()
                                        - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Day-of-month buckets: day 15 goes to index 14.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getDay() - 1).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Month buckets: month 3 goes to index 2.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getMonth() - 1).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()
                                        - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 60 * 24 * 365)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getYearOrder()).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 60 * 24 * 31 + 1) || request.getDateType() == 10
                || request.getDateType() == 11) {
            // Relative spans from 1442 up to 60 * 24 * 31 + 1 = 44641, and types 10 and 11, are
            // bucketed by day order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getOrderDays()).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 60 * 24 * 365 + 1) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getMonthOrder()).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The title and the y-axis use the same message key.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Answered_call_count"))
                .yAxisTitle(bundle.getString("Answered_call_count")).series(series).build();
    }
}
