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

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

// Builds bar reports broken down by department, with series filled by date granularity.
@Service
@AllArgsConstructor
public class DepartmentBarBreakdownReportService implements IDepartmentBarBreakdownReportService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private IDepartmentBarBreakdownReportRepository departmentBarBreakdownReportRepository;

    /**
     * Builds one series per department of unique personnel counts, bucketed by a granularity
     * chosen from the date type or, for relative dates, from the span length.
     */
    @Override
    public BarReportResponse getDepartmentPersonnalData(CallListReportNuxtRequest request, User user) {
        // getBundle throws MissingResourceException when no "messages" bundle is found for the
        // locale or its fallbacks. getString throws the same when a key such as "Other" or
        // "Unique_personnel_count" is absent.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Relative date types are routed by span length. All other types are routed by their fixed
        // date-type code.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 takes part in every threshold comparison below, so changing it moves ranges that
        // sit on a boundary into a different branch.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = departmentBarBreakdownReportRepository.getDepartmentCosts(request, "UNIQUEPERSONCOUNTBYORGANIZATION");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // groupingBy yields one non-empty list per distinct type, so get(0) on a group always
        // exists and its type equals the key. A row with a null type makes the collector throw
        // NullPointerException. The resulting map is unordered, so series order follows the map
        // and not the query.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getType()));
        // The label count fixes the length of every series. Each bucket index computed below must
        // be smaller than this size, or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        BarChartSeriesEntity entity;
        ArrayList<Object> data;
        // Branches are tried in order and the first match wins, so a relative range that passes
        // this check never reaches the fixed date-type branches below. The thresholds are compared
        // with minDiff, which already includes the +1: a raw difference of 1440 gives 1441 and
        // still lands here.
        if (isRelativeDate && minDiff <= 1441) {
            // keySet().toArray() is rebuilt on every access. The map is not modified inside the
            // loop, so each rebuild has the same order and index i refers to the same group
            // throughout one iteration.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Only the group whose raw type is exactly "Other" gets a localized name and
                // summed cells. Every other group is named by its raw type.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows of the "Other" group can share a bucket, so each count is added to
                        // the current cell. The cell is read back through toString and parsed
                        // because data holds plain Object values.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getHourOrder()).toString())
                                        + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Each row writes its count directly into the cell. If two rows of one
                        // department share a bucket, only the last row's count stays.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getHour is used as a zero-based column index without adjustment.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getHour()).toString())
                                        + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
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
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of week is one-based in the row, so 1 maps to column 0 and 7 to
                        // column 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getDayOfWeek().shortValue() - 1,
                                Integer.parseInt(data
                                        .get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getDayOfWeek().shortValue() - 1)
                                        .toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()
                                        .shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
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
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month is one-based, so day 1 goes to column 0 and day 31 to
                        // column 30.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getDay().shortValue() - 1).toString())
                                        + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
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
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month is one-based, so 1 goes to column 0 and 12 to column 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getMonth().shortValue() - 1).toString())
                                        + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getOrderDays()).toString())
                                        + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getMonthOrder()).toString())
                                        + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getYearOrder()).toString())
                                        + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // When the repository returns no rows, or no branch matches, series stays empty while
        // categories are still returned. The chart then has labels and no bars.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Unique_personnel_count"))
                .yAxisTitle(bundle.getString("Unique_personnel_count"))
                .series(series)
                .build();
    }

    private int sumArrayListElementsBarChart(List<BarChartReportEntity> entities) {
        int sum = 0;
        for (int i = 0; i < entities.size(); i++) {
            sum += entities.get(i).getCount().intValue();
        }
        return sum;
    }

}
