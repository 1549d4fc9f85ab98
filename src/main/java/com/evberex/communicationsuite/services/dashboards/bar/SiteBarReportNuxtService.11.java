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
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds a stacked bar chart of unique personnel counts, with one series per site and one bar
 * position per time bucket.
 */
@Service
public class SiteBarReportNuxtService implements ISiteBarReportNuxtService{

    /**
     * Picks the bucket field from the date type and the range length. Each row's count goes into
     * the slot of its bucket index. An empty repository result gives an empty series list with the
     * labels still filled in.
     */
    @Override
    public BarReportResponse getSitePersonnalData(CallListReportNuxtRequest callListReportNuxtRequest, User currentUser) {
        // Report labels and the "Other" series name come from the user's locale. A missing key
        // makes getString throw MissingResourceException.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());

        // One is added to the range, so the thresholds below compare against difference + 1. For
        // example, a difference of 1440 gives 1441, which still takes the first, hour-order
        // branch, while 1441 gives 1442 and moves on.
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1L;
        // Rows of every site come back together and are split per site below.
        List<BarChartReportEntity> siteEntitiesList = siteBarReportRepository.getSiteCosts(callListReportNuxtRequest, "UNIQUEPERSONCOUNTBYORGANIZATION");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // groupingBy throws NullPointerException if any row has a null site id. It also does not
        // promise an iteration order, so series order need not follow the repository row order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = siteEntitiesList.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));

        // Every data array is sized from this label list, so each series lines up with the
        // categories. A bucket index at or beyond its size makes ArrayList.set throw
        // IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest, messages, entityListGrouped);
        // Site id -1 collects the entries of all remaining sites under "Other"
        if(isRelativeDate && minDiff <= 1441L) {
            // This check runs before any date type test. A relative date within the short range
            // therefore uses hour order, whatever its type.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                // All series share stack "1", so sites pile up in one bar per bucket instead of
                // standing side by side.
                siteEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // All rows of a group share one site id, so the first row decides whether the
                // whole group is "Other".
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    siteEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // "Other" can have several rows per bucket, so they are summed. The
                        // running total is read back through its text form and parsed before
                        // adding.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                else {
                    siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named site's row replaces the slot value, so if two rows share a
                        // bucket, the last one wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                siteEntity.setData(data);
                series.add(siteEntity);
            }
        }
        else
        if(callListReportNuxtRequest.getDateType() != 1 && callListReportNuxtRequest.getDateType() != 2) {
            // Date types 1 and 2 bucket by hour, 3 and 4 by day of week, 5 and 6 by day of month,
            // and 7 by month. Types 8, 10 and 11 and the longer relative ranges are handled in the
            // innermost else.
            if (callListReportNuxtRequest.getDateType() != 3 && callListReportNuxtRequest.getDateType() != 4) {
                if (callListReportNuxtRequest.getDateType() != 5 && callListReportNuxtRequest.getDateType() != 6) {
                    if (callListReportNuxtRequest.getDateType() == 7) { // buckets by month
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                            siteEntity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                                siteEntity.setName(messages.getString("Other"));
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Months are 1-based, so month 1 goes to slot 0 and month 12
                                    // to slot 11. This needs at least 12 labels.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                }
                            }
                            else {
                                siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                }
                            }
                            siteEntity.setData(data);
                            series.add(siteEntity);
                        }
                    }
                    else {
                    // Relative ranges up to 44641, and types 10 and 11 at any length, bucket by
                    // day order.
                    if ((isRelativeDate && minDiff <= 44641L) || callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11) {
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                            siteEntity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                                siteEntity.setName(messages.getString("Other"));
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                }
                            }
                            else {
                                siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                }
                            }
                            siteEntity.setData(data);
                            series.add(siteEntity);
                        }
                    }
                    else {
                        // Ranges in this branch are already above 44641, so relative ranges from
                        // there up to 527041 bucket by month order.
                        if (isRelativeDate && minDiff <= 527041L) {
                            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                                siteEntity.setStack("1");
                                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                                    siteEntity.setName(messages.getString("Other"));
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                    }
                                }
                                else {
                                    siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                    }
                                }
                                siteEntity.setData(data);
                                series.add(siteEntity);
                            }
                        }
                        else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) {
                            // This is reached for date type 8, or for relative ranges above
                            // 527041, where the 525600 test always holds. Any other combination
                            // adds no series, so the chart keeps its labels but has no data.
                            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                                siteEntity.setStack("1");
                                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                                    siteEntity.setName(messages.getString("Other"));
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                    }
                                }
                                else {
                                    siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                    }
                                }
                                siteEntity.setData(data);
                                series.add(siteEntity);
                            }
                        }
                    }
                }
                } else { // buckets by day of month
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                        siteEntity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                            siteEntity.setName(messages.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Days are 1-based, so day 31 goes to slot 30 and needs at least
                                // 31 labels.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                            }
                        } else {
                            siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                            }
                        }
                        siteEntity.setData(data);
                        series.add(siteEntity);
                    }
                }
            }
            else { // buckets by day of week
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                    siteEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        siteEntity.setName(messages.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Day of week is 1-based, so value 1 goes to slot 0 and value 7 to
                            // slot 6.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                        }
                    }
                    else {
                        siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                        }
                    }
                    siteEntity.setData(data);
                    series.add(siteEntity);
                }
            }
        }
        else { // buckets by hour
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                siteEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    siteEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Hour is used as the slot index unchanged, so it must already be 0-based.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                else {
                    siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                siteEntity.setData(data);
                series.add(siteEntity);
            }
        }
        // The report title and the y-axis title use the same message key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Unique_personnel_count"))
                .yAxisTitle(messages.getString("Unique_personnel_count"))
                .series(series)
                .build();
    }

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private ISiteBarReportNuxtRepository siteBarReportRepository;

    /**
     * Dependencies are passed in through the constructor and are not reassigned after it runs.
     */
    public SiteBarReportNuxtService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility, final ISiteBarReportNuxtRepository siteBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.siteBarReportRepository = siteBarReportRepository;
    }
}
