/*
 * Turns company call report rows into stacked bar chart responses, with one public method per
 * measure: cost, count, call count, duration, answered, unanswered, short answered, fault, busy,
 * missed and unique personnel counts. Each method loads the messages bundle for the user's locale,
 * decides whether the date type is relative, fetches rows from the repository with its own
 * keyword, groups them by type and asks BarChartUtility for the column labels. A chain of date
 * tests then picks one bucket field per row, such as hour, weekday, day or month, and turns it
 * into an index into a zero-filled list, one list per type group. The group typed Other adds its
 * rows into each slot, while every other group writes its value over the slot. The three injected
 * collaborators are the only shared state; every call builds its own map, lists and series.
 */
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
 * Registered as a Spring service. Its collaborators come in through the single constructor at the
 * end of the class and are only read after that. Every method keeps its working data in locals, so
 * nothing from one report call is left behind for the next.
 */
@Service
public class CompanyBarBreakdownReportService implements ICompanyBarBreakdownReportService {

    /**
     * Builds the label list for every chart and the zero-filled value lists. Every method asks it
     * for one zero per label, and the bucket indexes read from the rows are then used directly as
     * positions in that list.
     */
    private BarChartUtility barChartUtility;
    /**
     * Only its minDfiff method is called through this field. The duration report formats its
     * values with the static DateTimeUtility.setDurationOfReports, so that call does not go
     * through the field.
     */
    private DateTimeUtility dateTimeUtility;
    //Company cost Report
    private ICompanyBarBreakdownReportRepository companyBarBreakdownReportRepository;

    // Builds the company cost bar chart: groups the entities by type and fills one data series per type.
    @Override
    public BarReportResponse getCompanyCostData(CallListReportNuxtRequest requestBody, User sessionUser) {
        // A bundle named messages must exist, or getBundle throws MissingResourceException. The
        // session user's locale string must not be null, since new Locale rejects null with
        // NullPointerException. Each getString call below also throws MissingResourceException if
        // its key is absent, so Other and Bar_call_cost must be present in the chosen bundle or in
        // its fallback.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(sessionUser.getLocale()));
        // Only date types listed in RELATIVE_DATE_TYPES are bucketed by the length of the range.
        // For any other type, the type number alone picks the bucket field: 1 or 2 for hour, 3 or
        // 4 for weekday, 5 or 6 for day, 7 for month, 10 or 11 for order days, and 8 for year
        // order.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(requestBody.getDateType());
        // One is added to the raw difference before any comparison, which is why every limit below
        // ends in 1. A raw difference of 1440 becomes 1441 and stays in the first branch; a raw
        // difference of 1441 becomes 1442 and moves on to a later test. The request dates are
        // passed exactly as the request holds them.
        Long minDiff = dateTimeUtility.minDfiff(requestBody.getDateStart(), requestBody.getDateEnd()) + 1;

        // The keyword cost selects the measure the repository fills. Each returned row carries a
        // type, a cost and the bucket fields (hour order, hour, day of week, day, month, order
        // days, month order and year order) that the branches below turn into a column index.
        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getCompanyCosts(requestBody, "cost");
        // Series are appended in the order the loops walk the grouping map's keys. Nothing sorts
        // them afterwards, so the legend order is the map's iteration order and not alphabetical
        // or by size.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        /*Grouping entities by type*/
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));

        /*
         * Prepare Label List object by taking requestBody in consideration
         */
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(requestBody, messages, entityListGrouped);

        /*
         * Fill the series list object to construct JSON output at the end
         */
        if (isRelativeDate && minDiff <= 1441) { //HOURS
            // This is the short relative range: the raw difference is at most 1440, and
            // getHourOrder is the slot. The key array is rebuilt by position on every access.
            // Because the map is not changed while the loop runs, each toArray call returns the
            // same order, so index i names the same group throughout. An empty row list gives an
            // empty map, so no loop pass runs and the series list stays empty.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Each group gets one fresh series, and every series carries stack id 1, so all of
                // them share one stack in the response.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // The value list is requested with one zero per label. Every bucket index taken
                // from a row must therefore lie between 0 and the label count minus one, or
                // ArrayList.set throws IndexOutOfBoundsException and the whole report fails.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The first row stands for the whole group, because groupingBy put rows of equal
                // type into the same list. A group always holds at least one row, so get(0) has a
                // row to read. Only one key can equal Other, so at most one series takes the
                // summing path.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // The raw type Other is replaced by its translation for the user's locale.
                    // Every other series keeps the row's type text as its name.
                    entity.setName(messages.getString("Other"));
                    // Other rows are folded into their slots one at a time. The running total is
                    // rounded again after every addition, not once at the end.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // An Other row with a null cost is passed over, so its slot keeps the
                        // earlier total or the initial zero.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The slot's current value is printed, read back as a double, and the
                            // row's cost is added to it. The sum is then formatted to
                            // getDigitsAfterFloatPoint digits and parsed back to a Double. For
                            // example, with two digits, rows of 1.5 and 2.25 in hour order 3 leave
                            // slot 3 at 3.75. Because rounding happens at every step, the final
                            // figure can differ slightly from rounding the exact sum once.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                            Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getHourOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    // A named type uses its raw type value as the series name; this value is also
                    // the grouping key.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    // In this branch every named row is written, including one whose cost is null.
                    // That null goes to Formatter.formatFloatingPoint like any other value,
                    // because no null test comes before it.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named row overwrites its slot with its own formatted cost instead of
                        // adding to it. If rows of 4.0 and 6.5 share hour order 5, slot 5 ends at
                        // 6.5, the value of whichever row comes later in the group's list.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }
                // The filled list becomes the series data only after every row of the group has
                // been placed.
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestBody.getDateType() == 1 || requestBody.getDateType() == 2) { //HOURS
            // This branch handles date types 1 and 2 when the first branch did not match.
            // getDateType returns a wrapper, so the == test unboxes it, and a null date type
            // throws NullPointerException here. getHour is used directly as the slot, so hour 14
            // lands in slot 14 and hour 23 needs at least 24 labels.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Each group gets its own zero-filled list, so values never leak from one series
                // into another. Only the rows of the current group write into it.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The Other total for an hour uses the same add-then-format step. With
                            // one digit, rows of 0.5 and 0.25 at hour 9 first store 0.5. The
                            // second step then formats 0.75 to one digit, so the result depends on
                            // Formatter's rounding rather than on the exact sum.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                            Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getHour()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Here named rows with a null cost are skipped, and their hour slot keeps
                        // its zero. When two non-null rows share an hour, the later one sets the
                        // value.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestBody.getDateType() == 3 || requestBody.getDateType() == 4) { //DAYS
            // This branch handles date types 3 and 4, bucketed by weekday. One is subtracted from
            // getDayOfWeek, so value 1 goes to slot 0 and value 7 to slot 6. A value of 0 would
            // give index -1 and make set throw IndexOutOfBoundsException.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The same minus one is used both to read and to write the slot, so
                            // the total for weekday value 2 stays in slot 1 across all Other rows
                            // of that weekday.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                            Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getDayOfWeek() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named weekday rows with a null cost leave their slot at zero. Otherwise
                        // the last row for a weekday decides the bar.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (requestBody.getDateType() == 5 || requestBody.getDateType() == 6) {
            // This branch handles date types 5 and 6, bucketed by day of month. getDay minus one
            // is the slot, so day 1 fills slot 0 and day 31 fills slot 30, which needs at least 31
            // labels from prepareLabelList.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Other costs add up per day. For example, with two digits, rows of 10
                            // and 2.5 on day 4 give slot 3 the value 12.5.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                            Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getDay() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null named cost leaves the day's slot at zero, and a second named row
                        // for the same day replaces the first.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (requestBody.getDateType() == 7) {
            // This branch handles date type 7, bucketed by month. getMonth minus one is the slot,
            // so month 1 goes to slot 0 and month 12 to slot 11. Twelve labels cover every month
            // value from 1 to 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Other costs add up per month. For example, month 3 rows of 100 and
                            // 20.25 with two digits give slot 2 the value 120.25.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                            Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getMonth() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows with a null cost are skipped. Otherwise each named row writes
                        // its month value over the slot.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }

        } else if (isRelativeDate && minDiff <= 44641 || requestBody.getDateType() == 10 || requestBody.getDateType() == 11) {
            // Relative ranges with an adjusted difference from 1442 to 44641 (raw 1441 to 44640)
            // reach this branch, and so do types 10 and 11 for any range length. Because && binds
            // tighter than ||, types 10 and 11 take this branch whether or not the type is
            // relative. getOrderDays is used unchanged as a zero-based slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Other costs add up per order day. For example, two rows of 1.25 on
                            // order day 6 with two digits give slot 6 the value 2.5.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                            Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getOrderDays()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows with a null cost leave their order-day slot untouched; each
                        // remaining row sets its slot outright.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // Only relative ranges reach this branch, with an adjusted difference from 44642 to
            // 527041, because the shorter ones were taken above. getMonthOrder is used as the slot
            // with no offset.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Month-order totals for Other use the same add-then-format step. For
                            // example, rows of 7.5 and 2.25 in month order 2 with two digits yield
                            // 9.75 in slot 2.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                            Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getMonthOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // As in the hour-order branch, named rows here are written without a
                        // null-cost test, and each row replaces the slot's earlier value.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestBody.getDateType() == 8 || isRelativeDate && minDiff >= 527040) {
            // This branch takes date type 8, or a relative range longer than the previous branch
            // allows. Relative ranges up to 527041 were already claimed, so any relative request
            // reaching this test exceeds 527041 and passes the 527040 comparison. getYearOrder is
            // the slot. A request that matches no branch at all leaves the series list empty,
            // while its labels are still returned.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Yearly Other totals use the same step. For example, rows of 1000 and
                            // 250.5 in year order 1 give slot 1 the value 1250.5 when at least one
                            // digit is kept.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                            Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getYearOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null named costs are skipped here, and the last named row for a year
                        // order wins.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }

                // The year-order series is attached last. The method then returns the labels, the
                // Bar_call_cost text used as both report and y-axis title, and all series in key
                // order.
                entity.setData(data);
                series.add(entity);
            }
        }
        /*
         * End of filling out series list object to construct JSON output at the end
         */

        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(messages.getString("Bar_call_cost"))
                .yAxisTitle(messages.getString("Bar_call_cost"))
                .series(series)
                .build();
    }

    /**
     * Builds the call-leg count chart from rows fetched with the keyword COUNT, placing each row's
     * getCount value. The bucket branches are tested in the same order as in the cost chart, and
     * both titles come from Bar_call_legcount.
     */
    @Override
    public BarReportResponse getCompanyCountData(CallListReportNuxtRequest request, User user) {
        // The whole locale string goes to the one-argument Locale constructor, which treats it as
        // a language code. A value such as de picks a German bundle if one exists; otherwise
        // ResourceBundle falls back along its usual chain to the base messages bundle.
        ResourceBundle msg = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The adjusted difference is boxed in a Long, and the comparisons below unbox it. The
        // limits 1441, 44641 and 527041 split relative ranges into hour-order, day-order and
        // month-order charts, and anything longer goes to year order.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // This is the same repository query as in the other reports, steered by the keyword COUNT.
        // The rows are read through getCount in every branch below.
        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getCompanyCosts(request, "COUNT");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // groupingBy rejects a null classification key with NullPointerException, so one row whose
        // getType is null makes the whole report fail. Otherwise there is exactly one list per
        // distinct type value.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        ArrayList<List<BarChartReportEntity>> entityListGrouped1 = new ArrayList<List<BarChartReportEntity>>();
        for (int i = entityListGrouped.keySet().size() - 1; i >= 0; i--) {
            if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }
        }
        entityListGrouped1.sort((a, b) ->
                Integer.compare(
                        sumArrayListElementsBarChart(b),
                        sumArrayListElementsBarChart(a)
                )
        );
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }
        }

        // The label count fixed here becomes the length of every series list below, for whichever
        // branch runs.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, msg, entityListGrouped);
//Hour order (relative range up to one day)
            if (isRelativeDate && minDiff <= 1441) {
                // This is the hour-order branch for short relative ranges, with an adjusted
                // difference of at most 1441. The loop walks the original grouping map, so series
                // come out in its key order.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Other counts are added through Long.parseLong on the slot's text, so
                            // the zero from fillWithZeros and each earlier total must print as a
                            // plain integer. For example, counts 2 and 5 in hour order 9 give 7 in
                            // slot 9.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                    Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // A named row replaces its slot with its raw count. Rows for hour
                            // order 4 with counts 3 and then 8 leave 8.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
//Hour of day
            else if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2) {
                // This is the hour branch for date types 1 and 2. intValue is called on
                // getDateType, so a null date type throws NullPointerException as soon as this
                // test is reached.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Here the Other total is parsed with Integer.parseInt instead of
                            // Long.parseLong. For example, counts 1, 1 and 4 at hour 22 give slot
                            // 22 the value 6.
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
                // This is the weekday branch for types 3 and 4. A day-of-week value of 2 goes to
                // slot 1; which weekday that value stands for depends on how the repository
                // numbers days.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Other counts for one weekday add up in its slot. For example, values
                            // 3 and 4 for day-of-week 5 give 7 in slot 4.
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
                // This is the day-of-month branch for types 5 and 6. Day 15 goes to slot 14, and
                // day 1 to slot 0.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Other counts per day add up. For example, 10 and 1 on day 1 give
                            // slot 0 the value 11.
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
                // This is the month branch for type 7. Month 6 lands in slot 5, and month 12 in
                // slot 11.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Other monthly counts add up through Integer.parseInt. For example, 8
                            // and 9 in month 2 give slot 1 the value 17.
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
                // This is the day-order branch. It takes relative ranges from 1442 to 44641 and
                // types 10 and 11 of any length. getOrderDays is used unchanged as the slot.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Other sums use Integer.parseInt here. For example, counts 2 and 2 on
                            // order day 0 give 4 in the first slot.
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
                // This is the month-order branch, reached only by relative ranges from 44642 to
                // 527041.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // This branch goes back to Long.parseLong for the Other total. For
                            // example, 12 and 30 in month order 3 give 42 in slot 3.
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
                // This is the year-order branch for type 8 or for longer relative ranges. A
                // relative range only gets here above 527041, which always meets the 527040 test.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(msg.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Integer.parseInt reads the yearly Other total. For example, 100 and
                            // 250 in year order 0 give 350.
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
        // The report title and the y-axis title both read Bar_call_legcount from the bundle, and
        // the built response is returned as is.
        BarReportResponse barReportResponse = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(msg.getString("Bar_call_legcount"))
                .yAxisTitle(msg.getString("Bar_call_legcount"))
                .series(series).build();
        return barReportResponse;
    }

    /**
     * Builds the chart of getCallCount values per bucket from rows fetched with the keyword
     * callCount, titled Bar_call_count. Other values are turned into int with intValue before
     * adding, while named values are stored as the wrapper the row returns.
     */
    @Override
    public BarReportResponse getCompanyCallCountData(CallListReportNuxtRequest request, User user) {
        // A missing Other or Bar_call_count key makes getString throw MissingResourceException at
        // the point that key is first read.
        ResourceBundle bundle = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd())+1;
        // The keyword callCount asks the repository for call counts. The rows come back with the
        // same bucket fields as in every other report.
        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getCompanyCosts(request,"callCount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getType()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);

        // In the short relative range, getHourOrder is the slot for each row.
        if(isRelativeDate && (minDiff <= 1441)){
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // An Other row's call count is read with intValue, so a null count there
                        // throws NullPointerException. The slot text is parsed as a long and the
                        // sum is written back. For example, 4 and 6 in hour order 2 give 10.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){ // for data of hour
                        // A named row stores getCallCount exactly as returned, without intValue. A
                        // null count would therefore sit in the series as null rather than 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 1 || request.getDateType() == 2){
            // This is the hour branch for types 1 and 2; Integer.parseInt reads the Other running
            // total.
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){ // for data of hour
                        // For example, Other counts of 5 and then 5 at hour 0 give slot 0 the
                        // value 10.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){ // for data of hour
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 3 || request.getDateType() == 4){
            // This is the weekday branch for types 3 and 4. Day-of-week 7 goes to slot 6, and
            // Other totals add up per weekday.
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // For example, Other call counts of 2 and 9 on day-of-week 1 give slot 0
                        // the value 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 5 || request.getDateType() == 6){
            // This is the day branch for types 5 and 6. Day 28 goes to slot 27.
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // For example, Other counts of 3 and 3 on day 28 give slot 27 the value 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 7){
            // This is the month branch for type 7. getMonth is narrowed with shortValue before one
            // is subtracted. The arithmetic result is an int, so month 10 still maps to slot 9.
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // For example, Other counts of 1 and 6 in month 10 give slot 9 the value
                        // 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1).toString())+
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if((isRelativeDate && minDiff <= 44641) || (request.getDateType() == 10 || request.getDateType() == 11)){
            // This is the day-order branch for relative ranges from 1442 to 44641, or types 10 and
            // 11.
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // For example, Other counts of 4 and 1 on order day 3 give slot 3 the
                        // value 5.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                 Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())+
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate && minDiff <= 527041){
            // This is the month-order branch, only for relative ranges from 44642 to 527041, with
            // Long.parseLong for the Other total.
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // For example, Other counts of 20 and 22 in month order 1 give slot 1 the
                        // value 42.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 8 || (isRelativeDate  && minDiff >= 525600)){
            // This is year order for type 8 or for relative ranges. The relative limit here is
            // 525600 rather than 527040, but only ranges above 527041 reach the test, so both
            // limits admit the same requests.
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // For example, Other counts of 7 and 8 in year order 2 give slot 2 the
                        // value 15.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())+
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The same Bar_call_count entry titles both the report and the y axis.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Bar_call_count")).yAxisTitle(bundle.getString("Bar_call_count")).series(series).build();
    }

    /**
     * Builds the company duration bar-chart report, grouping the entries and filling the series
     * according to the requested date granularity.
     */
    @Override
    public BarReportResponse getCompanyDurationData(CallListReportNuxtRequest request, User user) {
        // Only the strings Other and Bar_call_duration are read from this bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        var isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // var makes isRelativeDate a boolean and minDiff a long, because the long literal 1L is
        // added to whatever minDfiff returns.
        var minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;


        // The keyword duration makes the repository fill each row's getDuration. For Other rows
        // that value is added into a long total; for every row it is passed to
        // DateTimeUtility.setDurationOfReports for display.
        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getCompanyCosts(request, "duration");


        // The list is declared final, but the branches below still add series to it.
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();


        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // rawDurations holds the unformatted Other totals, one long per label, because the cells
        // in data hold formatted values. It is created once per call, and only the single group
        // typed Other writes to it, so totals from different series never mix.
        long[] rawDurations = new long[columnLabelArray.size()];



        // Short relative ranges are bucketed by hour order. In every branch the duration type
        // given to the formatter is mapped the same way: null becomes 1, 3 becomes 2, and anything
        // else passes through, so 2 stays 2 and 4 stays 4.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows typed "Other" are summed into their slot. Their raw durations are kept in
                // rawDurations and the running total is formatted again into the cell. All other
                // series overwrite their slot, so when two rows share an index the last one wins.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The compound += inside the call updates rawDurations first, and the new
                        // total is then formatted. For example, Other durations 30 and 45 in hour
                        // order 1 leave rawDurations[1] at 75, and slot 1 holds the formatted form
                        // of 75.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()]
                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows format their own duration into the slot with the same mapped
                        // duration type and digit count. Their raw value is not kept anywhere.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 1 ||
                request.getDateType() == 2) {
            // This is the hour branch for types 1 and 2. The Other total for hour h lives in
            // rawDurations[h]. For example, durations of 60 and 60 at hour 8 give 120 before
            // formatting.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only one branch runs per call, so the array a branch uses always starts
                        // at zero, even though the array is declared outside the branches.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                DateTimeUtility.setDurationOfReports(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()]
                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                }

                entity.setData(data);
                series.add(entity);

            }
        } else if (request.getDateType() == 3 ||
                request.getDateType() == 4) {

            // This is the weekday branch for types 3 and 4. The same minus one is applied to the
            // rawDurations index and to the data index, so the two stay aligned slot for slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other totals for day-of-week 3 sit in rawDurations[2] and
                        // in data slot 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                DateTimeUtility.setDurationOfReports(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1]
                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                }

                entity.setData(data);
                series.add(entity);

            }
        } else if (request.getDateType() == 5 ||
                request.getDateType() == 6) {
            // This is the day branch for types 5 and 6, using getDay minus one for both arrays.
            // rawDurations has the label count as its length, so a day beyond the labels throws
            // ArrayIndexOutOfBoundsException on the array before data.set runs.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // For example, Other durations of 5 and 15 on day 10 give rawDurations[9]
                        // the value 20, and slot 9 then gets the formatted 20.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                DateTimeUtility.setDurationOfReports(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1]
                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                }

                entity.setData(data);
                series.add(entity);

            }
        } else if (request.getDateType() == 7) {
            // This is the month branch for type 7. Month 12 uses rawDurations[11] and slot 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // For example, Other durations of 100 and 200 in month 1 give
                        // rawDurations[0] the value 300 before it is formatted into slot 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                DateTimeUtility.setDurationOfReports(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1]
                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641L) || (request.getDateType() == 10) || request.getDateType() == 11) {

            // This is the day-order branch for relative ranges from 1442 to 44641, and for types
            // 10 and 11 regardless of range.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other durations of 90 and 30 on order day 4 give
                        // rawDurations[4] the value 120, and slot 4 shows that total formatted.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                DateTimeUtility.setDurationOfReports(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()]
                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only here, and only for non-Other rows, a row with a null duration is
                        // skipped. Its slot keeps the zero from fillWithZeros.
                        if (Objects.nonNull(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()))
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                    Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                    request.getDigitsAfterFloatPoint()));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }

        } else if (isRelativeDate && minDiff <= 527041L) {

            // This is the month-order branch, reached only by relative ranges from 44642 to
            // 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other durations of 600 and 400 in month order 0 give
                        // rawDurations[0] the value 1000 before formatting.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                DateTimeUtility.setDurationOfReports(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()]
                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 ||
                (isRelativeDate && minDiff >= 525600L)) {
            // This is year order for type 8 or for relative ranges past 527041. The 525600 test is
            // met by every relative range that gets this far.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The Other totals for a year order add up in rawDurations at that index.
                        // For example, 10 and 20 in year order 1 give 30 there.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                DateTimeUtility.setDurationOfReports(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()]
                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        // Bar_call_duration titles both the report and the y axis. The cells hold whatever
        // setDurationOfReports returned for the mapped duration type and digit count.
        return BarReportResponse.
                builder().categories(columnLabelArray).
                reportTitle(bundle.getString("Bar_call_duration")).
                yAxisTitle(bundle.getString("Bar_call_duration")).series(series).build();
    }

    /**
     * Builds the answered-call chart from rows fetched with the keyword answeredcount, reading
     * getAnsweredCount in every branch. The title key is Answered_call_count.
     */
    @Override
    public BarReportResponse getCompanyAnsweredCountData(CallListReportNuxtRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // The keyword answeredcount steers the shared repository query; the rows are read through
        // getAnsweredCount.
        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getCompanyCosts(request, "answeredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> entityListGrouped;
        entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(x -> x.getType()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,
                bundle, entityListGrouped);

        // Column index depends on the period: hour order, hour, weekday, day, month, day order, month order or year order
        if (isRelativeDate && minDiff <= 1441) {
            // This is the hour-order branch for relative ranges with an adjusted difference of at
            // most 1441. The Other sum goes through Long.parseLong.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other answered counts of 3 and 9 in hour order 11 give slot
                        // 11 the value 12.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).
                                        getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    // The group's size is read once into arraySize. The group is not changed
                    // inside the loop, so the bound stays correct for every pass.
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        // Named answered counts replace the slot's value, so the last row for a
                        // slot decides the bar.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2) {
            // This is the hour branch for types 1 and 2. intValue unboxes the date type, so a null
            // date type throws NullPointerException here. Integer.parseInt reads the Other total.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 1 and 2 at hour 17 give slot 17 the value
                        // 3.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue()  == 4) {
            // This is the weekday branch for types 3 and 4. Day-of-week value 1 maps to slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 6 and 1 on day-of-week 4 give slot 3 the
                        // value 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 5 || request.getDateType().intValue() == 6) {
            // This is the day branch for types 5 and 6. Day 20 maps to slot 19.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 2 and 8 on day 20 give slot 19 the value
                        // 10.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 7) {
            // This is the month branch for type 7. Month 2 maps to slot 1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 5 and 5 in month 2 give slot 1 the value
                        // 10.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType().intValue() == 10 || request.getDateType().intValue() == 11) {
            // This is the day-order branch for relative ranges from 1442 to 44641, and for types
            // 10 and 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 3 and 4 on order day 9 give slot 9 the
                        // value 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // This is the month-order branch for relative ranges from 44642 to 527041, with
            // Long.parseLong for the Other total.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // This is the year-order branch. Relative ranges only get here above 527041, so the
            // 525600 test always holds for them.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 40 and 60 in year order 0 give slot 0 the
                        // value 100.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    int arraySize = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
                    for (int j = 0; j < arraySize; j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // Answered_call_count names both the report and the y axis.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Answered_call_count"))
                .yAxisTitle(bundle.getString("Answered_call_count")).series(series)
                .build();
    }

    /**
     * Builds the unanswered-call chart from rows fetched with the keyword unansweredcount, reading
     * getUnansweredCount. The title comes from the bundle key Missed_call_count.
     */
    @Override
    public BarReportResponse getCompanyUnansweredCountData(CallListReportNuxtRequest callListReportNuxtRequest, User user) {
        //resourcebundle
        ResourceBundle resourceBundle =
                ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // Adding 1L makes the sum a long before it is boxed into the Long minDiff.
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1L;

        //fetching all unanswered count data from db
        List<BarChartReportEntity> barChartReportEntityList = companyBarBreakdownReportRepository.getCompanyCosts(callListReportNuxtRequest, "unansweredcount");

        //preparing empty series list
        ArrayList<BarChartSeriesEntity> barChartSeriesList = new ArrayList<>();

        //grouping incoming data by type
        Map<Object, List<BarChartReportEntity>> barChartEntityListGroupedByDest=
                barChartReportEntityList.stream().collect(Collectors.groupingBy(w -> w.getType()));

        //preparing label list for column header
        ArrayList<String> columnLabelArray=
                barChartUtility.prepareLabelList(callListReportNuxtRequest,resourceBundle,barChartEntityListGroupedByDest);

        //relative date selection spanning at most one day (in minutes): bucket by hour order
        if(isRelativeDate && minDiff <= 1441) {
            // The outer loop walks the groups by position, so the series order is the grouping
            // map's key order.
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        // Other unanswered counts add up through Long.parseLong. For example, 2
                        // and 3 in hour order 0 give 5 in slot 0.
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        // Named counts replace the slot, so the last row for a slot decides.
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getHourOrder(), barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }
        //date types 1 and 2: bucket by hour
        else if(callListReportNuxtRequest.getDateType().intValue() == 1 || callListReportNuxtRequest.getDateType().intValue() == 2) {
            // intValue is called on getDateType, so a null date type throws NullPointerException
            // at this test.
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt is used here. For example, Other counts of 4 and 4 at
                        // hour 12 give 8 in slot 12.
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getHour()).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getHour(), barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }
        //date types 3 and 4: bucket by day of week
        else if (callListReportNuxtRequest.getDateType().intValue() == 3 || callListReportNuxtRequest.getDateType().intValue() == 4) {
            // Day-of-week value 4 is stored in slot 3.
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 1 and 5 on day-of-week 4 give slot 3 the
                        // value 6.
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }
        //date types 5 and 6: bucket by day of month
        else if(callListReportNuxtRequest.getDateType().intValue() == 5 || callListReportNuxtRequest.getDateType().intValue() == 6) {
            // Day 2 is stored in slot 1, and day 31 in slot 30.
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 9 and 1 on day 2 give slot 1 the value 10.
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getDay() - 1, barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }
        //date type 7: bucket by month
        else if(callListReportNuxtRequest.getDateType().intValue() == 7   ) {
            // Month 11 is stored in slot 10.
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 3 and 2 in month 11 give slot 10 the value
                        // 5.
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getMonth() - 1, barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }
        //relative selection up to about a month, or date types 10 and 11: bucket by day order
        else if(   (isRelativeDate &&minDiff <= 44641)
                || (callListReportNuxtRequest.getDateType().intValue() == 10 || callListReportNuxtRequest.getDateType().intValue() == 11)
        ) {
            // Types 10 and 11 arrive here for any range length, because the relative test is only
            // one side of the ||.
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 7 and 7 on order day 1 give slot 1 the
                        // value 14.
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getOrderDays(), barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }
        //relative selection up to about a year: bucket by month order
        else if(isRelativeDate && minDiff <= 527041) {
            // Only relative ranges above 44641 and up to 527041 reach this branch.
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 11 and 4 in month order 5 give slot 5 the
                        // value 15.
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getMonthOrder(), barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }
        //date type 8 or relative selection of a year or more: bucket by year order
        else if(callListReportNuxtRequest.getDateType().intValue() == 8  ||  (isRelativeDate &&minDiff >= 525600)) {
            // Relative ranges get here only above 527041, so the 525600 limit never turns one
            // away.
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 30 and 12 in year order 3 give slot 3 the
                        // value 42.
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getYearOrder(), barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }

        // The Missed_call_count text titles both the report and the y axis of this chart.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("Missed_call_count"))
                .yAxisTitle(resourceBundle.getString("Missed_call_count"))
                .series(barChartSeriesList)
                .build();
    }

    /*
     * Builds the short-answered count bar report: entities are grouped by type and each
     * series is filled per time bucket chosen by the request's date type and range
     * (range limits are in minutes: about a day, a month and a year).
     */
    @Override
    public BarReportResponse getCompanyShortAnsweredCountData(CallListReportNuxtRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The literal 1l is a lower-case long suffix with the same value as 1L.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1l;
        // The keyword shortansweredcount asks the repository for short-answered counts, read
        // through getShortAnsweredCount.
        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getCompanyCosts(request, "shortansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(w -> w.getType()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // This is the hour-order branch for relative ranges with an adjusted difference of at most
        // 1441.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 6 and 2 in hour order 5 give slot 5 the
                        // value 8, summed through Long.parseLong.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2) {
            // This is the hour branch for types 1 and 2. Integer.parseInt reads the Other total.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 1 and 1 at hour 3 give slot 3 the value 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            // This is the weekday branch for types 3 and 4. Day-of-week 6 goes to slot 5.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 5 || request.getDateType().intValue() == 6) {
            // This is the day branch for types 5 and 6. Day 12 goes to slot 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 7) {
            // This is the month branch for type 7. The (short) 1 is widened back to int in the
            // subtraction, so month 5 still goes to slot 4.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 2 and 7 in month 5 give slot 4 the value 9.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - (short) 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - (short) 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - (short) 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10 || request.getDateType().intValue() == 11) {
            // This is the day-order branch for relative ranges from 1442 to 44641, and for types
            // 10 and 11 regardless of range.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041L) {
            // This is the month-order branch, reached only by relative ranges from 44642 to
            // 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 15 and 5 in month order 2 give slot 2 the
                        // value 20, parsed as a long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 8 || isRelativeDate && minDiff >= 525600L) {
            // This is the year-order branch for type 8, or for relative ranges past 527041, which
            // always meet the 525600 test.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Short_duration_count titles both the report and the y axis.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Short_duration_count"))
                .yAxisTitle(bundle.getString("Short_duration_count"))
                .series(series)
                .build();
    }

    /**
     * Builds the fault chart from rows fetched with the keyword isfault, reading getFaultCount in
     * every branch, titled Fault_counts.
     */
    @Override
    public BarReportResponse getCompanyFaultCountData(CallListReportNuxtRequest requestBody, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isByRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(requestBody.getDateType());
        // minsDiff is the raw difference plus one, compared below with limits written as 1440 + 1
        // and 44640 + 1. These are constant expressions equal to the 1441 and 44641 used in the
        // other reports.
        Long minsDiff = dateTimeUtility.minDfiff(requestBody.getDateStart(), requestBody.getDateEnd()) + 1L;

        // The keyword isfault steers the shared repository query for this chart.
        List<BarChartReportEntity> reportEntities = companyBarBreakdownReportRepository.getCompanyCosts(requestBody, "isfault");

        // dataArray holds the series objects; each series' values live in its own mArr list.
        ArrayList<BarChartSeriesEntity> dataArray = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = reportEntities.stream().collect(Collectors.groupingBy(w -> w.getType()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(requestBody, messages, entityListGrouped);

        // Each branch picks the bucket index (hour, weekday, day, month, ...) matching the date granularity;
        // "Other" rows are summed into their bucket, named types overwrite it.
        if (isByRelativeDate && minsDiff <= 1440 + 1) {

            // This is the hour-order branch for relative ranges up to 1440 + 1. The key array is
            // read by position, so series follow the map's key order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                // mArr starts with one zero per label. A row whose bucket index falls outside that
                // range makes set throw IndexOutOfBoundsException.
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // For example, Other fault counts of 1 and 3 in hour order 7 give slot 7
                        // the value 4, read back through Long.parseLong.
                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // For example, named rows with 2 and then 5 in hour order 7 leave 5,
                        // because each write replaces the slot.
                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        } else if (requestBody.getDateType() == 1 || requestBody.getDateType() == 2) {
            // This is the hour branch for types 1 and 2. The == test unboxes the date type, so
            // null throws NullPointerException here.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // For example, Other counts of 4 and 1 at hour 10 give slot 10 the value 5
                        // through Integer.parseInt.
                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        } else if (requestBody.getDateType() == 3 || requestBody.getDateType() == 4) {
            // This is the weekday branch for types 3 and 4. Day-of-week 2 goes to slot 1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // For example, Other counts of 3 and 3 on day-of-week 2 give slot 1 the
                        // value 6.
                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        } else if (requestBody.getDateType() == 5 || requestBody.getDateType() == 6) {
            // This is the day branch for types 5 and 6. Day 30 goes to slot 29.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // For example, Other counts of 1 and 2 on day 30 give slot 29 the value 3.
                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        } else if (requestBody.getDateType() == 7) {
            // This is the month branch for type 7. Month 8 goes to slot 7.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // For example, Other counts of 5 and 4 in month 8 give slot 7 the value 9.
                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        } else if (
                (isByRelativeDate && minsDiff <= 44640 + 1)
                        || requestBody.getDateType() == 10
                        || requestBody.getDateType() == 11
        ) {
            // The limit 44640 + 1 equals 44641. Types 10 and 11 enter this branch for any range
            // length, because && binds tighter than ||.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // For example, Other counts of 2 and 6 on order day 12 give slot 12 the
                        // value 8.
                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),

                                Integer.parseInt(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        } else if (isByRelativeDate && minsDiff <= 527041) {
            // This is the month-order branch, reached only by relative ranges above 44641 and up
            // to 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // For example, Other counts of 10 and 10 in month order 4 give slot 4 the
                        // value 20, summed through Long.parseLong.
                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        } else if (requestBody.getDateType() == 8 || (isByRelativeDate && minsDiff >= 525600)) {
            // This is the year-order branch. Relative ranges reaching it already exceed 527041, so
            // the 525600 test holds for them.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // For example, Other counts of 9 and 1 in year order 1 give slot 1 the
                        // value 10.
                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        }


        // Fault_counts titles both the report and the y axis, and dataArray supplies the series.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Fault_counts"))
                .yAxisTitle(messages.getString("Fault_counts"))
                .series(dataArray)
                .build();
    }

    /*
     * Builds the busy-count bar chart report: groups the company call entities
     * by type, fills the series data by period, and returns the response.
     */
    @Override
    public BarReportResponse getCompanyBusyCountData(CallListReportNuxtRequest callListReportNuxtRequest, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // var makes isRelativeDate a boolean, and minDiff takes the type of whatever minDfiff
        // returns plus the int literal 1.
        var isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        var minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1;

        // The keyword bcount asks the repository for busy counts, read through getBusyCount.
        List<BarChartReportEntity> listReportEntity = companyBarBreakdownReportRepository.getCompanyCosts(callListReportNuxtRequest, "bcount");
        ArrayList<BarChartSeriesEntity> seriesList = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> entityListGrouped = listReportEntity.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // var infers the list type that prepareLabelList returns for the labels.
        var columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest, bundle, entityListGrouped);
        if (isRelativeDate && minDiff <= 1441) {
            // This is the hour-order branch for relative ranges with an adjusted difference of at
            // most 1441. The inner loops count with k instead of j.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        // For example, Other busy counts of 2 and 2 in hour order 6 give slot 6
                        // the value 4 through Long.parseLong.
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getHourOrder(),
                                Long.parseLong(columnData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        // Named busy counts replace the slot's value.
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        } else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            // This is the hour branch for types 1 and 2. Integer.parseInt reads the Other total.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        // For example, Other counts of 3 and 1 at hour 15 give slot 15 the value
                        // 4.
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getHour(),
                                Integer.parseInt(columnData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        } else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            // This is the weekday branch for types 3 and 4. Day-of-week 5 goes to slot 4.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        // For example, Other counts of 2 and 5 on day-of-week 5 give slot 4 the
                        // value 7.
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getDayOfWeek() - 1,
                                Integer.parseInt(columnData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            // This is the day branch for types 5 and 6. Day 7 goes to slot 6.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        // For example, Other counts of 4 and 4 on day 7 give slot 6 the value 8.
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getDay() - 1,
                                Integer.parseInt(columnData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        } else if (callListReportNuxtRequest.getDateType() == 7) {
            // This is the month branch for type 7. Month 9 goes to slot 8.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        // For example, Other counts of 6 and 6 in month 9 give slot 8 the value
                        // 12.
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getMonth() - 1,
                                Integer.parseInt(columnData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11) {
            // This is the day-order branch for relative ranges from 1442 to 44641, and for types
            // 10 and 11.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        // The read applies an (int) cast to getOrderDays while the write does not.
                        // Both give the same int index, so the sum lands where it was read. For
                        // example, Other counts of 1 and 9 on order day 2 give 10.
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getOrderDays(),
                                Integer.parseInt(columnData.get((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        // The (int) cast only converts the order-day value to the int index that
                        // set needs.
                        columnData.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // This is the month-order branch, reached only by relative ranges from 44642 to
            // 527041.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        // For example, Other counts of 8 and 2 in month order 6 give slot 6 the
                        // value 10, parsed as a long.
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getMonthOrder(),
                                Long.parseLong(columnData.get((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getMonthOrder())).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        } else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // This is the year-order branch. Relative ranges reaching it already exceed 527041,
            // which meets the 525600 test.
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        // For example, Other counts of 50 and 25 in year order 2 give slot 2 the
                        // value 75.
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getYearOrder(),
                                Integer.parseInt(columnData.get((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        }

        // Busy_count titles both the report and the y axis.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Busy_count")).yAxisTitle(bundle.getString("Busy_count")).series(seriesList).build();
    }

  // Builds the bar report of missed call counts for a company, one series per type,
  // placing the values according to the requested date granularity.
  @Override
  public BarReportResponse getCompanyMissedCountData(CallListReportNuxtRequest request, User user) {
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

    boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
    // The limits below use long literals such as 1441L, matching the boxed Long minDiff.
    Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

    // The keyword missedcount asks the repository for missed counts, read through getMissedCount.
    List<BarChartReportEntity> entities =
        companyBarBreakdownReportRepository.getCompanyCosts(request, "missedcount");

    ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
    Map<Object, List<BarChartReportEntity>> entityListGrouped =
        entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
    ArrayList<String> columnLabelArray =
        barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

    // This is the hour-order branch for relative ranges with an adjusted difference of at most
    // 1441.
    if (isRelativeDate && minDiff <= 1441L) {
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {
          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // The Other path calls intValue on getHourOrder and on getMissedCount, so a null in
            // either throws NullPointerException. For example, missed counts of 3 and 4 in hour
            // order 8 give 7 in slot 8.
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                Long.parseLong(
                        data.get(
                                entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getHourOrder()
                                    .intValue())
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // Named rows store getMissedCount exactly as returned and replace whatever the slot
            // held.
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }
    } else if (request.getDateType() == 1 || request.getDateType() == 2) {
      // This is the hour branch for types 1 and 2. The == test unboxes the date type, so null
      // throws NullPointerException here.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {
          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // For example, Other counts of 2 and 2 at hour 1 give slot 1 the value 4 through
            // Integer.parseInt.
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                Integer.parseInt(
                        data.get(
                                entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getHour())
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }
    } else if (request.getDateType() == 3 || request.getDateType() == 4) {
      // This is the weekday branch for types 3 and 4. Day-of-week 3 goes to slot 2.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {
          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // For example, Other counts of 1 and 6 on day-of-week 3 give slot 2 the value 7.
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()
                    - 1,
                Integer.parseInt(
                        data.get(
                                entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getDayOfWeek()
                                    - 1)
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()
                    - 1,
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }
    } else if (request.getDateType() == 5 || request.getDateType() == 6) {
      // This is the day branch for types 5 and 6. Day 9 goes to slot 8.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {
          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // For example, Other counts of 5 and 3 on day 9 give slot 8 the value 8.
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                Integer.parseInt(
                        data.get(
                                entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getDay()
                                    - 1)
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }
    } else if (request.getDateType() == 7) {
      // This is the month branch for type 7. Month 4 goes to slot 3.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {
          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // For example, Other counts of 7 and 2 in month 4 give slot 3 the value 9.
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()
                    - 1,
                Integer.parseInt(
                        data.get(
                                entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getMonth()
                                    - 1)
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()
                    - 1,
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }
    } else if ((isRelativeDate && minDiff <= 44641L)
        || request.getDateType() == 10
        || request.getDateType() == 11) {
      // This is the day-order branch for relative ranges from 1442 to 44641, and for types 10 and
      // 11.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {
          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // For example, Other counts of 3 and 5 on order day 20 give slot 20 the value 8.
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                Integer.parseInt(
                        data.get(
                                entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getOrderDays())
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }

    } else if (isRelativeDate && minDiff <= 527041L) {
      // This is the month-order branch, reached only by relative ranges from 44642 to 527041.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {
          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // For example, Other counts of 12 and 3 in month order 7 give slot 7 the value 15,
            // summed through Long.parseLong.
            data.set(
                entityListGrouped
                    .get(entityListGrouped.keySet().toArray()[i])
                    .get(j)
                    .getMonthOrder(),
                Long.parseLong(
                        data.get(
                                entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getMonthOrder()
                                    .intValue())
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped
                    .get(entityListGrouped.keySet().toArray()[i])
                    .get(j)
                    .getMonthOrder(),
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }
    } else if (request.getDateType() == 8
        || (isRelativeDate && minDiff >= 525600L)) {
      // This is the year-order branch. Relative ranges arriving here exceed 527041, so the 525600L
      // test always holds for them.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {

          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // For example, Other counts of 100 and 1 in year order 0 give slot 0 the value 101.
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                Integer.parseInt(
                        data.get(
                                entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getYearOrder()
                                    .intValue())
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }
    }
    // The title comes from the bundle key User_unanswered_call_count and is used for both the
    // report and the y axis.
    return BarReportResponse.builder()
        .categories(columnLabelArray)
        .reportTitle(bundle.getString("User_unanswered_call_count"))
        .yAxisTitle(bundle.getString("User_unanswered_call_count"))
        .series(series)
        .build();
  }

    /**
     * Builds the unique personnel chart from rows fetched with the keyword
     * UNIQUEPERSONCOUNTBYORGANIZATION, placing getUniquePersonnalCount per bucket. The Other group
     * adds the counts of its rows, so one bucket's Other total is the sum of its rows' counts.
     */
    @Override
    public BarReportResponse getCompanyPersonnalData(CallListReportNuxtRequest callListReportNuxtRequest, User currentUser) {
        //message source for user locale
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // minDiff is the raw difference plus one, so the limits below sit one above their round
        // figures.
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1;

        // The repository receives the keyword exactly as written, together with the request.
        List<BarChartReportEntity> data = companyBarBreakdownReportRepository.getCompanyCosts(callListReportNuxtRequest, "UNIQUEPERSONCOUNTBYORGANIZATION");
        ArrayList<BarChartSeriesEntity> seriesArray = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> entityListGrouped = data.stream().collect(Collectors.groupingBy(w -> w.getType()));


        // The label count fixed here sets the length of each dataArray below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest, messages,entityListGrouped);


        // group by hour & add uniquePersonnalCount for same types.
        if (isRelativeDate && minDiff <= 1441) {
            // This is the hour-order branch for relative ranges with an adjusted difference of at
            // most 1441.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                //Change type name with message source if type equal to OTHER
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    //sum uniquePersonnalCount for other type
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other unique counts of 4 and 3 in hour order 2 give slot 2
                        // the value 7 through Long.parseLong.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named unique counts replace the slot, so the last row for an hour order
                        // decides.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        } else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            // This is the hour branch for types 1 and 2. The == test unboxes the date type, so
            // null throws NullPointerException here.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 1 and 5 at hour 11 give slot 11 the value 6
                        // through Integer.parseInt.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        } else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            // This is the weekday branch for types 3 and 4. Day-of-week 6 goes to slot 5.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 2 and 2 on day-of-week 6 give slot 5 the
                        // value 4.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            // This is the day branch for types 5 and 6. Day 25 goes to slot 24.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 3 and 9 on day 25 give slot 24 the value
                        // 12.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        } else if (callListReportNuxtRequest.getDateType() == 7) {
            // This is the month branch for type 7. Month 7 goes to slot 6.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 6 and 1 in month 7 give slot 6 the value 7.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11) {
            // This is the day-order branch for relative ranges from 1442 to 44641, and for types
            // 10 and 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 2 and 3 on order day 15 give slot 15 the
                        // value 5.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // This is the month-order branch, reached only by relative ranges from 44642 to
            // 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 14 and 6 in month order 9 give slot 9 the
                        // value 20, parsed as a long.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        } else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // This is the year-order branch. Relative ranges arrive here only above 527041, so the
            // 525600 test always passes for them.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts of 20 and 5 in year order 1 give slot 1 the
                        // value 25.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        }

        //Bar Chart title with message source
        String chartTitle = messages.getString("Unique_personnel_count");
        // Unique_personnel_count, read once into chartTitle, serves as both the report title and
        // the y-axis title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(chartTitle)
                .yAxisTitle(chartTitle)
                .series(seriesArray)
                .build();
    }

    //sum the counts of the entities
    private int sumArrayListElementsBarChart(List<BarChartReportEntity> entityList) {
        // Adds each row's getCount into an int. An empty list gives 0, and a null element throws
        // NullPointerException. For example, counts 3, 4 and 10 give 17.
        int sum = 0;
        for (int i = 0; i < entityList.size(); i++) {
            sum += entityList.get(i).getCount();
        }
        return sum;
    }

    /**
     * This is the only constructor, so Spring supplies all three collaborators through it. The
     * fields are set once here and read by every report method afterwards.
     */
    public CompanyBarBreakdownReportService(final BarChartUtility barChartUtility,
                                            final DateTimeUtility dateTimeUtility,
                                            final ICompanyBarBreakdownReportRepository companyBarBreakdownReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.companyBarBreakdownReportRepository = companyBarBreakdownReportRepository;
    }

}
