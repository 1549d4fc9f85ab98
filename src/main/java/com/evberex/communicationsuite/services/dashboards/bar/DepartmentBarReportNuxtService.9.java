package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportNuxtService;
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
 * Builds the busy count bar chart with one series per department. The bucket size comes from the
 * date type, and for relative dates from the length of the range.
 */
@Service
public class DepartmentBarReportNuxtService implements IDepartmentBarReportNuxtService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarReportNuxtRepository departmentBarReportRepository;

    /**
     * This function returns department busy count data for dashboard call list component.
     * @param reportRequest Contains request data(date interval type, start date, end date etc.)
     * @param userData User information
     * @return API result
     */
    @Override
    public BarReportResponse getDepartmentBusyCountData(CallListReportNuxtRequest reportRequest, User userData) {
        // The user's locale picks the "messages" bundle that supplies the "Other" series name and
        // both titles. A key missing from the bundle makes getString throw
        // MissingResourceException.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userData.getLocale()));
        var isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequest.getDateType());
        // The thresholds below are multiples of 24 * 60, and the +1 is added before every
        // comparison. A raw difference of 1440 becomes 1441 and still passes the first check (<=
        // 24 * 60 + 1).
        var minDiff = dateTimeUtility.minDfiff(reportRequest.getDateStart(), reportRequest.getDateEnd()) + 1;
        // Each returned row carries a department id and name, a busy count, and the bucket fields
        // that the branches below read.
        List<BarChartReportEntity> barsEntityList = departmentBarReportRepository.getDepartmentCosts(reportRequest, "bcount");
        ArrayList<BarChartSeriesEntity> responseSeries = new ArrayList<>();
        // Collectors.groupingBy throws NullPointerException on a null department id and never
        // yields an empty group, so get(0) below always has a row. Series follow the map's key
        // order, not the repository's row order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barsEntityList.stream()
                .collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // The label count fixes the length of every series. Each bucket index below must be below
        // this size, or List.set throws IndexOutOfBoundsException.
        var columnLabelArray = barChartUtility.prepareLabelList(reportRequest, resourceBundle, entityListGrouped);
        // Branches are tested in order, so a request takes the first match only. A relative range
        // up to 1441 by minDiff is bucketed by hourOrder, used as a 0-based slot with no shift.
        if (isRelativeDate && minDiff <= 24 * 60 + 1) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var barItem = new BarChartSeriesEntity();
                // Every series shares stack "1", so departments stack into one column per bucket.
                barItem.setStack("1");
                // Buckets with no row stay at the zero that fillWithZeros put there.
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Department id -1 is the catch-all "Other" series. Its rows are added into their
                // slot, so several rows in one bucket add up: busy counts 2 and 5 in slot 3 give
                // 7. Named departments overwrite instead, so a repeated bucket keeps only the last
                // row.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    barItem.setName(resourceBundle.getString("Other"));
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Reading the slot back through toString and parsing works whatever
                        // numeric type fillWithZeros stored. Long.parseLong makes this slot a
                        // Long. The int branches below store Integer, and named departments store
                        // whatever getBusyCount returns.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                barItem.setData(itemData);
                responseSeries.add(barItem);
            }
        } else if (reportRequest.getDateType() == 1 || reportRequest.getDateType() == 2) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var barItem = new BarChartSeriesEntity();
                barItem.setStack("1");
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    barItem.setName(resourceBundle.getString("Other"));
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // This sum is int arithmetic, so a total past Integer.MAX_VALUE wraps
                        // silently. A slot text outside int range makes Integer.parseInt throw
                        // NumberFormatException.
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                barItem.setData(itemData);
                responseSeries.add(barItem);
            }
        } else if (reportRequest.getDateType() == 3 || reportRequest.getDateType() == 4) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var barItem = new BarChartSeriesEntity();
                barItem.setStack("1");
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    barItem.setName(resourceBundle.getString("Other"));
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                barItem.setData(itemData);
                responseSeries.add(barItem);
            }
        } else if (reportRequest.getDateType() == 5 || reportRequest.getDateType() == 6) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var barItem = new BarChartSeriesEntity();
                barItem.setStack("1");
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    barItem.setName(resourceBundle.getString("Other"));
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                barItem.setData(itemData);
                responseSeries.add(barItem);
            }
        } else if (reportRequest.getDateType() == 7) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var barItem = new BarChartSeriesEntity();
                barItem.setStack("1");
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    barItem.setName(resourceBundle.getString("Other"));
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }

                barItem.setData(itemData);
                responseSeries.add(barItem);
            }
        } else if ((isRelativeDate && minDiff <= (24 * 60 * 31) + 1) || reportRequest.getDateType() == 10 || reportRequest.getDateType() == 11) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var barItem = new BarChartSeriesEntity();
                barItem.setStack("1");
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    barItem.setName(resourceBundle.getString("Other"));

                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                barItem.setData(itemData);
                responseSeries.add(barItem);
            }
        } else if (isRelativeDate && minDiff <= (24 * 60 * 366) + 1) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var barItem = new BarChartSeriesEntity();
                barItem.setStack("1");
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    barItem.setName(resourceBundle.getString("Other"));
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                barItem.setData(itemData);
                responseSeries.add(barItem);
            }
        } else if (reportRequest.getDateType() == 8 || (isRelativeDate && minDiff >= (24 * 60 * 365))) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var barItem = new BarChartSeriesEntity();
                barItem.setStack("1");
                var itemData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    barItem.setName(resourceBundle.getString("Other"));
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(itemData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    barItem.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        itemData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                barItem.setData(itemData);
                responseSeries.add(barItem);
            }
        }

        // When no branch matches, the labels are still returned with an empty series list.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("Busy_count"))
                .yAxisTitle(resourceBundle.getString("Busy_count"))
                .series(responseSeries)
                .build();
    }
}
