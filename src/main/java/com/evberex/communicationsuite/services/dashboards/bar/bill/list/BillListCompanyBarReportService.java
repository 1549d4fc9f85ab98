/*
 * Builds company bar charts for the bill list report. There is one public method per measured
 * value: five optional columns, bill cost, bill count, item cost and a column chosen by the sort
 * key. Each method loads the same rows through BillListCompanyBarReportRepository.getCompanyBar
 * and groups them by company id, in the order each company first appears. It then asks
 * BarChartUtility for the category labels and turns each company group into one series, with slot
 * indexes chosen by the request's date type and span. Rows with company id -1 form a single series
 * named from the bundle's "Other" key, added after the named companies. The three injected
 * collaborators are the only fields, and no call changes them.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.list.BillListCompanyBarReportRepository;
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

@Service
@AllArgsConstructor
public class BillListCompanyBarReportService {

    /**
     * Builds the category label list and the per-series slot lists. Every chart method uses it, so
     * labels and slot sizes come from one place.
     */
    private BarChartUtility barChartUtility;
    /**
     * Supplies the inclusive span and the month count that decide between the year-order and the
     * month-order slot layout.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Every public method makes exactly one getCompanyBar call, and nothing is cached between
     * calls.
     */
    private BillListCompanyBarReportRepository billListCompanyBarReportRepository;

    /**
     * Charts optional1 per company. Categories are the prepared labels. Series are one per named
     * company plus an Other series when -1 rows exist. Both titles are the name of the custom
     * column whose placeholder matches the sort key.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest request, User user) {
        // Messages for the user's locale. getBundle throws MissingResourceException when no bundle
        // can be found, and the later getString("Other") throws the same if that key is absent.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 is added before the threshold tests. A raw 527041 becomes 527042, which passes
        // the "> 527041L" test below.
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // A month count of exactly 12 sends the chart to the month-order layout, however long the
        // span is.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Each row carries a company id and name, year order, month order, month and the measured
        // values. This method reads only optional1 from it.
        List<BarChartReportEntity> entities = billListCompanyBarReportRepository.getCompanyBar(request);

        // Filled in insertion order: named companies first, in group order, then the Other series
        // if any.
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // The LinkedHashMap keeps companies in the order of their first row in the result, so
        // series order follows row order. groupingBy never creates an empty group, so the get(0)
        // calls below always find a row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // Built before any loop because its size fixes the length of every slot list. Every index
        // written later must be below this size, or ArrayList.set throws
        // IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 5, 6 and 7 go straight to the calendar-month layout at the bottom. Any other
        // date type is decided by span and month count.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            // Example: dayDiff 600000 with monthDiff 24 takes the year-order path. dayDiff 600000
            // with monthDiff 12, or dayDiff 400000 with any monthDiff, goes to the month-order
            // else branch.
            if (dayDiff > 527041L && monthDiff != 12) {

                if (dayDiff >= 527040L) { //for span more than one year or more than 12 months (over 527040)
                    // Walks the groups by position. The key at index i is read from
                    // keySet().toArray() in insertion order.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        // A series object is created for every group, including the -1 group, but
                        // only groups with another id are added below.
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        // A fresh slot list per company, so values never carry over between
                        // series. Slots that no row writes keep their value from fillWithZeros.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Company id -1 is left out here and charted once, under the Other name,
                        // after this loop.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            // The name is taken from the group's first row only, since every row
                            // in the group shares the company id.
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            // Visits every row of the group. Two rows with the same year order
                            // write the same slot, and the later row wins.
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // A null optional1 leaves its slot as it was instead of writing
                                // anything.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                    // Year order is used directly as the slot index. The value is
                                    // turned into text, formatted by Formatter with the requested
                                    // digits after the point, and parsed back into a Double, so
                                    // the slot holds a number.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1()), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            // Attached only after all rows are placed, then appended in group
                            // order.
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // add Other Company
                    if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                        // Built only when some map key equals -1. Its rows are placed by year
                        // order, exactly like a named company's rows.
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Reads the -1 group by key instead of by position, because the positional
                        // loop above skipped it.
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional1() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional1()), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        // The series name comes from the locale bundle rather than from any row's
                        // company name.
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        // Appended after every named company, so Other is always the last series
                        // in this layout.
                        series.add(entity);
                    }


                }


            } else {

                // Month-order layout, reached when the span is too short or monthDiff is 12. Same
                // per-company flow as above, but slots are indexed by getMonthOrder.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Slot count equals the label count here as well, so month order must stay
                    // below the number of labels.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                // Example: a row with monthOrder 3 fills the fourth slot (index
                                // 3). Its optional1 is formatted to the request's digits and
                                // parsed back into a Double.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1()),
                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }

                // add Other Company
                if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                    // The Other series for month order. Created only if the -1 key exists, even if
                    // every one of its rows has a null optional1.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional1() != null) {
                            // Same overwrite rule as named companies: two -1 rows with the same
                            // month order leave the later value.
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional1()), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    // Looked up again in this branch, so a missing "Other" key fails only when a
                    // -1 group is actually present.
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }


            }
        } else {//----- MONTHS ---------
            // Calendar-month layout for date types 5, 6 and 7. Slot index is getMonth() minus one,
            // so month 1 fills slot 0 and month 12 fills slot 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // The label list must have at least as many entries as the highest month present,
                // or set throws for that month.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                            // Rows from different years with the same month land in the same slot,
                            // and the last row in group order wins.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1()),
                                    request.getDigitsAfterFloatPoint())));// -1 due to the number start from 0
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // add Other Company
            if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                // Other series for calendar months, indexed by getMonth() minus one like the named
                // companies.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional1() != null) {
                        // Example: a -1 row with month 7 writes slot 6.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional1()), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }


        }


        // Both titles use the same lookup. The sort key has every hyphen removed and whitespace
        // stripped, so "-optional1" becomes "optional1". It is compared with each definition's
        // placeholder name, the first match gives the column name, and no match gives "Unknown".
        // getSort and getCustomColumnDefinitions must not be null.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * Same chart as the optional1 version, but each row's optional2 is read. Layout choice, Other
     * handling and title lookup are unchanged.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest request, User user) {
        // Resolved once per call. ResourceBundle's usual candidate search applies to the locale
        // built from the user's locale string.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Inclusive span. A raw result of 527040 becomes 527041, which does not pass the ">
        // 527041L" test and so uses month order.
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Compared against 12 only. Any other month count, higher or lower, leaves the span as the
        // deciding factor.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // The request alone decides which rows return. This method filters nothing after the
        // query.
        List<BarChartReportEntity> entities = billListCompanyBarReportRepository.getCompanyBar(request);

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Rows of one company scattered through the result still end up in one group, in their
        // original relative order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // Called once, so the categories in the response and the slot list length always agree.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Only date types other than 5, 6 and 7 consider the span at all.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            // The year-order layout needs both conditions: a span above 527041 and a month count
            // other than 12.
            if (dayDiff > 527041L && monthDiff != 12) {

                if (dayDiff >= 527040L) { //for span more than one year or more than 12 months (over 527040)
                    // Positional loop over the group keys. The -1 group is passed over inside the
                    // loop.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        // Length comes from the labels, not from the row count. A company with two
                        // rows still gets a full-length series.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Testing the first row is enough, because grouping put only rows with
                        // this id into the group.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            // Later rows of the group are never consulted for the name.
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                    // Example: rows with yearOrder 0 and 2 fill slots 0 and 2, and
                                    // slot 1 keeps its fillWithZeros value.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2()),
                                            request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }

                    // add Other Company
                    if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                        // Built only when the map holds a -1 key. Its name comes from the bundle
                        // instead of a row.
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional2() != null) {
                                // Placed by year order with the same formatting as named
                                // companies, so Other values line up with the same categories.
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional2()),
                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        // Same bundle key in every layout, so the Other label is localised through
                        // the messages bundle.
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                }


            } else {

                // Month-order pass, used when the span is short or monthDiff is 12. Only the index
                // getter differs from the year pass.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Each company's list starts from the same fillWithZeros output length, so
                    // stacked columns stay aligned by index.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                // A monthOrder at or beyond the label count makes ArrayList.set
                                // throw. The repository's month order and prepareLabelList's
                                // labels must therefore agree.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2()),
                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }

                // add Other Company
                if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                    // Month-order Other series. It exists whenever -1 rows exist, even if none of
                    // them has optional2.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional2() != null) {
                            // Rows with a null optional2 are skipped, so their slots keep the
                            // initial value.
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional2()),
                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }


            }
        } else {//----- MONTHS ---------
            // Calendar months for date types 5 to 7. getMonth() counts from 1, and the slot list
            // from 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Needs at least 12 slots if any row can report December.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                            // Example: an optional2 row for March goes to slot 2, and a later
                            // March row in the same group replaces it.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2()),
                                    request.getDigitsAfterFloatPoint())));// -1 due to the number start from 0
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // add Other Company
            if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                // Other series for calendar months, added after the named companies like in the
                // other layouts.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional2() != null) {
                        // Same minus-one shift as the named companies, so Other shares their
                        // category positions.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional2()),
                                request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }


        }


        // Uses the same categories list that sized the slots. Title and y-axis label are the same
        // matched custom column name, or "Unknown".
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * optional3 version of the same chart. It reads getOptional3 from each row and otherwise
     * follows the identical three-way layout and title lookup.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest request, User user) {
        // The bundle feeds both the label list and the Other series name.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // dayDiff is the boxed sum of minDfiff and one. The comparisons below unbox it.
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Read before the rows are fetched. Neither value depends on the query result.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // An empty result gives an empty map, no series, and whatever labels prepareLabelList
        // makes for an empty map.
        List<BarChartReportEntity> entities = billListCompanyBarReportRepository.getCompanyBar(request);

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Insertion-ordered grouping decides the left-to-right or bottom-to-top order of series in
        // the response.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // Receives the grouped map, so labels can reflect the same groups that fill the series.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        // Dispatch on date type first. For types 5, 6 and 7 the span and month count computed
        // above are not used.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            // Example: span 527042 with monthDiff 13 selects year order. The same span with
            // monthDiff 12 selects month order.
            if (dayDiff > 527041L && monthDiff != 12) {

                if (dayDiff >= 527040L) { //for span more than one year or more than 12 months (over 527040)
                    // One iteration per company id present in the rows.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        // Slots not written by any row keep the fillWithZeros value, so missing
                        // years do not shift later values.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The -1 group falls through this test without being added.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                                    // Year order indexes the slot. Two rows with the same year
                                    // order leave the later one's optional3.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3()),
                                            request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // add Other Company
                    if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                        // Created only when at least one row has company id -1.
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                                // Same placement and formatting as a named company, so Other's
                                // bars share the year categories.
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional3()),
                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        // Same stack key as every named series.
                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                }


            } else {

                // Month-order layout. Slot index is getMonthOrder, so that order must run from 0
                // below the label count.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Allocated before the -1 test, so a slot list is also built for the skipped
                    // group.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                                // Example: monthOrder 0 writes the first category, monthOrder 5
                                // the sixth.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3()),
                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }

                // add Other Company
                if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                    // Month-order Other series, appended last.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                            // Null optional3 rows are skipped, and the rest are formatted to the
                            // request's digits.
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional3()),
                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }


            }
        } else {//----- MONTHS ---------
            // Calendar-month layout for date types 5, 6 and 7, indexed by getMonth() minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // Example: month 12 lands in slot 11, so the label list must hold at
                            // least 12 entries.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3()),
                                    request.getDigitsAfterFloatPoint())));// -1 due to the number start from 0
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // add Other Company
            if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                // Other series for calendar months, placed after all companies.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                        // Same minus-one index as the named companies.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional3()),
                                request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }


        }


        // Response assembly. A sort key with no matching placeholder still yields a chart titled
        // "Unknown" instead of failing.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * optional4 version. Same grouping, layout selection, Other series and title lookup, with
     * getOptional4 as the measured value.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest request, User user) {
        // Locale comes from the user object, so the user's locale string must be set before the
        // call.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Plus one makes the span inclusive. The result is only used when the date type is not 5,
        // 6 or 7.
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Only the exact value 12 matters in the test below.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // The same query serves all nine charts, and each method picks one field from the rows.
        List<BarChartReportEntity> entities = billListCompanyBarReportRepository.getCompanyBar(request);

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Key type is whatever getCompanyId returns, and the -1 checks below compare against that
        // key.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // Label count fixes every series length, including Other.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        // Types 5 to 7 skip straight to calendar months.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            // Both parts must hold for year order. Otherwise the else branch uses month order.
            if (dayDiff > 527041L && monthDiff != 12) {

                if (dayDiff >= 527040L) { //for span more than one year or more than 12 months (over 527040)
                    // Positional walk over companies in first-appearance order.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        // Each company gets its own slot list of label-count length.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Named companies only, and -1 is dealt with after the loop.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                                    // Year order is the slot index, and optional4 is formatted to
                                    // the request's digit count before being stored as a Double.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4()),
                                            request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // add Other Company
                    if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                        // Other series for year order, present only when -1 rows exist.
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                                // Uses the -1 rows' own year order, so Other aligns with the
                                // company series.
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional4()),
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

                // Month-order layout, taken for shorter spans or a 12-month count.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // The slot list is sized before any row is read, so later rows cannot grow it.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                                // Example: two rows with monthOrder 2 and optional4 values 5 and 7
                                // leave slot 2 holding the formatted 7, from the later row.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4()),
                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }

                // add Other Company
                if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                    // Month-order Other series.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                            // Skips null optional4 values and writes the rest by month order.
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional4()),
                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }


            }
        } else {//----- MONTHS ---------
            // Calendar months, indexed from getMonth() minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            // Example: month 1 writes slot 0. A month of 0 would give index -1 and
                            // make set throw.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4()),
                                    request.getDigitsAfterFloatPoint())));// -1 due to the number start from 0
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // add Other Company
            if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                // Other series for calendar months, added last.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                        // Same month shift as the company rows.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional4()),
                                request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }


        }


        // Same title lookup as the other optional charts. The first definition whose placeholder
        // matches the cleaned sort key wins.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * optional5 version of the chart, reading getOptional5 from each row.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest request, User user) {
        // Bundle for labels and the Other name.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The span value that the thresholds below test.
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Month count that can force month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // One repository call per invocation.
        List<BarChartReportEntity> entities = billListCompanyBarReportRepository.getCompanyBar(request);

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups keep row order within each company.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // Labels first, because slot allocation needs their count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        // Calendar months for date types 5, 6 and 7, and span-based choice otherwise.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            // Year order only when the span is above 527041 and the month count is not 12.
            if (dayDiff > 527041L && monthDiff != 12) {

                if (dayDiff >= 527040L) { //for span more than one year or more than 12 months (over 527040)
                    // Iterates groups by position.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        // Fresh slots per company.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // -1 rows are kept for the Other series.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                    // Example: yearOrder 1 with optional5 present fills the second
                                    // slot, and a null optional5 leaves it unchanged.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5()),
                                            request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // add Other Company
                    if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                        // Year-order Other series.
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                                // Formatted like the named companies.
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional5()),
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

                // Month-order layout.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Slot list length matches the categories.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                // Month order must be below the label count, or set throws
                                // IndexOutOfBoundsException.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5()),
                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }

                // add Other Company
                if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                    // Month-order Other series, only if a -1 key exists.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                            // Later -1 rows with the same month order overwrite earlier ones.
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional5()),
                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }


            }
        } else {//----- MONTHS ---------
            // Calendar months for date types 5 to 7.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // getMonth() minus one maps month 1 to 12 onto slots 0 to 11.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5()),
                                    request.getDigitsAfterFloatPoint())));// -1 due to the number start from 0
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // add Other Company
            if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                // Other series for calendar months.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                        // Uses the same shift, so Other and the companies share categories.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getOptional5()),
                                request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }


        }


        // Titles from the matched custom column name, with "Unknown" when none matches.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * Charts bill cost per company with the same three layouts. Unlike the optional charts, both
     * titles are a fixed bundle entry rather than a custom column name.
     */
    public BarReportResponse getBillCostBar(BillListReportRequest request, User user) {
        // The cost title key is also read from this bundle.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Inclusive span for the layout test.
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // A value of 12 forces month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // getBillCost is the field read from each row.
        List<BarChartReportEntity> entities = billListCompanyBarReportRepository.getCompanyBar(request);

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Companies are grouped in first-appearance order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // Sizes every slot list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        // Date types 5, 6 and 7 use calendar months.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            // Example: span 700000 with monthDiff 30 gives year order. Span 700000 with monthDiff
            // 12 gives month order.
            if (dayDiff > 527041L && monthDiff != 12) {

                if (dayDiff >= 527040L) { //for span more than one year or more than 12 months (over 527040)
                    // One series per named company.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        // Slots start from fillWithZeros output.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Skips the -1 group here.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                    // Bill cost is formatted to the request's digits and parsed
                                    // back to a Double at its year-order slot.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost()),
                                            request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // add Other Company
                    if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                        // Other series for year order.
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                                // Same conversion as the named companies.
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getBillCost()),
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

                // Month-order layout.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Slot list per company.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                // Indexed by month order. The last row with a given month order
                                // wins.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost()),
                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }

                // add Other Company
                if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                    // Month-order Other series.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                            // Null bill cost rows are skipped.
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getBillCost()),
                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }


            }
        } else {//----- MONTHS ---------
            // Calendar-month layout.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // Example: a June row writes slot 5.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost()),
                                    request.getDigitsAfterFloatPoint())));// -1 due to the number start from 0
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // add Other Company
            if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                // Other series for calendar months.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                        // Same month shift.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getBillCost()),
                                request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }


        }


        // Both titles are the bundle's "bill_detail_company_header_cost" entry, and getString
        // throws MissingResourceException if that key is absent.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_company_header_cost"))
                .yAxisTitle(bundle.getString("bill_detail_company_header_cost"))
                .series(series)
                .build();


    }

    /**
     * Charts bill count per company. Unlike the other charts, the value is passed to the formatter
     * without String.valueOf, and the titles come from a fixed bundle key.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest request, User user) {
        // The bundle also supplies the count title.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Computed before dayDiff here. Both calls only read the request, so the order has no
        // effect on the result.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Inclusive span, as in the other charts.
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // Same rows as every chart, and only getBillCount is read.
        List<BarChartReportEntity> entities = billListCompanyBarReportRepository.getCompanyBar(request);
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups by company, in first-appearance order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // The label count sizes all slots.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        // Types 5 to 7 go to calendar months.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            // Year order needs a span above 527041 and a month count other than 12.
            if (dayDiff > 527041L && monthDiff != 12) {

                if (dayDiff >= 527040L) { //for span more than one year or more than 12 months (over 527040)
                    // Positional loop over companies.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        // Fresh slots per company.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // -1 goes to the Other series.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                                    // The bill count goes straight to formatFloatingPoint, without
                                    // String.valueOf, and is then parsed into a Double.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // add Other Company
                    if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                        // Year-order Other series.
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getBillCount() != null) {
                                // Same direct formatting of the count.
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                }


            } else {

                // Month-order layout.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Slot list sized from the labels.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                                // Example: monthOrder 4 writes slot 4. Null counts leave the slot
                                // untouched.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // add Other Company
                if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                    // Month-order Other series.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getBillCount() != null) {
                            // Placed by month order, with the later row winning on duplicates.
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }

            }
        } else {//----- MONTHS ---------
            // Calendar-month layout.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                // Allocated for every group, including -1, before the id test.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // Month 1 to 12 becomes slot 0 to 11.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));// -1 due to the number start from 0
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // add Other Company
            if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                // Other series for calendar months.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCount() != null) {
                        // Same shift and formatting.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        }


        // Titles from the "bill_detail_company_header_billCount" bundle entry.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_company_header_billCount"))
                .yAxisTitle(bundle.getString("bill_detail_company_header_billCount"))
                .series(series)
                .build();


    }

    /**
     * Charts item cost per company. It reads getItemCost and titles the chart from a fixed bundle
     * key, with the same layouts and Other handling as the other charts.
     */
    public BarReportResponse getBillItemCostBar(BillListReportRequest request, User user) {
        // The bundle also supplies the item cost title.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Month count read first, then the span.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one, tested below only for date types other than 5, 6 and 7.
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // Only getItemCost is read from these rows.
        List<BarChartReportEntity> entities = billListCompanyBarReportRepository.getCompanyBar(request);
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Insertion-ordered grouping by company id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // Sizes every slot list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        // Calendar months for date types 5 to 7.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            // Year order needs both conditions.
            if (dayDiff > 527041L && monthDiff != 12) {

                if (dayDiff >= 527040L) { //for span more than one year or more than 12 months (over 527040)
                    // One pass per company.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        // Fresh slots per company.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Named companies only.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                    // Item cost is stored at its year-order slot after formatting.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost()),
                                            request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }


                    // add Other Company
                    if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                        // Year-order Other series.
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getItemCost() != null) {
                                // Same conversion.
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getItemCost()),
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

                // Month-order layout.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Label-count slots.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // Indexed by month order, and duplicates keep the later row's
                                // value.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost()),
                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }


                // add Other Company
                if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                    // Month-order Other series.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getItemCost() != null) {
                            // Null item cost is skipped.
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getItemCost()),
                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }


            }
        } else {//----- MONTHS ---------
            // Calendar months.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // Example: an October row writes slot 9.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost()),
                                    request.getDigitsAfterFloatPoint())));// -1 due to the number start from 0
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // add Other Company
            if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                // Other series for calendar months.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getItemCost() != null) {
                        // Same minus-one index.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(-1).get(j).getItemCost()),
                                request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }


        }


        // Titles from the "bill_detail_company_chart_title_item_cost" bundle entry.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_company_chart_title_item_cost"))
                .yAxisTitle(bundle.getString("bill_detail_company_chart_title_item_cost"))
                .series(series)
                .build();

    }

    /**
     * Charts the dynamic value whose key is the cleaned sort string. Each row's getDynamicValues()
     * result is stored unformatted, and the title is the bill item type filter name at the same
     * position as the sort key in its alias list.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User user) {
        // Used for labels and the Other name; the title here does not come from the bundle.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Month count, compared with 12 below.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Inclusive span.
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // Rows must carry dynamic values keyed by the cleaned sort string.
        List<BarChartReportEntity> entities = billListCompanyBarReportRepository.getCompanyBar(request);
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Whitespace is stripped first, then every hyphen is removed. Example: "-optional1"
        // becomes "optional1". The same string picks both the values and the title.
        String sort = request.getSort().strip().replace("-", "");

        // Grouped by company id in first-appearance order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // Sizes every slot list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 5 to 7 go to calendar months.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            // Year order needs a span above 527041 and a month count other than 12.
            if (dayDiff > 527041L && monthDiff != 12) {

                if (dayDiff >= 527040L) { //for span more than one year or more than 12 months (over 527040)
                    // One series per named company.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        // Fresh slots per company.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Skips the -1 group.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                    // Stores whatever getDynamicValues() holds under the sort key,
                                    // with no formatting, at the year-order slot.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // add Other
                    if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                        // Year-order Other series.
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                                // Same raw lookup by sort key.
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {

                // Month-order layout.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Label-count slots.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                // Month order is the slot index, and the raw value is stored.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }

                // add Other Company
                if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                    // Month-order Other series.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                            // Rows with a null dynamic value map are skipped.
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }


            }
        } else {//----- MONTHS ---------
            // Calendar months.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Fresh slots per company.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // getMonth() minus one gives the slot, and the value is unformatted.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }


            // add Other Company
            if ((entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))) {
                // Other series for calendar months.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                        // Same shift and raw lookup.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        }


        // The sort string must appear in the filter's aliases. indexOf returns -1 otherwise, and
        // the get(-1) below throws IndexOutOfBoundsException.
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(sort);
        // Aliases and names are read as parallel lists, so the name sits at the same index as its
        // alias.
        String name = request.getBillItemTypeFilter().getNames().get(idx);

        // Both titles use the matched item type name.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(name)
                .yAxisTitle(name)
                .series(series)
                .build();

    }

}
