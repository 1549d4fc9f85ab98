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
 * Builds fault-count bar chart data with one series per type value. Counts are bucketed by hour,
 * day, weekday, month or year, chosen from the date type and the size of the range.
 */
@Service
public class SiteBarBreakdownReportService implements ISiteBarBreakdownReportService {

    private ISiteBarBreakdownReportRepository siteBarBreakdownReportRepository;

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    @Override
    public BarReportResponse getSiteFaultCountData(CallListReportNuxtRequest request, User user) {
        // The "Other" and "Fault_counts" keys must exist in this bundle, or getString throws
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff;
        minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd());
        // Each threshold below carries the same +1. For example, a difference of 1440 becomes 1441
        // and passes the <= 1441 test.
        minDiff = minDiff + 1;
        List<BarChartReportEntity> entities = siteBarBreakdownReportRepository.getSiteCosts(request, "isfault");
        ArrayList<BarChartSeriesEntity> series = new ArrayList();
        //Grouping of sites--------------------------------------------------------------------------------------------
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> (w.getType())));
        // The size of this list fixes the length of every data array. Each bucket index used below
        // must be smaller than it, or set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Branches are tested in order and the first match wins, so reordering them changes which
        // bucket field a request uses. 1441 is 24 * 60 + 1. With the +1 added above, a difference
        // of exactly 1440 still falls into this branch.
        if (isRelativeDate && minDiff <= 1441) {
            //Grouping of sites--------------------------------------------------------------------------------------------
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series in every branch gets the same stack value "1".
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // All rows in a group share one type, so checking the first row is enough. Rows of
                // "Other" are summed into their bucket because several of them can hit the same
                // one. Every other type overwrites the cell, so a repeated bucket keeps the last
                // row's count.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    // Only "Other" gets a localized name. Other types are shown as stored.
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // The list holds Object, so the current cell is read back through toString
                        // and parsed before adding. It starts as the value placed by
                        // fillWithZeros. For example, counts 3 and 5 at hour order 2 leave 8 at
                        // index 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            //Grouping of sites--------------------------------------------------------------------------------------------
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // getHour is used as the index unchanged, so hour 0 goes to the first
                        // column.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            //Chiamate per giorno settimana--------------------------------------------------------------------------------------
            //Grouping of sites--------------------------------------------------------------------------------------------
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // getDayOfWeek is taken as 1-based: day 1 goes to index 0 and day 7 to
                        // index 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            //Chiamate per giorno --------------------------------------------------------------------------------------
            //Grouping of sites--------------------------------------------------------------------------------------------
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // getDay is taken as 1-based: day 31 goes to index 30 and needs at least
                        // 31 labels.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            //Chiamate per mese --------------------------------------------------------------------------------------
            //Grouping of sites--------------------------------------------------------------------------------------------
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // getMonth is taken as 1-based: month 12 goes to index 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // getOrderDays is used as the index without an offset, unlike the day and
                        // month branches.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            //Chiamate per mese --------------------------------------------------------------------------------------
            //Grouping of sites--------------------------------------------------------------------------------------------
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // getMonthOrder is used as the index without an offset.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            //Grouping of sites--------------------------------------------------------------------------------------------
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // getYearOrder is used as the index without an offset.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        // The title and the y-axis share the "Fault_counts" key. If no branch matched, series is
        // empty but the labels are still returned.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Fault_counts")).yAxisTitle(bundle.getString("Fault_counts")).series(series).build();
    }
}
