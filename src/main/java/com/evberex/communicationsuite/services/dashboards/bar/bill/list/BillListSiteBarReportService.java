/*
 * Builds per-site stacked bar chart responses for bill-list reports, with one public method per
 * plotted measure. Each method fetches rows through the repository's getSiteBar, groups them by
 * site id in arrival order, gets category labels from BarChartUtility, and writes each row's value
 * into a zero-filled list per site. Rows with site id -1 are pooled into one localized Other
 * series, which is appended after the site series. The slot index depends on the request: calendar
 * month for date types 5 to 7, year order for spans over 366 days that are not 12 months, and
 * month order otherwise.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.list.BillListSiteBarReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Spring bean built through the Lombok all-arguments constructor, so its three collaborators
 * arrive by constructor injection. No method reassigns those fields. Every list, map and series is
 * created inside the method that uses it, so no chart data carries over from one call to the next.
 */
@Service
@AllArgsConstructor
public class BillListSiteBarReportService {

    /**
     * Supplies the category labels and the zero-filled data lists. The label count it returns
     * fixes the length of every series in a response, so every slot index written in this class
     * must fit inside that count.
     */
    private BarChartUtility barChartUtility;
    /**
     * Each method reads two span measures from it: a difference between the request's start and
     * end, which later code compares with minute constants, and a month difference computed from
     * the whole request.
     */
    private DateTimeUtility dateTimeUtility;

    /**
     * Each method calls getSiteBar with the request unchanged, so all of them read rows of the
     * same shape. They differ only in which field of each row is plotted and in how the titles are
     * chosen.
     */
    private BillListSiteBarReportRepository billListSiteBarReportRepository;

    /**
     * Plots each row's optional1 value. The title and the y-axis label both come from the custom
     * column definition matching the request's sort, and fall back to Unknown. getOptional2Bar
     * through getOptional5Bar repeat this body with only the plotted field changed, so any change
     * to slot placement, series order or the Other handling here must be copied into each of them.
     * Sort and the custom column list are dereferenced without null checks.
     */
    public BarReportResponse getOptional1Bar(final BillListReportRequest billListReportRequest, final User user) {
        // Loads the bundle named messages for the user's locale string through the standard
        // ResourceBundle lookup and fallback. Any key later read with getString, such as Other,
        // must exist in that bundle or one of its parents, or MissingResourceException ends the
        // request.
        final ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean exactDateCheck = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // The added 1 makes minuteDiff one higher than what minDfiff returns. 366 * 24 * 60 is
        // 527,040, the number of minutes in 366 days. If minDfiff returns 527,040, minuteDiff is
        // 527,041, which does not exceed the threshold of 527,041, so the month-order path is
        // used. A result of 527,041 gives 527,042, which crosses over to year order unless
        // monthDiff is 12.
        Long minuteDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // A monthDiff of exactly 12 keeps a request on the month-order path even when the minute
        // span passes the threshold. The year-order path therefore needs both a long span and a
        // month count other than 12.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Rows come back in the repository's order. The grouping below keeps the order of first
        // appearance, so this order decides the left-to-right order of the site series in the
        // response.
        final List<BarChartReportEntity> entities = billListSiteBarReportRepository.getSiteBar(billListReportRequest);

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups rows by site id into a LinkedHashMap, so keys keep the order of their first row
        // and each list keeps row order. groupingBy creates a key only for an id that some row
        // carries, so no list is empty. Example: rows (4, Jan), (-1, Jan), (4, Feb) give {4=[Jan,
        // Feb], -1=[Jan]}. With no rows the map is empty, no series are built, and the response
        // holds only labels and titles.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        // The label list is built from the request and the grouped map, before any series. Its
        // size is passed to fillWithZeros for every series, so each yearOrder, monthOrder or
        // month-derived index must fall inside that list, or ArrayList.set throws
        // IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        // Date types 5, 6 and 7 skip the span test and go to the calendar-month branch at the end.
        // All other date types use the minute and month spans. The three types are written out
        // here and in every other method, so adding a calendar-month type means changing each of
        // these conditions.
        if ((billListReportRequest.getDateType() != 7) && (billListReportRequest.getDateType() != 6) && (billListReportRequest.getDateType() != 5)) {

            //if requested period is more than 366 days and not exactly 12 months, place values by year order
            if ((minuteDiff > 366 * 24 * 60 + 1) && (monthDiff != 12)) {

                if (minuteDiff >= 366 * 24 * 60) {
                    // Year-order loop, reached when minuteDiff exceeds 527,041 and monthDiff is
                    // not 12; for example, minDfiff returns 700,000 and monthDiff is 23. Index i
                    // walks the keys in map order, and keySet().toArray()[i] finds the same key
                    // each time it is read in this iteration.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        // Every series, site and Other alike, gets stack 1. A chart that stacks
                        // series sharing a stack key will therefore put them all in one column per
                        // label.
                        barChartSeriesEntity.setStack("1");
                        // Each series gets its own zero-filled list. A site with no row for some
                        // label shows 0 there, and values written for one site never appear in
                        // another site's list.
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // The -1 group is skipped here and built once after the loop. Wherever -1
                        // sits in the map, Other is therefore appended after every real site.
                        // get(0) always has a row, because grouping never produces an empty list.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                            // The series name is the site name on the group's first row. Later
                            // rows of the same site are not read for the name, so differing names
                            // within one site id would not show.
                            barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(0).getSiteName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // A null optional1 leaves the slot at its zero, so in the chart a
                                // missing value looks the same as a real zero.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                    // The slot is the row's yearOrder, so a row with yearOrder 2
                                    // fills the third label. The value is turned into text,
                                    // formatted by Formatter to the requested number of digits
                                    // after the point, and parsed back with Double.valueOf, so the
                                    // series holds numbers. Text that Double.valueOf rejects
                                    // throws NumberFormatException. set replaces the slot, so two
                                    // rows of one site with the same yearOrder keep only the later
                                    // value.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1()
                                            .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            // A site series is added only after all its rows are written, so each
                            // series in the list is complete when the response is built.
                            barChartSeriesEntity.setData(data);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // anyMatch compares each key with the boxed integer -1, the same value the
                    // loop above skipped. The Other series is therefore built exactly when that
                    // group exists, and it is always the last series added.
                    if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Looks up the same -1 key that was just matched and walks its rows in
                        // order. As for sites, the last non-null row for a given yearOrder decides
                        // that slot.
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional1() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional1()
                                        .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        // The name comes from the user's bundle, not from the rows, so the Other
                        // label follows the user's locale while site series names come from the
                        // data.
                        barChartSeriesEntity.setName(messages.getString("Other"));
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }

            } else {

                // Month-order loop, used for date types other than 5 to 7 when minuteDiff is at
                // most 527,041 or monthDiff is 12. It matches the year-order loop except that the
                // slot comes from monthOrder.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                // The slot is the row's monthOrder: monthOrder 0 fills the first
                                // label and monthOrder 11 the twelfth. As above, a later row with
                                // the same monthOrder overwrites an earlier one, and a monthOrder
                                // at or past the label count makes set throw.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1()
                                        .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }

                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Other series for the month-order path. It is added after every site series, from
                // the -1 rows only, with each slot chosen by monthOrder.
                if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional1() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional1()
                                    .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {

            //for date types 5, 6 and 7, place values by calendar month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Calendar-month loop for date types 5, 6 and 7. The slot comes from the row's
                // month number instead of a precomputed order, so rows from different years with
                // the same month share a slot, and the later row wins.
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null){
                            // month minus one maps month 1 to index 0 and month 12 to index 11.
                            // The label list therefore needs at least twelve entries for a
                            // December row to fit. A month of 0 would give index -1, and set would
                            // throw.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1()
                                    .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }

            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional1() != null) {
                        // The Other rows use the same month-minus-one index as the site rows, so
                        // Other lines up with the site bars for the same month label.
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional1()
                                .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }

        // The title and the y-axis label run the same lookup twice. Every hyphen is removed from
        // sort, then surrounding whitespace is stripped, and the result is matched against each
        // custom column's placeholder name; the first match wins. Example: sort " -optional1"
        // becomes " optional1", then "optional1". If nothing matches, a builder-made definition
        // named Unknown supplies the text. A definition checked with a null placeholder name
        // throws NullPointerException.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series).build();
    }

    /**
     * Plots each row's optional2 value, using the slot rules, series order, Other handling and
     * sort-based title lookup described for getOptional1Bar. Only the field read from each row
     * differs.
     */
    public BarReportResponse getOptional2Bar(final BillListReportRequest billListReportRequest, final User user) {
        // The bundle is loaded on every call and never stored in this class, so the series name
        // Other always matches the requesting user's locale.
        final ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean exactDateCheck = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // When minDfiff returns 0, as with equal start and end, minuteDiff is 1, far below
        // 527,041. Such a request takes the month-order path unless its date type is 5, 6 or 7.
        Long minuteDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        final List<BarChartReportEntity> entities = billListSiteBarReportRepository.getSiteBar(billListReportRequest);

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // If the repository returns sites in the order 9, -1, 3, the keys keep that order, and the
        // series come out as 9, 3, then Other, because -1 is held back until after the site loop.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        // Labels are prepared before the branch is chosen, so the slot scheme picked below must
        // agree with the label count this call produces for the same request.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        if ((billListReportRequest.getDateType() != 7) && (billListReportRequest.getDateType() != 6) && (billListReportRequest.getDateType() != 5)) {

            //if requested period is more than 366 days and not exactly 12 months, place values by year order
            if ((minuteDiff > 366 * 24 * 60 + 1) && (monthDiff != 12)) {

                if (minuteDiff >= 366 * 24 * 60) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Groups keyed -1 produce no series here. Without this test, their rows
                        // would form a series named after the first row's site name, alongside the
                        // separate Other series.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(0).getSiteName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                    // Example: two site 9 rows with yearOrder 0 and 1 and
                                    // optional2 values a and b give [a, b, 0, ...] when there are
                                    // more labels. If the second row's optional2 is null, the list
                                    // becomes [a, 0, 0, ...].
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2()
                                            .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(data);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Other for the year-order path. It exists only when some row has site id -1
                    // and is appended once, after the whole site loop.
                    if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            // Values from -1 rows go through the same format-and-parse step as
                            // site values, so all series in one response use the same number of
                            // digits after the point.
                            if (entityListGrouped.get(-1).get(j).getOptional2() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional2()
                                        .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(messages.getString("Other"));
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }

            } else {

                // Month-order site loop for optional2. The per-site list starts at zero and only
                // non-null optional2 values overwrite slots, chosen by monthOrder.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                // monthOrder 3 fills the fourth label. Because set replaces,
                                // several rows with the same monthOrder for one site show only the
                                // last one's optional2, not their total.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2()
                                        .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }

                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Other for the month-order path, with monthOrder as the slot and the localized
                // Other key as its name.
                if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional2() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional2()
                                    .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {

            //for date types 5, 6 and 7, place values by calendar month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Calendar-month site loop for date types 5 to 7. It needs no span measures; only
                // the row's month number places the value.
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null){
                            // A row with month 7 writes index 6, the seventh label. The month is
                            // read through shortValue, so it must be non-null for any row whose
                            // optional2 is non-null.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2()
                                    .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }

            // Other for the calendar-month path, indexed by month minus one like the site rows
            // above.
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional2() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional2()
                                .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }

        // Same two-pass title lookup as getOptional1Bar. The title shows the matching custom
        // column's name, not the optional2 field name, and is Unknown when no placeholder equals
        // the cleaned sort.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series).build();
    }

    /**
     * Plots each row's optional3 value. Branching, slot indices, Other placement and title lookup
     * follow getOptional1Bar; only the getter read from each row is optional3.
     */
    public BarReportResponse getOptional3Bar(final BillListReportRequest billListReportRequest, final User user) {
        // Every getString call in this method reads the bundle loaded here; only the Other key is
        // used, because the titles come from custom column definitions.
        final ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean exactDateCheck = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Compared with 527,041 below. A span whose minDfiff returns 1,000,000, with monthDiff 32,
        // gives minuteDiff 1,000,001, and the values are placed by yearOrder.
        Long minuteDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Queried once per call and reused for every branch, so both the label list and the series
        // reflect the same row set.
        final List<BarChartReportEntity> entities = billListSiteBarReportRepository.getSiteBar(billListReportRequest);

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Site ids become Object keys, and site -1 is later found with the boxed integer -1. The
        // id type returned by getSiteId must therefore compare equal to that boxed value for Other
        // to be detected.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        if ((billListReportRequest.getDateType() != 7) && (billListReportRequest.getDateType() != 6) && (billListReportRequest.getDateType() != 5)) {

            //if requested period is more than 366 days and not exactly 12 months, place values by year order
            if ((minuteDiff > 366 * 24 * 60 + 1) && (monthDiff != 12)) {

                if (minuteDiff >= 366 * 24 * 60) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Real sites only. The first row's site id equals the map key for the
                        // whole group, so testing row 0 decides for every row in it.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(0).getSiteName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                                    // Slot by yearOrder, value from optional3 after the
                                    // format-and-parse round trip. For example, with three labels
                                    // and rows at yearOrder 0 and 2, the list ends as [v0, 0, v2].
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3()
                                            .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(data);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Other series for optional3 on the year-order path, appended after the site
                    // loop, so it is the last entry in series.
                    if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                                // Year order again picks the slot, so an Other bar sits under the
                                // same label as the site bars for that year.
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional3()
                                        .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(messages.getString("Other"));
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }

            } else {

                // Month-order site loop for optional3, used when the span is at most 527,041 or
                // monthDiff is exactly 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                                // monthOrder picks the slot. A row with a null optional3 is
                                // skipped, so a zero from fillWithZeros stays at its position.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3()
                                        .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }

                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Other on the month-order path. Its list is independent of every site list, so -1
                // values never add to a site bar.
                if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional3()
                                    .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {

            //for date types 5, 6 and 7, place values by calendar month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Calendar-month loop for optional3, chosen by date type alone, whatever the span.
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null){
                            // month 12 writes index 11. With fewer than twelve labels that write
                            // throws, so the label preparation must yield all twelve months for
                            // these date types.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3()
                                    .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }

            // Other for date types 5 to 7, placed by month minus one.
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional3()
                                .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }

        // The title and the y-axis label are looked up from custom column definitions by the
        // cleaned sort; Unknown is used when no placeholder matches.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series).build();
    }

    /**
     * Plots each row's optional4 value. Its structure, slot rules and sort-based titles match
     * getOptional1Bar, with optional4 as the plotted field.
     */
    public BarReportResponse getOptional4Bar(final BillListReportRequest billListReportRequest, final User user) {
        final ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The relative-date check from Constants.Headers is stored in a local variable, just as in
        // the other methods of this class.
        boolean exactDateCheck = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        Long minuteDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Fetches the rows for this request; the repository decides which sites appear and which
        // rows carry site id -1.
        final List<BarChartReportEntity> entities = billListSiteBarReportRepository.getSiteBar(billListReportRequest);

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Insertion-ordered grouping. Example: rows (2, a), (2, b), (5, c) give {2=[a, b], 5=[c]},
        // so site 2's series comes before site 5's.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        if ((billListReportRequest.getDateType() != 7) && (billListReportRequest.getDateType() != 6) && (billListReportRequest.getDateType() != 5)) {

            //if requested period is more than 366 days and not exactly 12 months, place values by year order
            if ((minuteDiff > 366 * 24 * 60 + 1) && (monthDiff != 12)) {

                if (minuteDiff >= 366 * 24 * 60) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // The -1 group is left out here so it can be built once as Other after the
                        // loop.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(0).getSiteName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                                    // The optional4 value is written at its yearOrder after
                                    // formatting to the requested digits. Any row whose yearOrder
                                    // is negative or not below the label count makes set throw and
                                    // stops the whole method.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4()
                                            .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(data);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Other series for optional4 on the year-order path, named from the bundle's
                    // Other key.
                    if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional4()
                                        .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(messages.getString("Other"));
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }

            } else {

                // Month-order site loop for optional4. Each site's list is sized from the same
                // label list as every other series.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                                // monthOrder chooses the slot for optional4; the last non-null row
                                // for a slot sets its value.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4()
                                        .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }

                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Other on the month-order path for optional4, added after all site series.
                if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional4()
                                    .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {

            //for date types 5, 6 and 7, place values by calendar month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Calendar-month site loop for optional4, for date types 5, 6 and 7.
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null){
                            // Example: a row with month 2 and optional4 set writes index 1, the
                            // second label; a later row of the same site with month 2 replaces it.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4()
                                    .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }

            // Other for the calendar-month path, using the same month-minus-one placement.
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional4()
                                .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }

        // Same custom-column title lookup as the other optional methods, keyed by sort with
        // hyphens removed and whitespace stripped.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series).build();
    }

    /**
     * Plots each row's optional5 value. It follows the same path as getOptional1Bar, with
     * optional5 as the only field read from each row.
     */
    public BarReportResponse getOptional5Bar(final BillListReportRequest billListReportRequest, final User user) {
        final ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean exactDateCheck = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Must stay consistent with the threshold comparisons below: minuteDiff is minDfiff plus
        // 1, and the cut-off is 527,041.
        Long minuteDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        final List<BarChartReportEntity> entities = billListSiteBarReportRepository.getSiteBar(billListReportRequest);

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped the same way as in every other method of this class, so for the same request the
        // series order matches the other charts.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        if ((billListReportRequest.getDateType() != 7) && (billListReportRequest.getDateType() != 6) && (billListReportRequest.getDateType() != 5)) {

            //if requested period is more than 366 days and not exactly 12 months, place values by year order
            if ((minuteDiff > 366 * 24 * 60 + 1) && (monthDiff != 12)) {

                if (minuteDiff >= 366 * 24 * 60) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Only site ids other than -1 produce a named site series here.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(0).getSiteName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                    // yearOrder picks the slot for optional5. Formatting uses the
                                    // request's digitsAfterFloatPoint, so every value in the
                                    // response is limited to the same number of digits.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5()
                                            .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(data);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Other on the year-order path for optional5, appended last.
                    if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional5()
                                        .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(messages.getString("Other"));
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }

            } else {

                // Month-order site loop for optional5, used for short spans or a twelve-month
                // window.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                // monthOrder picks the slot. A null optional5 keeps the zero
                                // already in place.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5()
                                        .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }

                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Other on the month-order path for optional5.
                if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional5()
                                    .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {

            //for date types 5, 6 and 7, place values by calendar month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Calendar-month site loop for optional5, for date types 5 to 7.
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // Index is month minus one; for example, month 5 fills the fifth label
                            // at index 4.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5()
                                    .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }

            // Other on the calendar-month path for optional5, indexed like the site rows.
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional5()
                                .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }

        // Title and y-axis text come from the custom column matching the cleaned sort, or Unknown
        // if none does.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series).build();
    }

    /**
     * Plots each row's billCost. Slot placement and the Other series match the optional methods,
     * but both titles come from a fixed bundle key, so sort and the custom column list are not
     * read.
     */
    public BarReportResponse getBillCostBar(final BillListReportRequest billListReportRequest, final User user) {
        final ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean exactDateCheck = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // The month and minute spans are computed in the reverse order from the optional methods;
        // neither call uses the other's result, so the order has no effect.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        Long minuteDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;


        final List<BarChartReportEntity> entities = billListSiteBarReportRepository.getSiteBar(billListReportRequest);

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped by site id in first-appearance order, as in the other methods, so the bill cost
        // chart lists sites in the same order as the other charts for the same rows.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        if ((billListReportRequest.getDateType() != 7) && (billListReportRequest.getDateType() != 6) && (billListReportRequest.getDateType() != 5)) {

            //if requested period is more than 366 days and not exactly 12 months, place values by year order
            if ((minuteDiff > 366 * 24 * 60 + 1) && (monthDiff != 12)) {

                if (minuteDiff >= 366 * 24 * 60) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // The -1 rows are held back for the Other series built after this loop.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(0).getSiteName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                    // billCost is written at its yearOrder after being formatted
                                    // to the requested digits and parsed back. With
                                    // digitsAfterFloatPoint of 2, every cost in the series passes
                                    // through a two-decimal text form first.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost()
                                            .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(data);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Other for bill cost on the year-order path.
                    if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCost()
                                        .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(messages.getString("Other"));
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }

            } else {

                // Month-order site loop for bill cost.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                // monthOrder chooses the slot; a null billCost keeps the zero.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost()
                                        .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }

                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Other for bill cost on the month-order path.
                if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCost()
                                    .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {

            //for date types 5, 6 and 7, place values by calendar month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Calendar-month site loop for bill cost, for date types 5 to 7.
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // Month minus one chooses the slot for billCost; month 1 goes to the
                            // first label.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost()
                                    .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }

            // Other for bill cost on the calendar-month path.
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCost()
                                .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }

        // Both the title and the y-axis label use the bundle key bill_detail_site_header_cost. A
        // bundle without that key makes getString throw MissingResourceException.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_detail_site_header_cost"))
                .yAxisTitle(messages.getString("bill_detail_site_header_cost"))
                .series(series).build();
    }

    /**
     * Plots each row's billCount with the same slot scheme and Other series, titled from the
     * bundle key bill_detail_site_header_billCount.
     */
    public BarReportResponse getBillCountBar(final BillListReportRequest billListReportRequest, final User user) {
        final ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean exactDateCheck = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // The same minuteDiff arithmetic as elsewhere: minDfiff plus 1, later compared with
        // 527,041.
        Long minuteDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;

        final List<BarChartReportEntity> entities = billListSiteBarReportRepository.getSiteBar(billListReportRequest);

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Same first-appearance grouping by site id, so series order follows the repository rows.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        if ((billListReportRequest.getDateType() != 7) && (billListReportRequest.getDateType() != 6) && (billListReportRequest.getDateType() != 5)) {

            //if requested period is more than 366 days and not exactly 12 months, place values by year order
            if ((minuteDiff > 366 * 24 * 60 + 1) && (monthDiff != 12)) {

                if (minuteDiff >= 366 * 24 * 60) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Site -1 groups are skipped and collected as Other below.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(0).getSiteName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                                    // Unlike the other measures, getBillCount is passed straight
                                    // to Formatter.formatFloatingPoint, without toString, before
                                    // Double.valueOf parses the result. The count is then stored
                                    // as a Double at its yearOrder slot.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(data);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Other for bill count on the year-order path.
                    if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getBillCount() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(messages.getString("Other"));
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
            } else {

                // Month-order site loop for bill count.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                                // monthOrder chooses the slot. The count goes through the same
                                // formatter and digit setting as cost values, so it is stored as a
                                // Double.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }

                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Other for bill count on the month-order path.
                if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getBillCount() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {

            //for date types 5, 6 and 7, place values by calendar month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Calendar-month site loop for bill count, for date types 5 to 7.
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // Month minus one chooses the slot; a row with month 10 fills index 9.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }

            // Other for bill count on the calendar-month path.
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCount() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }

        // The title and the y-axis label use the bundle key bill_detail_site_header_billCount,
        // which must exist in the user's bundle.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_detail_site_header_billCount"))
                .yAxisTitle(messages.getString("bill_detail_site_header_billCount"))
                .series(series).build();
    }

    /**
     * Plots each row's itemCost with the shared slot rules and Other series. Its fixed title key
     * is bill_detail_site_chart_title_item_cost.
     */
    public BarReportResponse getBillItemCostBar(final BillListReportRequest billListReportRequest, final User user) {
        final ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean exactDateCheck = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // minuteDiff is minDfiff plus 1; only a value above 527,041 with monthDiff not 12 leads to
        // year order.
        Long minuteDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;

        final List<BarChartReportEntity> entities = billListSiteBarReportRepository.getSiteBar(billListReportRequest);

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped by site id in first-appearance order, like every other method here.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        if ((billListReportRequest.getDateType() != 7) && (billListReportRequest.getDateType() != 6) && (billListReportRequest.getDateType() != 5)) {

            //if requested period is more than 366 days and not exactly 12 months, place values by year order
            if ((minuteDiff > 366 * 24 * 60 + 1) && (monthDiff != 12)) {

                if (minuteDiff >= 366 * 24 * 60) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // -1 groups are left for the Other series.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(0).getSiteName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                    // itemCost is written at its yearOrder after the
                                    // format-and-parse step. A later row with the same yearOrder
                                    // for the same site replaces the earlier value.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost()
                                            .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(data);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Other for item cost on the year-order path.
                    if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getItemCost() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getItemCost()
                                        .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(messages.getString("Other"));
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
            } else {

                // Month-order site loop for item cost.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // monthOrder chooses the slot for itemCost; null values keep the
                                // zero.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost()
                                        .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }

                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Other for item cost on the month-order path.
                if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getItemCost() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getItemCost()
                                    .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {

            //for date types 5, 6 and 7, place values by calendar month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Calendar-month site loop for item cost, for date types 5 to 7.
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // Month minus one chooses the slot; month 12 needs a twelfth label to
                            // exist.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost()
                                    .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }

            // Other for item cost on the calendar-month path.
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getItemCost() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getItemCost()
                                .toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }

        // The title and the y-axis label use the bundle key
        // bill_detail_site_chart_title_item_cost.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_detail_site_chart_title_item_cost"))
                .yAxisTitle(messages.getString("bill_detail_site_chart_title_item_cost"))
                .series(series).build();
    }

    /**
     * Plots one dynamic column chosen by the request's sort, read from each row's dynamic values.
     * Values are stored without formatting. The title comes from the bill item type filter's
     * names, at the position where the cleaned sort appears among its aliases.
     */
    public BarReportResponse getDynamicColumnsBar(final BillListReportRequest billListReportRequest, final User user) {
        final ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean exactDateCheck = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        Long minuteDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;

        final List<BarChartReportEntity> entities = billListSiteBarReportRepository.getSiteBar(billListReportRequest);

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Strips first, then removes every hyphen. Example: "-col_a " becomes "-col_a", then
        // "col_a". This one key is used both to read row values and to find the title, so it must
        // match the row data and the filter's aliases at the same time.
        final String sort = billListReportRequest.getSort().strip().replace("-", "");
        // Same insertion-ordered grouping by site id as in the fixed-measure methods.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        if ((billListReportRequest.getDateType() != 7) && (billListReportRequest.getDateType() != 6) && (billListReportRequest.getDateType() != 5)) {

            //if requested period is more than 366 days and not exactly 12 months, place values by year order
            if ((minuteDiff > 366 * 24 * 60 + 1) && (monthDiff != 12)) {

                if (minuteDiff >= 366 * 24 * 60) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // -1 groups are skipped here and become the Other series.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(0).getSiteName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // A row without a dynamic values container leaves its slot at
                                // zero.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                    // Stores the value for sort exactly as the row holds it at its
                                    // yearOrder slot, with no Formatter pass, so
                                    // digitsAfterFloatPoint has no effect on this chart.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                                }
                            }
                            barChartSeriesEntity.setData(data);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Other on the year-order path for the dynamic column.
                    if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                        final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                                // Other rows also take their value straight from the dynamic
                                // values under the same sort key.
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(messages.getString("Other"));
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
            } else {

                // Month-order site loop for the dynamic column.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                // monthOrder chooses the slot, and the value under sort is stored
                                // as is; a later row with the same monthOrder replaces it.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                            }

                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Other on the month-order path for the dynamic column.
                if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                    final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {

            //for date types 5, 6 and 7, place values by calendar month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Calendar-month site loop for the dynamic column, for date types 5 to 7.
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // Month minus one chooses the slot for the value stored under sort.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                        }
                    }

                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }

            // Other on the calendar-month path for the dynamic column.
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                final BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }

        // The cleaned sort must appear among the filter's aliases, because the names list is read
        // at that same position. Example: aliases [a, b] and names [Alpha, Beta] with sort b give
        // index 1 and the title Beta. A sort missing from aliases gives index -1, and the get
        // below then throws.
        int idx = billListReportRequest.getBillItemTypeFilter().getAliases().indexOf(sort);
        String name = billListReportRequest.getBillItemTypeFilter().getNames().get(idx);
        // The same filter name serves as both the title and the y-axis label, so this chart's
        // labels come from the filter rather than from the custom column definitions or the
        // bundle.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(name)
                .yAxisTitle(name)
                .series(series).build();
    }
}
