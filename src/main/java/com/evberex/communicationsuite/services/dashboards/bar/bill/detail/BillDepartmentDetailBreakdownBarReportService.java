/*
 * Turns the per-type rows from BillDepartmentDetailBreakdownBarReportRepository into stacked bar
 * chart responses, with one public method per measured value and a line-count variant built from
 * getLineCount. Each bar method follows the same path: load the messages bundle for the user's
 * locale, measure the request's date span, fetch the rows and group them by type in first-seen
 * order, and ask BarChartUtility for the category labels. It then builds one data list per type
 * and writes each row's value into a slot. Date types 5, 6 and 7 pick the slot from the month
 * minus one. Other date types use the month order, or the year order when the span passes the
 * threshold and is not exactly twelve months. Rows typed Other always become the last series under
 * a translated name. Titles come either from a fixed bundle key or from the custom column or
 * filter alias that matches the request's sort.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDepartmentDetailBreakdownBarReportRepository;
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

import org.springframework.stereotype.Service;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import org.springframework.util.StringUtils;

/**
 * Spring builds this service through the constructor at the end of the class. Apart from the three
 * collaborators it holds no fields, so each call works only on its own locals and on the rows it
 * fetches.
 */
@Service
public class BillDepartmentDetailBreakdownBarReportService {
    /**
     * Provides prepareLabelList, which fixes the category labels, and fillWithZeros, which gives
     * each series its starting list. Every slot index written later must stay below the label
     * count.
     */
    private BarChartUtility barChartUtility;
    /**
     * Used only through minDfiff and getMonthDiff to size the request's date span. The static
     * convertTimeToMinutes, used for call-type values, is reached through the class, not through
     * this instance.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Supplies getBreakdownBar rows to every bar method and getLineCount rows to getLineCountBar.
     * Rows are fetched again on every call; nothing is kept between calls.
     */
    private BillDepartmentDetailBreakdownBarReportRepository billDepartmentDetailBreakdownBarReportRepository;

    /**
     * Builds the stacked bar for the optional1 value of each breakdown row. Each type becomes one
     * series with one slot per category label, the Other type is appended last under a translated
     * name, and both titles come from the custom column that matches the request's sort.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest request, User user) {
        // The bundle is chosen from the user's locale string through the standard ResourceBundle
        // lookup and is used twice: by prepareLabelList and for the Other series name. getBundle
        // throws MissingResourceException when no messages bundle can be found at all.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to the utility's span before any comparison. A raw span of 527040 becomes
        // 527041 and still counts as month order, while a raw span of 527041 becomes 527042 and
        // can move to year order.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Only the value 12 matters below: a span of exactly twelve months keeps month order
        // however large minDiff is.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Each row carries a type, the measured values and three position fields (month, month
        // order and year order). A type usually appears in several rows, one per period, and all
        // of them end up in the same series.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouping into a LinkedHashMap keeps types in the order the repository first returns
        // them, and that order becomes the series order. groupingBy never creates an empty list,
        // so get(0) always finds a row. A row with a null type makes the collector throw
        // NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(
                BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count sets the length of every data list built below. A month, month order or
        // year order that points past it makes ArrayList.set throw IndexOutOfBoundsException, so
        // labels and row positions must come from the same request.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        //date types 5, 6 and 7 place values by calendar month
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // Groups are visited by position. The key at position i is the type shared by every
            // row in that group, so get(0).getType() below equals the key itself.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series get stack "1", so they share one stack id and pile into a single bar
                // per category.
                entity.setStack("1");
                // A new list per group keeps series from sharing data. A slot that no row writes
                // keeps the initial value fillWithZeros put there.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The Other group is left out of this loop and appended after it. Other is
                // therefore the last series even when the repository returns it first.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Named types are shown exactly as the repository returns them; only Other is
                    // replaced by a translated label.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null optional1 leaves its slot untouched instead of writing a null
                        // into the series.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                            // Month 1 lands in slot 0 and month 12 in slot 11. getMonth must be
                            // non-null here because the subtraction unboxes it. When two rows of
                            // one type share a month, the later row overwrites the earlier. The
                            // value is formatted with the request's digit count and converted to a
                            // Double before storing.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    // The series is added in group order, so its position matches the type's first
                    // appearance among the rows.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // anyMatch checks the grouping keys, so this block runs only when at least one row has
            // the type Other. All such rows share one group and therefore produce one series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other rows follow the same month-minus-one rule as named types, so their slots
                // line up with the same labels.
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // The display name comes from the bundle's Other key, not from the raw type. A
                // bundle without that key makes getString throw MissingResourceException.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            //ranges longer than about a year are placed by year order, shorter ones by month order
            if (minDiff > 527041L && monthDiff !=12) {
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The same Other exclusion as in the month branch. The year-order series
                        // must stay aligned with the year labels produced by prepareLabelList.
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                    // getYearOrder is used unchanged as the slot index, so the
                                    // first year must have order 0 to land on the first label.
                                    // With three year labels, year orders 0 to 2 are the valid
                                    // values.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(),
                                                    request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // The Other series here is also placed by year order, so its segments sit
                    // under the same year labels as the named types.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month-order branch, taken for spans up to 527041 after the increment or for
                // exactly twelve months of any length.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                // getMonthOrder is used as is, without the minus one applied to
                                // getMonth for date types 5, 6 and 7. A row with month order 3
                                // fills slot 3, the fourth label.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(),
                                                request.getDigitsAfterFloatPoint())));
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
                        if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                            // Other rows use the same month-order indexing, and again the later of
                            // two rows with the same slot wins.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Both titles run the same lookup. Hyphens are removed from the sort first and surrounding
        // whitespace second, so " -abc " becomes "abc". The first custom column whose placeholder
        // equals that text supplies its column name; with no match the name is Unknown. getSort
        // and every placeholder compared must be non-null.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * Builds the same stacked bar as getOptional1Bar but reads optional2. Branches, slot rules,
     * Other placement and the title lookup match it step for step, so a change to one usually
     * needs the same change in the other.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest request, User user) {
        // The locale comes from the user record. The bundle serves prepareLabelList and the
        // translated Other name.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The span is incremented by one, and the 527041 threshold below is compared against this
        // adjusted value.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Month count; on the path for date types other than 5, 6 and 7, a value of twelve forces
        // month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // The same getBreakdownBar query as every other bar method here; only the field read from
        // each row differs.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Insertion-ordered grouping keeps the repository's type order for the series and puts
        // every row of one type into one list.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(
                BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the data list length for every series built in this call.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        //date types 5, 6 and 7 place values by calendar month
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // The date type is tested first, so for date types 5, 6 and 7 the span values above
            // play no part in choosing slots.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // The same shared stack id as every series in this class.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Groups typed Other are kept for the block after the loop, so the named series
                // come first.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only non-null optional2 values are written; a row without one leaves the
                        // slot's initial value from fillWithZeros.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                            // Example: a row with month 4 and an optional2 of 7.5 writes slot 3,
                            // formatted with the request's digit count and stored as a Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Runs once, after every named series, so Other is appended last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // The translated label from the bundle replaces the raw Other key as the series
                // name.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            //ranges longer than about a year are placed by year order, shorter ones by month order
            if (minDiff > 527041L && monthDiff !=12) {
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        // Each year-order series starts from its own list, sized to the labels.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                    // Year order picks the slot. Two rows of one type with the
                                    // same year order overwrite each other, keeping the later one.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(),
                                                    request.getDigitsAfterFloatPoint())));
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
                            if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                                // Other is indexed by year order too, matching the named series so
                                // the stacks line up.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month-order path for every span that the year-order test rejects, including any
                // twelve-month span.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                // Month order is the slot index with no offset.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(),
                                                request.getDigitsAfterFloatPoint())));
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
                        if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                            // Other's month-order slots line up with the named types' slots under
                            // the same labels.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Titles come from the first custom column whose placeholder matches the cleaned sort,
        // with Unknown as the fallback. The lookup stream runs twice, once for each title, and
        // gives the same name both times.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * Builds the stacked bar report for the optional3 field.
     *
     * @param billListReportRequest
     * Object that contains all necessary information for given report
     * @return
     * BarReportResponse object(categories/labels, title..)
     * */
    public BarReportResponse getOptional3Bar(BillListReportRequest billListReportRequest, User user){

        // The bundle for the user's locale is used for the category labels and for the Other
        // series name.
        ResourceBundle bundle = ResourceBundle.getBundle(
                "messages",
                new Locale(user.getLocale())
        );
        // the result is not used; the differences below are always computed
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Span plus one; 527041 after the increment is the largest value still kept in month
        // order.
        Long difference = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd())+1L;
        // Twelve months keeps month order regardless of the span.
        int numberOfMonths = dateTimeUtility.getMonthDiff(billListReportRequest);
        // Rows for every type and period from getBreakdownBar; each row's optional3 becomes one
        // bar segment.
        List<BarChartReportEntity> responseBillReportEntityLine = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        // Series are collected in output order: named types in repository order, then Other.
        ArrayList<BarChartSeriesEntity> BillReportLineSeries = new ArrayList<>();
        //group result by type
        Map<Object, List<BarChartReportEntity>> usageReportEntityListGroupByType =
                responseBillReportEntityLine.stream()
                        .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        //prepare the category labels
        ArrayList<String> dateOptions = barChartUtility.prepareLabelList(billListReportRequest,bundle,usageReportEntityListGroupByType);

        // Date types 5, 6 and 7 are tested first, so the span and month count decide indexing only
        // for other date types.
        if(billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 || billListReportRequest.getDateType() == 5){
            for(int i = 0; i < usageReportEntityListGroupByType.keySet().size();i++){
                BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                // The shared stack id, as for every series in this service.
                busageReportLineSeries.setStack("1");
                //fill in months, find right month and set
                ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                // Other is deferred to the block after the loop, so it comes last.
                if(!Objects.equals(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType(), "Other")){
                    busageReportLineSeries.setName(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType());
                    for(int j=0;j<usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).size();j++){
                        // Null optional3 values are skipped, leaving the slot's initial value.
                        if(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional3()!=null){
                            // shortValue narrows the month before one is subtracted. For months 1
                            // to 12 that gives slots 0 to 11; month 9, for example, fills slot 8.
                            // A second row of the same type and month replaces the first.
                            data.set(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getMonth().shortValue() -1,
                                    Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    busageReportLineSeries.setData(data);
                    BillReportLineSeries.add(busageReportLineSeries);
                }
            }
            // Built only when some row's type is Other, and all such rows form one series.
            if(usageReportEntityListGroupByType.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                for (int j = 0; j < usageReportEntityListGroupByType.get("Other").size(); j++) {
                    if(usageReportEntityListGroupByType.get("Other").get(j).getOptional3()!=null) {
                        // Other rows use the same month-minus-one slot rule.
                        data.set(usageReportEntityListGroupByType.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get("Other").get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                busageReportLineSeries.setStack("1");
                // The display name comes from the bundle's Other key; a missing key throws
                // MissingResourceException.
                busageReportLineSeries.setName(bundle.getString("Other"));
                busageReportLineSeries.setData(data);
                BillReportLineSeries.add(busageReportLineSeries);
            }
        } else {
            // Month order for spans up to 527041 or exactly twelve months. This is the opposite of
            // the year-order test in getOptional1Bar, written the other way round, and it produces
            // the same split.
            if(difference <= 527041L || numberOfMonths==12){
                    for(int i = 0; i < usageReportEntityListGroupByType.keySet().size();i++){
                        BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                        busageReportLineSeries.setStack("1");
                        //fill in months, find right month and set
                        ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                        // Named types only; Other is added after this loop.
                        if(!Objects.equals(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType(), "Other")){
                            busageReportLineSeries.setName(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType());
                            for(int j=0;j<usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).size();j++){
                                if(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional3()!=null){
                                    // Month order is used directly as the index; month order 0
                                    // fills the first label.
                                    data.set(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getMonthOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            busageReportLineSeries.setData(data);
                            BillReportLineSeries.add(busageReportLineSeries);
                        }
                    }
                    if(usageReportEntityListGroupByType.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                        for (int j = 0; j < usageReportEntityListGroupByType.get("Other").size(); j++) {
                            if(usageReportEntityListGroupByType.get("Other").get(j).getOptional3()!=null) {
                                // Other's month-order rows write into the same slots as the named
                                // types.
                                data.set(usageReportEntityListGroupByType.get("Other").get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get("Other").get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        busageReportLineSeries.setStack("1");
                        busageReportLineSeries.setName(bundle.getString("Other"));
                        busageReportLineSeries.setData(data);
                        BillReportLineSeries.add(busageReportLineSeries);
                    }
            } else {
                // Reached only with minDiff above 527041 and a month count other than 12, for
                // example minDiff 800000 with 20 months.
                if(difference >= 527040L) {
                    for (int i = 0; i < usageReportEntityListGroupByType.keySet().size(); i++) {
                        BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                        busageReportLineSeries.setStack("1");
                        //fill in years, find right year and set
                        ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());

                        // The same Other exclusion applies in the year-order pass.
                        if(!Objects.equals(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            busageReportLineSeries.setName(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).size(); j++) {
                                if(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional3()!=null){
                                    // Year order is used directly as the index and must be below
                                    // the label count.
                                    data.set(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }

                            }
                            busageReportLineSeries.setData(data);
                            BillReportLineSeries.add(busageReportLineSeries);
                        }
                    }
                    if(usageReportEntityListGroupByType.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                        for (int j = 0; j < usageReportEntityListGroupByType.get("Other").size(); j++) {
                            if(usageReportEntityListGroupByType.get("Other").get(j).getOptional3()!=null) {
                                // Other is placed by year order like the named types.
                                data.set(usageReportEntityListGroupByType.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get("Other").get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }

                        }
                        busageReportLineSeries.setStack("1");
                        busageReportLineSeries.setName(bundle.getString("Other"));
                        busageReportLineSeries.setData(data);
                        BillReportLineSeries.add(busageReportLineSeries);
                    }
                }
            }
        }


        // Report and axis titles share one lookup. The sort, with hyphens removed and whitespace
        // stripped, is compared with each custom column placeholder; the first match wins,
        // otherwise Unknown.
        return BarReportResponse.builder()
                .categories(dateOptions)
                .reportTitle(
                        billListReportRequest
                                .getCustomColumnDefinitions()
                                .stream()
                                .filter(customColumnDefinition ->
                                        customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip()))
                                .findFirst()
                                .orElse(
                                        CustomColumnDefinition
                                                .builder()
                                                .columnName("Unknown")
                                                .build()
                                )
                                .getColumnName()
                )
                .yAxisTitle(
                        billListReportRequest
                                .getCustomColumnDefinitions()
                                .stream()
                                .filter(customColumnDefinition ->
                                        customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip()))
                                .findFirst()
                                .orElse(
                                        CustomColumnDefinition
                                                .builder()
                                                .columnName("Unknown")
                                                .build()
                                )
                                .getColumnName()
                )
                .series(BillReportLineSeries)
                .build();
    }

    /**
     * Builds the stacked bar report for the optional4 field.
     *
     * @param billListReportRequest
     * Object that contains all necessary information for given report
     * @return
     * BarReportResponse object(categories/labels, title..)
     * */
    public BarReportResponse getOptional4Bar(BillListReportRequest billListReportRequest, User user){

        // Locale-specific messages for the category labels and the Other name.
        ResourceBundle bundle = ResourceBundle.getBundle(
                "messages",
                new Locale(user.getLocale())
        );
        // the result is not used; the differences below are always computed
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // The adjusted span is the utility's value plus one.
        Long difference = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd())+1L;
        // Month count; the exact value 12 overrides the span test.
        int numberOfMonths = dateTimeUtility.getMonthDiff(billListReportRequest);
        // Breakdown rows; optional4 is read from each one.
        List<BarChartReportEntity> responseBillReportEntityLine = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        // The output series list, filled in group order with Other last.
        ArrayList<BarChartSeriesEntity> BillReportLineSeries = new ArrayList<>();
        //group result by type
        Map<Object, List<BarChartReportEntity>> usageReportEntityListGroupByType =
                responseBillReportEntityLine.stream()
                        .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        //prepare the category labels
        ArrayList<String> dateOptions = barChartUtility.prepareLabelList(billListReportRequest,bundle,usageReportEntityListGroupByType);
        // The calendar-month path for date types 5, 6 and 7 is taken before any span check.
        if(billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 || billListReportRequest.getDateType() == 5){
            for(int i = 0; i < usageReportEntityListGroupByType.keySet().size();i++){
                BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                busageReportLineSeries.setStack("1");
                //fill in months, find right month and set
                ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                // Skips the Other group, which gets its own block after the loop.
                if(!Objects.equals(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType(), "Other")){
                    busageReportLineSeries.setName(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType());
                    for(int j=0;j<usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).size();j++){
                        // A null optional4 keeps the slot's initial value.
                        if(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional4()!=null){
                            // Months 1 to 12 map to slots 0 to 11 through shortValue minus one,
                            // and the later of two same-month rows wins.
                            data.set(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getMonth().shortValue() -1,
                                    Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    busageReportLineSeries.setData(data);
                    BillReportLineSeries.add(busageReportLineSeries);
                }
            }
            // The Other series is appended after all named ones.
            if(usageReportEntityListGroupByType.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                for (int j = 0; j < usageReportEntityListGroupByType.get("Other").size(); j++) {
                    if(usageReportEntityListGroupByType.get("Other").get(j).getOptional4()!=null) {
                        // Other rows use the same month-minus-one index.
                        data.set(usageReportEntityListGroupByType.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get("Other").get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                busageReportLineSeries.setStack("1");
                busageReportLineSeries.setName(bundle.getString("Other"));
                busageReportLineSeries.setData(data);
                BillReportLineSeries.add(busageReportLineSeries);
            }
        } else {
            // Month order for minDiff up to 527041 or a twelve-month span. minDiff 527041 with 13
            // months stays here; minDiff 527042 with 13 months does not.
            if(difference <= 527041L || numberOfMonths==12){
                for(int i = 0; i < usageReportEntityListGroupByType.keySet().size();i++){
                    BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                    busageReportLineSeries.setStack("1");
                    //fill in months, find right month and set
                    ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                    if(!Objects.equals(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType(), "Other")){
                        busageReportLineSeries.setName(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType());
                        for(int j=0;j<usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).size();j++){
                            if(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional4()!=null){
                                // Month order is the slot index, with no offset.
                                data.set(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        busageReportLineSeries.setData(data);
                        BillReportLineSeries.add(busageReportLineSeries);
                    }
                }
                // Other in month order, placed last in the list.
                if(usageReportEntityListGroupByType.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                    for (int j = 0; j < usageReportEntityListGroupByType.get("Other").size(); j++) {
                        if(usageReportEntityListGroupByType.get("Other").get(j).getOptional4()!=null) {
                            data.set(usageReportEntityListGroupByType.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get("Other").get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    busageReportLineSeries.setStack("1");
                    busageReportLineSeries.setName(bundle.getString("Other"));
                    busageReportLineSeries.setData(data);
                    BillReportLineSeries.add(busageReportLineSeries);
                }
            } else {
                // Only spans above 527041 that are not exactly twelve months reach this point.
                if(difference >= 527040L) {
                    for (int i = 0; i < usageReportEntityListGroupByType.keySet().size(); i++) {
                        BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                        busageReportLineSeries.setStack("1");
                        //fill in years, find right year and set
                        ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());

                        if(!Objects.equals(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            busageReportLineSeries.setName(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).size(); j++) {
                                if(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional4()!=null){
                                    // Year order chooses the slot; with three year labels, year
                                    // orders 0 to 2 are valid.
                                    data.set(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }

                            }
                            busageReportLineSeries.setData(data);
                            BillReportLineSeries.add(busageReportLineSeries);
                        }
                    }
                    if(usageReportEntityListGroupByType.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                        for (int j = 0; j < usageReportEntityListGroupByType.get("Other").size(); j++) {
                            if(usageReportEntityListGroupByType.get("Other").get(j).getOptional4()!=null) {
                                // Other rows are placed by year order, matching the named series.
                                data.set(usageReportEntityListGroupByType.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get("Other").get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }

                        }
                        busageReportLineSeries.setStack("1");
                        busageReportLineSeries.setName(bundle.getString("Other"));
                        busageReportLineSeries.setData(data);
                        BillReportLineSeries.add(busageReportLineSeries);
                    }
                }
            }
        }


        // Titles come from the matching custom column, or Unknown if none matches.
        return BarReportResponse.builder()
                .categories(dateOptions)
                .reportTitle(
                        billListReportRequest
                                .getCustomColumnDefinitions()
                                .stream()
                                .filter(customColumnDefinition ->
                                        customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip()))
                                .findFirst()
                                .orElse(
                                        CustomColumnDefinition
                                                .builder()
                                                .columnName("Unknown")
                                                .build()
                                )
                                .getColumnName()
                )
                .yAxisTitle(
                        billListReportRequest
                                .getCustomColumnDefinitions()
                                .stream()
                                .filter(customColumnDefinition ->
                                        customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip()))
                                .findFirst()
                                .orElse(
                                        CustomColumnDefinition
                                                .builder()
                                                .columnName("Unknown")
                                                .build()
                                )
                                .getColumnName()
                )
                .series(BillReportLineSeries)
                .build();
    }

    /**
     * Builds the stacked bar for optional5 as one if/else-if chain: month minus one for date types
     * 5, 6 and 7, then month order for short or twelve-month spans, then year order.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest request, User loginUser) {
        // rb serves the label list and the translated Other name.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(loginUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Span plus one, compared with 527041 and 527040 below.
        Long totalDayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Month count; 12 keeps month order.
        int totalMonthDiff = dateTimeUtility.getMonthDiff(request);
        // Breakdown rows for every type and period.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Types keep their first-seen order; a null type makes groupingBy throw
        // NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // The label count fixes each data list's length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);

        // The order of the chain matters: the date type is tested first, so types 5, 6 and 7 never
        // reach the span tests.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) { // values placed by calendar month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                barEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is excluded here and handled after the loop.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only non-null optional5 values are written.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // Month 2 fills slot 1. The value is formatted with the request's
                            // digits and converted to a Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barEntity.setData(data);
                    series.add(barEntity);
                }
            }
            // The Other series is built once, after the named series, so it is last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barEntity.setStack("1");
                // Other's display name comes from the bundle.
                barEntity.setName(rb.getString("Other"));
                barEntity.setData(data);
                series.add(barEntity);
            }

        } else if (totalDayDiff <= 527041 || totalMonthDiff == 12) { // values placed by month order
            // Month-order pass for spans up to 527041 or exactly twelve months.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                barEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Only named types are handled in this pass.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // Month order is the slot, with no offset.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barEntity.setData(data);
                    series.add(barEntity);
                }
            }

            // Other is appended last, in month order.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barEntity.setStack("1");
                barEntity.setName(rb.getString("Other"));
                barEntity.setData(data);
                series.add(barEntity);
            }
        } else if (totalDayDiff >= 527040) { // values placed by year order
            // Year-order pass, reached when the span exceeds 527041 and the month count is not 12.
            // Every such request also passes the >= 527040 test, so each request outside date
            // types 5, 6 and 7 gets one of the two passes.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                barEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // Year order is the slot index.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barEntity.setData(data);
                    series.add(barEntity);
                }
            }

            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                        // Other rows are placed by year order.
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barEntity.setStack("1");
                barEntity.setName(rb.getString("Other"));
                barEntity.setData(data);
                series.add(barEntity);
            }

        }


        // Title lookup matches the cleaned sort against custom column placeholders, with Unknown
        // when nothing matches.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();

    }

    /**
     * Builds the stacked bar of each row's bill cost per type, using the same date-type and span
     * rules as the optional methods. Unlike them, its titles come from a fixed bundle key, so the
     * sort plays no part.
     */
    public BarReportResponse getBillCostBar(BillListReportRequest request, User loginUser) {

        // rb supplies the labels, the Other name and both titles.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(loginUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Span plus one.
        Long totalDayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Month count; twelve keeps month order.
        int totalMonthDiff = dateTimeUtility.getMonthDiff(request);

        // Rows to be grouped by type next.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // LinkedHashMap keeps the repository's type order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // The labels fix the data length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);

        // Month-minus-one path for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) { // values placed by calendar month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                barEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is skipped until after the loop.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null bill cost leaves the slot unchanged.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // Bill cost goes through toString and the request's digit count before
                            // becoming a Double; month 12 fills slot 11.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barEntity.setData(data);
                    series.add(barEntity);
                }

            }
            // Other is appended last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                        // Other rows are placed by month minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barEntity.setStack("1");
                barEntity.setName(rb.getString("Other"));
                barEntity.setData(data);
                series.add(barEntity);
            }

        } else if (totalDayDiff <= 527041 || totalMonthDiff == 12) { // values placed by month order
            // Month-order pass for spans up to 527041 or exactly twelve months.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                barEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // Month order is the slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barEntity.setData(data);
                    series.add(barEntity);
                }
            }

            // Other in month order.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barEntity.setStack("1");
                barEntity.setName(rb.getString("Other"));
                barEntity.setData(data);
                series.add(barEntity);
            }

        } else if (totalDayDiff >= 527040) { // values placed by year order
            // Year-order pass for longer spans that are not exactly twelve months.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                barEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // Year order is the slot; rows of the same type and year overwrite
                            // each other.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barEntity.setData(data);
                    series.add(barEntity);
                }
            }

            // Other in year order.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barEntity.setStack("1");
                barEntity.setName(rb.getString("Other"));
                barEntity.setData(data);
                series.add(barEntity);
            }

        }

        // Both titles are the bundle's bill_reports_common_header_cost text; a missing key throws
        // MissingResourceException.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(rb.getString("bill_reports_common_header_cost"))
                .yAxisTitle(rb.getString("bill_reports_common_header_cost"))
                .series(series)
                .build();
    }

    /**
     * Builds the stacked bar of each row's bill count per type. It tests for date types other than
     * 5, 6 and 7 first, the reverse of the other methods, and ends with the same indexing.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest request, User user) {

        // The bundle is used for labels, the Other name and the titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        //data processing
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Span plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Month count.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Rows from getBreakdownBar.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Insertion-ordered grouping by type.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // The label count sets the data length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Declared once but given a new list before every series, so no two series share one list.
        ArrayList<Object> data;
        // Taken for every date type other than 5, 6 and 7; those three go to the month-minus-one
        // block at the end.
        if (!request.getDateType().equals(7) && !request.getDateType().equals(6) && !request.getDateType().equals(5)){
            //indexed by month order up to 527041 minutes or a 12 month span, by year order beyond
            if (minDiff <= 527041L || monthDiff == 12) {
                // Month-order pass for spans up to 527041 after the increment, or exactly twelve
                // months.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Other is left for the block below.
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // getBillCount is passed to formatFloatingPoint without toString,
                            // unlike the cost and optional fields; null counts are skipped.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null){
                                // Month order is the slot; the later of two rows for the same slot
                                // wins.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getBillCount(), request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Other is appended last, in month order.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                            data.set(
                                    entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other")
                                            .get(j).getBillCount(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (minDiff >= 527040L){
                // Reached only when the first test fails, that is, a span above 527041 with a
                // month count other than 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Without braces, this if guards only the data.set that follows.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null)
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getBillCount(), request.getDigitsAfterFloatPoint()))
                                );
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                            // Other rows are placed by year order.
                            data.set(
                                    entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other")
                                            .get(j).getBillCount(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            //date types 5, 6 and 7 are indexed by month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Date types 5, 6 and 7 use the same series-per-type loop, indexed by month minus
                // one.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //fill zeros
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                        .getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A brace-less if: only the set below depends on the null check.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null)
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getBillCount(), request.getDigitsAfterFloatPoint()))
                            );
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other is appended last, at month minus one.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //fill zeros
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCount() != null)
                        data.set(
                                entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other")
                                        .get(j).getBillCount(), request.getDigitsAfterFloatPoint()))
                        );
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Titles come from the billCount header key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_billCount"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_billCount"))
                .series(series)
                .build();
    }

    /**
     * Builds the stacked bar of the inter-company value per type. Each value goes through
     * DateTimeUtility.convertTimeToMinutes with the request before formatting, and indexing uses
     * the same three-way split as getBillCountBar.
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest request, User user) {

        // The bundle is used for labels, the Other name and the titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        //data processing
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Span plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Breakdown rows.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Grouped by type, in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // The label count fixes the data lengths.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Reassigned for each series, so each series owns its own list.
        ArrayList<Object> data;
        // Every date type except 5, 6 and 7.
        if (!request.getDateType().equals(7) && !request.getDateType().equals(6) && !request.getDateType().equals(5)){
            //indexed by month order up to 527041 minutes or a 12 month span, by year order beyond
            if (minDiff <= 527041L || monthDiff == 12) {
                // Month-order pass.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // A null inter-company value leaves the slot's initial value.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null){
                                // The raw value is converted with convertTimeToMinutes, which also
                                // receives the request, then formatted to the request's digits.
                                // The result goes into the month-order slot.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getInterCompany(), request), request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Other is appended last, in month order.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getInterCompany() != null) {
                            data.set(
                                    entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other")
                                            .get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (minDiff >= 527040L){
                // Year-order pass for spans above 527041 that are not twelve months.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // A brace-less guard over the single set call.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null)
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getInterCompany(), request), request.getDigitsAfterFloatPoint()))
                                );
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getInterCompany() != null) {
                            // Other rows are placed by year order and converted the same way.
                            data.set(
                                    entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other")
                                            .get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            //date types 5, 6 and 7 are indexed by month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Date types 5, 6 and 7 use month-minus-one indexing.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //fill zeros
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                        .getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The null check guards only the one set that follows.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null)
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                    .getInterCompany(), request), request.getDigitsAfterFloatPoint()))
                            );
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other is appended last, at month minus one.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //fill zeros
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getInterCompany() != null)
                        data.set(
                                entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other")
                                        .get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint()))
                        );
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Titles come from the inter-company header key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_inter_company"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_inter_company"))
                .series(series)
                .build();
    }

    /**
     * Builds the stacked bar of domestic call values per type. Values are converted with
     * convertTimeToMinutes before formatting, and indexing follows the usual split between date
     * types 5 to 7, month order and year order.
     */
    public BarReportResponse getDomesticCallBar(BillListReportRequest request, User user) {
        // A final bundle, used for labels, the Other name and the titles.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
        }
        // Declared final and assigned once below, after the span values are computed.
        final List<BarChartReportEntity> entities;
        // Span plus one, held as a Long.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        final int monthDiff = dateTimeUtility.getMonthDiff(request);
        // The rows are fetched after the span values; neither depends on the other.
        entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped;
        // Grouped by type into a LinkedHashMap, keeping the repository's order.
        entityListGrouped = entities.stream().collect
                (Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        final ArrayList<String> columnLabelArray;
        // The labels depend on the grouped types, so they must be built after grouping.
        columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // The calendar-month path is tested first.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is handled after the loop.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null) {
                            // The converted domestic call value, formatted to the request's
                            // digits, is written at month minus one; month 7 fills slot 6.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get
                                    (entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other is appended last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticCall() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff <= 527041L || monthDiff == 12) {
            // Month-order pass for minDiff up to 527041 or twelve months.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null) {
                            // Month order is the slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get
                                    (entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other in month order.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticCall() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff >= 527040) {
            // Year-order pass for longer spans that are not twelve months.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null) {
                            // Year order is the slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get
                                    (entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other in year order.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticCall() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Titles come from the domestic call header key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_domestic_call"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_domestic_call"))
                .series(series)
                .build();
    }

    /**
     * Builds the stacked bar of domestic SMS values per type. Unlike the call methods, the value
     * is formatted directly, with no time conversion and no toString.
     */
    public BarReportResponse getDomesticSmsBar(BillListReportRequest request, User user) {
        // A final bundle for the labels, the Other name and the titles.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
        }
        final List<BarChartReportEntity> entities;
        // Span plus one.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        final int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Breakdown rows for this chart.
        entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped;
        // Grouped by type in first-seen order.
        entityListGrouped = entities.stream().collect
                (Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        final ArrayList<String> columnLabelArray;
        // The label count fixes the data length.
        columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Date types 5, 6 and 7 first.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is deferred.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only non-null values are written.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms() != null) {
                            // Month 5 fills slot 4; the value is formatted to the request's
                            // digits.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other is appended last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticSms() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                    }

                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff <= 527041L || monthDiff == 12) {
            // Month-order pass for spans up to 527041 or twelve months.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms() != null) {
                            // Month order is the slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other in month order.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticSms() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff >= 527040) {
            // Year-order pass.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms() != null) {
                            // Year order is the slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other in year order.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticSms() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Titles come from the domestic SMS header key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_domestic_sms"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_domestic_sms"))
                .series(series)
                .build();
    }

    /**
     * Builds the stacked bar of domestic internet values per type, formatted directly. The
     * year-order test is written as in getOptional1Bar, with month order as the else branch.
     */
    public BarReportResponse getDomesticInternetBar(BillListReportRequest request, User user){
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The raw span; the increment follows two lines later, before any comparison.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), 
                request.getDateEnd());
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()) ;
        // Incremented here, so the thresholds see span plus one as in every other method.
        minDiff = minDiff + 1;
        // Month count; 12 keeps month order.
        int monthNum = dateTimeUtility.getMonthDiff(request);
        // Rows for this chart.
        List<BarChartReportEntity> animationBarGeneralData = 
                billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> animationBarChartSeriesEntityList = new ArrayList<>();
        // Grouped by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> animationBarChartReportEntityListGrouped = 
                        animationBarGeneralData.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, 
                        LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the data length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, 
                animationBarChartReportEntityListGrouped);
        // Date types 5, 6 and 7 first.
        if(request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5){
            for (int i = 0; i < animationBarChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                animationBarChartSeriesEntity.setStack("1");
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is deferred.
                if(!Objects.equals(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    animationBarChartSeriesEntity.setName(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < 
                            animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                .getDomesticInternet() != null) {
                            // Month minus one is the slot; month 10 fills slot 9.
                            tempData.set(animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                    .getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(animationBarChartReportEntityListGrouped.get(
                                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                            .getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    animationBarChartSeriesEntity.setData(tempData);
                    animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                }
            }
            // Other is appended last.
            if(animationBarChartReportEntityListGrouped.keySet().stream().anyMatch(chartGroupName -> chartGroupName.equals("Other"))){
                BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < 
                        animationBarChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (animationBarChartReportEntityListGrouped.get(
                            "Other").get(j).getDomesticInternet() != null) {
                        tempData.set(animationBarChartReportEntityListGrouped.get(
                                "Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(animationBarChartReportEntityListGrouped.get(
                                        "Other").get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                animationBarChartSeriesEntity.setStack("1");
                animationBarChartSeriesEntity.setName(resourceBundle.getString("Other"));
                animationBarChartSeriesEntity.setData(tempData);
                animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
            }
        }else{
            // Year order only for a span above 527041 with a month count other than 12.
            if(minDiff > 527041L && monthNum != 12){
                if(minDiff >=527040){
                    for (int i = 0; i 
                        < animationBarChartReportEntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity animationBarChartSeriesEntity = 
                            new BarChartSeriesEntity();
                    animationBarChartSeriesEntity.setStack("1");
                    ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if(!Objects.equals(animationBarChartReportEntityListGrouped.get(
                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                        animationBarChartSeriesEntity.setName(animationBarChartReportEntityListGrouped.get(
                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < 
                                animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDomesticInternet() != null) {
                                // Year order is the slot.
                                tempData.set(
                                        animationBarChartReportEntityListGrouped.get(
                                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                        .getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(animationBarChartReportEntityListGrouped.get(
                                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                                .getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        animationBarChartSeriesEntity.setData(tempData);
                        animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                    }
                }
                // Other in year order.
                if(animationBarChartReportEntityListGrouped.keySet().stream().anyMatch(chartGroupName -> chartGroupName.equals("Other"))){
                    BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < 
                            animationBarChartReportEntityListGrouped.get("Other").size(); j++) {
                        if (animationBarChartReportEntityListGrouped.get(
                                "Other").get(j).getDomesticInternet() != null) {
                            tempData.set(animationBarChartReportEntityListGrouped.get(
                                    "Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(animationBarChartReportEntityListGrouped.get(
                                            "Other").get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    animationBarChartSeriesEntity.setStack("1");
                    animationBarChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    animationBarChartSeriesEntity.setData(tempData);
                    animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                }
                }
            }else{
                // Month-order pass for every other span on this path.
                for (int i = 0; i 
                    < animationBarChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity animationBarChartSeriesEntity = 
                        new BarChartSeriesEntity();
                animationBarChartSeriesEntity.setStack("1");
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(!Objects.equals(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    animationBarChartSeriesEntity.setName(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < 
                            animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                .getDomesticInternet() != null) {
                            // Month order is the slot.
                            tempData.set(
                                    animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                    .getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(animationBarChartReportEntityListGrouped.get(
                                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                            .getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    animationBarChartSeriesEntity.setData(tempData);
                    animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                }
            }
            // Other in month order, after the named series.
            if(animationBarChartReportEntityListGrouped.keySet().stream().anyMatch(chartGroupName -> chartGroupName.equals("Other"))){
                BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < 
                        animationBarChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (animationBarChartReportEntityListGrouped.get(
                            "Other").get(j).getDomesticInternet() != null) {
                        tempData.set(animationBarChartReportEntityListGrouped.get(
                                "Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(animationBarChartReportEntityListGrouped.get(
                                        "Other").get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                animationBarChartSeriesEntity.setStack("1");
                animationBarChartSeriesEntity.setName(resourceBundle.getString("Other"));
                animationBarChartSeriesEntity.setData(tempData);
                animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
            }
            }    
        }
        // Titles come from the domestic internet header key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_reports_common_header_domestic_internet"))
                .yAxisTitle(resourceBundle.getString("bill_reports_common_header_domestic_internet"))
                .series(animationBarChartSeriesEntityList).build();
    }

    /**
     * Builds the stacked bar of roaming call values per type. Each value is converted with
     * convertTimeToMinutes and the request, then formatted; the branch layout matches
     * getDomesticInternetBar.
     */
    public BarReportResponse getRoamingCallBar(BillListReportRequest request, User user){
        // The bundle is used for labels, the Other name and the titles.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The raw span, incremented two lines below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), 
                request.getDateEnd());
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()) ;
        // Incremented before any comparison.
        minDiff = minDiff + 1;
        int monthNum = dateTimeUtility.getMonthDiff(request);
        // Breakdown rows.
        List<BarChartReportEntity> animationBarGeneralData = 
                billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> animationBarChartSeriesEntityList = new ArrayList<>();
        // Grouped by type, keeping the repository's order.
        Map<Object, List<BarChartReportEntity>> animationBarChartReportEntityListGrouped = 
                        animationBarGeneralData.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, 
                        LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, 
                animationBarChartReportEntityListGrouped);
        // Date types 5, 6 and 7 first.
        if(request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5){
            for (int i = 0; i < animationBarChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                animationBarChartSeriesEntity.setStack("1");
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is deferred.
                if(!Objects.equals(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    animationBarChartSeriesEntity.setName(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < 
                            animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                .getRoamingCall() != null) {
                            // The converted roaming call value is written at month minus one;
                            // month 3 fills slot 2.
                            tempData.set(animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                    .getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(animationBarChartReportEntityListGrouped.get(
                                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                            .getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    animationBarChartSeriesEntity.setData(tempData);
                    animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                }
            }
            // Other is appended last.
            if(animationBarChartReportEntityListGrouped.keySet().stream().anyMatch(chartGroupName -> chartGroupName.equals("Other"))){
                BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < 
                        animationBarChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (animationBarChartReportEntityListGrouped.get(
                            "Other").get(j).getRoamingCall() != null) {
                        // Other rows are converted and placed by month minus one.
                        tempData.set(animationBarChartReportEntityListGrouped.get(
                                "Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(animationBarChartReportEntityListGrouped.get(
                                        "Other").get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                animationBarChartSeriesEntity.setStack("1");
                animationBarChartSeriesEntity.setName(resourceBundle.getString("Other"));
                animationBarChartSeriesEntity.setData(tempData);
                animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
            }
        }else{
            // Year order for a span above 527041 with a month count other than 12.
            if(minDiff > 527041L && monthNum != 12){
                if(minDiff >=527040){
                    // Year-order loop over the named types.
                    for (int i = 0; i 
                        < animationBarChartReportEntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity animationBarChartSeriesEntity = 
                            new BarChartSeriesEntity();
                    animationBarChartSeriesEntity.setStack("1");
                    ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if(!Objects.equals(animationBarChartReportEntityListGrouped.get(
                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                        animationBarChartSeriesEntity.setName(animationBarChartReportEntityListGrouped.get(
                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < 
                                animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                    .getRoamingCall() != null) {
                                // Year order is the slot for the converted value.
                                tempData.set(
                                        animationBarChartReportEntityListGrouped.get(
                                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                        .getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(animationBarChartReportEntityListGrouped.get(
                                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                                .getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        animationBarChartSeriesEntity.setData(tempData);
                        animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                    }
                }
                // Other in year order.
                if(animationBarChartReportEntityListGrouped.keySet().stream().anyMatch(chartGroupName -> chartGroupName.equals("Other"))){
                    BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < 
                            animationBarChartReportEntityListGrouped.get("Other").size(); j++) {
                        if (animationBarChartReportEntityListGrouped.get(
                                "Other").get(j).getRoamingCall() != null) {
                            // Other rows are converted the same way.
                            tempData.set(animationBarChartReportEntityListGrouped.get(
                                    "Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(animationBarChartReportEntityListGrouped.get(
                                            "Other").get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    animationBarChartSeriesEntity.setStack("1");
                    animationBarChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    animationBarChartSeriesEntity.setData(tempData);
                    animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                }
                }
            }else{
                // Month-order loop for all remaining spans.
                for (int i = 0; i 
                    < animationBarChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity animationBarChartSeriesEntity = 
                        new BarChartSeriesEntity();
                animationBarChartSeriesEntity.setStack("1");
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(!Objects.equals(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    animationBarChartSeriesEntity.setName(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < 
                            animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                .getRoamingCall() != null) {
                            // Month order is the slot.
                            tempData.set(
                                    animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                    .getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(animationBarChartReportEntityListGrouped.get(
                                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                            .getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    animationBarChartSeriesEntity.setData(tempData);
                    animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                }
            }
            // Other in month order.
            if(animationBarChartReportEntityListGrouped.keySet().stream().anyMatch(chartGroupName -> chartGroupName.equals("Other"))){
                BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < 
                        animationBarChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (animationBarChartReportEntityListGrouped.get(
                            "Other").get(j).getRoamingCall() != null) {
                        // Other rows are converted and placed by month order.
                        tempData.set(animationBarChartReportEntityListGrouped.get(
                                "Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(animationBarChartReportEntityListGrouped.get(
                                        "Other").get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                animationBarChartSeriesEntity.setStack("1");
                animationBarChartSeriesEntity.setName(resourceBundle.getString("Other"));
                animationBarChartSeriesEntity.setData(tempData);
                animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
            }
            }    
        }
        // Titles come from the roaming call header key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_reports_common_header_roaming_call"))
                .yAxisTitle(resourceBundle.getString("bill_reports_common_header_roaming_call"))
                .series(animationBarChartSeriesEntityList).build();
    }

    /**
     * Builds the stacked bar of roaming SMS values per type. It skips the Other group with
     * continue instead of wrapping the loop body in a negated test, and the output is the same.
     */
    public BarReportResponse getRoamingSmsBar(BillListReportRequest request, User user){

        // messages supplies labels, the Other name and the titles.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Span plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Month count.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Breakdown rows.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // Grouped by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // The label count fixes the data length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // Date types 5, 6 and 7 first.
        if (request.getDateType() == 7 ||request.getDateType()==6||request.getDateType() == 5 ) {
            // Week busket(7)-Daily view OR Day bucket(6) - daily view OR MTD day bucket(5) - daily view
            for ( int index = 0; index < entityListGrouped.keySet().size(); index++ ) {

                // Created before the Other check; for the Other group it is never added.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // continue skips the rest of the iteration, so the Other group gets no name, data
                // or series here; it is built once after the loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(0).getType(), "Other")) {
                    continue;
                }

                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).size(); j++) {

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(j).getRoamingSms() != null) {
                        // Month minus one is the slot; the value is formatted directly.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[index]).get(j).getRoamingSms(),request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);

            }
            // Other is appended last.
            if (entityListGrouped.keySet().stream().anyMatch(item -> item.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                    if (entityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                        // Other rows are placed by month minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // Year order when the span is above 527041 and the month count is not 12.
            if (minDiff > 527041L && monthDiff != 12) {
                // More that 1 year - yearly view
                if (minDiff >= 527040L) {
                    // Year-order loop over the named types.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Other is skipped with continue.
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            continue;
                        }
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {

                                // Year order is the slot.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setData(data);
                        series.add(entity);
                    }

                    // Other in year order.
                    if (entityListGrouped.keySet().stream().anyMatch(item -> item.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                            if (entityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                                // Other rows are placed by year order.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(messages.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month busket-monthly view
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    // Each named type gets its own series and list.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // Other is skipped with continue.
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        continue;
                    }
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            // Month order is the slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
                // Other in month order.
                if (entityListGrouped.keySet().stream().anyMatch(item -> item.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                        if (entityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                            // Other rows are placed by month order.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // Titles come from the roaming SMS header key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_reports_common_header_roaming_sms"))
                .yAxisTitle(messages.getString("bill_reports_common_header_roaming_sms"))
                .series(series)
                .build();
    }

    /**
     * Builds the stacked bar of roaming internet values per type, using the same continue-based
     * layout as getRoamingSmsBar and values formatted directly.
     */
    public BarReportResponse getRoamingInternetBar(BillListReportRequest request, User user){

        // messages supplies labels, the Other name and the titles.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Span plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Month count.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Breakdown rows.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // Grouped by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // The label count fixes the data length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);
        // Date types 5, 6 and 7 first.
        if (request.getDateType() == 7 ||request.getDateType()==6||request.getDateType() == 5 ) {
            // Week busket(7)-Daily view OR Day bucket(6) - daily view OR MTD day bucket(5) - daily view
            for ( int index = 0; index < entityListGrouped.keySet().size(); index++ ) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // continue leaves the Other group for the block after the loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(0).getType(), "Other")) {
                    continue;
                }

                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).size(); j++) {

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(j).getRoamingInternet() != null) {
                        // Month minus one is the slot; month 11 fills slot 10.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[index]).get(j).getRoamingInternet(),request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);

            }
            // Other is appended last.
            if (entityListGrouped.keySet().stream().anyMatch(item -> item.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                    if (entityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                        // Other rows are placed by month minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // Year order when the span is above 527041 and the month count is not 12.
            if (minDiff > 527041L && monthDiff != 12) {
                // More that 1 year - yearly view
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Other is skipped.
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            continue;
                        }
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {

                                // Year order is the slot.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setData(data);
                        series.add(entity);
                    }

                    // Other in year order.
                    if (entityListGrouped.keySet().stream().anyMatch(item -> item.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                            if (entityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                                // Other rows are placed by year order.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(messages.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month busket-monthly view
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // Other is skipped.
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        continue;
                    }
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            // Month order is the slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
                // Other in month order.
                if (entityListGrouped.keySet().stream().anyMatch(item -> item.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                        if (entityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                            // Other rows are placed by month order.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // Titles come from the roaming internet header key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_reports_common_header_roaming_internet"))
                .yAxisTitle(messages.getString("bill_reports_common_header_roaming_internet"))
                .series(series)
                .build();
    }

    /**
     * Builds the stacked bar of abroad call values per type, converted with convertTimeToMinutes
     * before formatting. The year-order test sits in an else-if between the date-type test and the
     * month-order else.
     */
    public BarReportResponse getAbroadCallBar(BillListReportRequest request, User user) {
        // The bundle is used for labels, the Other name and the titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Span plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Month count.
        int months = dateTimeUtility.getMonthDiff(request);
        // Breakdown rows.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the data length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Date types 5, 6 and 7 first.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is deferred.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // The converted abroad call value goes to month minus one; month 6
                            // fills slot 5.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other is appended last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getAbroadCall() != null) {
                        // Other rows are converted and placed by month minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        DateTimeUtility.convertTimeToMinutes(
                                                entityListGrouped.get("Other").get(j).getAbroadCall(), request),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else if (minDiff > 527041 && months != 12) {
            if (minDiff >= 527040) {
                // Year-order loop, reached for a span above 527041 with a month count other than
                // 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                                // Year order is the slot.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                DateTimeUtility.convertTimeToMinutes(
                                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Other in year order.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getAbroadCall() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(
                                                    entityListGrouped.get("Other").get(j).getAbroadCall(), request),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Month-order loop for spans up to 527041 or exactly twelve months.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // Month order is the slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other in month order.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getAbroadCall() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        DateTimeUtility.convertTimeToMinutes(
                                                entityListGrouped.get("Other").get(j).getAbroadCall(), request),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Titles come from the abroad call header key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_abroad_call"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_abroad_call"))
                .series(series)
                .build();
    }

    /**
     * Builds the stacked bar of abroad SMS values per type, formatted directly, with the same
     * else-if layout as getAbroadCallBar.
     */
    public BarReportResponse getAbroadSmsBar(BillListReportRequest request, User user) {
        // The bundle is used for labels, the Other name and the titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Span plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int months = dateTimeUtility.getMonthDiff(request);
        // Breakdown rows.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the data length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Date types 5, 6 and 7 first.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is deferred.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            // Month minus one is the slot.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other is appended last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getAbroadSms() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        entityListGrouped.get("Other").get(j).getAbroadSms(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else if (minDiff > 527041 && months != 12) {
            if (minDiff >= 527040) {
                // Year-order loop over the named types.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                                // Year order is the slot.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Other in year order.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getAbroadSms() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            entityListGrouped.get("Other").get(j).getAbroadSms(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Month-order loop for the remaining spans.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            // Month order is the slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other in month order.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getAbroadSms() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        entityListGrouped.get("Other").get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Titles come from the abroad SMS header key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_abroad_sms"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_abroad_sms"))
                .series(series)
                .build();
    }

    /**
     * @return BarReportResponse
     */
    public BarReportResponse getItemBillCost(BillListReportRequest request, User user) {
        // The bundle is used for labels, the Other name and the titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Span plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Month count.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Rows; itemCost is read from each.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new , Collectors.toList()));
        // The label count fixes the data length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 5, 6 and 7 first.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is deferred.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null item cost leaves the slot's initial value.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // Item cost goes through toString and the digit count, then is placed
                            // at month minus one.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                            request.getDigitsAfterFloatPoint()
                                    ))
                            );
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other is appended last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(
                                entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                request.getDigitsAfterFloatPoint()
                        )));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else {
            // Month order for spans up to 527041 or twelve months.
            if (minDiff <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // Month order is the slot.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                request.getDigitsAfterFloatPoint()
                                        ))
                                );
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Other in month order.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                                    entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                    request.getDigitsAfterFloatPoint()
                            )));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (minDiff >= 527040) {
                // Year-order loop for the remaining spans.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // Year order is the slot.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                request.getDigitsAfterFloatPoint()
                                        ))
                                );
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Other in year order.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                                    entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                    request.getDigitsAfterFloatPoint()
                            )));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Titles come from the item cost chart title key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_department_chart_title_item_cost"))
                .yAxisTitle(bundle.getString("bill_detail_department_chart_title_item_cost"))
                .series(series)
                .build();
    }

    /**
     * @return BarReportResponse
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User user) {
        // r gives the labels and the Other name; the titles come from the bill item type filter
        // instead.
        ResourceBundle r = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Month count.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Breakdown rows, each holding a map of dynamic values.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // The sort is stripped first, then its hyphens are removed: "-abc" gives "abc". This key
        // selects the value in each row's dynamic map and the alias used for the title.
        String sort = request.getSort().strip().replace("-", "");
        // Grouped by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the data length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, r, entityListGrouped);
        // Date types 5, 6 and 7 first.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is deferred.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows without a dynamic map are skipped. If a map has no entry for sort,
                        // Map.get gives null, and that null replaces the slot's initial value.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // The map value is stored as is, with no digit formatting or Double
                            // conversion, unlike every other method here.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort)
                            );
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other is appended last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                        // Other rows store their raw dynamic value at month minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(r.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else {
            // Month order for spans up to 527041 or twelve months.
            if (minDiff <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                // Month order is the slot for the raw value.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort)
                                );
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Other in month order.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(r.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (minDiff >= 527040) {
                // Year-order loop for the remaining spans.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                // Year order is the slot.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort)
                                );
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Other in year order.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(r.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Aliases and names are read as parallel lists. sort must be one of the aliases, since
        // otherwise indexOf returns -1 and get(-1) throws IndexOutOfBoundsException.
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(sort);
        // The name at the alias's position becomes both titles; an alias at index 2 gives the
        // third name.
        String name = request.getBillItemTypeFilter().getNames().get(idx);
        // Categories and series are built as in the other methods, but both titles use the filter
        // name.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(name)
                .yAxisTitle(name)
                .series(series)
                .build();
    }

    /**
     * @return List holding one CostReportResponse with the line counts per type
     */
    public List<CostReportResponse> getLineCountBar(BillListReportRequest request, User user) {
        // Builds one CostReportResponse whose chartData is a list of label-and-count pairs taken
        // from getLineCount rows; only the Other text is used from r.
        ResourceBundle r = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Each row is read only for its type and count; no date indexing applies here.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getLineCount(request);
        List<Object> chartList = new ArrayList<>();
        // Rows are visited in repository order, so the pairs keep that order.
        for (BarChartReportEntity entity : entities) {
            List<Object> chartEntityValues = new ArrayList<>();
            // hasLength rejects null and empty types, so such rows are dropped, and Other rows are
            // left for the block below.
            if (StringUtils.hasLength(entity.getType()) && !entity.getType().equals("Other")) {
                chartEntityValues.add(StringUtils.hasLength(entity.getType()) ? entity.getType(): "-");
                // The count is added as the entity holds it, with no formatting.
                chartEntityValues.add(entity.getCount());
                chartList.add(chartEntityValues);
            }
        }
        // The test starts from the literal, so rows with a null type do not throw.
        if (entities.stream().anyMatch(key -> "Other".equals(key.getType()))) {
            List<Object> chartEntityValues = new ArrayList<>();
            chartEntityValues.add(r.getString("Other"));
            // Only the first Other row's count is used. Rows (A,5), (Other,3), (Other,4) give
            // [[A,5],[translated Other,3]].
            chartEntityValues.add(entities.stream()
                    .filter(entity -> "Other".equals(entity.getType()))
                    .findFirst().orElse(BarChartReportEntity.builder().count(0).build()).getCount());
            chartList.add(chartEntityValues);
        }
        // The chart data is wrapped in a list holding exactly one response.
        List<CostReportResponse> pieChart = new ArrayList<>();
        pieChart.add(
                CostReportResponse.builder()
                        .chartData(chartList)
                        .build()
        );
        return pieChart;
    }

    /**
     * Spring passes the three collaborators to this sole constructor, and the fields are assigned
     * only here.
     */
    public BillDepartmentDetailBreakdownBarReportService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility, final BillDepartmentDetailBreakdownBarReportRepository billDepartmentDetailBreakdownBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.billDepartmentDetailBreakdownBarReportRepository = billDepartmentDetailBreakdownBarReportRepository;
    }
}
