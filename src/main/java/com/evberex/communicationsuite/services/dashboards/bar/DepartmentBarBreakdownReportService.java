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
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds department breakdown bar chart reports.
 */
@Service
public class DepartmentBarBreakdownReportService implements IDepartmentBarBreakdownReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarBreakdownReportRepository departmentBarBreakdownReportRepository;

    /**
     * Turns repository rows into one stacked bar series per distinct type, with one value per
     * column label. The branch taken decides which row field gives the column index. If no branch
     * matches, the response still carries the labels but has an empty series list.
     */
    @Override
    public BarReportResponse getDepartmentCostData(CallListReportNuxtRequest request, User authenticatedUser) {

        // Labels come from the "messages" bundle in the user's locale. The keys "Other" and
        // "Bar_call_cost" must exist there, or getString throws MissingResourceException.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(authenticatedUser.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 shifts every threshold below by one. Comparing against 1441 is the same as
        // comparing the raw difference against 1440, and 44641 and 527041 likewise stand for 44640
        // and 527040.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        
        List<BarChartReportEntity> entities = departmentBarBreakdownReportRepository.getDepartmentCosts(request, "cost");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy throws NullPointerException for a row whose type is null. Each group holds at
        // least one row, so get(0) below always exists. The map gives no iteration order, so the
        // series order need not follow the repository order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().
                collect(Collectors.groupingBy(w -> w.getType()));
        // Its size fixes the length of every data list. Every slot index computed below must be
        // under it, or set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // This runs before the dateType branches, so a short relative span is bucketed by hour
        // order here even if its type value also appears in a later branch.
        if (isRelativeDate && minDiff <= 1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets the same stack id, so all types stack into one bar per column.
                entity.setStack("1");
                // Starting every slot at zero means columns without rows still show a value. The
                // summing below reads these values back through toString and parseDouble.
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" rows may share a slot, so their costs are summed
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // The group keyed "Other" gets a localized name; every other group is named by
                    // its raw type.
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Each partial sum is formatted again, so rounding to the requested digits
                        // happens after every addition rather than once on the total.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Plain groups keep one value per slot. If two rows map to the same hour
                        // order, the later one overwrites the earlier.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows with a null cost are skipped, and their slot keeps zero.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of week is 1-based and slots are 0-based, so day 1 goes to slot 0
                        // and day 7 to slot 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day is 1-based, so day 1 goes to slot 0 and day 31 to slot 30.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month is 1-based, so month 1 goes to slot 0 and month 12 to slot 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            //Data by days
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            //data by month 
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) {
            //data by year
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // The same message serves as both the report title and the y-axis title. The categories
        // and each series' data have equal length, with one value per label.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Bar_call_cost"))
                .yAxisTitle(messages.getString("Bar_call_cost"))
                .series(series)
                .build();
    }

}
