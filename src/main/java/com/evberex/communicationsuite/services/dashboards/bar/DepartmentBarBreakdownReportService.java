/*
 * Turns department report rows into stacked bar-chart responses, with one public method per metric
 * such as cost, call counts, duration or unique personnel. Every method follows the same path: it
 * loads the user's message bundle, decides whether the date type is relative, and computes a span
 * from minDfiff plus one. It then fetches rows from the repository with a metric key, groups them
 * by type, asks BarChartUtility for the column labels, and takes the first matching date branch,
 * which decides which row getter becomes the column index. Each group becomes one series with one
 * cell per label; rows typed "Other" add into their cell, while other types overwrite it. The
 * response carries the labels, a localized title used for both the report and the y-axis, and the
 * series; the three injected collaborators are the only state kept between calls.
 */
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
import lombok.AllArgsConstructor;

/**
 * Builds department breakdown bar chart reports.
 */
@Service
@AllArgsConstructor
public class DepartmentBarBreakdownReportService implements IDepartmentBarBreakdownReportService {
    /**
     * Set, like the two fields below, through the constructor Lombok generates from all fields in
     * declaration order. Each method calls it twice. prepareLabelList supplies the column labels,
     * and fillWithZeros supplies a fresh data list per series sized to those labels, so every
     * series lines up cell for cell with the categories placed in the response.
     */
    private BarChartUtility barChartUtility;
    /**
     * Only minDfiff is called on this instance, always with the request's start and end, and every
     * method adds one to its result before comparing it with the branch limits. The duration
     * method calls setDurationOfReports statically through the class, not through this field.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Every public method calls the same getDepartmentCosts with a different key string. The rows
     * are then read only through getType, the slot getters (hourOrder, hour, dayOfWeek, day,
     * month, orderDays, monthOrder, yearOrder) and the single value getter that matches the
     * method's metric.
     */
    private IDepartmentBarBreakdownReportRepository departmentBarBreakdownReportRepository;

    /**
     * Builds the cost chart from rows fetched with the key "cost". A cost arrives as text, is run
     * through Formatter.formatFloatingPoint with the request's digitsAfterFloatPoint, and is
     * stored as a Double. For instance, with a relative date type and a span within the first
     * limit, a named row with hourOrder 2 and cost "4.5" writes its formatted value into the third
     * cell of its department's series.
     */
    @Override
    public BarReportResponse getDepartmentCostData(CallListReportNuxtRequest request, User authenticatedUser) {

        // new Locale treats the user's locale string as a language code, and a null string makes
        // that constructor throw NullPointerException. getBundle throws MissingResourceException
        // when no "messages" bundle can be found. The same bundle later supplies the "Other"
        // series name and the title key, and getString throws MissingResourceException for any key
        // the bundle lacks.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(authenticatedUser.getLocale()));
        // Only the relative branches read this flag; absolute date types are told apart by their
        // number alone. A relative type whose span fits the first limit takes the hour-order
        // branch whatever its number, because that branch is tested before any numeric check.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The span is minDfiff's result plus one, so each limit below sits one above a round
        // figure. Example: a result of 1440 gives 1441 and selects the hour-order branch. A result
        // of 1441 gives 1442, so a relative request falls past the numeric checks to the day-order
        // test against 44641.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        
        // The key string goes to the repository unchanged. Cost values come back as text, and the
        // "Other" path feeds them to Double.parseDouble, so a non-numeric cost there throws
        // NumberFormatException and fails the whole request.
        List<BarChartReportEntity> entities = departmentBarBreakdownReportRepository.getDepartmentCosts(request, "cost");

        // Receives one entry per group from whichever branch runs. If no branch matches the
        // request, the list stays empty, yet the labels are still returned.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy creates one list per distinct type and only for types that occur, so every
        // list holds at least one row and the get(0) calls below never meet an empty list. A row
        // with a null type makes groupingBy throw NullPointerException. groupingBy promises
        // neither the map type nor its key order, so the series order follows the map's iteration
        // order rather than the order the rows arrived in.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().
                collect(Collectors.groupingBy(w -> w.getType()));
        // The request, bundle and grouped map all go in; the size of the returned list fixes the
        // length of every data list below. Every slot index a row yields must lie below that size,
        // or ArrayList.set throws IndexOutOfBoundsException and the request fails.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // The branches are tested in order and only the first true one runs. Relative spans up to
        // 1441 land here, up to 44641 in the day-order branch, up to 527041 in the month-order
        // branch, and anything larger in the year-order branch. Absolute types 1 to 7 each map to
        // a fixed getter, 10 and 11 share the day-order branch, and 8 uses year order. A date type
        // matched by none of these leaves the series list empty.
        if (isRelativeDate && minDiff <= 1441) {
            // keySet().toArray() is rebuilt on every access inside this loop. The map is never
            // changed, so index i names the same key at each access and every group is visited
            // exactly once.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets the same stack value "1", so a chart that stacks series by
                // this field draws all departments in a single column per label.
                entity.setStack("1");
                // Each group gets its own new list, so one series' writes never appear in another
                // series' cells; the list length always equals the label count.
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" rows may share a slot, so their costs are summed
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // The name comes from the bundle rather than from the row, so this series is
                    // labelled in the user's language, while named departments keep their raw type
                    // text.
                    entity.setName(messages.getString("Other"));
                    // Walks every row of the "Other" group. Because each row adds into its cell,
                    // several rows that land in the same slot end up as one combined bar segment.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A row with a null cost is skipped and leaves its cell unchanged, so it
                        // never reaches Double.parseDouble.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The cell is read back through toString and parsed as a double, then
                            // the row's cost is parsed and added. The sum goes through
                            // String.valueOf, formatFloatingPoint and Double.valueOf before it is
                            // stored. Example: a cell holding 2.5 and a cost of "1.25" give 3.75
                            // before formatting. Because formatting happens after every row, each
                            // partial total is already formatted when the next row is added to it.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    
                    }
                } else {
                    // A named group takes its type as the series name. The type is read from the
                    // first row, since every row in the group shares it.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Plain assignment, not addition: when two rows of this group share an
                        // hourOrder, the later row in list order replaces the earlier one.
                        // Example: costs "3" then "5" in the same slot leave the formatted 5.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                // The list is attached only after every row of the group has been written, and the
                // series then joins the response in group iteration order.
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Absolute date types 1 and 2 use getHour directly as the index, so hour 0 lands in
            // the first cell. The label list must therefore have a cell for the highest hour the
            // repository returns.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Same accumulation as in the hour-order branch, keyed by getHour.
                            // Example: two "Other" rows at hour 9 with costs "1" and "2" leave
                            // that cell at its starting value plus 3, formatted.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Named rows with a null cost are skipped here, so their cells keep
                            // the value fillWithZeros gave them.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Types 3 and 4 use getDayOfWeek minus one, so day-of-week 1 goes to index 0 and 7 to
            // index 6. A value of 0 would give index -1, and ArrayList.set would throw
            // IndexOutOfBoundsException.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The minus one is applied both where the cell is read and where it is
                            // written, so both point at the same slot. Changing only one of them
                            // would add a cost into a neighbouring cell.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The named path subtracts the same one, so a named row and an "Other"
                            // row with equal dayOfWeek sit in the same column of their own series.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Types 5 and 6 use getDay minus one, so day 1 goes to index 0 and day 31 to index 30.
            // The labels must then have at least as many cells as the highest day returned.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Overwrites by day: a second named row for the same day replaces the
                            // first value instead of adding to it.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Type 7 uses getMonth minus one, so month 1 lands at index 0 and month 12 at index
            // 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Accumulates by month for the "Other" group. Example: "Other" rows
                            // for month 3 with costs "2" and "4" add 6 to the cell at index 2,
                            // with the running value formatted after each row.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    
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
                // Takes relative spans above 1441 and at most 44641, plus date types 10 and 11 of
                // any span, as long as no earlier branch caught them. getOrderDays is used
                // directly as the index, so orderDays 0 is the first column.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Same read, add, format and store step as the other "Other" paths,
                            // here with orderDays picking both the cell that is read and the cell
                            // that is written.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    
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
                // Reached only by relative types whose span is above 44641 and at most 527041;
                // getMonthOrder is used directly as the index.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows overwrite by monthOrder, so the last row for a given
                        // monthOrder decides the cell.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) {
            //data by year
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Date type 8 always lands here unless an earlier branch caught it. For relative
                // types, the branch above has already taken every span up to 527041, so the
                // relative half of this test only sees larger spans, all of which also pass
                // 527040. getYearOrder is used directly as the index.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The "Other" group adds by yearOrder. Example: a cell at 10.0 plus a
                            // cost of "2.5" becomes 12.5 before formatting.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + Double.parseDouble(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    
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

        // The labels, title and y-axis title come from the same bundle key, and the series list is
        // passed on as built. An empty series list still produces a response carrying its
        // categories.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Bar_call_cost"))
                .yAxisTitle(messages.getString("Bar_call_cost"))
                .series(series)
                .build();
    }

    /**
     * Builds the count report: groups the entities by department, orders the groups and
     * fills the chart series according to the requested date type.
     */
    @Override
    public BarReportResponse getDepartmentCountData(CallListReportNuxtRequest callListReportNuxtRequest, User currentUser) {
        // Uses the same bundle lookup as the other methods, so a null locale string fails here
        // before any query runs.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // The span is one above minDfiff's result; for a relative type, a result of 44640 gives
        // 44641 and still qualifies for the day-order branch.
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1L;
        // The key here is "COUNT". Rows are read through getCount, a numeric wrapper that is
        // narrowed with intValue wherever it is summed into an "Other" cell.
        List<BarChartReportEntity> departmentCosts = departmentBarBreakdownReportRepository.getDepartmentCosts(callListReportNuxtRequest, "COUNT");
        ArrayList<BarChartSeriesEntity> report = new ArrayList<>();
        // A method reference replaces the lambda the other methods use, with the same outcome: one
        // non-empty list per type, and NullPointerException for a null type.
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
        // The labels are built from entityListGrouped, the same map the branches below walk, so
        // the cell count matches the indices the rows carry.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest, messages, entityListGrouped);
        // The limits match those of the cost method. Here the "Other" sums in the hour-order and
        // month-order branches are parsed as long, while every other branch parses them as int.
        if (isRelativeDate && minDiff <= 1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    barChartEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        // The cell text is parsed with Long.parseLong and the count is narrowed
                        // with intValue, so the stored sum is a Long. Example: a cell at 4 plus a
                        // row count of 3 becomes 7. A count beyond the int range does not keep its
                        // size after intValue.
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getHourOrder(),
                                (Long.parseLong(data.get(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount().intValue()));
                    }
                } else {
                    barChartEntity.setName(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        // Named rows store the getCount value as returned. As a result, cells of
                        // one response do not all share a single type: some hold starting values,
                        // some Long or Integer sums, and some whatever getCount yields.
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
                        // Integer.parseInt reads the current cell, so a cell whose text is not a
                        // plain integer, or whose value exceeds the int range, throws
                        // NumberFormatException.
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getHour(),
                                (Integer.parseInt(data.get(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getHour()).toString()) + entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount().intValue()));
                    }
                } else {
                    barChartEntity.setName(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        // Named rows overwrite by hour. Two rows at hour 8 carrying 2 and then 6
                        // leave the cell at 6.
                        data.set(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getHour(),
                                entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(j).getCount());
                    }
                }
                barChartEntity.setData(data);
                report.add(barChartEntity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            // Weekday buckets, indexed by getDayOfWeek minus one; each pass of this loop starts a
            // fresh list from fillWithZeros.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    barChartEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        // Reads and writes the same weekday cell. Example: "Other" rows for
                        // day-of-week 2 with counts 1 and 5 add 6 to the cell at index 1.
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
            // Day-of-month buckets indexed by getDay minus one; a row for day 15 lands at index
            // 14.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    barChartEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        // The int sum of the parsed cell and the narrowed count is boxed to an
                        // Integer when stored.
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
            // Month buckets indexed by getMonth minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    barChartEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        // Example: "Other" rows for month 12 with counts 4 and 4 add 8 to index
                        // 11; this only works if the labels have at least twelve cells.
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
            // Day-order buckets for relative spans above 1441 and up to 44641, or for date types
            // 10 and 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    barChartEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        // The cell is parsed as int here, unlike the long parse used in the
                        // hour-order and month-order branches, so each "Other" total in this
                        // branch must stay within the int range.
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
            // Month-order buckets for relative spans above 44641 and up to 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    barChartEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        // Parsed as long. Example: a cell at 100 plus a count of 20 gives a Long
                        // of 120.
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
            // Year-order buckets for date type 8, or for relative spans above 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartEntity = new BarChartSeriesEntity();
                barChartEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).get(0).getType(), "Other")) {
                    barChartEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get((entityListGrouped.keySet().toArray())[i]).size(); j++) {
                        // Example: "Other" rows with yearOrder 0 and counts 7 and 8 add 15 to the
                        // first cell.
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
        // Titled with the bundle key "Bar_call_legcount" for both the report and the y-axis.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Bar_call_legcount"))
                .yAxisTitle(messages.getString("Bar_call_legcount"))
                .series(report)
                .build();
    }

    /**
     * Builds the call-count chart from rows fetched with "callCount" and reads getCallCount. The
     * count is added without intValue, so the type of each "Other" sum follows Java's numeric
     * promotion of the parsed cell and whatever getCallCount returns.
     */
    @Override
    public BarReportResponse getDepartmentCallCountData(CallListReportNuxtRequest request,
                                                        User bearer) {
        // Reads the user's locale into a bundle, which here goes by the name bundle; the same
        // MissingResourceException and NullPointerException cases apply.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(bearer.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adds 1L explicitly. Example: a minDfiff result of 1440 yields 1441, which passes the
        // first test.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // The list is final but its rows are read only, never changed; the key "callCount" goes to
        // the repository unchanged.
        final List<BarChartReportEntity> entities = departmentBarBreakdownReportRepository.getDepartmentCosts(request,"callCount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups by type exactly as the other methods do, so the rules on empty groups, null types
        // and unpromised key order hold here too.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // Any slot index from the rows must lie below this list's size for ArrayList.set to accept
        // it.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // The limits are written as long literals, which compare the same as the int literals in
        // the other methods; the branch order and ranges are unchanged.
        if (isRelativeDate && minDiff <= 1441L){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong reads the cell and getCallCount is added to it. Example:
                        // a cell at 3 and a call count of 2 at the same hourOrder become 5.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Overwrites with the row's call count; the last row for each hourOrder
                        // wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Hour buckets for absolute types 1 and 2, using getHour directly as the index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The parsed int plus getCallCount decides the stored type; if
                        // getCallCount is wider than int, the sum is widened before boxing.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday buckets using getDayOfWeek minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Example: two "Other" rows for day-of-week 7 with 4 and 1 calls add 5 to
                        // index 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Day-of-month buckets; day 1 maps to index 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7){
            // Month buckets; month 6 maps to index 5.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641L) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Day-order buckets for relative spans over 1441 and up to 44641, or types 10 and 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041L) {
            // Month-order buckets for relative spans over 44641 and up to 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The cell is parsed as long before getCallCount is added.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) {
            // The year limit here is 525600 rather than the cost method's 527040. Every relative
            // span up to 527041 is already taken by the branch above, so both limits select the
            // same requests.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // The whole response is built in one chained call, titled with the bundle key
        // "Bar_call_count".
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Bar_call_count")).yAxisTitle(bundle.getString("Bar_call_count")).series(series).build();
    }

  /**
   * @inheritDoc
   */
  @Override
  public BarReportResponse getDepartmentDurationData(
      CallListReportNuxtRequest request, User user) {
    // Reads the user's locale as a language code into the bundle that supplies "Other" and the
    // title key.
    var bundle = ResourceBundle
        .getBundle("messages", new Locale(user.getLocale()));
    // With var the flag is still a primitive boolean, read only by the relative branches.
    var isRelativeDate =
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
    // Adds one to minDfiff's result, as every other method does, so the same limits apply.
    var minDiff = dateTimeUtility.minDfiff(request.getDateStart(),
        request.getDateEnd()) + 1;
    // Uses the key "duration". The "Other" path unboxes getDuration into a long running total,
    // while named rows pass it straight to setDurationOfReports.
    var entities = departmentBarBreakdownReportRepository
        .getDepartmentCosts(request, "duration");
    var series = new ArrayList<BarChartSeriesEntity>();
    // Groups by type, so each list is non-empty and the order of the series follows the map's
    // iteration order.
    Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
        .collect(Collectors.groupingBy(reportEntity -> reportEntity.getType()));
    // Its size sets both the data list length and the length of rawDurations below.
    var columnLabelArray = barChartUtility
        .prepareLabelList(request, bundle, entityListGrouped);
    // Holds one long per label, declared once per call and shared by every series in whichever
    // branch runs. Only the "Other" branches add to it, and keys in the grouped map are distinct,
    // so at most one group writes here. Example: two "Other" rows in the same slot with durations
    // 60 and 90 leave the slot at 60 after the first row and at 150 after the second.
    long[] rawDurations = new long[columnLabelArray.size()];
    // Uses the same branch ladder and limits as the cost method, except that the year branch tests
    // relative spans against 525600.
    if (isRelativeDate && minDiff <= 1441) {
      // Each pass builds one series for one type.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        // Cells of this list receive setDurationOfReports results, replacing the values
        // fillWithZeros put there.
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        // The check reads the first row's type, because every row in a group shares it.
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          // The cell is never read back in this path. The running total lives only in
          // rawDurations, so whatever form setDurationOfReports returns, the next row adds to the
          // raw long total.
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Rows of the "Other" group add up instead of replacing each other. The raw durations
            // of each slot are summed in rawDurations, and that raw total is formatted on each
            // write.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getHourOrder(),
                DateTimeUtility.setDurationOfReports(
                    (rawDurations[entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getHourOrder()]
                        += entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          // Named series keep their raw type text as the series name.
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // The duration type sent on is 1 when the request's value is null, 2 when it is 3, and
            // the value itself otherwise, so 2 stays 2 and 4 stays 4. The same mapping is written
            // out in every call of this method, so a change to it must be made in each.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getHourOrder(),
                DateTimeUtility.setDurationOfReports(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        }
        // The list is attached once all rows of the group have been written, and the series then
        // joins the response.
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    } else if (request.getDateType() == 1 || request.getDateType() == 2) {
      // Hour buckets for types 1 and 2, with getHour as both the rawDurations index and the cell
      // index.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Both indices come from the same getHour call pattern, so the raw total and the
            // formatted cell always stay paired.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getHour(),
                DateTimeUtility.setDurationOfReports(
                    (rawDurations[entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getHour()]
                        += entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Named rows overwrite by hour with the formatted duration of that row alone.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getHour(),
                DateTimeUtility.setDurationOfReports(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    } else if (request.getDateType() == 3
        || request.getDateType() == 4) {
      // Weekday buckets using getDayOfWeek minus one.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // The minus one is applied to both the rawDurations index and the cell index. Example:
            // day-of-week 3 reads and writes index 2 in both.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getDayOfWeek() - 1,
                DateTimeUtility.setDurationOfReports(
                    (rawDurations[entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getDayOfWeek() - 1]
                        += entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Named rows overwrite by weekday; a second row for the same weekday replaces the
            // first.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getDayOfWeek() - 1,
                DateTimeUtility.setDurationOfReports(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    } else if (request.getDateType() == 5 || request.getDateType() == 6) {
      // Day-of-month buckets using getDay minus one.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Example: "Other" rows for day 10 with durations 30 and 45 bring rawDurations at
            // index 9 to 75, and the cell then holds setDurationOfReports applied to 75.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getDay() - 1,
                DateTimeUtility.setDurationOfReports(
                    (rawDurations[entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDay() - 1]
                        += entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Named day rows are formatted one at a time; nothing is summed for them.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getDay() - 1,
                DateTimeUtility.setDurationOfReports(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    } else if (request.getDateType() == 7) {
      // Month buckets using getMonth minus one.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Example: month 1 sends the duration to index 0 in both rawDurations and the cell
            // list.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getMonth() - 1,
                DateTimeUtility.setDurationOfReports(
                    (rawDurations[entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getMonth() - 1]
                        += entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Named month rows overwrite their cell.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getMonth() - 1,
                DateTimeUtility.setDurationOfReports(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    } else if ((isRelativeDate && minDiff <= 44641)
        || request.getDateType() == 10
        || request.getDateType() == 11) {
      // Day-order buckets for relative spans above 1441 and up to 44641, or types 10 and 11.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // getOrderDays chooses the slot in both arrays, so a relative day-order chart sums
            // "Other" durations per day position.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getOrderDays(),
                DateTimeUtility.setDurationOfReports(
                    (rawDurations[entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getOrderDays()]
                        += entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          // Named series in the day-order case keep their raw type as the name.
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Only this path skips rows, and only for named types. A row with a null duration leaves
            // its orderDays cell at the value fillWithZeros gave it, while the "Other" path above
            // still adds such rows.
            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getDuration() != null) {
              temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                      .getOrderDays(),
                  DateTimeUtility.setDurationOfReports(entityListGrouped
                      .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                      Objects.isNull(request.getDurationType()) ? 1
                          : request.getDurationType() == 3 ? 2
                              : request.getDurationType(),
                      request.getDigitsAfterFloatPoint()));
            }
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    } else if (isRelativeDate && minDiff <= 527041) {
      // Month-order buckets for relative spans above 44641 and up to 527041.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Raw durations are summed per monthOrder before formatting, as in every "Other" path
            // of this method.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getMonthOrder(),
                DateTimeUtility.setDurationOfReports(
                    (rawDurations[entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getMonthOrder()]
                        += entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Named rows overwrite their cell by monthOrder.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getMonthOrder(),
                DateTimeUtility.setDurationOfReports(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    } else if (request.getDateType() == 8
        || (isRelativeDate && minDiff >= 525600)) {
      // Year-order buckets for type 8, or relative spans over 527041, since smaller relative spans
      // were taken above.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Sums raw durations by yearOrder for the "Other" group.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getYearOrder(),
                DateTimeUtility.setDurationOfReports(
                    (rawDurations[entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getYearOrder()]
                        += entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Named year rows are formatted one by one into their cell.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getYearOrder(),
                DateTimeUtility.setDurationOfReports(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    }
    // Titled with the bundle key "Bar_call_duration" for both the report and the y-axis.
    return BarReportResponse.builder()
        .categories(columnLabelArray)
        .reportTitle(bundle.getString("Bar_call_duration"))
        .yAxisTitle(bundle.getString("Bar_call_duration"))
        .series(series)
        .build();
  }

    /**
     * Builds the answered-call-count bar report: department entities are grouped by type and
     * each series' data array is filled according to the requested date granularity.
     */
    @Override
    public BarReportResponse getDepartmentAnsweredCountData(CallListReportNuxtRequest callListReportNuxtRequest, User loggedInUser) {
        // The bundle comes from the logged-in user's locale string; a null string throws
        // NullPointerException in the Locale constructor.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages",
                new Locale(loggedInUser.getLocale()));

        // Created before the date checks, but it receives series only from whichever branch runs.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Membership in RELATIVE_DATE_TYPES decides whether the relative limits below apply at
        // all.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());

        // One is added to minDfiff's result. Example: 527040 becomes 527041, the last value the
        // month-order branch accepts.
        Long minDiff = this.dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1;
        // Uses the key "answeredcount"; rows are read through getAnsweredCount.
        List<BarChartReportEntity> listOfDbResult = this.departmentBarBreakdownReportRepository.getDepartmentCosts(callListReportNuxtRequest,
                "answeredcount");

        // Despite its different name, this map is the same type-keyed grouping used in every
        // method: one non-empty list per type.
        Map<Object, List<BarChartReportEntity>> listGroupedProvider = listOfDbResult.stream()
                .collect(Collectors.groupingBy(w -> w.getType()));

        // The label count fixes the cell count of every series built below.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(callListReportNuxtRequest,
                resourceBundle, listGroupedProvider);

        // Same branch order and limits as the other count methods, with 525600 as the year limit
        // for relative types.
        if (isRelativeDate && minDiff <= 1441) {
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        // The cell text is parsed as long and getAnsweredCount is added. Example:
                        // a cell at 2 plus 3 answered calls at the same hourOrder gives 5.
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        // Overwrites with the answered count; the last row per hourOrder wins.
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getHourOrder()
                                , listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        } else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            // Hour buckets for types 1 and 2, using getHour directly.
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        // The cell text is parsed as int here, so a cell holding a non-integer
                        // text or a value beyond int range throws NumberFormatException.
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getHour()
                                , listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        } else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            // Weekday buckets. shortValue unboxes the wrapper returned by getDayOfWeek before one
            // is subtracted, and a null day-of-week throws NullPointerException.
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        // The shortValue and minus one appear in both the read and the write
                        // index, so they address the same cell.
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                Integer.parseInt(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        // Named rows use the same shortValue index and overwrite the cell.
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1
                                , listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            // Day-of-month buckets, also unboxed through shortValue; day 20 maps to index 19.
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        // Example: "Other" rows for day 20 with 1 and 2 answered calls add 3 to
                        // index 19.
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                Integer.parseInt(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        } else if (callListReportNuxtRequest.getDateType() == 7) {
            // Month buckets through getMonth().shortValue() minus one.
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        // Example: month 4 reads and writes index 3.
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                Integer.parseInt(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || (callListReportNuxtRequest.getDateType() == 10
                || callListReportNuxtRequest.getDateType() == 11)) {
            // Day-order buckets for relative spans over 1441 and up to 44641, or types 10 and 11.
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        // The cell is parsed as int before getAnsweredCount is added.
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getOrderDays()
                                , listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // Month-order buckets for relative spans over 44641 and up to 527041.
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        // The cell is parsed as long here.
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getMonthOrder()
                                , listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        } else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // Year-order buckets for type 8 or relative spans beyond 527041.
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        // Example: "Other" rows with yearOrder 1 and counts 6 and 4 add 10 to the
                        // second cell.
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getYearOrder()
                                , listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        }

        // Titled with the bundle key "Answered_call_count".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("Answered_call_count"))
                .yAxisTitle(resourceBundle.getString("Answered_call_count"))
                .series(series)
                .build();
    }

    /**
     * Builds its chart from rows fetched with "unansweredcount" and reads getUnansweredCount; the
     * title uses the bundle key "Missed_call_count".
     */
    @Override
    public BarReportResponse getDepartmentUnansweredCountData(CallListReportNuxtRequest request, User user) {
        // A new bundle is loaded on each call from the user's locale string.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to minDfiff's result; for example, 44641 as a final value still picks the
        // day-order branch for a relative type.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // The rows are only read through their slot getters and getUnansweredCount.
        List<BarChartReportEntity> entities = departmentBarBreakdownReportRepository.getDepartmentCosts(request, "unansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped by type, so each series corresponds to exactly one distinct type.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // Every index written below must be smaller than this list's size.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Each type group becomes one stacked series; the bucket index depends on the date granularity.
        if (isRelativeDate && minDiff <= 1441L) {
            // The brace on its own line does not change behaviour; the body matches the other
            // hour-order loops.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The long parse plus getUnansweredCount makes this "Other" cell a running
                        // total. Example: 0 plus 2 plus 5 becomes 7 when the starting value is 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows overwrite by hourOrder.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Hour buckets for absolute types 1 and 2.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The int parse here means a running total beyond int range throws
                        // NumberFormatException at the next row.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday buckets through getDayOfWeek minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Example: day-of-week 5 maps to index 4 for both the read and the write.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Day-of-month buckets through getDay minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 7) {
            // Month buckets through getMonth minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if ((isRelativeDate && minDiff <= 44641L) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Day-order buckets for relative spans over 1441 and up to 44641, or types 10 and 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041L) {
            // Month-order buckets for relative spans over 44641 and up to 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The long parse keeps month-order sums beyond the int range readable by
                        // the next row.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) {
            // Year-order buckets for type 8, or relative spans beyond 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The int parse; "Other" rows sharing a yearOrder are summed.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }
        // Both titles use "Missed_call_count", while the rows come from the "unansweredcount" key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Missed_call_count"))
                .yAxisTitle(bundle.getString("Missed_call_count"))
                .series(series)
                .build();
    }

    /**
     * Builds its chart from rows fetched with "shortansweredcount", reading getShortAnsweredCount,
     * with the title key "Short_duration_count".
     */
    @Override
    public BarReportResponse getDepartmentShortAnsweredCountData(CallListReportNuxtRequest request, User user) {
        // The bundle supplies the "Other" label and the title, and throws MissingResourceException
        // for a key it lacks.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to minDfiff's result before the comparisons.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // Rows are read only through the slot getters and getShortAnsweredCount.
        List<BarChartReportEntity> entities = departmentBarBreakdownReportRepository.getDepartmentCosts(request, "shortansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Each distinct type becomes one group and later one series.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // Its size sets the length of each data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // The first-tested branch, so a relative request with a short span lands here whatever its
        // numeric type.
        if (isRelativeDate && minDiff <= 1441) { // relative range up to one day: by hour order
            // One pass per group; the map is not changed, so toArray gives the same key order
            // throughout.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    // This loop has no braces, so only the single statement after it repeats;
                    // adding a second statement would need braces around both.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    // Named rows overwrite by hourOrder, again as a one-statement loop body.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // by hour of day
        else if ((request.getDateType() == 1 || request.getDateType() == 2)) {
            // Takes getHour directly as the index for types 1 and 2.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // by day of week
        else if ((request.getDateType() == 3 || request.getDateType() == 4)) {
            // Uses getDayOfWeek minus one as the index, so day-of-week 7 goes to index 6.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);

            }
        }


        // by day of month
        else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Uses getDay minus one as the index, so day 31 goes to index 30.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);

            }
        }
        // by month
        else if ((request.getDateType() == 7)) {
            // Uses getMonth minus one as the index, so month 12 goes to index 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);

            }
        }

        // by day order, relative range up to 31 days
        else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {

            // Uses getOrderDays directly as the index. Types 10 and 11 reach this branch whatever
            // their span.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);

            }
        }


        // by month order, relative range up to 366 days
        else if ((isRelativeDate && minDiff <= 527041)) {

            // Uses getMonthOrder directly as the index, and parses "Other" cells as long.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);

            }
        }
        // by year order
        else if (request.getDateType() == 8 || ((isRelativeDate && minDiff >= 525600))) {

            // The relative part only sees spans above 527041, since smaller spans were taken
            // above; 525600 is therefore never the deciding value.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);

            }
        }

        // The report and y-axis share the title key "Short_duration_count".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Short_duration_count"))
                .yAxisTitle(bundle.getString("Short_duration_count"))
                .series(series)
                .build();

    }

    /**
     * Builds the department fault-count bar chart. Entities are grouped by type and each group becomes a
     * stacked series; the bucket a row lands in depends on the requested date range. Rows of type "Other"
     * are summed into their bucket.
     */
    @Override
    public BarReportResponse getDepartmentFaultCountData(CallListReportNuxtRequest request, User user) {
        // The Locale is built on its own line but used only for this bundle.
        Locale locale = new Locale(user.getLocale());
        // A missing "messages" bundle for this locale throws MissingResourceException before any
        // query runs.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", locale);

        // Decides whether the span limits below are consulted at all.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Example: a minDfiff result of 100 gives 101, which picks the hour-order branch for a
        // relative type.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // Uses the key "isfault"; rows are read through getFaultCount.
        List<BarChartReportEntity> entities = departmentBarBreakdownReportRepository.getDepartmentCosts(request, "isfault");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Groups by type with a named lambda parameter, giving the same grouping as the other
        // methods.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(reportEntity -> reportEntity.getType()));

        // The grouped map and the request go in; the returned size fixes each data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);


        // The branch ladder has the same limits as the other count methods, with 525600 for the
        // year test.
        if(isRelativeDate && minDiff <=1441) {
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Long parse plus getFaultCount. Example: a cell at 1 plus 2 faults gives
                        // 3.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Overwrites with the row's fault count.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);

            }
        }else if(request.getDateType() == 1 || request.getDateType() == 2) {
            // Hour buckets for types 1 and 2.
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // The int parse plus getFaultCount for "Other" rows sharing an hour.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // The weekday index minus one is used for both the read and the write.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);

            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // The day index minus one is used for both the read and the write.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);

            }
        } else if (request.getDateType() == 7) {
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // The month index minus one is used for both the read and the write.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if ((isRelativeDate && minDiff <=44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Day-order buckets for relative spans over 1441 and up to 44641, or types 10 and 11.
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);

            }
        } else if (isRelativeDate && minDiff <=527041) {
            // Month-order buckets, with "Other" cells parsed as long.
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // Year-order buckets for type 8 or relative spans beyond 527041.
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // The int parse plus getFaultCount, keyed by yearOrder.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                barChartSeriesEntity.setData(data);

                series.add(barChartSeriesEntity);
            }


        }

        // Both titles use the bundle key "Fault_counts".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("Fault_counts"))
                .yAxisTitle(resourceBundle.getString("Fault_counts"))
                .series(series)
                .build();
    }

    /**
     * Builds its chart from rows fetched with "bcount", reading getBusyCount: narrowed with
     * intValue in "Other" sums, and stored as returned for named rows.
     */
    @Override
    public BarReportResponse getDepartmentBusyCountData(CallListReportNuxtRequest callListReportNuxtRequest, User user) {
        // The bundle is named rb here and serves the same lookups.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // The span is minDfiff's result plus one, compared against long literals.
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(),
                callListReportNuxtRequest.getDateEnd()) + 1L;
        // The key "bcount" goes to the repository unchanged.
        List<BarChartReportEntity> entities = departmentBarBreakdownReportRepository.getDepartmentCosts(callListReportNuxtRequest,
                "bcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped by type; the "Other" group is found by comparing each group's first type with
        // "Other".
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getType()));
        // The label count fixes the length of every data list below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest, rb, entityListGrouped);
        // Same branch order as the other methods.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long parse plus the busy count narrowed with intValue; a busy count
                        // beyond int range does not keep its size.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The parentheses around the value change nothing; named cells store
                        // getBusyCount as returned.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            // Hour buckets for types 1 and 2.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The int parse plus the narrowed busy count is stored as an Integer.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            // Weekday buckets through getDayOfWeek minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Example: two "Other" rows for day-of-week 1 with 3 and 4 busy calls add
                        // 7 to index 0.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            // Day-of-month buckets through getDay minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 7) {
            // Month buckets for type 7.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The "Other" path casts getMonth to short before subtracting one, while
                        // the named path below does not. For any month value within short range
                        // both give the same index, so month 9 lands at index 8 in both.
                        data.set(
                                ((short) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()) - 1,
                                Integer.parseInt(data.get(((short) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()) - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows subtract one from getMonth directly and overwrite the cell.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641L)
                || callListReportNuxtRequest.getDateType() == 10
                || callListReportNuxtRequest.getDateType() == 11) {
            // Day-order buckets for relative spans over 1441 and up to 44641, or types 10 and 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The int parse plus the narrowed busy count, keyed by orderDays.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041L) {
            // Month-order buckets for relative spans over 44641 and up to 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The long parse plus the narrowed busy count, keyed by monthOrder.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) {
            // Year-order buckets for type 8 or relative spans beyond 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The int parse plus the narrowed busy count, keyed by yearOrder.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles use the bundle key "Busy_count".
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(rb.getString("Busy_count"))
                .yAxisTitle(rb.getString("Busy_count"))
                .series(series)
                .build();
    }

    /**
     * Builds its chart from rows fetched with "missedcount", reading getMissedCount; both titles
     * use the bundle key "User_unanswered_call_count".
     */
    @Override
    public BarReportResponse getDepartmentMissedCountData(CallListReportNuxtRequest request, User user) {
        // Loads the bundle for the user's locale language.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Example: a minDfiff result of 525599 gives 525600; for a relative type that is still
        // taken by the month-order branch, because it is tested first.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // The key "missedcount" goes to the repository unchanged.
        List<BarChartReportEntity> entities = departmentBarBreakdownReportRepository.getDepartmentCosts(request, "missedcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups by type across three lines, with the same rules as the other methods.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(w -> w.getType()));
        // Supplies the column labels whose count sizes every series.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // The column each row lands in (hour, weekday, day, month, ...) depends on the date type and range
        if (isRelativeDate && minDiff <= 1441L) {
            // One series per group, built from a fresh list.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The (int) cast turns getHourOrder into an int index; the same cast
                        // appears on the read, so both address one cell.
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows overwrite with getMissedCount as returned.
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Hour buckets for types 1 and 2, with getHour cast to int.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The int parse plus the missed count narrowed with intValue.
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday buckets for types 3 and 4.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Here the cast binds to getDayOfWeek before the minus one, so day-of-week
                        // 4 gives index 3.
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Day-of-month buckets for types 5 and 6.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // This branch uses getDay minus one without any cast, giving the same
                        // index as the weekday pattern does for its day values.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Month buckets for type 7.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641L) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Day-order buckets for relative spans over 1441 and up to 44641, or types 10 and 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The int parse plus the narrowed missed count, keyed by orderDays.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 527041L)) {
            // Month-order buckets for relative spans over 44641 and up to 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The long parse plus the narrowed missed count, keyed by the int-cast
                        // monthOrder.
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((request.getDateType() == 8) || (isRelativeDate && minDiff >= 525600L)) {
            // Year-order buckets for type 8 or relative spans beyond 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The int parse plus the narrowed missed count, keyed by the int-cast
                        // yearOrder.
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // The response is built across several lines with the same fields as the other methods.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("User_unanswered_call_count"))
                .yAxisTitle(bundle.getString("User_unanswered_call_count"))
                .series(series)
                .build();
    }

    /**
     * Builds its chart from rows fetched with "UNIQUEPERSONCOUNTBYORGANIZATION", reading
     * getUniquePersonnalCount; both titles use the bundle key "Unique_personnel_count".
     */
    @Override
    public BarReportResponse getDepartmentPersonnalData(CallListReportNuxtRequest request, User user) {
        // Loads the bundle from the user's locale language.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adds the int literal 1 to minDfiff's result.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // The key string goes to the repository unchanged.
        List<BarChartReportEntity> entities = departmentBarBreakdownReportRepository.getDepartmentCosts(request, "UNIQUEPERSONCOUNTBYORGANIZATION");
        // The explicit type argument has the same effect as the diamond used in the other methods.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // Groups by type, so each type gives exactly one series.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getType()));
        // The label count fixes each data list's length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Declared outside the loops but assigned a new object on every pass, so no two series
        // share an entity.
        BarChartSeriesEntity entity;
        // Likewise reassigned per group from fillWithZeros, so every series has its own cells.
        ArrayList<Object> data;
        // Same branch order and limits as the other count methods, with 525600 for the year test.
        if (isRelativeDate && minDiff <= 1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // "Other" rows sharing an hourOrder add their unique counts. Example: a
                        // cell at 5 plus 2 gives 7, with the long parse.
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
                        // Named rows overwrite with the unique count.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Hour buckets for types 1 and 2.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The int parse plus the unique count, keyed by hour.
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
            // Weekday buckets for types 3 and 4.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // shortValue unboxes getDayOfWeek before the minus one, on both the write
                        // index and the read index.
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
            // Day-of-month buckets through getDay().shortValue() minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Example: day 2 reads and writes index 1.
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
            // Month buckets through getMonth().shortValue() minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The int parse plus the unique count, keyed by month.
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
            // Day-order buckets for relative spans over 1441 and up to 44641, or types 10 and 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The int parse plus the unique count, keyed by orderDays.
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
            // Month-order buckets for relative spans over 44641 and up to 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The long parse plus the unique count, keyed by monthOrder.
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
            // Year-order buckets for type 8 or relative spans beyond 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The int parse plus the unique count, keyed by yearOrder.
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
        // Returns the labels, the "Unique_personnel_count" title for both the report and the
        // y-axis, and the series.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Unique_personnel_count"))
                .yAxisTitle(bundle.getString("Unique_personnel_count"))
                .series(series)
                .build();
    }

    /**
     * Adds up getCount().intValue() over every row in the list. An empty list returns 0, and a row
     * with a null count throws NullPointerException. Example: counts 3, 4 and 5 give 12.
     */
    private int sumArrayListElementsBarChart(List<BarChartReportEntity> entities) {
        int sum = 0;
        for (int i = 0; i < entities.size(); i++) {
            // Each count is narrowed to int before it is added, and an int total past
            // Integer.MAX_VALUE wraps around to a negative number.
            sum += entities.get(i).getCount().intValue();
        }
        return sum;
    }

}
