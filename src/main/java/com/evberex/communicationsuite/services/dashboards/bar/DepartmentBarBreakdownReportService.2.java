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
 * Spring service that turns the department count rows into a stacked bar chart response with one
 * series per grouped type.
 */
@Service
public class DepartmentBarBreakdownReportService implements IDepartmentBarBreakdownReportService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private IDepartmentBarBreakdownReportRepository departmentBarBreakdownReportRepository;

    /**
     * Builds the count report: groups the entities by department, orders the groups and
     * fills the chart series according to the requested date type.
     */
    @Override
    public BarReportResponse getDepartmentCountData(CallListReportNuxtRequest callListReportNuxtRequest, User currentUser) {
        // getBundle falls back to the default locale or the base bundle when no bundle matches the
        // user's locale. getString throws MissingResourceException if "Other" or
        // "Bar_call_legcount" is absent.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // One is added to the raw difference, so each threshold below admits a raw difference one
        // smaller: 1441 admits up to 1440, and 44641 admits up to 44640.
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1L;
        List<BarChartReportEntity> departmentCosts = departmentBarBreakdownReportRepository.getDepartmentCosts(callListReportNuxtRequest, "COUNT");
        ArrayList<BarChartSeriesEntity> report = new ArrayList<>();
        // groupingBy throws NullPointerException when getType returns null. It never creates an
        // empty group, so get(0) below always exists and carries the group's key.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = departmentCosts.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType));
        ArrayList<List<BarChartReportEntity>> entityListGrouped1 = new ArrayList<>();
        for (int i = entityListGrouped.keySet().size() - 1; i >= 0; i--) {
            if(!Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                entityListGrouped1.add(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).stream().toList());
            }
        }
        entityListGrouped1.sort((a, b) -> Integer.compare(sumArrayListElementsBarChart(b), sumArrayListElementsBarChart(a)));
        for (int i =0 ; i< entityListGrouped.keySet().size(); i++) {
            if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                entityListGrouped1.add(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).stream().toList());
            }
        }
        // The label count fixes the length of every data list, so each index computed below must
        // fall inside it.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest, messages, entityListGrouped);
        // Branches are tried in order and the first match wins, so a relative range that fits here
        // never reaches the wider relative branches below.
        if (isRelativeDate && minDiff <= 1441) {
            // This loop emits one series per group, in the key order of the grouping map. Every
            // series gets stack "1", so all groups stack into a single bar per column.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                // Each series starts with one zero per column label. Slots without rows therefore
                // show zero, and every series has the same length as the categories.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    // Only the "Other" group gets a localized name. Department series use the type
                    // exactly as returned by the repository.
                    barChartEntity.setName(messages.getString("Other"));
                    // Several rows in the "Other" group can share a slot, so each count is added
                    // to what the slot already holds. The slot is read back through its string
                    // form so that both the initial zero and an earlier sum parse as numbers.
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        // hourOrder is used as a zero-based index and must be below the number of
                        // column labels. Otherwise ArrayList.set throws IndexOutOfBoundsException.
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getHourOrder(),
                                (Long.parseLong(data.get(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount().intValue()));
                    }
                } else {
                    barChartEntity.setName(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        // Department rows write the slot directly, so when two rows share a slot
                        // the later row replaces the earlier count.
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getHourOrder(),
                                entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount());
                    }
                }
                barChartEntity.setData(data);
                report.add(barChartEntity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    barChartEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getHour(),
                                (Integer.parseInt(data.get(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getHour()).toString()) + entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount().intValue()));
                    }
                } else {
                    barChartEntity.setName(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getHour(),
                                entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount());
                    }
                }
                barChartEntity.setData(data);
                report.add(barChartEntity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    barChartEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        // dayOfWeek is one-based: 1 fills slot 0 and 7 fills slot 6. A value of 0
                        // gives index -1 and throws.
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getDayOfWeek() - 1,
                                (Integer.parseInt(data.get(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount().intValue()));
                    }
                } else {
                    barChartEntity.setName(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount());
                    }
                }
                barChartEntity.setData(data);
                report.add(barChartEntity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    barChartEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        // day is one-based: day 1 fills slot 0 and day 31 fills slot 30.
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getDay() - 1,
                                (Integer.parseInt(data.get(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount().intValue()));
                    }
                } else {
                    barChartEntity.setName(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getDay() - 1,
                                entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount());
                    }
                }
                barChartEntity.setData(data);
                report.add(barChartEntity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    barChartEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        // month is one-based: months 1 to 12 fill slots 0 to 11.
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getMonth() - 1,
                                (Integer.parseInt(data.get(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount().intValue()));
                    }
                } else {
                    barChartEntity.setName(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getMonth() - 1,
                                entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount());
                    }
                }
                barChartEntity.setData(data);
                report.add(barChartEntity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    barChartEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getOrderDays(),
                                (Integer.parseInt(data.get(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount().intValue()));
                    }
                } else {
                    barChartEntity.setName(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getOrderDays(),
                                entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount());
                    }
                }
                barChartEntity.setData(data);
                report.add(barChartEntity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    barChartEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getMonthOrder(),
                                (Long.parseLong(data.get(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount().intValue()));
                    }
                } else {
                    barChartEntity.setName(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getMonthOrder(),
                                entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount());
                    }
                }
                barChartEntity.setData(data);
                report.add(barChartEntity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    barChartEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getYearOrder(),
                                (Integer.parseInt(data.get(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount().intValue()));
                    }
                } else {
                    barChartEntity.setName(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getYearOrder(),
                                entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount());
                    }
                }
                barChartEntity.setData(data);
                report.add(barChartEntity);
            }
        }
        // If no branch matches or the repository returns no rows, the series list stays empty
        // while the categories are still returned. The same message key serves as both the report
        // title and the y-axis title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Bar_call_legcount"))
                .yAxisTitle(messages.getString("Bar_call_legcount"))
                .series(report)
                .build();
    }
}
