/*
 * Builds stacked bar-chart responses that break a bill list report down by each row's type, with
 * one public method per charted metric. Each method loads rows from
 * BillPersonBreakdownBarReportRepository.getBreakdownBar and groups them by type in first-seen
 * order. It then gets the category labels and a zero-filled data list per series from
 * BarChartUtility, and writes each row's metric into the slot given by its month, monthOrder or
 * yearOrder. The request's date type, the span from DateTimeUtility.minDfiff and getMonthDiff
 * decide which of those three indexes is used. Rows typed "Other" are collected into one series
 * with a localized name, placed after the named series. The methods share no state beyond the
 * three injected collaborators, so they can be called in any order.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.list.BillPersonBreakdownBarReportRepository;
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

/**
 * Lombok's AllArgsConstructor generates one constructor taking all three fields, and Spring
 * injects the collaborators through it, so each field is set once at construction.
 */
@Service
@AllArgsConstructor
public class BillPersonBreakdownBarReportService {

    /**
     * Supplies the category labels and the zero-filled data lists; the label list's size fixes the
     * length of every series built in this class.
     */
    private BarChartUtility barChartUtility;
    /**
     * Provides minDfiff and getMonthDiff, whose results pick the slot index used for every date
     * type outside 5, 6 and 7.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Source of every chart's rows; each public method calls getBreakdownBar once, passing the
     * request unchanged, so filtering and the type value of each row are decided there.
     */
    private BillPersonBreakdownBarReportRepository billPersonBreakdownBarReportRepository;


    /**
     * Charts the optional1 metric per type. Steps: load rows, group by type, build labels, add one
     * series per non-Other type, add one Other series if any, then title the chart from the custom
     * column whose placeholder matches the sort field. A null user locale fails at the bundle
     * lookup, and a null date type fails at the intValue call before any series is built.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest request, User currentUser){

        // The messages bundle for the user's locale supplies the Other series name; new Locale
        // throws NullPointerException on a null locale string, and ResourceBundle throws
        // MissingResourceException if no messages bundle can be found.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        Long days = 0L;
        var isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // days is one more than minDfiff between start and end, so equal start and end give 1
        // rather than 0; outside date types 5, 6 and 7 this value is compared with 527041 and
        // 527040 to choose the slot index.
        days = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // A monthDif of exactly 12 sends the request to the monthOrder branch even when days is
        // above 527041.
        var monthDif = dateTimeUtility.getMonthDiff(request);

        // Every method runs this same query; each row carries a type, the three slot indexes and
        // several metric fields, of which this method reads only optional1.
        var entities = billPersonBreakdownBarReportRepository.getBreakdownBar(request);

        // Holds the finished series in output order: named types in key order first, then at most
        // one Other series.
        var seriesArray = new ArrayList<BarChartSeriesEntity>();

        // Collectors.groupingBy with a LinkedHashMap keeps keys in the order each type first
        // appears in the rows and throws NullPointerException on a null type; it never creates an
        // empty list, so get(0) below always finds a row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The labels are computed after grouping, because prepareLabelList also receives the
        // grouped map; their count becomes the length of every data list, so no slot beyond that
        // count can be written.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // Date types 5, 6 and 7 index slots by calendar month and ignore days and monthDif
        // entirely; every other date type goes to the span-based branch.
        if(request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5){
            // keySet().toArray()[i] yields the i-th key in insertion order; because keys come from
            // getType, the first row of each group has a type equal to its key.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                // Every series, including the Other series, is given stack "1", so all series in
                // one response share a single stack value.
                entity.setStack("1");

                // A new list per series; months with no row, or with a null metric, keep the value
                // fillWithZeros placed there.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                // A group typed "Other" produces no series inside this loop, and the entity and
                // list just made for it are discarded; it is handled after the loop, which is what
                // puts it last.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                } else {
                    // The series name is the raw type value, shown as stored, while the Other
                    // series below gets a translated name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    // Walks every row of the current type; several rows may target the same slot,
                    // and the last one written wins.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only a null optional1 is skipped; a zero value is still formatted and
                        // written.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                            // Slot is month minus one, so month 1 writes index 0 and month 12
                            // writes index 11; ArrayList.set throws IndexOutOfBoundsException if
                            // that index is not below the label count. The value's string form is
                            // rounded by Formatter.formatFloatingPoint to digitsAfterFloatPoint
                            // and parsed back into a Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    // The data list holds one value per label, in label order, so index i of the
                    // series belongs to category i.
                    entity.setData(data);

                    // Only non-Other types reach this add, so named series keep the first-seen
                    // order of their types.
                    seriesArray.add(entity);
                }
            }

            // Keys are never null after groupingBy, so calling equals on each key cannot fail;
            // when no row is typed "Other", no extra series is added.
            if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // get("Other") finds the group because the check above matched a key equal to
                    // that string.
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                            // Other rows use the same month-minus-one slot and the same rounding
                            // as the named types, so their values line up with the same
                            // categories.
                            data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    // Unlike the per-type series, this name is read from the bundle key "Other",
                    // and a missing key throws MissingResourceException.
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    seriesArray.add(entity);
            }
        }else{
            // Reached for any date type other than 5, 6 and 7. For example, days of 400000 or a
            // monthDif of 12 selects monthOrder slots, while days of 600000 with a monthDif of 11
            // falls to the yearOrder branch.
            if(days <= 527041 || monthDif == 12){
                // Repeats the month-branch walk over types, changing only the slot index source.
                for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                    // As in the month branch, the Other group is skipped here and gets its own
                    // series after this loop.
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // No braces: the if governs only the next data.set call, which writes
                            // the rounded optional1 at monthOrder as given by the repository, with
                            // no offset applied, so it must already be a valid index into the
                            // label-sized list.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);

                        seriesArray.add(entity);
                    }
                }

                // Same Other handling as the month branch, placed last in seriesArray and named
                // from the bundle.
                if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                            // Other rows also use monthOrder directly, so a monthOrder outside the
                            // label count throws here as well.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    seriesArray.add(entity);
                }

            }else{//year
                // This else branch is reached only when days exceeds 527041 and monthDif is not
                // 12, so the test against 527040 holds whenever it is evaluated and its body
                // always runs.
                if(days >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        // The Other group is again held back so that its series follows the named
                        // ones.
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                    // yearOrder is used directly as the slot index; with a label
                                    // list of, say, 3 entries, only yearOrder values 0 to 2 can be
                                    // written.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }

                            entity.setData(data);

                            seriesArray.add(entity);
                        }
                    }

                    // Builds the Other series for the yearOrder layout, using the same slot rule
                    // as the named types.
                    if (entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                                // The rounded optional1 for each Other row goes to its yearOrder
                                // slot, and later rows replace earlier ones in the same slot.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(resourceBundle.getString("Other"));
                        entity.setData(data);
                        seriesArray.add(entity);
                    }
                }
            }

        }

        // The chart and y-axis titles are both the name of the first custom column definition
        // whose placeholder equals the sort field with dashes removed and surrounding whitespace
        // stripped; a sort of "-optional1" looks up "optional1". If nothing matches, a definition
        // named "Unknown" supplies the title. The lookup stream runs twice, once for each title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(ccd -> ccd.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(ccd -> ccd.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesArray)
                .build();
    }

    /**
     * Same pipeline as getOptional1Bar, but every slot is filled from optional2. A type whose
     * optional2 values are all null still gets a series, made only of the values from
     * fillWithZeros, under its raw type name.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest request, User currentUser){

        // The bundle is resolved on every call from the current user's locale, so two users with
        // different locales get different Other series names from the same rows.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        var isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adding 1 makes the span count both ends; the value only affects date types other than 5,
        // 6 and 7.
        Long days = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        var monthDif = dateTimeUtility.getMonthDiff(request);

        // The same repository query as the other methods, so every chart from one request shares
        // the same types and slot indexes and differs only in the metric.
        var entities = billPersonBreakdownBarReportRepository.getBreakdownBar(request);

        var seriesArray = new ArrayList<BarChartSeriesEntity>();

        // The grouped map drives both the labels and the series, and its insertion order fixes the
        // order of the named series.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // For these three date types, days and monthDif are computed but not used; the slot
        // depends on getMonth alone.
        if(request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5){
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                // A group typed "Other" is left out of this loop even though its entity and zero
                // list were already created; it is added once the loop ends.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                            // getMonth is narrowed with shortValue and reduced by one, so a row
                            // for month 4 writes index 3; optional2 passes through its string form
                            // and the Formatter rounding before becoming a Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    seriesArray.add(entity);
                }
            }

            // Adding Other after the loop keeps it at the end of the series list wherever its rows
            // appeared in the repository output.
            if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // The translated name is the only difference between this series and the named
                // ones; the stack and slot rules are the same.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                seriesArray.add(entity);
            }
        }else{
            // With monthDif at 12 this branch runs even for very long spans; with days at 527042
            // and monthDif at 11 the yearOrder branch runs instead.
            if(days <= 527041 || monthDif == 12){
                for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // monthOrder is written unchanged; two rows of one type sharing a
                            // monthOrder leave the later row's optional2 in that slot.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);

                        seriesArray.add(entity);
                    }
                }

                if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                            // Other rows are placed by monthOrder like the named types, so both
                            // read against the same category labels.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    seriesArray.add(entity);
                }

            }else{//year
                // Entered only with days above 527041, which also meets days >= 527040, so the
                // body below runs each time this branch is taken.
                if(days >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                    // yearOrder must be below the label count, or ArrayList.set
                                    // throws IndexOutOfBoundsException and the whole response
                                    // fails.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }

                            entity.setData(data);

                            seriesArray.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                                // Other rows with a non-null optional2 fill their yearOrder slots
                                // after all named series are finished.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(resourceBundle.getString("Other"));
                        entity.setData(data);
                        seriesArray.add(entity);
                    }
                }
            }

        }

        // Both titles come from the custom column definitions, keyed by the sort field with dashes
        // removed and whitespace stripped; a sort naming no defined placeholder gives the title
        // "Unknown".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(ccd -> ccd.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(ccd -> ccd.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesArray)
                .build();
    }

    /**
     * Produces the optional3 breakdown chart; apart from the metric getter it follows the other
     * optional methods step for step, including the custom column title lookup.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest request, User currentUser){

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        var isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The result is boxed as a Long, and the comparisons with 527041 and 527040 below unbox
        // it.
        Long days = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        var monthDif = dateTimeUtility.getMonthDiff(request);

        // Rows are fetched with the request as given, so the date bounds and how each row gets its
        // type and slot indexes are set by the repository.
        var entities = billPersonBreakdownBarReportRepository.getBreakdownBar(request);

        var seriesArray = new ArrayList<BarChartSeriesEntity>();

        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Passing the grouped map means the category count can depend on the rows as well as on
        // the request, and every data list below takes that count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // Date types 5, 6 and 7 use month-based slots; any other date type value goes to the else
        // branch.
        if(request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5){
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                // Comparing the first row's type with "Other" is the same as comparing the key,
                // because grouping used that type as the key.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The check is on optional3 itself, so a zero optional3 is still written
                        // and a null one leaves the slot at its initial value.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // Month 12 maps to index 11, so in this branch the label list needs at
                            // least as many entries as the highest month present.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    seriesArray.add(entity);
                }
            }

            // The Other series is only built if a key equals "Other"; its name comes from the
            // bundle and never from the raw type text.
            if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional3() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                seriesArray.add(entity);
            }
        }else{
            // Same span rule as the other methods: days at most 527041, or a monthDif of exactly
            // 12, selects monthOrder slots.
            if(days <= 527041 || monthDif == 12){
                for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Without braces, only the data.set that follows depends on the null
                            // check; it writes optional3 at the row's monthOrder.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);

                        seriesArray.add(entity);
                    }
                }

                if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional3() != null) {
                            // Other rows land at their monthOrder, rounded to
                            // digitsAfterFloatPoint, and later rows overwrite earlier ones in the
                            // same slot.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    seriesArray.add(entity);
                }

            }else{//year
                // Always true when reached, since this else branch already requires days above
                // 527041.
                if(days >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                                    // Each non-null optional3 is rounded and stored at the row's
                                    // yearOrder, within the label-sized list.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }

                            entity.setData(data);

                            seriesArray.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getOptional3() != null) {
                                // The yearOrder layout for Other rows matches the named series, so
                                // the stacked values align by category.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(resourceBundle.getString("Other"));
                        entity.setData(data);
                        seriesArray.add(entity);
                    }
                }
            }

        }

        // The title lookup uses the same custom column rule as the other optional charts, so the
        // title depends only on the sort field, not on which optional method was called.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(ccd -> ccd.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(ccd -> ccd.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesArray)
                .build();
    }

    /**
     * Charts optional4 per type with the same branches, slot rules and Other handling as the other
     * optional methods; only the metric getter differs.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest request, User currentUser){

        // The locale string from the user builds a Locale whose bundle supplies the Other label; a
        // missing key surfaces only when an Other series is built.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        var isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Compared with 527041 only outside date types 5, 6 and 7; for those three the value is
        // not used.
        Long days = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // getMonthDiff receives the whole request; a result of exactly 12 selects monthOrder slots
        // regardless of days.
        var monthDif = dateTimeUtility.getMonthDiff(request);

        var entities = billPersonBreakdownBarReportRepository.getBreakdownBar(request);

        var seriesArray = new ArrayList<BarChartSeriesEntity>();

        // Groups never come out empty, so each group's get(0) has a row, and a null type would
        // make the grouping itself throw.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // intValue throws NullPointerException if the request carries no date type.
        if(request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5){
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                // Skips the Other group here so it can be added as the final series under a
                // translated name.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                } else {
                    // The raw type becomes the series name; two groups can never share a name,
                    // because their keys are distinct.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            // Writes the rounded optional4 at month minus one; with twelve month
                            // labels the valid months are 1 to 12.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    seriesArray.add(entity);
                }
            }

            // Other gets at most one series per response, since all Other rows share one group.
            if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional4() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                seriesArray.add(entity);
            }
        }else{
            // Chooses monthOrder slots for shorter spans or a twelve-month difference; longer
            // spans use yearOrder.
            if(days <= 527041 || monthDif == 12){
                for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // A null optional4 is skipped; otherwise the value is rounded and
                            // stored at monthOrder without any offset.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);

                        seriesArray.add(entity);
                    }
                }

                if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional4() != null) {
                            // The same monthOrder slot rule applies to Other rows.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    seriesArray.add(entity);
                }

            }else{//year
                // Given the enclosing branch, days is already above 527041 here, so this condition
                // always holds.
                if(days >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                                    // yearOrder is taken as a zero-based index into the label
                                    // list; a value past its end throws IndexOutOfBoundsException.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }

                            entity.setData(data);

                            seriesArray.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getOptional4() != null) {
                                // Other rows with a non-null optional4 are placed by yearOrder
                                // like the named types.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(resourceBundle.getString("Other"));
                        entity.setData(data);
                        seriesArray.add(entity);
                    }
                }
            }

        }

        // Titles are resolved from the custom column definitions, with "Unknown" used when no
        // placeholder matches the sort field.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(ccd -> ccd.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(ccd -> ccd.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesArray)
                .build();
    }

    /**
     * Charts optional5 per type using the shared steps: group, label, fill named series, append
     * Other, then title from custom columns.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest request, User currentUser){

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        var isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One more than minDfiff, so the span counts both endpoints.
        Long days = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        var monthDif = dateTimeUtility.getMonthDiff(request);

        // Rows come from the same query used by every method, so optional5 is read from the same
        // rows the other charts use.
        var entities = billPersonBreakdownBarReportRepository.getBreakdownBar(request);

        var seriesArray = new ArrayList<BarChartSeriesEntity>();

        // Insertion order of this map is the order named series are emitted in.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count set here caps every slot index written below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // The month-based layout applies only to date types 5, 6 and 7.
        if(request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5){
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                // The Other group is passed over here, and the entity made for it is not added
                // anywhere.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows with a null optional5 are ignored, so their month keeps its initial
                        // value.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // month minus one picks the slot, so a row for month 1 writes index 0;
                            // the value is rounded through Formatter before being stored as a
                            // Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    seriesArray.add(entity);
                }
            }

            // Adds the Other series only when an Other group exists, so responses without Other
            // rows have just the named series.
            if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // The Other name is localized, while named series show their raw type.
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                seriesArray.add(entity);
            }
        }else{
            // Either a span of at most 527041 or a monthDif of 12 leads to monthOrder slots.
            if(days <= 527041 || monthDif == 12){
                for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The unbraced if controls only the next write, which places optional5
                            // at the row's monthOrder.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);

                        seriesArray.add(entity);
                    }
                }

                if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                            // Other rows follow the same monthOrder rule and rounding.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    seriesArray.add(entity);
                }

            }else{//year
                // Already implied by the enclosing branch, so the yearOrder layout is always built
                // when control gets here.
                if(days >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                    // yearOrder indexes the slot; later rows of one type with the
                                    // same yearOrder overwrite earlier ones.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }

                            entity.setData(data);

                            seriesArray.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                                // The rounded optional5 of each Other row is stored at its
                                // yearOrder.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(resourceBundle.getString("Other"));
                        entity.setData(data);
                        seriesArray.add(entity);
                    }
                }
            }

        }

        // Uses the custom column title rule, so a sort field matching no definition labels the
        // chart "Unknown".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(ccd -> ccd.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(ccd -> ccd.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesArray)
                .build();
    }

    /**
     * Charts bill cost per type. The slot and Other logic match the optional methods, but the
     * titles are a fixed bundle entry rather than a custom column name.
     */
    public BarReportResponse getBillCostBar(BillListReportRequest request, User currentUser){
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        var isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Here monthDif is computed before days; the two calls do not depend on each other, so
        // their order has no effect.
        var monthDif = dateTimeUtility.getMonthDiff(request);
        Long days = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // The same breakdown rows as the other charts, with billCost read from each.
        var entities = billPersonBreakdownBarReportRepository.getBreakdownBar(request);

        var seriesArray = new ArrayList<BarChartSeriesEntity>();

        // Bill cost series follow the order in which their types first appear in the rows.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // Month-indexed slots for date types 5, 6 and 7.
        if(request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5){
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                // The Other group is excluded here and added later as the last series.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only a non-null billCost is charted; a zero billCost is still formatted
                        // and written.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // The value's string form is rounded to digitsAfterFloatPoint and
                            // stored as a Double at index month minus one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    seriesArray.add(entity);
                }
            }

            // An Other series appears only if some rows were typed "Other".
            if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                seriesArray.add(entity);
            }
        }else{
            // The span rule decides between monthOrder and yearOrder slots; a monthDif of 12
            // always picks monthOrder.
            if(days <= 527041 || monthDif == 12){
                for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The null check covers only the following write, which stores
                            // billCost at monthOrder.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);

                        seriesArray.add(entity);
                    }
                }

                if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                            // Other rows are placed by monthOrder in the same list layout.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    seriesArray.add(entity);
                }

            }else{//year
                // days is already above 527041 in this branch, so the test passes whenever it
                // runs.
                if(days >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                    // yearOrder must stay below the label count, or the write
                                    // throws and the response fails.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }

                            entity.setData(data);

                            seriesArray.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                                // The rounded billCost of each Other row goes to its yearOrder
                                // slot.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(resourceBundle.getString("Other"));
                        entity.setData(data);
                        seriesArray.add(entity);
                    }
                }
            }
        }
        // Both titles come from the bundle key bill_reports_common_header_cost, so a missing key
        // throws MissingResourceException after all series are built.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_reports_common_header_cost"))
                .yAxisTitle(resourceBundle.getString("bill_reports_common_header_cost"))
                .series(seriesArray)
                .build();
    }

    /**
     * Charts bill count per type. It is the only fixed-metric method that passes the metric to
     * Formatter without calling toString first.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest request, User currentUser){

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        var isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // A monthDif of 12 selects monthOrder slots whatever the days value is.
        var monthDif = dateTimeUtility.getMonthDiff(request);
        Long days = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        var entities = billPersonBreakdownBarReportRepository.getBreakdownBar(request);

        var seriesArray = new ArrayList<BarChartSeriesEntity>();

        // Grouping by type in first-seen order; a null type makes groupingBy throw.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // Date types 5, 6 and 7 place counts by calendar month.
        if(request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5){
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                // The Other group is left for the dedicated series after this loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null billCount is skipped; its slot stays as fillWithZeros made it.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // getBillCount goes to formatFloatingPoint as it is, and the result is
                            // parsed with Double.valueOf, so counts are charted as Doubles rounded
                            // to digitsAfterFloatPoint.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    seriesArray.add(entity);
                }
            }

            // The Other series for counts is built only if an Other group exists.
            if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                        // Other rows also pass billCount without toString, using the same slot
                        // rule as the named types.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                seriesArray.add(entity);
            }
        }else{
            // Shorter spans, or a monthDif of exactly 12, use monthOrder slots.
            if(days <= 527041 || monthDif == 12){
                for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Only the next write depends on this check; it stores the formatted
                            // count at monthOrder.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);

                        seriesArray.add(entity);
                    }
                }

                if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                            // Other counts are stored at monthOrder as well.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    seriesArray.add(entity);
                }
            }else{
                // This condition is always met here, since the enclosing branch needs days above
                // 527041.
                if(days >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                                    // The formatted count goes to the row's yearOrder slot, and
                                    // duplicates of one slot keep the last row.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                                }
                            }

                            entity.setData(data);

                            seriesArray.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                                // Other counts land at their yearOrder.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(resourceBundle.getString("Other"));
                        entity.setData(data);
                        seriesArray.add(entity);
                    }
                }
            }
        }

        // Both titles come from the bundle key bill_reports_common_header_billCount; the request's
        // custom column definitions are not used.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_reports_common_header_billCount"))
                .yAxisTitle(resourceBundle.getString("bill_reports_common_header_billCount"))
                .series(seriesArray)
                .build();
    }

    /**
     * Charts item cost per type through the shared flow, titled from the bundle entry for item
     * cost.
     */
    public BarReportResponse getItemBillCostBar(BillListReportRequest request, User currentUser){

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        var isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Compared with 12 only for date types outside 5, 6 and 7.
        var monthDif = dateTimeUtility.getMonthDiff(request);
        Long days = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // Item cost is one field of the same breakdown rows used by every chart here.
        var entities = billPersonBreakdownBarReportRepository.getBreakdownBar(request);
        var seriesArray = new ArrayList<BarChartSeriesEntity>();

        // Series order follows the first appearance of each type in these rows.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // Month-minus-one slots for date types 5, 6 and 7.
        if(request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5){
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                // The Other group is not added in this loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows with a null itemCost leave their month slot untouched.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // The itemCost string is rounded to digitsAfterFloatPoint and stored
                            // as a Double at index month minus one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    seriesArray.add(entity);
                }
            }

            // A final Other series is added only when rows typed "Other" exist.
            if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                seriesArray.add(entity);
            }
        }else{
            // monthOrder slots for spans up to 527041 or a twelve-month difference.
            if(days <= 527041 || monthDif == 12){
                for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The unbraced check controls one write: itemCost at monthOrder.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);

                        seriesArray.add(entity);
                    }
                }

                if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                            // Other item costs are placed by monthOrder.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    seriesArray.add(entity);
                }
            }else{
                // Always satisfied in this branch, where days already exceeds 527041.
                if(days >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                    // itemCost is stored at the row's yearOrder, which must be
                                    // below the label count.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }

                            entity.setData(data);

                            seriesArray.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                                // Other item costs are stored at their yearOrder slots.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(resourceBundle.getString("Other"));
                        entity.setData(data);
                        seriesArray.add(entity);
                    }
                }
            }
        }

        // Titles use the bundle key bill_detail_person_header_item_cost for both the chart and the
        // axis.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_person_header_item_cost"))
                .yAxisTitle(resourceBundle.getString("bill_detail_person_header_item_cost"))
                .series(seriesArray)
                .build();
    }

    /**
     * Charts item discounted cost per type; apart from the metric getter and the title key, the
     * flow matches the other fixed-title methods.
     */
    public BarReportResponse getBillItemDiscountedCostBar(BillListReportRequest request, User currentUser){

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        var isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // getMonthDiff takes the whole request; a result of 12 changes the slot source to
        // monthOrder.
        var monthDif = dateTimeUtility.getMonthDiff(request);
        Long days = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // The rows come from the same query, with itemDiscountedCost read from each.
        var entities = billPersonBreakdownBarReportRepository.getBreakdownBar(request);
        var seriesArray = new ArrayList<BarChartSeriesEntity>();

        // First-seen type order decides the series order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // These three date types index by month; the others go to the span-based branch.
        if(request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5){
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                // The Other rows are collected into a separate series after this loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only a null itemDiscountedCost is skipped.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null) {
                            // The slot is month minus one, and the value is rounded through its
                            // string form before being stored as a Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    seriesArray.add(entity);
                }
            }

            // At most one Other series, added last.
            if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemDiscountedCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                seriesArray.add(entity);
            }
        }else{
            // The span check picks monthOrder for shorter ranges and yearOrder otherwise.
            if(days <= 527041 || monthDif == 12){
                for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Only the next statement depends on this null check; it stores the
                            // value at monthOrder.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);

                        seriesArray.add(entity);
                    }
                }

                if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getItemDiscountedCost() != null) {
                            // Other rows use monthOrder with the same rounding.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    seriesArray.add(entity);
                }
            }else{
                // Holds whenever reached, because the enclosing else needs days above 527041.
                if(days >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null) {
                                    // The rounded itemDiscountedCost is stored at yearOrder, and a
                                    // later row overwrites an earlier one with the same yearOrder.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }

                            entity.setData(data);

                            seriesArray.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getItemDiscountedCost() != null) {
                                // Other rows fill their yearOrder slots.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(resourceBundle.getString("Other"));
                        entity.setData(data);
                        seriesArray.add(entity);
                    }
                }
            }
        }

        // Both titles come from the bundle key bill_detail_person_header_item_discounted_cost.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_person_header_item_discounted_cost"))
                .yAxisTitle(resourceBundle.getString("bill_detail_person_header_item_discounted_cost"))
                .series(seriesArray)
                .build();
    }

    /**
     * Charts calculatedCost per type; this is the field read on every row here, titled from the
     * bundle's discounted cost entry.
     */
    public BarReportResponse getDiscountedCostBar(BillListReportRequest request, User currentUser){

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        var isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Used only outside date types 5, 6 and 7, where 12 forces monthOrder slots.
        var monthDif = dateTimeUtility.getMonthDiff(request);
        Long days = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // The same breakdown rows, read here for calculatedCost.
        var entities = billPersonBreakdownBarReportRepository.getBreakdownBar(request);

        var seriesArray = new ArrayList<BarChartSeriesEntity>();

        // The grouping keeps type order and guarantees each group has at least one row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // Month-based slots for date types 5, 6 and 7.
        if(request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5){
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                // The Other group is deferred until after the loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null calculatedCost leaves its slot at the value fillWithZeros put
                        // there.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null) {
                            // calculatedCost is rounded to digitsAfterFloatPoint and stored as a
                            // Double at index month minus one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    seriesArray.add(entity);
                }
            }

            // The Other series exists only when an Other group does.
            if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getCalculatedCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                seriesArray.add(entity);
            }
        }else{
            // Either condition sends the request to monthOrder slots.
            if(days <= 527041 || monthDif == 12){
                for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The unbraced if guards just the write of calculatedCost at
                            // monthOrder.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);

                        seriesArray.add(entity);
                    }
                }

                if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getCalculatedCost() != null) {
                            // Other rows follow the monthOrder rule.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    seriesArray.add(entity);
                }
            }else{
                // Given the enclosing branch, this is always true.
                if(days >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null) {
                                    // calculatedCost is stored at yearOrder, which must fit inside
                                    // the label-sized list.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }

                            entity.setData(data);

                            seriesArray.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getCalculatedCost() != null) {
                                // Other rows are stored at yearOrder.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(resourceBundle.getString("Other"));
                        entity.setData(data);
                        seriesArray.add(entity);
                    }
                }
            }
        }

        // Titles come from the bundle key bill_detail_person_header_discounted_cost, even though
        // the charted field is calculatedCost.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_person_header_discounted_cost"))
                .yAxisTitle(resourceBundle.getString("bill_detail_person_header_discounted_cost"))
                .series(seriesArray)
                .build();
    }

    /**
     * Charts calculatedDiff per type through the shared flow, with a fixed bundle title.
     */
    public BarReportResponse getCalculatedDiffBar(BillListReportRequest request, User currentUser){

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        var isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // A value of 12 selects monthOrder slots regardless of days.
        var monthDif = dateTimeUtility.getMonthDiff(request);
        Long days = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // The rows are the same as for the other charts, with calculatedDiff read from each.
        var entities = billPersonBreakdownBarReportRepository.getBreakdownBar(request);

        var seriesArray = new ArrayList<BarChartSeriesEntity>();

        // The map's insertion order sets the order of the named series.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // Month-based slot layout for these three date types.
        if(request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5){
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                // The Other rows are not charted here; they form the last series.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only a non-null calculatedDiff is written; zero and negative values are
                        // formatted and stored like any other.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null) {
                            // The value is rounded through its string form and placed at index
                            // month minus one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);

                    seriesArray.add(entity);
                }
            }

            // An Other series is appended only when rows of that type exist.
            if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getCalculatedDiff() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                seriesArray.add(entity);
            }
        }else{
            // Chooses monthOrder slots for shorter spans or a monthDif of 12.
            if(days <= 527041 || monthDif == 12){
                for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // One statement is guarded: calculatedDiff written at monthOrder.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);

                        seriesArray.add(entity);
                    }
                }

                if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getCalculatedDiff() != null) {
                            // Other rows use monthOrder as well.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    seriesArray.add(entity);
                }
            }else{
                // This always holds when reached, as days already exceeds 527041.
                if(days >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null) {
                                    // calculatedDiff is stored at the row's yearOrder.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }

                            entity.setData(data);

                            seriesArray.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getCalculatedDiff() != null) {
                                // Other rows go to their yearOrder slots.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(resourceBundle.getString("Other"));
                        entity.setData(data);
                        seriesArray.add(entity);
                    }
                }
            }
        }

        // Both titles come from the bundle key bill_detail_person_header_diff.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_person_header_diff"))
                .yAxisTitle(resourceBundle.getString("bill_detail_person_header_diff"))
                .series(seriesArray)
                .build();
    }

    /**
     * Charts one dynamic bill item column per type, chosen by the sort field. Values are copied
     * from each row's dynamic value map with no rounding, and the title comes from the request's
     * bill item type filter rather than the bundle or custom columns.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User currentUser){

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        var isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        var monthDif = dateTimeUtility.getMonthDiff(request);
        // The same inclusive span as the other methods, compared with 527041 and 527040 outside
        // date types 5, 6 and 7.
        Long days = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // Each row may carry a map of dynamic values keyed by alias; only the entry under the
        // sort's alias is charted.
        var entities = billPersonBreakdownBarReportRepository.getBreakdownBar(request);

        var seriesArray = new ArrayList<BarChartSeriesEntity>();

        // Whitespace is stripped first and dashes removed afterwards, so " -fee " becomes "fee";
        // this alias is both the key into each row's dynamic values and the entry searched in the
        // filter's aliases.
        var dynamicColumnNameAlias = request.getSort().strip().replace("-", "");

        // The same first-seen grouping by type as the fixed-metric methods.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // Month-based slots for date types 5, 6 and 7, as elsewhere.
        if(request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5){
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                // The Other group is handled after the loop, under the bundle's "Other" name.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A row without a dynamic value map keeps its initial slot value; the
                        // check does not test whether the alias is present in the map.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // Stores the map's value for the alias at month minus one as returned,
                            // with no Formatter rounding or Double conversion, so the slot's type
                            // is whatever the repository put in the map.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(dynamicColumnNameAlias));
                        }
                    }

                    entity.setData(data);

                    seriesArray.add(entity);
                }
            }

            // Other rows are gathered into one final series here too.
            if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                        // Other rows store their unformatted dynamic value for the alias at month
                        // minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, entityListGrouped.get("Other").get(j).getDynamicValues().get(dynamicColumnNameAlias));
                    }
                }
                entity.setStack("1");
                entity.setName(resourceBundle.getString("Other"));
                entity.setData(data);
                seriesArray.add(entity);
            }
        }else{
            // Spans up to 527041, or a monthDif of 12, use monthOrder slots.
            if(days <= 527041 || monthDif == 12){
                for(int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The unbraced check guards only the write of the alias value at
                            // monthOrder.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(dynamicColumnNameAlias));
                        }

                        entity.setData(data);

                        seriesArray.add(entity);
                    }
                }

                if(entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                            // Other rows use monthOrder and store the raw alias value.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), entityListGrouped.get("Other").get(j).getDynamicValues().get(dynamicColumnNameAlias));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(resourceBundle.getString("Other"));
                    entity.setData(data);
                    seriesArray.add(entity);
                }
            }else{
                // Always true here, since the enclosing branch needs days above 527041.
                if(days >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                    // The alias value is stored at yearOrder without rounding.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(dynamicColumnNameAlias));
                                }
                            }

                            entity.setData(data);

                            seriesArray.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(type -> type.equals("Other"))) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                                // Other rows store their alias value at yearOrder.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), entityListGrouped.get("Other").get(j).getDynamicValues().get(dynamicColumnNameAlias));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(resourceBundle.getString("Other"));
                        entity.setData(data);
                        seriesArray.add(entity);
                    }
                }
            }
        }

        // The aliases and names of the bill item type filter are read as parallel lists. If the
        // alias is missing, indexOf returns -1 and the following get(-1) throws
        // IndexOutOfBoundsException after all series are built.
        var aliasIndex = request.getBillItemTypeFilter().getAliases().indexOf(dynamicColumnNameAlias);

        // The name at the alias's position becomes both the chart title and the y-axis title.
        var reportTitle = request.getBillItemTypeFilter().getNames().get(aliasIndex);

        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(reportTitle)
                .yAxisTitle(reportTitle)
                .series(seriesArray)
                .build();
    }
}
