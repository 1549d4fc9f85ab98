/*
 * Builds localized stacked bar-chart data of per-user figures as BarReportResponse objects. Each
 * public method fetches rows from the repository under its own metric key, groups them by user id,
 * asks BarChartUtility for the category labels, and turns every group into one series whose values
 * sit at indexes read from the rows. A fixed chain of tests picks which row field gives that
 * index: hour order, month, order days, month order, year order, day of month, day of week or
 * hour. The chain looks at the request's date type and, for relative date types, at the
 * DateTimeUtility.minDfiff span plus one. The group whose first row has user id -1 is named from
 * the bundle's "Other" key and its rows are added up per index; other groups take the user name,
 * and each row overwrites its cell.
 */
package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IPersonBarReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarReportNuxtService;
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
 * Spring service behind IPersonBarReportNuxtService. Its fields are set once in the constructor
 * and no method here reassigns them, and all per-call data lives in locals, so nothing carries
 * over from one call to the next and the methods can be called in any order.
 */
@Service
public class PersonBarReportNuxtService implements IPersonBarReportNuxtService {

    /**
     * Used for two things: prepareLabelList gives the category labels, and fillWithZeros gives
     * each series its starting value list. The list is requested with the label count so that
     * every series lines up with the categories index for index.
     */
    private BarChartUtility barChartUtility;

    /**
     * Each method uses this instance only for minDfiff on the request's start and end. Duration
     * conversion goes through the static DateTimeUtility.setDurationOfReports instead, not through
     * this field.
     */
    private DateTimeUtility dateTimeUtility;

    /**
     * Supplies every row through getPersonCosts. The nine chart methods differ in the metric key
     * string they pass and in which row getter they read back.
     */
    private IPersonBarReportNuxtRepository personBarReportRepository;

    /**
     * Chart of getCount() values per user, from rows fetched with "COUNT" and titled by the
     * "Bar_call_legcount" bundle entry for both report and y-axis. Setup is shared; the branch
     * chain then picks one index field and runs the same per-group loop: a new series with stack
     * "1", a zero list as long as the labels, a name from "Other" or from the first row, then one
     * write per row. An empty repository result still returns the labels, with an empty series
     * list.
     */
    @Override
    public BarReportResponse getPersonCountData(final CallListReportNuxtRequest request,
                                                final User user) {
        // The bundle names the "Other" series and the title, and is passed on to prepareLabelList
        // for the labels. ResourceBundle.getBundle throws MissingResourceException when no
        // "messages" bundle is found, and getString throws the same for an absent key, so a
        // missing entry fails the whole call instead of giving a blank label.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Only date types in RELATIVE_DATE_TYPES let the span thresholds decide the bucket. For
        // any other type the span is ignored and the date type number alone chooses the branch.
        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The added one shifts every threshold test: if minDfiff returns 1440 the value is 1441
        // and the hour-order branch still applies, while 1441 gives 1442 and moves on. Being a
        // Long, the value is unboxed in each comparison below.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // Rows in the -1 group need a non-null getCount(), because intValue() is called on it.
        // Named-user rows store whatever getCount() returns, null included, since their value is
        // written without conversion.
        final List<BarChartReportEntity> entities = this.personBarReportRepository.getPersonCosts(request, "COUNT");
        // Series are appended in the map's key order, one per user id group, and the chart
        // receives them in that order.
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Collectors.groupingBy throws NullPointerException for a row whose getUserId() is null,
        // never makes an empty group, and keeps each group's rows in repository order. The map
        // type and its key order are not specified by groupingBy, so the series order need not
        // match the query order.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getUserId()));
        // The labels are built before any series. Their count fixes the length of every value list
        // and so the highest index a row may use. prepareLabelList also receives the grouped rows,
        // so the labels may depend on them.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // This test runs before any date type number is looked at, so a relative date type with a
        // short span always buckets by getHourOrder(), whatever its number. Any minDfiff of 1440
        // or less qualifies.
        if (isRelativeDate && minDiff <= 1441L) {
            // keySet().toArray() is rebuilt at every use inside the loop. The map is not changed
            // while looping, so index i names the same group each time and every group is visited
            // exactly once.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Each series gets its own fresh list, so writes for one user never show up in
                // another user's series.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // get(0) always exists because groupingBy creates no empty group. getUserId()
                // cannot be null here, since a null id would already have failed the grouping.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    // All rows of the -1 group go into a single series named by the bundle's
                    // "Other" entry instead of a user name.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For "Other", the cell is read back, parsed from its toString form with
                        // Long.parseLong, and increased by the row's count, so every cell must
                        // print as a whole number, including what fillWithZeros put there. Rows at
                        // hour order 3 with counts 2 and 5 take the cell from 0 to 2 to 7. The sum
                        // is a long, so the cell ends up holding a Long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getHourOrder().intValue()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount()
                                .intValue());
                    }
                } else {
                    // The series name comes from the group's first row only; the names on the
                    // other rows of the group are not read.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named user's cell is replaced, not added to, so when two rows share an
                        // hour order the later one wins: counts 4 then 6 at one index leave 6. An
                        // index outside the list makes ArrayList.set throw
                        // IndexOutOfBoundsException.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                // The value list is attached only after every row of the group has been written.
                entity.setData(data);
                // Every group yields exactly one series, even when all its rows landed on cells
                // they left unchanged.
                series.add(entity);
            }
        } else if (request.getDateType().intValue() != 1 && request.getDateType().intValue() != 2) {
            // This is reached only when the hour-order test failed and the date type is neither 1
            // nor 2, since those two go to the hour branch at the end. From here on getDateType()
            // must be non-null, because intValue() is called on it. Date types 3 and 4 drop to the
            // day-of-week branch, whatever their span.
            if (request.getDateType().intValue() != 3 && request.getDateType().intValue() != 4) {
                // Date types 5 and 6 drop to the day-of-month branch, whatever their span. Any
                // other type goes on to the month, order-day, month-order and year-order tests, in
                // that order.
                if (request.getDateType().intValue() != 5 && request.getDateType().intValue() != 6) {
                    // Date type 7 is tested before any span threshold, so it always buckets by
                    // getMonth(), relative or not. Month m goes to index m - 1, so 1 lands at the
                    // first cell and 12 at the twelfth.
                    if (request.getDateType().intValue() == 7) {
                        // Same per-group loop as the hour-order case; only the index field
                        // differs.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // The month index is shortValue() minus one, so a month of 0
                                    // would give -1 and make ArrayList.set throw. "Other" sums
                                    // here go through Integer.parseInt, so the cell holds an
                                    // Integer, and an int total past Integer.MAX_VALUE would wrap
                                    // negative.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // A named user's month cell takes getCount() as is, so two
                                    // rows for the same month keep only the later count.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10
                            || request.getDateType().intValue() == 11) {
                        // This branch takes date types 10 and 11 in every case, because && binds
                        // tighter than ||. It also takes relative date types whose span plus one
                        // lies above 1441 and at most 44641; for example, a minDfiff of 30000
                        // gives 30001 and lands here. getOrderDays() is the index with no shift,
                        // so an order-days value of 0 fills the first cell.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // "Other" rows with equal orderDays are summed through
                                    // Integer.parseInt: orderDays 5 with counts 1, 1 and 3 ends at
                                    // 5.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getOrderDays().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // A named user's cell is overwritten by orderDays, so a
                                    // duplicate orderDays row replaces the earlier count.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 527041L) {
                        // Only relative date types can reach this month-order branch, with a span
                        // plus one from 44642 to 527041, because every smaller span and every
                        // listed date type was decided above. getMonthOrder() is used directly as
                        // the index.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Here "Other" sums go through Long.parseLong, so these cells
                                    // end up as Long, while the order-day and year-order branches
                                    // store Integer sums.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonthOrder().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Each row replaces the named user's cell at its month order,
                                    // so only the last row per month order survives.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (request.getDateType().intValue() == 8 || isRelativeDate && minDiff >= 527040L) {
                        // Date type 8 arrives here unless it is relative with a span plus one of
                        // at most 527041, which an earlier test takes. Relative spans above 527041
                        // always arrive here, since the month-order test took all smaller ones.
                        // When nothing in the chain matches, as for a non-relative date type
                        // outside 1 to 8, 10 and 11, no series is added and the response carries
                        // labels only.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // getYearOrder() is the index with no shift, and "Other"
                                    // totals here are int sums parsed with Integer.parseInt.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getYearOrder().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // A named user's year-order cell is overwritten by each row
                                    // that names it.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                } else {
                    // Date types 5 and 6 bucket by getDay() once the hour-order test has failed.
                    // Day d goes to index d - 1, so day 1 fills the first cell and day 31 the
                    // thirty-first.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                                == -1) {
                            entity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // A day of 0 gives index -1 and makes ArrayList.set throw. Sums
                                // for "Other" are int, via Integer.parseInt.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getCount().intValue());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                    .getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // A named user keeps only the last count written for each day.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Date types 3 and 4 bucket by getDayOfWeek() minus one: a day-of-week of 1 fills
                // the first cell and 7 fills the seventh.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                            == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // "Other" rows for the same weekday add up, for example 2 and 3 on
                            // day-of-week 2 give 5 in the second cell.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                    .get(j).getDayOfWeek().shortValue() - 1).toString())
                                    + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount()
                                    .intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Each row overwrites the named user's weekday cell.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Only date types 1 and 2 reach this hour branch, and only after the hour-order test
            // has failed. getHour() is the index with no shift, so hour 0 fills the first cell and
            // hour 23 the twenty-fourth.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // "Other" hour sums go through Integer.parseInt, unlike the hour-order
                        // branch, which parses as long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getHour().shortValue()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount()
                                .intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A later row for the same hour replaces a named user's earlier count.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The same label list goes out as the categories, so each value list lines up with its
        // label by index.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_legcount"))
                .yAxisTitle(bundle.getString("Bar_call_legcount"))
                .series(series).build();
    }

    /**
     * Chart of durations per user: same setup and branch chain as getPersonCountData, over rows
     * fetched with "duration" and titled by "Bar_call_duration". Every written cell becomes a
     * Double made from DateTimeUtility.setDurationOfReports, which is given a duration, a unit
     * code derived from durationType, and the request's digitsAfterFloatPoint. Named users have
     * each row's own duration converted. The -1 group keeps running raw totals in rawDurations and
     * converts the total again after each addition. Cells that no row writes keep what
     * fillWithZeros put there.
     */
    @Override
    public BarReportResponse getPersonDurationData(CallListReportNuxtRequest request,
                                                   User user) {

        // Loaded on each call from the user's locale. It names the "Other" series and the title,
        // and prepareLabelList uses it for the labels.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Decides whether the span thresholds below may choose the bucket. For a non-relative date
        // type only its number counts.
        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // A minDfiff of 44640 gives 44641, the top of the order-days range, while 44641 gives
        // 44642 and moves to month order for a relative type.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Rows in the -1 group need a non-null getDuration(), because longValue() is called on it.
        final List<BarChartReportEntity> entities = this.personBarReportRepository.getPersonCosts(request, "duration");
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped the same way as in the other charts: a null user id throws, groups are never
        // empty, and the key order is unspecified.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getUserId()));
        // The label count also sizes rawDurations, so the raw totals line up index for index with
        // the value lists.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Holds the unconverted running totals per category, starting at zero; only the "Other"
        // branches write it. Since the += sits inside the argument list, an index past its length
        // throws ArrayIndexOutOfBoundsException before data.set runs. Raw totals are kept because
        // the cells hold converted values, which the next addition could not use.
        long[] rawDurations = new long[columnLabelArray.size()];

        // A relative date type whose span plus one is at most 1441 buckets by hour order before
        // any date type number is checked.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Only a group whose first row has user id -1 goes through rawDurations. Every
                // other group converts row by row.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    // Each pass replaces the cell with the conversion of the larger total, so
                    // after the last row the cell holds the whole group's raw sum converted once.
                    // Rows at hour order 2 with durations 30 and 45 leave rawDurations[2] at 75
                    // and the cell at the conversion of 75, not at the sum of two conversions.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For "Other", the row's raw duration is added to the raw total of its
                        // cell in rawDurations, and that total is converted. The unit code is 1 when durationType is
                        // null, 2 when it is 3, and the durationType itself otherwise; for
                        // example, 3 passes 2, and both 2 and 5 pass unchanged.
                        // getDuration().longValue() throws NullPointerException for a row with no
                        // duration.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(j).getHourOrder().intValue()]
                                += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()
                                .longValue()),
                                Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                : request.getDurationType().intValue() == 3 ? 2 : request.getDurationType().intValue()),
                                request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    // The series name is taken from the first row of the group.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Each named-user row's duration goes to setDurationOfReports as is, with
                        // no summing, and a later row at the same hour order replaces the earlier
                        // cell. The unit code expression depends only on the request, so every
                        // cell of the response uses the same unit.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(j).getDuration(),
                                Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                : request.getDurationType().intValue() == 3 ? 2 : request.getDurationType().intValue()),
                                request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() != 1 && request.getDateType().intValue() != 2) {
            // Date types 3 and 4 go to day-of-week buckets here, whatever their span;
            // getDateType() must be non-null from here on.
            if (request.getDateType().intValue() != 3 && request.getDateType().intValue() != 4) {
                // Date types 5 and 6 go to day-of-month buckets here. Every other type goes on to
                // the month, order-day, month-order and year-order tests.
                if (request.getDateType().intValue() != 5 && request.getDateType().intValue() != 6) {
                    // Date type 7 always buckets by getMonth(), relative or not, since this test
                    // comes before any span threshold.
                    if (request.getDateType().intValue() == 7) {
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                // Month 3 lands in rawDurations[2] and in the third cell. A month
                                // of 0 would index -1 and throw ArrayIndexOutOfBoundsException on
                                // the array before the list is touched.
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Same add and convert step as the hour-order
                                    // "Other" case, indexed by month minus one.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonth().shortValue() - 1]
                                            += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getDuration().longValue()),
                                            Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                            : request.getDurationType().intValue() == 3 ? 2
                                            : request.getDurationType().intValue()), request.getDigitsAfterFloatPoint())));
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // A named user's month cell holds the conversion of the last
                                    // row for that month only.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getDuration(),
                                            Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                            : request.getDurationType().intValue() == 3 ? 2
                                            : request.getDurationType().intValue()), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10
                            || request.getDateType().intValue() == 11) {
                        // Date types 10 and 11 always land here. Relative spans plus one above
                        // 1441 and up to 44641 land here too.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                // getOrderDays() indexes both the array and the list without a
                                // shift. In this branch the "Other" rows have no null check on
                                // getDuration(), while the named-user rows do.
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // The "Other" raw duration total by orderDays is
                                    // increased by the raw duration and converted again.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getOrderDays().intValue()]
                                            += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getDuration().longValue()),
                                            Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                            : request.getDurationType().intValue() == 3 ? 2
                                            : request.getDurationType().intValue()), request.getDigitsAfterFloatPoint())));
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Named-user rows with a null duration are skipped here,
                                    // leaving the cell as fillWithZeros set it. The other
                                    // named-user branches of this method pass every row to
                                    // setDurationOfReports.
                                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()
                                            != null) {
                                        // Each non-null row replaces the cell at its orderDays
                                        // with its own converted duration.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getOrderDays(),
                                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getDuration(),
                                                Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType().intValue() == 3 ? 2
                                                : request.getDurationType().intValue()),
                                                request.getDigitsAfterFloatPoint())));
                                    }
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 527041L) {
                        // Only relative date types with a span plus one from 44642 to 527041 reach
                        // month-order buckets.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                // "Other" rows at month order 0 with durations 100 and 20 take
                                // rawDurations[0] to 120, and the cell ends at the conversion of
                                // 120.
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // "Other" by month order uses the same add and
                                    // convert step.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonthOrder().intValue()]
                                            += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getDuration().longValue()),
                                            Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                            : request.getDurationType().intValue() == 3 ? 2
                                            : request.getDurationType().intValue()), request.getDigitsAfterFloatPoint())));
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Named users get one conversion per row, and the last row for
                                    // a month order wins.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getDuration(),
                                            Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                            : request.getDurationType().intValue() == 3 ? 2
                                            : request.getDurationType().intValue()), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (request.getDateType().intValue() == 8 || isRelativeDate && minDiff >= 527040L) {
                        // Date type 8 lands here unless it is relative with a short enough span
                        // for an earlier branch. Relative spans plus one above 527041 always land
                        // here.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                // getYearOrder() indexes rawDurations unshifted, so year order 0
                                // adds into the first slot.
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // "Other" by year order uses the same add and
                                    // convert step.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getYearOrder().intValue()]
                                            += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getDuration().longValue()),
                                            Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                            : request.getDurationType().intValue() == 3 ? 2
                                            : request.getDurationType().intValue()), request.getDigitsAfterFloatPoint())));
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Each named-user row overwrites its year-order cell with its
                                    // own converted duration.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getDuration(),
                                            Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                            : request.getDurationType().intValue() == 3 ? 2
                                            : request.getDurationType().intValue()), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                } else {
                    // Date types 5 and 6 bucket by getDay() minus one once the hour-order test has
                    // failed.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                                == -1) {
                            entity.setName(bundle.getString("Other"));
                            // Day 31 adds into rawDurations[30]. A day of 0 throws on the array
                            // before anything is stored.
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // "Other" by day of month uses the same add and convert
                                // step at index day minus one.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getDay().shortValue() - 1]
                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getDuration().longValue()),
                                        Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                        : request.getDurationType().intValue() == 3 ? 2
                                        : request.getDurationType().intValue()), request.getDigitsAfterFloatPoint())));
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                    .getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Named users keep the conversion of the last row for each day.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getDuration(),
                                        Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                        : request.getDurationType().intValue() == 3 ? 2
                                        : request.getDurationType().intValue()), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Date types 3 and 4 bucket by getDayOfWeek() minus one, so day-of-week 1 fills
                // the first cell.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                            == -1) {
                        entity.setName(bundle.getString("Other"));
                        // Rows for the same weekday add up in rawDurations before each conversion,
                        // so the cell always shows the converted running total.
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // "Other" by weekday uses the same add and convert step at
                            // index dayOfWeek minus one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(j).getDayOfWeek().shortValue() - 1]
                                    += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDuration().longValue()),
                                    Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                    : request.getDurationType().intValue() == 3 ? 2
                                    : request.getDurationType().intValue()), request.getDigitsAfterFloatPoint())));
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // A named user's weekday cell shows only the last row's converted
                            // duration.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(j).getDuration(),
                                    Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                    : request.getDurationType().intValue() == 3 ? 2
                                    : request.getDurationType().intValue()), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Date types 1 and 2 bucket by getHour() here, once the hour-order test has failed.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    // getHour() is used unshifted for both the array and the list, so hour 0 adds
                    // into the first slot and hour 23 into the twenty-fourth.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // "Other" by hour uses the same add and convert step.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(j).getHour().shortValue()]
                                += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()
                                .longValue()),
                                Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                : request.getDurationType().intValue() == 3 ? 2 : request.getDurationType().intValue()),
                                request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named-user hour cells hold one converted duration each, from the last
                        // row for that hour.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(j).getDuration(),
                                Integer.valueOf(Objects.isNull(request.getDurationType()) ? 1
                                : request.getDurationType().intValue() == 3 ? 2 : request.getDurationType().intValue()),
                                request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The categories are the same labels the value lists were sized from, and both titles come
        // from "Bar_call_duration".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_duration"))
                .yAxisTitle(bundle.getString("Bar_call_duration"))
                .series(series).build();
    }

    /**
     * Chart of costs per user: same setup and branch chain as getPersonCountData, over rows
     * fetched with "cost" and titled by "Bar_call_cost". Written cells are Doubles parsed back
     * from Formatter.formatFloatingPoint with the request's digitsAfterFloatPoint. Named users
     * have each row's cost formatted on its own. The -1 group reads the cell back as a double,
     * adds the row's cost and formats the sum. Most branches skip rows whose getCost() is null,
     * but the named-user paths of the hour-order and month-order branches pass every row through.
     */
    @Override
    public BarReportResponse getPersonCostData(CallListReportNuxtRequest request,
                                               User user) {
        // The bundle gives the "Other" name and the "Bar_call_cost" title; a missing key throws
        // MissingResourceException.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Only relative date types let the span choose among hour order, order days, month order
        // and year order.
        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // For example, a minDfiff of 527040 gives 527041, the last value that still buckets a
        // relative type by month order.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Each row's getCost() is read through Double.valueOf in the "Other" sums and passed to
        // formatFloatingPoint for named users.
        final List<BarChartReportEntity> entities = this.personBarReportRepository.getPersonCosts(request, "cost");
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // A null user id fails here with NullPointerException; each group keeps its rows in
        // repository order.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getUserId()));
        // Every series list and index is bounded by the size of this label list.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // A short relative span takes hour-order buckets before any date type number is checked.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // A group whose first row has user id -1 sums costs per index; every other group
                // writes each cost alone.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null costs are skipped and leave the cell unchanged, so a group whose
                        // costs are all null keeps its starting values.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The cell's toString form must parse as a double. With 2 digits,
                            // costs 1.5 and 2.25 at one hour order take the cell from 0 to the
                            // formatted 1.5 and then to the formatted 3.75. Because the formatted
                            // sum is stored, each later row adds to the formatted total, not the
                            // exact one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(j).getHourOrder().intValue()).toString()).doubleValue()
                                    + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getCost()).doubleValue()), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // This named-user path has no null check, so every row's getCost() goes to
                        // formatFloatingPoint, and a later row at the same hour order replaces the
                        // earlier value.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() != 1 && request.getDateType().intValue() != 2) {
            // Date types 3 and 4 fall to day-of-week buckets here, whatever their span;
            // getDateType() must be non-null by now.
            if (request.getDateType().intValue() != 3 && request.getDateType().intValue() != 4) {
                // Date types 5 and 6 fall to day-of-month buckets. Every other type continues to
                // the month test.
                if (request.getDateType().intValue() != 5 && request.getDateType().intValue() != 6) {
                    // Date type 7 buckets by getMonth() minus one whether or not it is relative.
                    if (request.getDateType().intValue() == 7) {
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                                        // Month 12 adds into the twelfth cell; a month of 0 would
                                        // give -1 and make ArrayList.set throw.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getMonth().shortValue() - 1,
                                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getMonth().shortValue() - 1).toString()).doubleValue()
                                                + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getCost()).doubleValue()), request.getDigitsAfterFloatPoint())));
                                    }
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Named-user rows with a null cost are skipped in this branch,
                                    // leaving their month cell unchanged.
                                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost()
                                            != null) {
                                        // Each non-null cost replaces the cell for its month, so
                                        // only the last row per month remains.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getMonth().shortValue() - 1,
                                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                                    }
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10
                            || request.getDateType().intValue() == 11) {
                        // Date types 10 and 11 always land here, together with relative spans plus
                        // one above 1441 and up to 44641.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Null costs in the -1 group are skipped before the
                                    // read-add-format step.
                                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                                        // getOrderDays() is the index with no shift, and each
                                        // addition is formatted before it is stored.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getOrderDays(),
                                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getOrderDays().intValue()).toString()).doubleValue()
                                                + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getCost()).doubleValue()), request.getDigitsAfterFloatPoint())));
                                    }
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Null costs for named users are skipped here too.
                                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost()
                                            != null) {
                                        // The last non-null cost for an orderDays value is the one
                                        // left in the cell.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getOrderDays(),
                                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                                    }
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 527041L) {
                        // Only relative date types with a span plus one from 44642 to 527041 reach
                        // month order.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Rows without a cost are left out of the "Other" running
                                    // total.
                                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                                        // Two "Other" rows at one month order, costing 0.4 and
                                        // 0.35, sum to 0.75 before formatting.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getMonthOrder(),
                                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getMonthOrder().intValue()).toString()).doubleValue()
                                                + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getCost()).doubleValue()), request.getDigitsAfterFloatPoint())));
                                    }
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // As in the hour-order branch, named-user rows here are not
                                    // checked for null cost, and each row overwrites its
                                    // month-order cell.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (request.getDateType().intValue() == 8 || isRelativeDate && minDiff >= 527040L) {
                        // Date type 8 lands here unless an earlier test took it. Relative spans
                        // plus one above 527041 always land here.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Null costs are skipped, so they neither add nor reset the
                                    // year-order total.
                                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                                        // getYearOrder() indexes the cell unshifted; the formatted
                                        // total replaces the previous one.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getYearOrder(),
                                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getYearOrder().intValue()).toString()).doubleValue()
                                                + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getCost()).doubleValue()), request.getDigitsAfterFloatPoint())));
                                    }
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Named-user rows with a null cost are skipped before
                                    // formatting.
                                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost()
                                            != null) {
                                        // Each named-user year-order cell keeps its last formatted
                                        // cost.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getYearOrder(),
                                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                                    }
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                } else {
                    // Date types 5 and 6 bucket by getDay() minus one once the hour-order test has
                    // failed.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                                == -1) {
                            entity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Skipping null costs keeps Double.valueOf from being given a null
                                // cost.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                                    // Day 1 adds into the first cell; the stored value is the
                                    // formatted running sum for that day.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                            .shortValue() - 1,
                                            Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getDay().shortValue() - 1).toString()).doubleValue()
                                            + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getCost()).doubleValue()), request.getDigitsAfterFloatPoint())));
                                }
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                    .getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Null costs for named users leave their day cell untouched.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost()
                                        != null) {
                                    // The last non-null cost per day replaces earlier ones.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getDay().shortValue() - 1,
                                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Date types 3 and 4 bucket by getDayOfWeek() minus one.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                            == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Null costs are skipped before the running sum is updated.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                                // Weekday 7 adds into the seventh cell; the cell is parsed back as
                                // a double each time.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getDayOfWeek().shortValue() - 1,
                                        Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()).doubleValue()
                                        + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getCost()).doubleValue()), request.getDigitsAfterFloatPoint())));
                            }
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Named-user rows with no cost are left out here.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                                // Each non-null cost overwrites its weekday cell with its own
                                // formatted value.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getDayOfWeek().shortValue() - 1,
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Only date types 1 and 2 reach this hour branch, once the hour-order test has failed.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null costs do not touch the running sum.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // getHour() is the index with no shift, so hour 0 is the first cell.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                    .shortValue(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(j).getHour().shortValue()).toString()).doubleValue()
                                    + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getCost()).doubleValue()), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named users skip null costs in this branch.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The last non-null cost for an hour stays in that cell.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                    .shortValue(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Categories are the label list the value lists were sized from; both titles use
        // "Bar_call_cost".
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_cost"))
                .yAxisTitle(bundle.getString("Bar_call_cost"))
                .series(series)
                .build();
    }

    /**
     * Chart of getAnsweredCount() values per user, from rows fetched with "answeredcount" and
     * titled by "Answered_call_count". Setup, loop shape and branch chain match
     * getPersonCountData. The year-order test uses 525600 instead of 527040, but because it
     * follows the month-order test, the chain picks the same branch for every input. Named users
     * copy each value into its cell; the -1 group adds it to what the cell holds.
     */
    @Override
    public BarReportResponse getPersonAnsweredCountData(CallListReportNuxtRequest request,
                                                        User user) {
        // A missing "messages" bundle or a missing key throws MissingResourceException and fails
        // the call.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // With minDfiff 1440 the value is 1441 and hour order applies to a relative type; 1441
        // gives 1442 and does not.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Rows in the -1 group need a non-null getAnsweredCount(), as intValue() is called on it.
        final List<BarChartReportEntity> entities = this.personBarReportRepository.getPersonCosts(request, "answeredcount");
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // A null user id throws here. The key order of the result is unspecified, and so is the
        // series order.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getUserId()));
        // The label count fixes each series' length and the largest index a row may write.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Relative date types with a short span bucket by hour order, whatever their number.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // get(0) exists because no group is empty; the user id is never null once grouping
                // succeeded.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Answered counts 3 and 4 at one hour order make the "Other" cell 7. The
                        // sum is a long, so the cell holds a Long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getHourOrder().intValue()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The named user's cell is replaced, so the last row per hour order wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() != 1 && request.getDateType().intValue() != 2) {
            // From here getDateType() must be non-null. Types 3 and 4 take day-of-week buckets
            // whatever their span.
            if (request.getDateType().intValue() != 3 && request.getDateType().intValue() != 4) {
                // Types 5 and 6 take day-of-month buckets; others go on to the month test.
                if (request.getDateType().intValue() != 5 && request.getDateType().intValue() != 6) {
                    // Date type 7 always buckets by month, relative or not.
                    if (request.getDateType().intValue() == 7) {
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Month m adds into index m - 1, using an int sum parsed with
                                    // Integer.parseInt.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Named users keep the last answered count per month.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getAnsweredCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10
                            || request.getDateType().intValue() == 11) {
                        // Date types 10 and 11 always land here, as do relative spans plus one
                        // from 1442 to 44641.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // getOrderDays() is the index unshifted; "Other" counts for
                                    // the same value add up.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getOrderDays().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // A later row at the same orderDays replaces the named user's
                                    // earlier count.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getAnsweredCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 527041L) {
                        // Only relative date types with a span plus one from 44642 to 527041
                        // arrive here.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // These "Other" sums are parsed as long and stored as Long.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonthOrder().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Each row overwrites the named user's month-order cell.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getAnsweredCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (request.getDateType().intValue() == 8 || isRelativeDate && minDiff >= 525600L) {
                        // The 525600 bound never decides anything for relative types: the
                        // month-order test already took every span plus one up to 527041, so only
                        // larger values arrive, and they all clear it. Date type 8 lands here
                        // unless a relative span took it earlier.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Year-order "Other" totals are int sums via Integer.parseInt.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getYearOrder().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // The last row per year order is what a named user's cell
                                    // shows.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getAnsweredCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                } else {
                    // Date types 5 and 6 bucket by day minus one; a day of 0 gives index -1 and
                    // throws.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                                == -1) {
                            entity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // "Other" answered counts for the same day add up in one cell.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount().intValue());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                    .getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Named users keep only the last count per day.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Date types 3 and 4 bucket by day-of-week minus one.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                            == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // For "Other", weekday 1 counts add into the first cell.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                    .get(j).getDayOfWeek().shortValue() - 1).toString())
                                    + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getAnsweredCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Each row overwrites its weekday cell for a named user.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getAnsweredCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Only date types 1 and 2 reach this hour branch, once the hour-order test has failed.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Hour sums are int; hour 23 adds into the twenty-fourth cell.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getHour().shortValue()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The last row for an hour is what a named user's cell keeps.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Labels go out unchanged as the categories; both titles use "Answered_call_count".
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Answered_call_count"))
                .yAxisTitle(bundle.getString("Answered_call_count"))
                .series(series)
                .build();
    }

    /**
     * Chart of getUnansweredCount() values per user, from rows fetched with "unansweredcount" and
     * titled by "Missed_call_count". Setup and branch chain match getAnsweredCountData, including
     * the 525600 year bound, which changes no branch choice because the month-order test runs
     * first. Rows in the -1 group are summed per index; other groups overwrite.
     */
    @Override
    public BarReportResponse getPersonUnansweredCountData(CallListReportNuxtRequest request,
                                                          User user) {
        // The bundle supplies "Other", the title and, through prepareLabelList, the labels.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // For example, minDfiff 44640 gives 44641, the last value that buckets a relative type by
        // order days.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Rows in the -1 group need a non-null getUnansweredCount(), since intValue() is called on
        // it.
        final List<BarChartReportEntity> entities = this.personBarReportRepository.getPersonCosts(request, "unansweredcount");
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // A row with a null user id makes the grouping throw NullPointerException.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getUserId()));
        // Every series list is sized from this label count.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Hour order applies to relative date types with a span plus one up to 1441.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The first row's user id decides between the "Other" series and a named one.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Unanswered counts 1 and 1 at one hour order give 2 in the "Other" cell,
                        // stored as a Long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getHourOrder().intValue()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named user's cell takes the raw getUnansweredCount(), replacing any
                        // earlier row at that index.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() != 1 && request.getDateType().intValue() != 2) {
            // Types 3 and 4 drop to day-of-week buckets; getDateType() must be non-null here.
            if (request.getDateType().intValue() != 3 && request.getDateType().intValue() != 4) {
                // Types 5 and 6 drop to day-of-month buckets.
                if (request.getDateType().intValue() != 5 && request.getDateType().intValue() != 6) {
                    // Date type 7 buckets by month minus one before any span is checked.
                    if (request.getDateType().intValue() == 7) {
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Month sums are int; a month of 0 would give index -1 and
                                    // throw.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getUnansweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Two rows for one month leave only the later count for a
                                    // named user.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getUnansweredCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10
                            || request.getDateType().intValue() == 11) {
                        // Date types 10 and 11 always land here, as do relative spans plus one
                        // from 1442 to 44641.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // "Other" counts with equal orderDays add up; the index has no
                                    // shift.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getOrderDays().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getUnansweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // The named user's cell at an orderDays value shows the last
                                    // row's count.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getUnansweredCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 527041L) {
                        // Reached only by relative date types with a span plus one from 44642 to
                        // 527041.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // These "Other" totals are long sums stored as Long.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonthOrder().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getUnansweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // A later month-order row overwrites the earlier one for a
                                    // named user.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getUnansweredCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (request.getDateType().intValue() == 8 || isRelativeDate && minDiff >= 525600L) {
                        // Because the month-order test took relative spans up to 527041, the
                        // 525600 bound here makes no difference: every relative span that arrives
                        // is above 527041. Date type 8 lands here unless taken earlier.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Year-order "Other" sums are int; getYearOrder() is the index
                                    // without shift.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getYearOrder().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getUnansweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Each named-user row overwrites its year-order cell.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getUnansweredCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                } else {
                    // Date types 5 and 6 bucket by day minus one.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                                == -1) {
                            entity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // "Other" counts per day add up, for example 3 and 2 on day 10
                                // give 5 in the tenth cell.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUnansweredCount().intValue());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                    .getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // A named user's day cell keeps the last count.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getUnansweredCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Date types 3 and 4 bucket by day-of-week minus one.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                            == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // "Other" weekday sums use Integer.parseInt on the cell's text.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                    .get(j).getDayOfWeek().shortValue() - 1).toString())
                                    + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getUnansweredCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Named users keep the last count per weekday.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getUnansweredCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Only date types 1 and 2 reach the hour branch, once the hour-order test has failed.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Hour values index the list without a shift; the "Other" sums are int.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getHour().shortValue()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The last row for an hour replaces earlier ones for a named user.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles come from "Missed_call_count"; the categories are the same label list.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Missed_call_count"))
                .yAxisTitle(bundle.getString("Missed_call_count"))
                .series(series)
                .build();
    }

    /**
     * Chart of getShortAnsweredCount() values per user, from rows fetched with
     * "shortansweredcount" and titled by "Short_duration_count". It follows the same setup and
     * branch chain as getAnsweredCountData. The -1 group adds values per index; named users
     * overwrite.
     */
    @Override
    public BarReportResponse getPersonShortAnsweredCountData(CallListReportNuxtRequest request,
                                                             User user) {
        // The locale-specific bundle feeds the labels, the "Other" name and the title.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minDfiff 1440 gives 1441 and keeps a relative type in hour order; larger spans move on.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Rows in the -1 group need a non-null getShortAnsweredCount() for the intValue() call.
        final List<BarChartReportEntity> entities = this.personBarReportRepository.getPersonCosts(request, "shortansweredcount");
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouping rejects null user ids and produces only non-empty groups.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getUserId()));
        // Labels are fixed before the branches, and their count bounds every index.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Relative date types with a span plus one up to 1441 bucket by hour order.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // get(0) always exists because groupingBy makes no empty group.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Short-answered counts at the same hour order add up for "Other", as a
                        // long stored as Long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getHourOrder().intValue()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named-user cells take the raw getter value, and a later row replaces an
                        // earlier one.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() != 1 && request.getDateType().intValue() != 2) {
            // Types 3 and 4 go to day-of-week; a null date type would throw on intValue() here.
            if (request.getDateType().intValue() != 3 && request.getDateType().intValue() != 4) {
                // Types 5 and 6 go to day-of-month.
                if (request.getDateType().intValue() != 5 && request.getDateType().intValue() != 6) {
                    // Date type 7 buckets by month minus one, relative or not.
                    if (request.getDateType().intValue() == 7) {
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Month sums are int; month 1 adds into the first cell.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getShortAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // The last row for a month is what a named user's cell keeps.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getShortAnsweredCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10
                            || request.getDateType().intValue() == 11) {
                        // Types 10 and 11 always land here, as do relative spans plus one from
                        // 1442 to 44641.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // getOrderDays() indexes without a shift; "Other" counts add
                                    // up as ints.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getOrderDays().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getShortAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // A named user's orderDays cell holds the last row's count.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getShortAnsweredCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 527041L) {
                        // Only relative types with a span plus one from 44642 to 527041 reach
                        // month order.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Month-order "Other" totals are long sums.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonthOrder().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getShortAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Each row overwrites the named user's month-order cell.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getShortAnsweredCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (request.getDateType().intValue() == 8 || isRelativeDate && minDiff >= 525600L) {
                        // Relative spans arriving here are all above 527041, because the
                        // month-order test took the rest, so the 525600 bound passes every one of
                        // them.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Year-order "Other" totals are int sums.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getYearOrder().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getShortAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // A named user's year-order cell keeps the last count.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getShortAnsweredCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                } else {
                    // Types 5 and 6 bucket by day minus one.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                                == -1) {
                            entity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // A day of 0 would index -1 and throw; "Other" counts per day add
                                // up.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getShortAnsweredCount().intValue());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                    .getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Named users keep the last count per day.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getShortAnsweredCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Types 3 and 4 bucket by day-of-week minus one.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                            == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // "Other" counts for the same weekday add up in one cell.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                    .get(j).getDayOfWeek().shortValue() - 1).toString())
                                    + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getShortAnsweredCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The last row per weekday wins for a named user.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getShortAnsweredCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Only date types 1 and 2 reach this hour branch.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The hour is the index unshifted; "Other" hour sums are int.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getHour().shortValue()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named users keep the last count per hour.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The title key "Short_duration_count" is used for both titles.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Short_duration_count"))
                .yAxisTitle(bundle.getString("Short_duration_count"))
                .series(series)
                .build();
    }

    /**
     * Chart of getFaultCount() values per user, from rows fetched with "isfault" and titled by
     * "Fault_counts". It follows the same setup and branch chain as getAnsweredCountData. The -1
     * group sums values per index and named users overwrite.
     */
    @Override
    public BarReportResponse getPersonFaultCountData(CallListReportNuxtRequest request,
                                                     User user) {
        // Bundle lookups throw MissingResourceException when the bundle or a key is absent.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // A minDfiff of 527040 gives 527041, which keeps a long relative span in month order.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Rows in the -1 group need a non-null getFaultCount(), since intValue() is called on it.
        final List<BarChartReportEntity> entities = this.personBarReportRepository.getPersonCosts(request, "isfault");
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // A row with a null user id makes this grouping throw.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getUserId()));
        // The label count sizes every series.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Short relative spans bucket by hour order regardless of the date type number.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Only a group whose first row has user id -1 is treated as "Other".
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Fault counts 1 and 2 at one hour order give 3 in the "Other" cell, as a
                        // Long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getHourOrder().intValue()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                                .intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named user's hour-order cell takes the raw fault count; the later row
                        // wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() != 1 && request.getDateType().intValue() != 2) {
            // Types 3 and 4 drop to day-of-week from here; getDateType() must be non-null.
            if (request.getDateType().intValue() != 3 && request.getDateType().intValue() != 4) {
                // Types 5 and 6 drop to day-of-month.
                if (request.getDateType().intValue() != 5 && request.getDateType().intValue() != 6) {
                    // Date type 7 always uses month buckets.
                    if (request.getDateType().intValue() == 7) {
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Month indexes are shifted down by one, and "Other" sums are
                                    // int.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getFaultCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // A named user keeps the last fault count per month.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getFaultCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10
                            || request.getDateType().intValue() == 11) {
                        // Types 10 and 11 always land here, plus relative spans plus one from 1442
                        // to 44641.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Fault counts with equal orderDays add up for "Other".
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getOrderDays().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getFaultCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // The named user's orderDays cell shows the last row.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getFaultCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 527041L) {
                        // Only relative date types with a span plus one from 44642 to 527041 reach
                        // month order.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // "Other" month-order totals are long sums.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonthOrder().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getFaultCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Each row overwrites its month-order cell for a named user.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getFaultCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (request.getDateType().intValue() == 8 || isRelativeDate && minDiff >= 525600L) {
                        // Every relative span that reaches here is above 527041, so the 525600
                        // bound passes all of them; date type 8 also lands here unless taken
                        // earlier.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Year-order sums for "Other" are int.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getYearOrder().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getFaultCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // The last row per year order is what a named user keeps.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getFaultCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                } else {
                    // Types 5 and 6 bucket by day minus one.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                                == -1) {
                            entity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // "Other" fault counts per day add up; a day of 0 would throw.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getFaultCount().intValue());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                    .getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // A named user keeps the last count per day.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getFaultCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Types 3 and 4 bucket by day-of-week minus one.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                            == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // "Other" weekday sums are int.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                    .get(j).getDayOfWeek().shortValue() - 1).toString())
                                    + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getFaultCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The last row per weekday wins for a named user.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getFaultCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Only date types 1 and 2 reach the hour branch.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Hour is the index unshifted; "Other" sums add up as ints.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getHour().shortValue()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                                .intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named user keeps the last count per hour.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles use "Fault_counts"; categories are the label list itself.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Fault_counts"))
                .yAxisTitle(bundle.getString("Fault_counts"))
                .series(series)
                .build();
    }

    /**
     * Chart of getBusyCount() values per user, from rows fetched with "bcount" and titled by
     * "Busy_count". It follows the same setup and branch chain as getAnsweredCountData. The -1
     * group sums per index and named users overwrite.
     */
    @Override
    public BarReportResponse getPersonBusyCountData(CallListReportNuxtRequest request,
                                                    User user) {
        // The bundle gives the "Other" name, the title and the label texts.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Span plus one, compared against 1441, 44641 and 527041 for relative date types.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Rows in the -1 group need a non-null getBusyCount() for intValue().
        final List<BarChartReportEntity> entities = this.personBarReportRepository.getPersonCosts(request, "bcount");
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouping rejects null user ids; the series order follows the map's unspecified key
        // order.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getUserId()));
        // The label count bounds every index written below.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Relative types with a short span use hour order before any type number is checked.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // get(0) exists in every group.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Busy counts at the same hour order add up for "Other", as long sums
                        // stored as Long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getHourOrder().intValue()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()
                                .intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named user's cell takes the raw busy count and keeps the last row's
                        // value.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() != 1 && request.getDateType().intValue() != 2) {
            // Types 3 and 4 drop to day-of-week; getDateType() must be non-null here.
            if (request.getDateType().intValue() != 3 && request.getDateType().intValue() != 4) {
                // Types 5 and 6 drop to day-of-month.
                if (request.getDateType().intValue() != 5 && request.getDateType().intValue() != 6) {
                    // Date type 7 uses month buckets, relative or not.
                    if (request.getDateType().intValue() == 7) {
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Month m goes to index m - 1; "Other" sums are int.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getBusyCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // The last row per month is kept for a named user.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getBusyCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10
                            || request.getDateType().intValue() == 11) {
                        // Types 10 and 11 always land here, plus relative spans plus one from 1442
                        // to 44641.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // getOrderDays() indexes without shift; "Other" counts add up.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getOrderDays().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getBusyCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // A named user's orderDays cell keeps the last count.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getBusyCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 527041L) {
                        // Only relative types with a span plus one from 44642 to 527041 arrive
                        // here.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Month-order "Other" sums are parsed and stored as long.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonthOrder().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getBusyCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Each row overwrites its month-order cell.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getBusyCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (request.getDateType().intValue() == 8 || isRelativeDate && minDiff >= 525600L) {
                        // Relative spans reaching here all exceed 527041, so the 525600 bound
                        // passes every one; date type 8 lands here unless taken earlier.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // "Other" year-order sums are int.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getYearOrder().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getBusyCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // A named user keeps the last busy count per year order.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getBusyCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                } else {
                    // Types 5 and 6 bucket by day minus one.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                                == -1) {
                            entity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Busy counts for the same day add up in the "Other" series.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getBusyCount().intValue());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                    .getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // The last row per day wins for a named user.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getBusyCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Types 3 and 4 bucket by day-of-week minus one.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                            == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // "Other" weekday sums are int.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                    .get(j).getDayOfWeek().shortValue() - 1).toString())
                                    + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Each row overwrites its weekday cell for a named user.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Only date types 1 and 2 reach the hour branch.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Hour 0 adds into the first cell; sums are int.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getHour().shortValue()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()
                                .intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The last row per hour is kept for a named user.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles come from "Busy_count".
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Busy_count"))
                .yAxisTitle(bundle.getString("Busy_count"))
                .series(series)
                .build();
    }

    /**
     * Chart of getMissedCount() values per user, from rows fetched with "missedcount" and titled
     * by "User_unanswered_call_count". It follows the same setup and branch chain as
     * getAnsweredCountData. The -1 group sums per index and named users overwrite.
     */
    @Override
    public BarReportResponse getPersonMissedCountData(CallListReportNuxtRequest request,
                                                      User user) {
        // A missing "messages" bundle or key throws MissingResourceException.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // For example, minDfiff 0 gives 1, which buckets a relative date type by hour order.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Rows in the -1 group need a non-null getMissedCount() for intValue().
        final List<BarChartReportEntity> entities = this.personBarReportRepository.getPersonCosts(request, "missedcount");
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // A null user id throws NullPointerException during grouping.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getUserId()));
        // Labels fix the length of every value list.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Short relative spans take hour-order buckets whatever the type number.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // get(0) is present because groups are never empty.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Missed counts 2 and 2 at one hour order give 4 in the "Other" cell, as a
                        // Long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getHourOrder().intValue()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                                .intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named user keeps the last missed count per hour order.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() != 1 && request.getDateType().intValue() != 2) {
            // Types 3 and 4 drop to day-of-week; getDateType() must be non-null here.
            if (request.getDateType().intValue() != 3 && request.getDateType().intValue() != 4) {
                // Types 5 and 6 drop to day-of-month.
                if (request.getDateType().intValue() != 5 && request.getDateType().intValue() != 6) {
                    // Date type 7 uses month buckets before any span test.
                    if (request.getDateType().intValue() == 7) {
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Month minus one is the index, and "Other" sums are int.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMissedCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // The last row per month wins for a named user.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth().shortValue() - 1,
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMissedCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10
                            || request.getDateType().intValue() == 11) {
                        // Types 10 and 11 always land here, plus relative spans plus one from 1442
                        // to 44641.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // "Other" missed counts with equal orderDays add up.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getOrderDays().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMissedCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // A named user's orderDays cell keeps the last count.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getOrderDays(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMissedCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 527041L) {
                        // Only relative types with a span plus one from 44642 to 527041 reach
                        // month order.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // These "Other" sums are long and stored as Long.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonthOrder().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMissedCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Each row overwrites its month-order cell.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonthOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMissedCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (request.getDateType().intValue() == 8 || isRelativeDate && minDiff >= 525600L) {
                        // Relative spans reaching here are all above 527041, so the 525600 bound
                        // admits every one; date type 8 lands here unless taken earlier.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()
                                    .intValue() == -1) {
                                entity.setName(bundle.getString("Other"));
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // "Other" year-order sums are int.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getYearOrder().intValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMissedCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                        .getUserName());
                                for (int j = 0; j
                                        < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // The last row per year order is kept for a named user.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getYearOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMissedCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                } else {
                    // Types 5 and 6 bucket by day minus one.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                                == -1) {
                            entity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // "Other" counts per day add up; a day of 0 would index -1 and
                                // throw.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getMissedCount().intValue());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                    .getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // A named user keeps the last count per day.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()
                                        .shortValue() - 1,
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getMissedCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Types 3 and 4 bucket by day-of-week minus one.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue()
                            == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // "Other" weekday sums are int.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                    .get(j).getDayOfWeek().shortValue() - 1).toString())
                                    + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getMissedCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The last row per weekday wins for a named user.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDayOfWeek().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getMissedCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Only date types 1 and 2 reach the hour branch.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Hour is the index without shift; "Other" sums are int.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getHour().shortValue()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount()
                                .intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named user keeps the last count per hour.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()
                                .shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles come from "User_unanswered_call_count".
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("User_unanswered_call_count"))
                .yAxisTitle(bundle.getString("User_unanswered_call_count"))
                .series(series)
                .build();
    }

    /**
     * This is the only constructor, so Spring passes the three collaborators through it. Every
     * chart method relies on all three being set.
     */
    public PersonBarReportNuxtService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility,
            final IPersonBarReportNuxtRepository personBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.personBarReportRepository = personBarReportRepository;
    }
}
