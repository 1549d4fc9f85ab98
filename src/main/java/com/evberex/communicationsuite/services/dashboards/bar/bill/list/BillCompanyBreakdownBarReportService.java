/*
 * Builds chart payloads for bill list reports from per-type breakdown rows. Nine methods return a
 * stacked bar chart, and getLineCountBar returns label and count pairs. Each bar method fetches
 * rows from getBreakdownBar and groups them by type in first-seen order. It then gets the category
 * labels from BarChartUtility and one data list per series from fillWithZeros, and writes one
 * measure of each row into a slot. The slot comes from the date settings: month minus one,
 * yearOrder, or monthOrder. Named types become series in first-seen order, and the "Other" group,
 * when present, is appended last under a localized label. The bar methods differ only in which
 * measure they read and how they find the chart and y-axis titles.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.list.BillCompanyBreakdownBarReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring bean built through the Lombok all-args constructor, which takes the three collaborators
 * in field order. No method reassigns a field or keeps anything between calls: each call works
 * only on its own locals, the request and the user.
 */
@Service
@AllArgsConstructor
public class BillCompanyBreakdownBarReportService {

    /**
     * Gives every bar chart its category labels and, for each series, a data list built from the
     * label count. ArrayList.set accepts only indexes below the list's actual size, so every slot
     * index computed from a row must stay inside that list.
     */
    private BarChartUtility barChartUtility;
    /**
     * Supplies the two span measures that choose between the yearOrder and monthOrder layouts in
     * each bar method: minDfiff on the start and end dates, and getMonthDiff on the whole request.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * The only data source: getBreakdownBar feeds the nine bar methods and getLineCount feeds
     * getLineCountBar. Rows are used in the order it returns them.
     */
    private BillCompanyBreakdownBarReportRepository billCompanyBreakdownBarReportRepository;


    /**
     * Charts each row's optional1 value as one stacked series per type. Both titles come from the
     * custom column whose placeholder name matches the sort key. The user's locale and the
     * request's sort and customColumnDefinitions are dereferenced directly, so each must be
     * non-null for the call to finish.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest request, User user) {
        // Here the bundle supplies only the localized name of the Other series. getBundle throws
        // MissingResourceException when no messages bundle resolves for the locale, and getString
        // does the same for an absent key, so either aborts the whole chart.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The value is minDfiff plus one, and the second branch test below compares it with 527041
        // using a strict greater-than. Example: minDfiff returning 527040 gives 527041, which
        // fails that test and sends the request to the monthOrder layout. A return of 527041 gives
        // 527042 and, with monthDiff not 12, the yearOrder layout.
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // monthDiff only acts in the second branch test. A value of exactly 12 sends even a very
        // long span to the monthOrder layout, while any other value lets a long span use
        // yearOrder.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Rows arrive in repository order, and that order decides the series order, because the
        // grouping below keeps each type at the place it first appears.
        List<BarChartReportEntity> entities = billCompanyBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy into a LinkedHashMap keeps types in first-seen order and never yields an
        // empty list, so get(0) on any group always finds a row. A row whose type is null makes
        // groupingBy throw NullPointerException. Example: rows typed A, B, A, Other give the keys
        // A, B, Other, with A holding two rows.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The labels come from the same request and groups, and their count sizes every series'
        // data list, so the chart's categories and the slots filled below line up one to one.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // The branch order matters. dateType 5, 6 or 7 always indexes by month minus one, whatever
        // the span. Otherwise a dayDiff above 527041 with a monthDiff other than 12 indexes by
        // yearOrder, and every remaining request indexes by monthOrder. Example: dateType 3,
        // dayDiff 600000 and monthDiff 24 pick yearOrder, while the same request with monthDiff 12
        // picks monthOrder.
        if ((request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)) {
            // Walks the keys by position. keySet().toArray()[i] is the i-th type in first-seen
            // order, and each get with it returns that type's rows.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series in every bar method gets stack "1", the Other series included; no
                // series is given a separate stack.
                entity.setStack("1");
                // A new list for each series keeps one type's values out of another's. A slot that
                // no row writes keeps whatever fillWithZeros placed there.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // An entity is built for the Other group too, but here it is neither named nor
                // added. Other is handled after the loop, so it ends up as the last series
                // whatever position its rows had.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // The series name is the raw type value from the repository; only Other is
                    // looked up in the bundle.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null optional1 leaves the slot as it was, instead of putting null into
                        // the series.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                            // Months count from 1, so month 1 fills slot 0 and month 12 fills slot
                            // 11, while month 0 gives index -1 and ArrayList.set throws. The
                            // value's text goes through Formatter.formatFloatingPoint with
                            // digitsAfterFloatPoint and is turned into a Double. Two rows of one
                            // type with the same month share a slot, and the later row overwrites
                            // the earlier one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));

                        }
                    }

                    // The list is attached only after every row of the group has been written, and
                    // only named types reach this point.
                    entity.setData(data);

                    series.add(entity);
                }
            }

            // The keys are compared with equals, so only a type exactly equal to "Other", case
            // included, gets the localized, last-place treatment; any other spelling is charted as
            // an ordinary named series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Same fill rule as for the named types: the slot is month minus one, null
                // optional1 values are skipped, and a later row for the same month overwrites an
                // earlier one.
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                // The displayed label is the bundle's "Other" entry rather than the raw type, so
                // its text follows the user's locale.
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        } else if (dayDiff > 527041 && monthDiff != 12) {
            // Reached only for long spans whose monthDiff is not 12. Here each row's yearOrder
            // picks the slot directly, with no offset.
            if (dayDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Other is held back in this layout too, for the same last-position reason as
                    // in the month layout.
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                // yearOrder is used as a slot counted from 0: a row with yearOrder
                                // 2 fills the third slot, and a value at or past the label count
                                // throws IndexOutOfBoundsException.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setData(data);

                        series.add(entity);
                    }
                }

                // In the yearOrder layout the Other series uses the same yearOrder placement and
                // null skip as the named series before it.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);

                }
            }
        } else {

            // Fallback for every remaining request, including long spans whose monthDiff is
            // exactly 12; rows are placed by monthOrder.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");


                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Same deferral of Other as in the two earlier layouts.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                            // monthOrder is taken as the slot with nothing subtracted, unlike
                            // month in the first layout, so monthOrder 0 fills the first slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            // Other series for the monthOrder layout, placed by monthOrder and labelled from the
            // bundle.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        }

        // Both titles come from one lookup, run twice. The sort key, with every "-" removed and
        // outer whitespace stripped, is compared with each custom column's placeholder name, and
        // the first match's columnName is used, else "Unknown". Example: a sort of "-optional1"
        // becomes "optional1", and if no column has that placeholder both titles read "Unknown". A
        // definition with a null placeholder name, met before any match, throws
        // NullPointerException.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()).yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()).series(series).build();
    }

    /**
     * Same pipeline as getOptional1Bar, with optional2 as the measure: one stacked series per
     * type, Other last under its localized name, and titles from the custom column that matches
     * the sort key. A row whose optional2 is null adds nothing to its slot.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest request, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The span feeds only the branch choice. dateType 5, 6 or 7 makes the first test pass
        // before dayDiff or monthDiff is looked at.
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Every chart method queries the repository on its own; nothing is cached between calls,
        // so two charts built for one request each run getBreakdownBar.
        List<BarChartReportEntity> entities = billCompanyBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);


        // dateType 5, 6 and 7 share the month-minus-one layout; any other dateType falls through
        // to the span test.
        if ((request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setStack("1");

                // Other is held back here and appended after all named series.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                            // Example: a row with month 3 and a non-null optional2 writes
                            // Double.valueOf of its text, formatted to digitsAfterFloatPoint
                            // digits, into slot 2.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));

                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            // Added only when some row's type equals "Other", and then always as the final series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        } else if (dayDiff > 527041 && monthDiff != 12) {
            // Long-span layout: slots follow yearOrder, and each series gets its own list built
            // from the label count.
            if (dayDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                // yearOrder 0 fills the first slot. Rows of one type that share a
                                // yearOrder overwrite one another in row order.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setData(data);

                        series.add(entity);
                    }
                }

                // In this layout Other also places its values by yearOrder.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);

                }
            }
        } else {

            // monthOrder layout, used when neither earlier test matched.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");


                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                            // A row with monthOrder 5 writes slot 5, and its value is formatted
                            // exactly as in the other layouts.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            // Other series for the monthOrder layout, added after every named series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);

                series.add(entity);

            }
        }

        // The titles use the same sort-to-placeholder lookup as getOptional1Bar: a sort of
        // "optional2" with a matching column shows that column's name, and with no match both
        // titles read "Unknown".
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()).yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()).series(series).build();
    }

    /**
     * Same pipeline with optional3 as the measure. When the repository returns no rows, the
     * grouped map is empty and no series is built, so the response carries only the labels from
     * prepareLabelList and the two titles.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest request, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billCompanyBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);


        // Month layout for dateType 5, 6 or 7, as in the other bar methods.
        if ((request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The Other group is kept out of this positional loop and charted afterwards.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // The slot is month minus one. A month past the label count, such as
                            // 13 when there are twelve labels, throws IndexOutOfBoundsException
                            // rather than being dropped.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));

                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            // Other is appended after the named series, so types A and Other chart as A first even
            // when the Other rows came first.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional3() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        } else if (dayDiff > 527041 && monthDiff != 12) {
            // yearOrder layout, used for long spans whose monthDiff is not 12.
            if (dayDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                                // yearOrder picks the slot with no offset, and null optional3
                                // values are skipped.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setData(data);

                        series.add(entity);
                    }
                }

                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional3() != null) {
                            // The Other rows follow the same yearOrder placement as the named
                            // types.
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);

                }
            }
        } else {

            // monthOrder layout for every request the first two tests did not take.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // monthOrder picks the slot directly; a later row with the same
                            // monthOrder overwrites the earlier one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            // The localized Other series closes the list in this layout as well.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional3() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        }

        // The titles come from the custom column that matches the sort key, with "Unknown" when
        // none matches.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()).yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()).series(series).build();
    }

    /**
     * Same pipeline for optional4. Types are compared exactly, so "Other" and "other" are distinct
     * keys. The first gets the localized label and the last place; the second is charted under its
     * raw text, in first-seen order.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest request, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billCompanyBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);


        // Month layout, chosen by dateType alone.
        if ((request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Named types only; the Other group goes last.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            // Example: group A with rows for months 1 and 3 writes slots 0 and 2,
                            // and slot 1 keeps its fillWithZeros value.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));

                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            // Appended once, after all named series, when some row's type equals "Other".
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional4() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        } else if (dayDiff > 527041 && monthDiff != 12) {
            // yearOrder layout for long spans whose monthDiff is not 12.
            if (dayDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                                // yearOrder is the slot index as is; a null optional4 leaves the
                                // slot unchanged.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setData(data);

                        series.add(entity);
                    }
                }

                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional4() != null) {
                            // The Other values are placed by yearOrder, like the named series.
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);

                }
            }
        } else {

            // monthOrder layout, the fallback.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            // monthOrder is the slot index as is, counted from 0.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional4() != null) {
                        // The Other rows use monthOrder placement here.
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        }

        // The titles come from the same sort-key lookup against the custom columns, defaulting to
        // "Unknown".
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()).yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()).series(series).build();
    }

    /**
     * Same pipeline for optional5. Example of ordering: rows typed Other, B, A, B give the series
     * B, A, then the localized Other, with B's two rows merged into one series.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest request, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billCompanyBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);


        // Month layout for dateType 5, 6 or 7.
        if ((request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other skipped here, to be appended last.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // Slot is month minus one; the optional5 text is formatted to
                            // digitsAfterFloatPoint digits before conversion to Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));

                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            // Other series for the month layout.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        } else if (dayDiff > 527041 && monthDiff != 12) {
            // yearOrder layout.
            if (dayDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                // yearOrder picks the slot with no offset.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setData(data);

                        series.add(entity);
                    }
                }

                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                            // Other placed by yearOrder.
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);

                }
            }
        } else {

            // monthOrder layout.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // monthOrder picks the slot with no offset.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                        // Other placed by monthOrder.
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        }

        // The titles come from the custom column matching the stripped, dash-free sort key, else
        // "Unknown".
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()).yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()).series(series).build();
    }

    /**
     * Charts billCost per type using the same three layouts as the optional charts. Both titles
     * are the localized bill_reports_common_header_cost message, so the sort key and the custom
     * columns have no effect on the titles here.
     */
    public BarReportResponse getBillCostBar(BillListReportRequest request, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // dateDiff plays the part dayDiff plays elsewhere, with the same plus one and the same
        // 527041 threshold.
        Long dateDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        List<BarChartReportEntity> entities = billCompanyBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);


        // Month layout for dateType 5, 6 or 7.
        if ((request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Named types only; Other is appended after the loop.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null billCost is skipped and leaves the slot as fillWithZeros set it.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // Example: a row with month 12 writes slot 11, holding the billCost
                            // text formatted to digitsAfterFloatPoint digits and parsed to a
                            // Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));

                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            // Localized Other series, added last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        } else if (dateDiff > 527041 && monthDiff != 12) {
            // yearOrder layout for long spans whose monthDiff is not 12.
            if (dateDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                // yearOrder is the slot with no offset; rows that share it
                                // overwrite in row order.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setData(data);

                        series.add(entity);
                    }
                }

                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                            // Other placed by yearOrder.
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);

                }
            }
        } else {

            // monthOrder layout, the fallback.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // monthOrder is the slot with no offset.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                        // Other placed by monthOrder.
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        }

        // Both titles are the bundle's cost header, looked up in the user's locale; an absent key
        // throws MissingResourceException.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(messages.getString("bill_reports_common_header_cost")).yAxisTitle(messages.getString("bill_reports_common_header_cost")).series(series).build();
    }

    /**
     * Charts billCount per type with the same three layouts. Unlike the other measures, billCount
     * is passed to formatFloatingPoint without toString, so its getter already returns a type that
     * method takes. Both titles are the localized bill_reports_common_header_billCount message.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest request, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long dateDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billCompanyBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);
        // Month layout for dateType 5, 6 or 7.
        if ((request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is kept for the end.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // Slot is month minus one; a null billCount is skipped, and a later
                            // row for the same month overwrites.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));

                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            // Other series appended after the named ones.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        } else if (dateDiff > 527041 && monthDiff != 12) {
            // yearOrder layout for long spans whose monthDiff is not 12.
            if (dateDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                                // yearOrder is the slot with no offset.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setData(data);

                        series.add(entity);
                    }
                }

                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                            // Other placed by yearOrder.
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);

                }
            }
        } else {

            // monthOrder layout.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // monthOrder is the slot with no offset.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                        // Other placed by monthOrder.
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        }

        // Titles are the localized bill count header rather than a custom column name.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(messages.getString("bill_reports_common_header_billCount")).yAxisTitle(messages.getString("bill_reports_common_header_billCount")).series(series).build();
    }

    /**
     * Charts itemCost per type with the same three layouts and the same Other handling. Both
     * titles are the localized bill_detail_company_chart_title_item_cost message.
     */
    public BarReportResponse getItemBillCostBar(BillListReportRequest request, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        Long dateDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billCompanyBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // Month layout for dateType 5, 6 or 7.
        if ((request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is skipped here and appended last.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // Slot is month minus one; a null itemCost leaves the slot unchanged.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // Localized Other series for the month layout.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        } else if (dateDiff > 527041 && monthDiff != 12) {
            // yearOrder layout.
            if (dateDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");


                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // yearOrder is the slot with no offset.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setData(data);

                        series.add(entity);
                    }
                }

                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                            // Other placed by yearOrder.
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);

                }
            }
        } else {

            // monthOrder layout.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // monthOrder is the slot with no offset.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        // Other placed by monthOrder.
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        }

        // Titles come from the item cost message in the user's locale.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(messages.getString("bill_detail_company_chart_title_item_cost")).yAxisTitle(messages.getString("bill_detail_company_chart_title_item_cost")).series(series).build();
    }

    /**
     * Charts one value per row, picked from its dynamic values by the sort key, with the same
     * three layouts. The title is the display name paired with that key in the bill item type
     * filter. Values go in unformatted: digitsAfterFloatPoint is never applied here.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User user) {

        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(request);


        Long dateDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        List<BarChartReportEntity> entities = billCompanyBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Whitespace is stripped before the dashes are removed, so " -amount" becomes "-amount"
        // and then "amount". The same key selects each row's value and the title.
        final String sort = request.getSort().strip().replace("-", "");
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // Month layout for dateType 5, 6 or 7.
        if ((request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is skipped here and appended last.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {


                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows without dynamic values are skipped.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // The entry stored under sort goes into slot month minus one as it is,
                            // with no call to formatFloatingPoint, so the series holds whatever
                            // object the map keeps there.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // Localized Other series for the month layout.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                        // Other rows also write their raw sort entry at month minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1, entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        } else if (dateDiff > 527041 && monthDiff != 12) {
            // yearOrder layout.
            if (dateDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                // yearOrder is the slot with no offset, and the raw sort entry is
                                // stored.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                            }
                        }

                        entity.setData(data);

                        series.add(entity);
                    }
                }

                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                            // Other placed by yearOrder with its raw sort entry.
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                        }
                    }


                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {

            // monthOrder layout.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // monthOrder is the slot with no offset, and the raw sort entry is
                            // stored.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                        }
                    }

                    entity.setData(data);

                    series.add(entity);
                }
            }

            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                        // Other placed by monthOrder.
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);

            }
        }

        // aliases and names are read as parallel lists: the position of sort in aliases picks the
        // display name. Example: aliases [a, b], names [X, Y] and sort "b" give idx 1 and the
        // title Y. If sort is not among the aliases, indexOf returns -1 and get(-1) throws
        // IndexOutOfBoundsException after all series are built.
        final int idx = request.getBillItemTypeFilter().getAliases().indexOf(sort);
        final String name = request.getBillItemTypeFilter().getNames().get(idx);

        // The same display name serves as both the report title and the y-axis title.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(name).yAxisTitle(name).series(series).build();
    }

    /**
     * Returns one CostReportResponse whose chartData lists label and count pairs. There is one
     * pair per row with a non-empty type other than Other, in repository order, then one Other
     * pair under the localized label. There is no grouping and no date logic, so two rows with the
     * same type give two pairs.
     */
    public List<CostReportResponse> getLineCountBar(BillListReportRequest request, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // getLineCount supplies these rows, separately from the getBreakdownBar query the bar
        // charts use.
        List<BarChartReportEntity> entities = billCompanyBreakdownBarReportRepository.getLineCount(request);

        // Each element is itself a two-item list: label first, count second.
        List<Object> chartList = new ArrayList<>();
        for (BarChartReportEntity entity : entities) {
            List<Object> chartEntityValues = new ArrayList<>();

            // StringUtils.hasLength rejects both null and empty types, so such rows are dropped
            // entirely; "Other" rows are held back for the end.
            if (StringUtils.hasLength(entity.getType()) && !entity.getType().equals("Other")) {

                chartEntityValues.add(StringUtils.hasLength(entity.getType()) ? entity.getType() : "-");
                // The count is stored as the row returns it, with no formatting.
                chartEntityValues.add(entity.getCount());
                chartList.add(chartEntityValues);
            }
        }
        // Like the loop above, this check tolerates rows with a null type and passes them over.
        if (entities.stream().anyMatch(key -> "Other".equals(key.getType()))) {
            List<Object> chartEntityValues = new ArrayList<>();

            // The label is the bundle's "Other" entry, so it follows the user's locale.
            chartEntityValues.add(messages.getString("Other"));
            // Only the first Other row's count is used; any later Other rows add nothing to the
            // pair.
            chartEntityValues.add(entities.stream().filter(entity -> "Other".equals(entity.getType())).findFirst().orElse(BarChartReportEntity.builder().count(0).build()).getCount());
            chartList.add(chartEntityValues);
        }
        // Wrapped in a one-element list, so callers always receive exactly one response, whose
        // chartData may be empty when no row qualifies.
        List<CostReportResponse> pieChart = new ArrayList<>();
        pieChart.add(CostReportResponse.builder().chartData(chartList).build());

        return pieChart;
    }
}
