/*
 * Builds a stacked bar chart of row counts per cause code for a report request, and derives a pie
 * chart from that chart. getCauseCodeTotalData fetches rows from the repository and groups them by
 * formatted cause code. It ranks the groups by total count and takes one time-bucket field per row
 * (hour, day of week, day, month, year or an order index) according to the request's date type and
 * span. The five largest groups become named series, and every later group is folded into one
 * series labelled Other. getPieChart reads at most the first six series of that result, which
 * under this layout means the top five plus Other.
 */
package com.evberex.communicationsuite.services.dashboards.bar.causecode;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CauseCodeReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.IAllCauseCodeReportBarNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.causecode.IAllCauseCodeReportBarNuxtService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Spring service whose three final collaborators are passed in through the constructor that Lombok
 * generates for final fields.
 */
@Service
@RequiredArgsConstructor
public class AllCauseCodeReportBarNuxtService implements IAllCauseCodeReportBarNuxtService {

    /**
     * Supplies the zero-filled data arrays and the category labels; the label count sets the
     * length of every series.
     */
    private final BarChartUtility barChartUtility;
    /**
     * Used only for the span between request start and end, which selects a bucketing branch for
     * relative date types.
     */
    private final DateTimeUtility dateTimeUtility;
    /**
     * Source of the rows; typeOfOrder is passed through to it unchanged.
     */
    private final IAllCauseCodeReportBarNuxtRepository allCauseCodeReportBarRepository;

    /**
     * Returns the labels plus at most six stacked series: the five highest-total groups and one
     * combined Other. Names and titles are localized for the user.
     */
    @Override
    public BarReportResponse getCauseCodeTotalData(CauseCodeReportRequest request, User user, int typeOfOrder) {

        // Only relative date types are tested against the span thresholds below; absolute types
        // are chosen by their numeric code.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Series names, the Other label and both titles come from the messages bundle in the
        // user's locale; a missing key makes getString throw MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // One is added before the comparisons, so each threshold below sits one above a plain
        // multiple: a span result of 1440 becomes 1441 and still takes the first branch.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;


        // Filled in ranked group order, so index 0 to 4 are the top groups until the trimming step
        // at the end of each branch.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // typeOfOrder both shapes the query and decides below whether the "other" group takes part
        // in ranking.
        List<BarChartReportEntity> entities = allCauseCodeReportBarRepository.getBarChart(request, typeOfOrder);
        // groupingBy collects into a HashMap by default, so key order is hash order rather than
        // query order; every group holds at least one row, which the get(0) calls rely on.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCauseCodeWithFormat));
        // Ranked list of groups; position decides whether a group keeps its own series (0 to 4) or
        // is folded into Other.
        ArrayList<List<BarChartReportEntity>> entityListGrouped1 = new ArrayList<>();
        // Walks the key positions from last to first, and the sort below keeps this order for
        // equal totals. With typeOfOrder 0 the group whose code equals "other" is held back here
        // and appended later; otherwise every group is ranked.
        for (int i = entityListGrouped.keySet().size() - 1; i >= 0; i--) {
            if (typeOfOrder == 0 && !entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCauseCodeWithFormat().equals("other")) {
                // stream().toList() gives an unmodifiable list per group, which the code below
                // only reads.
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            } else if (typeOfOrder != 0) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }
        }

        // Ranks groups by the descending total count of all rows in each group. List.sort is
        // stable, so ties keep the order in which groups were added, which follows the map's key
        // order.
        entityListGrouped1.sort((a, b) -> Long.compare(b.stream().mapToLong(e -> e.getCount()).sum(), a.stream().mapToLong(e -> e.getCount()).sum()));
        // Appends the held-back "other" group after ranking, so it never moves ahead of a ranked
        // group. With five or more ranked groups it lands at index 5 or later and joins Other;
        // with fewer it keeps its own series, named by its raw code.
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            if (typeOfOrder == 0 && entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCauseCodeWithFormat().equals("other")) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }
        }

        // The label count fixes each data array's length, so every bucket index used below must be
        // below it or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Only the first matching branch fills series; all seven follow one pattern and differ
        // only in which row field gives the column index. This branch serves relative ranges whose
        // adjusted span is at most 1441 and indexes by hourOrder.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series in every branch gets stack "1", placing all of them in one shared
                // stack.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Groups ranked sixth or lower each get a provisional Other series here; these are
                // summed into one after the loop.
                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // Adds rather than overwrites, so two rows of one group with the same
                        // hourOrder both count. The cell is read back through toString and parsed
                        // because the list holds Object values, and the count is narrowed to int.
                        data.set(entityListGrouped1.get(i).get(j).getHourOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHourOrder()).toString()) + ((int) entityListGrouped1.get(i).get(j).getCount()));
                    }
                } else {
                    // Four aggregate codes map to localized names; any other code is shown as its
                    // formatted value.
                    if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else {
                        entity.setName(entityListGrouped1.get(i).get(0).getCauseCodeWithFormat());
                    }

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // Top-five series overwrite the cell, so when a group has two rows with
                        // the same index only the later row's count remains.
                        data.set(entityListGrouped1.get(i).get(j).getHourOrder(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }

                // The zero-filled array is attached whole, so columns with no rows keep the values
                // fillWithZeros gave them.
                entity.setData(data);
                series.add(entity);
            }
            // Adds each provisional Other series, from index 5 to the one before last, into the
            // last series cell by cell. With eight groups, series 5 and 6 go into series 7; with
            // six groups the loop is skipped because the only Other series is already last.
            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    // The (Integer) casts rely on the cells of these Other series holding Integer
                    // values.
                    int result = ((Integer) series.get(series.size() - 1).getData().get(j)) + ((Integer) series.get(i).getData().get(j));
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }
            // size is captured before removal because the list shrinks. Removing index 5
            // repeatedly drops the folded series and keeps the summed one: eight series give two
            // removals, leaving indices 0 to 4 plus the combined Other.
            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {

            // Date types 1 and 2: the column is the hour field taken as a short and used directly,
            // with no offset.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // Same accumulation as the hourly branch, keyed by getHour().shortValue().
                        data.set(entityListGrouped1.get(i).get(j).getHour().shortValue(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHour().shortValue()).toString()) + ((int) entityListGrouped1.get(i).get(j).getCount()));
                    }
                } else {
                    if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else {
                        entity.setName(entityListGrouped1.get(i).get(0).getCauseCodeWithFormat());
                    }
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getHour().shortValue(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = ((Integer) series.get(series.size() - 1).getData().get(j)) + ((Integer) series.get(i).getData().get(j));
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }
            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {

            // Date types 3 and 4: the day-of-week field is treated as one-based, so value 1 goes
            // to column 0 and value 7 to column 6.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // Subtracting one on both the read and the write keeps the accumulated
                        // cell and its target in the same column.
                        data.set(entityListGrouped1.get(i).get(j).getDayOfWeek().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDayOfWeek().shortValue() - 1).toString()) + ((int) entityListGrouped1.get(i).get(j).getCount()));
                    }
                } else {
                    if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else {
                        entity.setName(entityListGrouped1.get(i).get(0).getCauseCodeWithFormat());
                    }
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = ((Integer) series.get(series.size() - 1).getData().get(j)) + ((Integer) series.get(i).getData().get(j));
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }
            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {

            // Date types 5 and 6: the day field is also one-based, so day 31 writes column 30 and
            // needs at least 31 labels.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getDay().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDay().shortValue() - 1).toString()) + ((int) entityListGrouped1.get(i).get(j).getCount()));
                    }
                } else {
                    if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else {
                        entity.setName(entityListGrouped1.get(i).get(0).getCauseCodeWithFormat());
                    }
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getDay().shortValue() - 1, entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = ((Integer) series.get(series.size() - 1).getData().get(j)) + ((Integer) series.get(i).getData().get(j));
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }
            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if (request.getDateType() == 7) {

            // Date type 7: month values are one-based, so month 12 writes column 11.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getMonth().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonth().shortValue() - 1).toString()) + ((int) entityListGrouped1.get(i).get(j).getCount()));
                    }
                } else {
                    if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else {
                        entity.setName(entityListGrouped1.get(i).get(0).getCauseCodeWithFormat());
                    }
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getMonth().shortValue() - 1, entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = ((Integer) series.get(series.size() - 1).getData().get(j)) + ((Integer) series.get(i).getData().get(j));
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }
            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 366 * 24 * 60L)) {

            // Reached for date type 8, or for a relative range whose adjusted span is at least 366
            // * 24 * 60 = 527040; columns follow yearOrder with no offset.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getYearOrder()).toString()) + ((int) entityListGrouped1.get(i).get(j).getCount()));
                    }
                } else {
                    if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else {
                        entity.setName(entityListGrouped1.get(i).get(0).getCauseCodeWithFormat());
                    }
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // yearOrder is used directly as a zero-based column, like hourOrder in the
                        // first branch.
                        data.set(entityListGrouped1.get(i).get(j).getYearOrder(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = ((Integer) series.get(series.size() - 1).getData().get(j)) + ((Integer) series.get(i).getData().get(j));
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }
            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if ((isRelativeDate && minDiff <= 31 * 24 * 60L + 1) || request.getDateType() == 10 || request.getDateType() == 11) {

            // Reached for relative spans up to 31 * 24 * 60 + 1 = 44641, or for date types 10 and
            // 11; columns follow orderDays. The date-type tests above run first, so this range is
            // tested only when none of them matched.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getOrderDays()).toString()) + ((int) entityListGrouped1.get(i).get(j).getCount()));
                    }
                } else {
                    if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else {
                        entity.setName(entityListGrouped1.get(i).get(0).getCauseCodeWithFormat());
                    }
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // orderDays is used directly as a zero-based column.
                        data.set(entityListGrouped1.get(i).get(j).getOrderDays(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);

                series.add(entity);
            }
            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = ((Integer) series.get(series.size() - 1).getData().get(j)) + ((Integer) series.get(i).getData().get(j));
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }
            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if (isRelativeDate && minDiff <= 365 * 24 * 60L + 1) {

            // Relative spans up to 365 * 24 * 60 + 1 = 525601 that passed every earlier test;
            // columns follow monthOrder.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getMonthOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonthOrder()).toString()) + ((int) entityListGrouped1.get(i).get(j).getCount()));
                    }
                } else {
                    if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (entityListGrouped1.get(i).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        entity.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else {
                        entity.setName(entityListGrouped1.get(i).get(0).getCauseCodeWithFormat());
                    }
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // monthOrder is zero-based here, unlike the one-based month field of date
                        // type 7.
                        data.set(entityListGrouped1.get(i).get(j).getMonthOrder(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = ((Integer) series.get(series.size() - 1).getData().get(j)) + ((Integer) series.get(i).getData().get(j));
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }
            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }

        }
        // The report title and the y-axis title both use the "CauseCode" key. Categories are the
        // labels built before branching and are returned even when no branch added a series.
        return BarReportResponse.builder().categories(columnLabelArray).series(series).reportTitle(bundle.getString("CauseCode")).yAxisTitle(bundle.getString("CauseCode")).build();
    }

    /**
     * Turns up to the first six series of a bar report into [name, total] pairs stored under the
     * key "data_chart"; each total comes from ReportUtility.sumArrayListElements.
     */
    @Override
    public Map<String, Object> getPieChart(BarReportResponse barChart, ResourceBundle bundle) {
        ArrayList<Object> causecodePie = new ArrayList<>();
        // The bound i <= size - 1 stops early for fewer than six series: three series give pairs
        // for 0, 1 and 2, and an empty series list gives an empty data list.
        for (int i = 0; i < 6 && i <= barChart.getSeries().size() - 1; i++) {
            // The pair's first element is this StringBuilder object itself, not a String.
            StringBuilder name = new StringBuilder("");
            name.append(barChart.getSeries().get(i).getName());
            int sum = ReportUtility.sumArrayListElements(barChart.getSeries().get(i).getData());
            // Each pair is a mutable two-element ArrayList holding the name and the int total.
            causecodePie.add(new ArrayList<>(Arrays.asList(name, sum)));
        }
        // A new HashMap is built on each call and holds only the "data_chart" entry.
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", causecodePie);
        return pieChart;
    }


}
