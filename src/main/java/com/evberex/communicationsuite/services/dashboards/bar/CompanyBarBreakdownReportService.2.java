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

@Service
public class CompanyBarBreakdownReportService implements ICompanyBarBreakdownReportService {

    private ICompanyBarBreakdownReportRepository companyBarBreakdownReportRepository;
    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;

    @Override
    public BarReportResponse getCompanyCountData(CallListReportNuxtRequest request, User user) {
        // The user's locale string is used as the language code. Bundle lookup falls back through
        // the default locale to the base "messages" bundle when no match exists.
        ResourceBundle msg = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The thresholds below treat this value as minutes with the +1 included: 1441 = 24*60 + 1,
        // 44641 = 31*24*60 + 1 and 527041 = 366*24*60 + 1. A relative range of exactly one day
        // therefore still falls in the hourly branch.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getCompanyCosts(request, "COUNT");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // Every group holds at least one entity, so get(0) on a group never fails. An empty result
        // gives no groups and an empty series list. groupingBy does not specify key order, so the
        // series below follow the map's iteration order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        ArrayList<List<BarChartReportEntity>> entityListGrouped1 = new ArrayList<List<BarChartReportEntity>>();
        // Non-"Other" groups are collected walking the keys from last to first. toList gives an
        // unmodifiable copy of each group.
        for (int i = entityListGrouped.keySet().size() - 1; i >= 0; i--) {
            if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }
        }
        // Comparing b before a puts the largest total first.
        entityListGrouped1.sort((a, b) ->
                Integer.compare(
                        sumArrayListElementsBarChart(b),
                        sumArrayListElementsBarChart(a)
                )
        );
        // "Other" is appended after the sort, so it ends the list whatever its total is.
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }
        }

        // Labels come from the same grouped map, and their count fixes the length of every data
        // array below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, msg, entityListGrouped);
//Hour order (relative range up to one day)
            if (isRelativeDate && minDiff <= 1441) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    // Every series carries stack key "1", so all types stack into one bar per
                    // category.
                    entity.setStack("1");
                    // The array length equals the label count. An hour order outside 0..size-1
                    // makes set throw IndexOutOfBoundsException. The same holds for every index
                    // used in the branches below.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Rows of the "Other" group are added onto the cell, so several rows landing
                    // on one slot are summed. Named types overwrite instead, and only the last row
                    // per slot survives.
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        // The "Other" series takes a localized name from the bundle, and a missing
                        // key throws MissingResourceException. Named types use the raw type value
                        // as their name.
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Cells are held as Object, so the current value is read back through
                            // its string form before the count is added.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                    Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
//Hour of day
            else if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Integer.parseInt throws NumberFormatException once a cell holds a
                            // value outside int range; the hour-order and month-order branches
                            // parse as long.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
//Day of Week
            else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Day of week is 1-based in the entity and shifted to a zero-based
                            // slot, so day 1 goes to index 0.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
//Day of Month
            else if (request.getDateType().intValue() == 5 || request.getDateType().intValue() == 6) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Day of month is 1-based, so day 31 lands at index 30 and needs at
                            // least 31 labels.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
//Month of year
            else if (request.getDateType().intValue() == 7) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Month is 1-based, so month 12 lands at index 11.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
//Day order
            else if (isRelativeDate && minDiff <= 44641 || request.getDateType().intValue() == 10
                    || request.getDateType().intValue() == 11) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
//Month order
            else if (isRelativeDate && minDiff <= 527041) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
//Year order
            else if (request.getDateType().intValue() == 8
                    || (isRelativeDate && minDiff >= 527040)) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
        // Report title and y-axis title are read from the same message key.
        BarReportResponse barReportResponse = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(msg.getString("Bar_call_legcount"))
                .yAxisTitle(msg.getString("Bar_call_legcount"))
                .series(series).build();
        return barReportResponse;
    }

}
