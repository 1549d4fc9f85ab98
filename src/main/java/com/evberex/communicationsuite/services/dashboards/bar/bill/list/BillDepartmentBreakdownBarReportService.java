/*
 * Builds stacked bar-chart responses that split bill report rows by their type value, with one
 * series per type. Each bar method except getLineCountBar follows the same path: load the user's
 * message bundle, measure the requested date span, fetch rows from getBreakdownBar, group them by
 * type in first-seen order, get the category labels from BarChartUtility, then fill one
 * zero-started value list per type. The bucket index for each row comes from getMonth() minus one,
 * getYearOrder() or getMonthOrder(), chosen by the request's date type and span. The methods
 * differ in which row field they plot, how the value is formatted and where the title comes from.
 * The type "Other" is held back and appended last under a localized name, while getLineCountBar
 * returns plain type and count pairs from getLineCount.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.list.BillDepartmentBreakdownBarReportRepository;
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
import org.springframework.util.StringUtils;

/**
 * Spring creates the instance and supplies the three collaborators through the constructor at the
 * end. The fields are assigned only there and hold no per-request state, so concurrent calls share
 * nothing except those collaborators.
 */
@Service
public class BillDepartmentBreakdownBarReportService {
    /**
     * Provides the category labels through prepareLabelList and the starting value list for each
     * series through fillWithZeros, both sized from the same label count.
     */
    private BarChartUtility barChartUtility;
    /**
     * Used only to measure the request's date span. minDfiff feeds the value compared with 527041,
     * and getMonthDiff feeds the value compared with 12 when the branch is chosen.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Source of all rows. Every method here reads getBreakdownBar except getLineCountBar, which
     * calls getLineCount.
     */
    private BillDepartmentBreakdownBarReportRepository billDepartmentBreakdownBarReportRepository;

    /**
     * Plots the optional1 field of each row into the bucket for its date. The response carries the
     * labels from prepareLabelList, one series per type with one value per label, and a title
     * taken from the custom column whose placeholder name matches the sort key.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest request, User authentictedUser) {
        // Messages are resolved in the user's locale, whose string is passed to the Locale
        // constructor as the language. ResourceBundle.getBundle throws MissingResourceException
        // when no "messages" bundle exists, and getString("Other") further down does the same when
        // that key is absent.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(authentictedUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // apxMinutes is the minDfiff result plus one, and it matters only through the comparison
        // with 527041 below. Example: a minDfiff of 527040 gives 527041, which is not greater than
        // 527041, so that span still falls to the month-order branch.
        Long apxMinutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // monthDif vetoes the year branch when it equals 12. Example: apxMinutes 600000 with
        // monthDif 12 is still drawn by month order, while the same apxMinutes with monthDif 18 is
        // drawn by year order.
        int monthDif = dateTimeUtility.getMonthDiff(request);
        // Each row exposes a type, the date positions getMonth, getMonthOrder and getYearOrder,
        // and the value fields, but this method reads only optional1.
        List<BarChartReportEntity> reportList = billDepartmentBreakdownBarReportRepository.getBreakdownBar(request);
        // Series are appended in key order, with non-"Other" types first and the "Other" series,
        // if present, last.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouping by getType into a LinkedHashMap keeps the types in the order they first appear
        // in reportList, and that order becomes the series order. Collectors.groupingBy throws
        // NullPointerException for a null classifier result, so every row needs a non-null type.
        // Example: rows typed A, Other, B, A give the keys A, Other, B.
        Map<Object, List<BarChartReportEntity>> reportListGrouped =
            reportList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count sets the length of every value list through fillWithZeros. Each bucket
        // index computed below must therefore fall inside that list, or ArrayList.set throws
        // IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, reportListGrouped);
        // Date types 5, 6 and 7 take precedence over the span test. For them the slot is the
        // calendar month, whatever apxMinutes and monthDif are.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            //indexed by calendar month
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // A new entity is made for every key. For the "Other" key it is created and then
                // dropped, because that key never reaches series.add in this loop.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series in this method gets the same stack value "1", so none is set apart
                // from the others by its stack.
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Each group is non-empty and its key equals the type of its rows, so
                // get(0).getType() is the i-th key. The "Other" group is skipped here and handled
                // after the loop, so that it always ends up last.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Named by the raw type string. Only the "Other" series gets a name from the
                    // message bundle.
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    // Walks every row of this type. If two rows share a month, the later row's
                    // value overwrites the earlier one instead of being added to it.
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null optional1 is skipped rather than written, so that slot keeps its
                        // zero and the series still has one value per label.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                            // Month 1 maps to slot 0, so a row with month 3 writes at index 2. The
                            // value is formatted as a string with the requested digit count and
                            // parsed back with Double.valueOf, so the series holds Doubles, and
                            // the formatted text must parse as a number or NumberFormatException
                            // is thrown.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(
                                        reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                            .get(j).getOptional1().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // The list is attached only after every row of the type has been written into
                    // it.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Matched by key with equals, so the "Other" series exists only when some row has
            // exactly that type, including its case.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                // Built like the per-type series, but its rows are fetched by the literal key
                // "Other".
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Uses the same month-minus-one slot as the per-type loop, so the catch-all bars
                // line up with the same labels.
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    // A null optional1 on an "Other" row leaves that slot at zero.
                    if (reportListGrouped.get("Other").get(j).getOptional1() != null) {
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonth() - 1,
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional1().toString(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // The display name comes from the bundle key "Other", so the label is translated
                // while the data key stays the literal "Other".
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                // Appended after the loop, which makes "Other" the last series whenever it is
                // present.
                series.add(entity);
            }
        } else if (apxMinutes > 527040 + 1 && monthDif != 12) {
            // Year-order branch. It is reached only for date types other than 5, 6 and 7, when
            // apxMinutes exceeds 527041 and monthDif is not 12. Example: apxMinutes 800000 with
            // monthDif 18 lands here.
            if (apxMinutes >= 527040) {
                //years
                for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                    // One entity per key, built the same way as in the calendar-month branch.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    // The same stack value as every other series in the method.
                    entity.setStack("1");
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // The "Other" group is again excluded from the loop and given its own series
                    // below.
                    if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        // Raw type string as the series name.
                        entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                        // Rows of one type that share a year order overwrite each other in turn,
                        // so the last one wins.
                        for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Null optional1 keeps the zero.
                            if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                // getYearOrder() is used directly as the slot with no offset. A
                                // yearOrder of 0 fills the first label, and every value must stay
                                // below the label count.
                                data.set(
                                    reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter
                                        .formatFloatingPoint(
                                            reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                                .get(j).getOptional1().toString(),
                                            request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        // Attached once all year slots for the type are filled.
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Runs only when the repository returned rows typed exactly "Other".
                if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Same year-order slots as the per-type series, so the catch-all values sit
                    // under the same year labels.
                    for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                        if (reportListGrouped.get("Other").get(j).getOptional1() != null) {
                            // The formatted optional1 is parsed to a Double before storage, as in
                            // the other branches.
                            data.set(
                                reportListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional1().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    // Localized label looked up under the key "Other".
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            //months
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // Month-order branch. This is the default for date types other than 5, 6 and 7
                // when apxMinutes is 527041 or less, or when monthDif is 12.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Same shared stack value "1".
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The "Other" group is skipped here and added after the loop.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Named by the raw type string.
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    // Rows with the same month order overwrite each other, so the last one wins.
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null optional1 leaves that slot at zero.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                            // getMonthOrder() is the slot with no offset, unlike the
                            // calendar-month branch, which subtracts one from getMonth(). A
                            // monthOrder of 2 fills the third label.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(
                                        reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                            .get(j).getOptional1().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // The catch-all series is added only if that exact key exists.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Same month-order slots as the per-type loop above.
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getOptional1() != null) {
                        // Uses the formatted Double for "Other" rows too, so all series hold the
                        // same value type.
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonthOrder(),
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional1().toString(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // Translated name for the catch-all bars.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // reportTitle and yAxisTitle run the same lookup. The sort key has every "-" removed and
        // its surrounding whitespace stripped, so "-optional1" becomes "optional1", and it is
        // compared with each column's placeholder name. The first match's column name is used, and
        // "Unknown" when none matches. getSort() must be non-null.
        return BarReportResponse
            .builder()
            .categories(columnLabelArray)
            .reportTitle(request.getCustomColumnDefinitions()
                .stream()
                .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                .findFirst()
                .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
            .yAxisTitle(request.getCustomColumnDefinitions()
                .stream()
                .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                .findFirst()
                .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()
            )
            .series(series)
            .build();
    }

    /**
     * Same bucketing and title lookup as getOptional1Bar, but plots optional2. The title follows
     * request.getSort(), not the field plotted, so a sort on another column gives that column's
     * name.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest request, User authentictedUser) {
        // The bundle is loaded anew on each call and is used for the labels and the "Other" name.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(authentictedUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The threshold input is again minDfiff plus one, compared with 527041 below.
        Long apxMinutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // When monthDif is 12, the span is drawn by month order even if it is long.
        int monthDif = dateTimeUtility.getMonthDiff(request);
        // The same query the other bar methods use. Only the getter read from each row differs.
        List<BarChartReportEntity> reportList = billDepartmentBreakdownBarReportRepository.getBreakdownBar(request);
        // The list is filled in key order, with "Other" appended last.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // An empty result gives no keys and no series. The response then carries only whatever
        // labels prepareLabelList returns for an empty map.
        Map<Object, List<BarChartReportEntity>> reportListGrouped =
            reportList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the length of every data list created below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, reportListGrouped);
        // Example: date type 5 with a two-year span still uses getMonth() - 1. Rows of one type
        // from different years but the same month land in one slot, and the later row wins.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            //indexed by calendar month
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // A fresh entity for each key in first-seen order.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Shared stack value for all series.
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The "Other" group is left for the block after the loop.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Raw type string as the name.
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    // Visits every row of the current type.
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null optional2 keeps the zero placed by fillWithZeros.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                            // A month of 0 would give index -1, and ArrayList.set would throw.
                            // Rows in this branch need months from 1 up to the label count.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(
                                        reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                            .get(j).getOptional2().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Attached after all rows of the type are written.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Present only when rows typed exactly "Other" were returned.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The same calendar-month slotting applied to the "Other" rows.
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    // Null values are skipped, leaving zeros.
                    if (reportListGrouped.get("Other").get(j).getOptional2() != null) {
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonth() - 1,
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional2().toString(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // The catch-all series gets its localized label from the bundle.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (apxMinutes > 527040 + 1 && monthDif != 12) {
            // Year-order branch for optional2. It is taken for date types other than 5, 6 and 7
            // when apxMinutes exceeds 527041 and monthDif is not 12.
            if (apxMinutes >= 527040) {
                //years
                for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                    // One entity per key, as above.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // "Other" is excluded from the loop so it can be appended last.
                    if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Null optional2 leaves the year slot at zero.
                            if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                // The year order is the slot as given, starting at 0 for the first
                                // label.
                                data.set(
                                    reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter
                                        .formatFloatingPoint(
                                            reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                                .get(j).getOptional2().toString(),
                                            request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        // Data attached once the type's rows are processed.
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Added only when the exact key "Other" exists.
                if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // The "Other" rows fill the same year slots as the other types.
                    for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                        if (reportListGrouped.get("Other").get(j).getOptional2() != null) {
                            data.set(
                                reportListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional2().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    // Translated name for the catch-all series.
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            //months
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // Month-order branch for optional2. The types keep their first-seen order.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is skipped here and handled after the loop.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null optional2 leaves the zero in place.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                            // A monthOrder of 2 fills the third label, because there is no offset
                            // here.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(
                                        reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                            .get(j).getOptional2().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Attached after the row loop finishes.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Appended last, and only when the key is present.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Same month-order slots as the per-type series.
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getOptional2() != null) {
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonthOrder(),
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional2().toString(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // Localized "Other" label.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Same title lookup as getOptional1Bar. A sort of "optional2 " is compared as "optional2",
        // and no match gives "Unknown".
        return BarReportResponse
            .builder()
            .categories(columnLabelArray)
            .reportTitle(request.getCustomColumnDefinitions()
                .stream()
                .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                .findFirst()
                .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
            .yAxisTitle(request.getCustomColumnDefinitions()
                .stream()
                .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                .findFirst()
                .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()
            )
            .series(series)
            .build();
    }

    /**
     * Same structure as the other optional charts, reading optional3. The result depends on the
     * date type, the span, and the sort key for its title.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest request, User authentictedUser) {
        // The user's locale drives both the labels and the "Other" name.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(authentictedUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // apxMinutes above 527041 is the first half of the year-order test.
        Long apxMinutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // The second half of that test: monthDif must differ from 12.
        int monthDif = dateTimeUtility.getMonthDiff(request);
        // The rows are shared with the other bar methods. This one keeps only optional3.
        List<BarChartReportEntity> reportList = billDepartmentBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouping is by type in first-seen order, and every row must have a non-null type for
        // groupingBy to succeed.
        Map<Object, List<BarChartReportEntity>> reportListGrouped = reportList
            .stream()
            .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The labels must cover every bucket index the rows can produce.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, reportListGrouped);
        // The calendar-month branch covers date types 5, 6 and 7 regardless of span.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            //indexed by calendar month
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // One entity per grouped type.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is held back so it can be appended after the other types.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Named by the raw type.
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    // Later rows with the same month overwrite earlier ones.
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null optional3 keeps the zero.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // Example: month 12 writes at index 11, so at least 12 labels are
                            // needed in this branch for a December row.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(
                                        reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                            .get(j).getOptional3().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Data attached after all rows are placed.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // The catch-all series exists only when the key "Other" is present.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Same month-minus-one slotting for the "Other" rows.
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getOptional3() != null) {
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonth() - 1,
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional3().toString(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // Name from the bundle key "Other".
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (apxMinutes > 527040 + 1 && monthDif != 12) {
            // Year-order branch for optional3, with the same gate of apxMinutes above 527041 and
            // monthDif not 12.
            if (apxMinutes >= 527040) {
                //years
                for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                    // Per-type entity, as in the other branches.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // "Other" is left for the block after the loop.
                    if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                            // A null optional3 is not written.
                            if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                                // yearOrder 1 fills the second label.
                                data.set(
                                    reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter
                                        .formatFloatingPoint(
                                            reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                                .get(j).getOptional3().toString(),
                                            request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        // The series is complete once all its year slots are set.
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // The "Other" series is added only when that key exists.
                if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // The same year slots used for the "Other" rows.
                    for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                        if (reportListGrouped.get("Other").get(j).getOptional3() != null) {
                            data.set(
                                reportListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional3().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    // Localized catch-all label.
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            //months
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // Month-order branch for optional3, taken for short spans or when monthDif is 12.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is excluded here and appended later.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null optional3 leaves a zero.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // The month order is used unshifted, so monthOrder 0 is the first
                            // label.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(
                                        reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                            .get(j).getOptional3().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Data set once all rows of the type are processed.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Appended only when present.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The "Other" rows use month order as well.
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getOptional3() != null) {
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonthOrder(),
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional3().toString(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // Translated "Other" name.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // The title is the column name matched from the sort key, or "Unknown".
        return BarReportResponse
            .builder()
            .categories(columnLabelArray)
            .reportTitle(request.getCustomColumnDefinitions()
                .stream()
                .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                .findFirst()
                .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
            .yAxisTitle(request.getCustomColumnDefinitions()
                .stream()
                .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                .findFirst()
                .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()
            )
            .series(series)
            .build();
    }

    /**
     * Optional4 version of the per-type bar chart. Bucketing, ordering and the title lookup match
     * getOptional1Bar.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest request, User authentictedUser) {
        // The bundle is required for the labels and the catch-all name.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(authentictedUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Only the comparison of apxMinutes with 527041 uses this value.
        Long apxMinutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // monthDif of 12 forces the month-order branch even for long spans.
        int monthDif = dateTimeUtility.getMonthDiff(request);
        // The shared breakdown query, of which only optional4 is plotted here.
        List<BarChartReportEntity> reportList = billDepartmentBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // The LinkedHashMap keeps first-seen order, so the repository's row order decides the
        // series order.
        Map<Object, List<BarChartReportEntity>> reportListGrouped = reportList
            .stream()
            .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count is passed to every fillWithZeros call below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, reportListGrouped);
        // Date types 5, 6 and 7 are placed by calendar month.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            //indexed by calendar month
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // New entity per key.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The "Other" key is skipped inside the loop.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // The series is named by the type value.
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    // A row later in the list overwrites an earlier row with the same month.
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null optional4 keeps the zero.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            // Calendar month minus one gives the slot, and the formatted value is
                            // parsed to a Double.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(
                                        reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                            .get(j).getOptional4().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Attached after filling.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // The catch-all is built only when its key exists.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Same slotting for the "Other" rows.
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getOptional4() != null) {
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonth() - 1,
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional4().toString(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // Localized label for "Other".
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (apxMinutes > 527040 + 1 && monthDif != 12) {
            // Year-order branch for optional4, under the same gate as the other methods.
            if (apxMinutes >= 527040) {
                //years
                for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                    // Per-type entity.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // "Other" is deferred to the block below.
                    if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Null optional4 keeps a zero.
                            if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                                // The year order is used directly as the index.
                                data.set(
                                    reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter
                                        .formatFloatingPoint(
                                            reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                                .get(j).getOptional4().toString(),
                                            request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        // Data attached for the type.
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Added only when present.
                if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // The same year slots for the "Other" rows.
                    for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                        if (reportListGrouped.get("Other").get(j).getOptional4() != null) {
                            data.set(
                                reportListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional4().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    // Translated name.
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            //months
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // Month-order branch for optional4.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is skipped here.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null optional4 keeps a zero.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            // The month order indexes from 0.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(
                                        reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                            .get(j).getOptional4().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Attached after the loop over rows.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // The catch-all is built only when present.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Month-order slots for the "Other" rows.
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getOptional4() != null) {
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonthOrder(),
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional4().toString(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // Localized label.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Same sort-key lookup for both titles, with "Unknown" as the fallback.
        return BarReportResponse
            .builder()
            .categories(columnLabelArray)
            .reportTitle(request.getCustomColumnDefinitions()
                .stream()
                .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                .findFirst()
                .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
            .yAxisTitle(request.getCustomColumnDefinitions()
                .stream()
                .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                .findFirst()
                .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()
            )
            .series(series)
            .build();
    }

    /**
     * Optional5 version of the per-type bar chart. Bucketing and the title lookup are unchanged
     * from getOptional1Bar.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest request, User authentictedUser) {
        // Locale-specific bundle for the labels and the "Other" name.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(authentictedUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The result is compared only against 527041.
        Long apxMinutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // When this equals 12, the year-order branch is never taken.
        int monthDif = dateTimeUtility.getMonthDiff(request);
        // The same repository call as the sibling methods.
        List<BarChartReportEntity> reportList = billDepartmentBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // First-seen order of types becomes the series order.
        Map<Object, List<BarChartReportEntity>> reportListGrouped = reportList
            .stream()
            .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The labels fix the value list length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, reportListGrouped);
        // Calendar-month branch for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            //indexed by calendar month
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // One entity per type.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is handled separately after the loop.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null optional5 keeps the zero.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // Month minus one as the index, with the formatted value stored as a
                            // Double.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(
                                        reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                            .get(j).getOptional5().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Series data attached.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Only when rows typed "Other" exist.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The same slotting for "Other".
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getOptional5() != null) {
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonth() - 1,
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional5().toString(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // Localized name.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (apxMinutes > 527040 + 1 && monthDif != 12) {
            // Year-order branch for optional5.
            if (apxMinutes >= 527040) {
                //years
                for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                    // Per-type entity.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // "Other" is deferred.
                    if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Null optional5 leaves a zero.
                            if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                // Year order used directly as the slot.
                                data.set(
                                    reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter
                                        .formatFloatingPoint(
                                            reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                                .get(j).getOptional5().toString(),
                                            request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        // Attached once filled.
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Catch-all only when present.
                if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Year slots for "Other".
                    for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                        if (reportListGrouped.get("Other").get(j).getOptional5() != null) {
                            data.set(
                                reportListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional5().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    // Translated label.
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            //months
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // Month-order branch for optional5.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is skipped here.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null values are not written.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // Month order with no offset.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(
                                        reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                            .get(j).getOptional5().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Attached after the loop.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Appended last when present.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Month-order slots for "Other".
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getOptional5() != null) {
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonthOrder(),
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getOptional5().toString(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // Localized label.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Sort-key title lookup, falling back to "Unknown".
        return BarReportResponse
            .builder()
            .categories(columnLabelArray)
            .reportTitle(request.getCustomColumnDefinitions()
                .stream()
                .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                .findFirst()
                .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
            .yAxisTitle(request.getCustomColumnDefinitions()
                .stream()
                .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                .findFirst()
                .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()
            )
            .series(series)
            .build();
    }

    /**
     * Plots getBillCost per type with the same bucketing as the optional charts. Its titles come
     * from a fixed bundle key instead of the sort-key lookup, so they do not change with
     * request.getSort().
     */
    public BarReportResponse getBillCostBar(BillListReportRequest request, User authentictedUser) {
        // The bundle supplies the labels, the "Other" name and the cost title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(authentictedUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Computed before apxMinutes here. The order does not matter, because neither value
        // depends on the other.
        int monthDif = dateTimeUtility.getMonthDiff(request);
        // minDfiff plus one, tested against 527041.
        Long apxMinutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // The same breakdown rows, of which only the bill cost is read.
        List<BarChartReportEntity> reportList = billDepartmentBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped by type in first-seen order, so every row needs a non-null type.
        Map<Object, List<BarChartReportEntity>> reportListGrouped = reportList
            .stream()
            .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // All value lists take their length from these labels.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, reportListGrouped);
        // Date types 5, 6 and 7 are slotted by calendar month.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            //indexed by calendar month
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // One entity per type key.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is deferred so that it ends up last.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Raw type as the name.
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    // Rows for the same month overwrite, so the last one wins.
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null bill cost leaves the slot at zero.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // Example: a bill cost in month 4 goes to index 3 after being
                            // formatted with the requested digits and parsed to a Double.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(
                                        reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                            .get(j).getBillCost().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Attached after filling.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Only when the key "Other" is present.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Same month-minus-one mapping for the "Other" rows.
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getBillCost() != null) {
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonth() - 1,
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getBillCost().toString(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // Localized label.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (apxMinutes > 527040 + 1 && monthDif != 12) {
            // Year-order branch for bill cost, gated on apxMinutes above 527041 and monthDif not
            // 12.
            if (apxMinutes >= 527040) {
                //years
                for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                    // Per-type entity.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // "Other" is skipped in the loop.
                    if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Null cost keeps a zero.
                            if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                // Year order is the slot, starting from 0.
                                data.set(
                                    reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter
                                        .formatFloatingPoint(
                                            reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                                .get(j).getBillCost().toString(),
                                            request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        // Attached after all rows.
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Catch-all only when present.
                if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // The same year slots for "Other".
                    for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                        if (reportListGrouped.get("Other").get(j).getBillCost() != null) {
                            data.set(
                                reportListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(reportListGrouped.get("Other").get(j).getBillCost().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    // Translated name.
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            //months
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // Month-order branch for bill cost.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is deferred.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null cost leaves a zero.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // Month order indexes from 0.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(
                                        reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                            .get(j).getBillCost().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Attached after the loop.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Appended last when the key exists.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Month-order slots for "Other".
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getBillCost() != null) {
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonthOrder(),
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getBillCost().toString(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // Localized label.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Both titles come from the bundle key "bill_reports_common_header_cost", and getString
        // throws MissingResourceException if the key is missing.
        return BarReportResponse
            .builder()
            .categories(columnLabelArray)
            .reportTitle(resourceBundle.getString("bill_reports_common_header_cost"))
            .yAxisTitle(resourceBundle.getString("bill_reports_common_header_cost"))
            .series(series)
            .build();
    }

    /**
     * Plots getBillCount per type with the same bucketing. The count goes to the formatter as
     * returned, without a toString call, and the title comes from a fixed bundle key.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest request, User authentictedUser) {
        // The bundle supplies the labels, the "Other" name and the count title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(authentictedUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // A value of 12 forces the month-order branch.
        int monthDif = dateTimeUtility.getMonthDiff(request);
        // Compared with 527041 for the year-order branch.
        Long apxMinutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // The same rows as the cost and optional charts.
        List<BarChartReportEntity> reportList = billDepartmentBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Types are kept in first-seen order.
        Map<Object, List<BarChartReportEntity>> reportListGrouped = reportList
            .stream()
            .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the series length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, reportListGrouped);
        // Calendar-month branch for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            //indexed by calendar month
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // One entity per type.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is left for after the loop.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Raw type as the name.
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    // A later row with the same month wins.
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null count leaves the zero.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // Month minus one gives the slot. The count is formatted with the
                            // requested digits and parsed to a Double, so counts are sent as
                            // decimal numbers.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(reportListGrouped
                                        .get(reportListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getBillCount(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Attached after filling.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Only when rows typed "Other" exist.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The same slotting for "Other".
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getBillCount() != null) {
                        // The count is passed to the formatter directly, as in the per-type loop.
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonth() - 1,
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getBillCount(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // Localized label.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (apxMinutes > 527040 + 1 && monthDif != 12) {
            // Year-order branch for bill count.
            if (apxMinutes >= 527040) {
                //years
                for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                    // Per-type entity.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // "Other" is skipped here.
                    if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                            // A null count keeps a zero.
                            if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                                // Year order as the index.
                                data.set(
                                    reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter
                                        .formatFloatingPoint(
                                            reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                                .get(j).getBillCount(),
                                            request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        // Attached after the rows.
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Catch-all only when present.
                if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Year slots for "Other".
                    for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                        if (reportListGrouped.get("Other").get(j).getBillCount() != null) {
                            data.set(
                                reportListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(reportListGrouped.get("Other").get(j).getBillCount(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    // Translated name.
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            //months
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // Month-order branch for bill count.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is deferred.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null count is not written.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // Month order with no offset, so monthOrder 0 is the first label.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(reportListGrouped
                                        .get(reportListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getBillCount(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Attached after the loop.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Appended last when present.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Month-order slots for "Other".
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getBillCount() != null) {
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonthOrder(),
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getBillCount(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // Localized label.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }


        // Both titles use the bundle key "bill_reports_common_header_billCount".
        return BarReportResponse
            .builder()
            .categories(columnLabelArray)
            .reportTitle(resourceBundle.getString("bill_reports_common_header_billCount"))
            .yAxisTitle(resourceBundle.getString("bill_reports_common_header_billCount"))
            .series(series)
            .build();
    }

    /**
     * Plots getItemCost per type with the same three bucketing branches. The titles come from a
     * fixed bundle key.
     */
    public BarReportResponse getBillItemCostBar(BillListReportRequest request, User authentictedUser) {
        // The bundle supplies the labels, the "Other" name and the item-cost title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(authentictedUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // monthDif of 12 keeps long spans in the month-order branch.
        int monthDif = dateTimeUtility.getMonthDiff(request);
        // Tested against 527041 below.
        Long apxMinutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // The shared breakdown query, of which only the item cost is read.
        List<BarChartReportEntity> reportList = billDepartmentBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> reportListGrouped = reportList
            .stream()
            .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The labels set the data length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, reportListGrouped);
        // Calendar-month branch for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            //indexed by calendar month
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // One entity per type.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is handled after the loop.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Raw type as the name.
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    // Rows with the same month overwrite.
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null item cost keeps the zero.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // Month minus one as the slot, with the formatted value parsed to a
                            // Double.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(
                                        reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                            .get(j).getItemCost().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Attached after filling.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Only when the exact key "Other" exists.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The same slotting for "Other".
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getItemCost() != null) {
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonth() - 1,
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getItemCost().toString(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // Localized label.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (apxMinutes > 527040 + 1 && monthDif != 12) {
            // Year-order branch for item cost.
            if (apxMinutes >= 527040) {
                //years
                for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                    // Per-type entity.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // "Other" is skipped.
                    if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                            // A null item cost keeps a zero.
                            if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // Year order as the index.
                                data.set(
                                    reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter
                                        .formatFloatingPoint(
                                            reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                                .get(j).getItemCost().toString(),
                                            request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        // Attached after all rows.
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Catch-all only when present.
                if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Year slots for "Other".
                    for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                        if (reportListGrouped.get("Other").get(j).getItemCost() != null) {
                            data.set(
                                reportListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(reportListGrouped.get("Other").get(j).getItemCost().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    // Translated name.
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            //months
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // Month-order branch for item cost.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is deferred.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null values are skipped.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // Month order used unshifted.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter
                                    .formatFloatingPoint(
                                        reportListGrouped.get(reportListGrouped.keySet().toArray()[i])
                                            .get(j).getItemCost().toString(),
                                        request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Attached after the loop.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Appended last when present.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Month-order slots for "Other".
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getItemCost() != null) {
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonthOrder(),
                            Double.valueOf(Formatter
                                .formatFloatingPoint(reportListGrouped.get("Other").get(j).getItemCost().toString(),
                                    request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setStack("1");
                // Localized label.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles use the bundle key "bill_detail_department_chart_title_item_cost".
        return BarReportResponse
            .builder()
            .categories(columnLabelArray)
            .reportTitle(resourceBundle.getString("bill_detail_department_chart_title_item_cost"))
            .yAxisTitle(resourceBundle.getString("bill_detail_department_chart_title_item_cost"))
            .series(series)
            .build();
    }

    /**
     * Plots, per type and bucket, the entry stored under the sort key in each row's dynamic
     * values. The three bucketing branches are the same as elsewhere, but the values are stored
     * unformatted and the title comes from the bill item type filter.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User authentictedUser) {
        // The bundle here serves only the labels and the "Other" name.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(authentictedUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // monthDif of 12 forces the month-order branch.
        int monthDif = dateTimeUtility.getMonthDiff(request);
        // Compared with 527041 for the year-order branch.
        Long apxMinutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // The same rows as the other bar methods, read through getDynamicValues.
        List<BarChartReportEntity> reportList = billDepartmentBreakdownBarReportRepository.getBreakdownBar(request);
        // Filled in type order, with "Other" last.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // The key for both the value lookup and the title is getSort() stripped, then with every
        // "-" removed, so "-abc" becomes "abc". getSort() must be non-null.
        String sort = request.getSort().strip().replace("-", "");
        // First-seen type order decides the series order, and every row needs a non-null type.
        Map<Object, List<BarChartReportEntity>> reportListGrouped = reportList
            .stream()
            .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the length of each value list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, reportListGrouped);
        // Calendar-month branch for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            //indexed by calendar month
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // One entity per type key.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is deferred so that it ends up last.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Raw type as the name.
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    // A later row with the same month overwrites the earlier one.
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only the map itself is null-checked. A row without dynamic values keeps
                        // its zero, but the entry found under sort is written as it is.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // Month minus one as the slot. Unlike the other methods, no formatting
                            // or Double conversion is applied, so the stored value keeps its own
                            // type.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                reportListGrouped
                                    .get(reportListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getDynamicValues().get(sort)

                            );
                        }
                    }
                    // Attached after filling.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Only when the key "Other" exists.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The same calendar-month slotting for "Other" rows.
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getDynamicValues() != null) {
                        // The "Other" value is also taken from the map under sort, unformatted.
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonth() - 1,
                            reportListGrouped.get("Other").get(j).getDynamicValues().get(sort)

                        );
                    }
                }
                entity.setStack("1");
                // Localized label.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (apxMinutes > 527040 + 1 && monthDif != 12) {
            // Year-order branch for the dynamic column.
            if (apxMinutes >= 527040) {
                //years
                for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                    // Per-type entity.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // "Other" is skipped here.
                    if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Rows without a dynamic values map leave zeros.
                            if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                // Year order as the slot, with the looked-up value stored
                                // unformatted.
                                data.set(
                                    reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    reportListGrouped
                                        .get(reportListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getDynamicValues().get(sort));
                            }
                        }
                        // Attached after all rows.
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Catch-all only when present.
                if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //init data values with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // The same year slots for "Other".
                    for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                        if (reportListGrouped.get("Other").get(j).getDynamicValues() != null) {
                            // Unformatted map value placed at the year order.
                            data.set(
                                reportListGrouped.get("Other").get(j).getYearOrder(),
                                reportListGrouped.get("Other").get(j).getDynamicValues().get(sort)
                            );
                        }
                    }
                    entity.setStack("1");
                    // Translated name.
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            //months
            for (int i = 0; i < reportListGrouped.keySet().size(); i++) {
                // Month-order branch for the dynamic column.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is deferred.
                if (!Objects.equals(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null map leaves the slot at zero.
                        if (reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // Month order as the index, with no offset and no formatting.
                            data.set(
                                reportListGrouped.get(reportListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                reportListGrouped
                                    .get(reportListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getDynamicValues().get(sort));
                        }
                    }
                    // Attached after the loop.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Appended last when present.
            if (reportListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //init data values with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Month-order slots for "Other".
                for (int j = 0; j < reportListGrouped.get("Other").size(); j++) {
                    if (reportListGrouped.get("Other").get(j).getDynamicValues() != null) {
                        // Unformatted value for the catch-all bucket.
                        data.set(
                            reportListGrouped.get("Other").get(j).getMonthOrder(),
                            reportListGrouped.get("Other").get(j).getDynamicValues().get(sort)
                        );
                    }
                }
                entity.setStack("1");
                // Localized label.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // The sort key is looked up among the filter's aliases, and the name at the same position
        // becomes the title, so aliases and names are read as lists in matching order. The key
        // must be one of the aliases, because indexOf returns -1 otherwise and get(-1) on a List
        // throws IndexOutOfBoundsException.
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(sort);
        String name = request.getBillItemTypeFilter().getNames().get(idx);

        // The alias-matched name serves as both the report title and the y-axis title.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(name).yAxisTitle(name).series(series).build();
    }

    /**
     * Returns a one-element list whose CostReportResponse holds chartData: two-element lists of a
     * type label followed by its count. Unlike the bar methods, it calls getLineCount, measures no
     * date span and does no bucketing.
     */
    public List<CostReportResponse> getLineCountBar(BillListReportRequest request, User authentictedUser) {
        // The bundle is needed only for the "Other" label.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(authentictedUser.getLocale()));
        // Each row is expected to carry a type and a count.
        List<BarChartReportEntity> reportList = billDepartmentBreakdownBarReportRepository.getLineCount(request);
        // Pairs are added in repository order, with "Other" appended last.
        List<Object> chartList = new ArrayList<>();
        // Each row yields at most one pair.
        for (BarChartReportEntity entity : reportList) {
            List<Object> chartEntityValues = new ArrayList<>();
            // StringUtils.hasLength is false for null and for the empty string, so rows without a
            // type are dropped and "Other" rows are held back. Example: types A, "", Other, B give
            // the pairs A and B, then "Other".
            if (StringUtils.hasLength(entity.getType()) && !entity.getType().equals("Other")) {
                chartEntityValues.add(StringUtils.hasLength(entity.getType()) ? entity.getType() : "-");
                // The count is stored as returned by getCount(), without formatting.
                chartEntityValues.add(entity.getCount());
                // A pair is added only for a row that passed the type check.
                chartList.add(chartEntityValues);
            }
        }
        // Written as "Other".equals(type), so rows with a null type do not throw here.
        if (reportList.stream().anyMatch(x -> "Other".equals(x.getType()))) {
            List<Object> chartEntityValues = new ArrayList<>();
            // Localized label in place of the literal type.
            chartEntityValues.add(resourceBundle.getString("Other"));
            // Only the first "Other" row's count is used, and any further "Other" rows are
            // ignored.
            chartEntityValues.add(reportList
                .stream()
                .filter(x -> "Other".equals(x.getType()))
                .findFirst()
                .orElse(BarChartReportEntity
                    .builder()
                    .count(0)
                    .build()).getCount());
            // Appended after the loop, so it is the last pair.
            chartList.add(chartEntityValues);
        }
        // The caller receives exactly one element, and all pairs sit in its chartData.
        List<CostReportResponse> pieChart = new ArrayList<>();
        pieChart.add(CostReportResponse.builder().chartData(chartList).build());
        return pieChart;
    }


    /**
     * Spring supplies all three collaborators here. This constructor is the only place the fields
     * are assigned.
     */
    public BillDepartmentBreakdownBarReportService(
        final BarChartUtility barChartUtility,
        final DateTimeUtility dateTimeUtility,
        final BillDepartmentBreakdownBarReportRepository billDepartmentBreakdownBarReportRepository
    ) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.billDepartmentBreakdownBarReportRepository = billDepartmentBreakdownBarReportRepository;
    }

}
