/*
 * Builds stacked bar-chart data that splits one bill metric by site over the requested period,
 * with one public method per metric. Each method follows the same path. It loads the localized
 * message bundle and measures the date range. It fetches rows from the site bar repository and
 * groups them by site id in first-seen order. It asks BarChartUtility for the category labels,
 * then fills one data list per site plus one aggregated series for rows whose site id is -1. Date
 * types 5, 6 and 7 index slots by calendar month, very long ranges by year order, and all other
 * requests by month order. The methods differ only in the row field they read, how that value is
 * converted, and where the chart title comes from.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailSiteBarReportRepository;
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
public class BillDetailSiteBarReportService {

    private BarChartUtility barChartUtility;

    /**
     * Used by every method for the two range measurements, minDfiff and getMonthDiff, that choose
     * between the yearly and monthly layouts.
     */
    private DateTimeUtility dateTimeUtility;

    /**
     * The single data source for the whole class; every method calls its getSiteBar with the full
     * request.
     */
    private BillDetailSiteBarReportRepository billDetailSiteBarReportRepository;

    /**
     * Charts the optional1 field of each row per site. Each non-null value is turned into text
     * with toString, formatted to the request's digit count and parsed back with Double.valueOf.
     * The report title and y-axis title come from the custom column definition whose placeholder
     * matches the sort key. The sort key therefore has to name the column being charted, or the
     * title falls back to "Unknown".
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest billListReportRequest, User user) {
        // Bundle texts such as the "Other" series name are read for the user's locale string. A
        // key missing from the bundle makes getString throw MissingResourceException at the point
        // it is needed.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // The range length is the minDfiff result between start and end plus one. The layout tests
        // below treat it as a count of minutes, so a minDfiff of 600,000 gives days = 600,001.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // Month span of the request as computed by DateTimeUtility. A value of exactly 12 keeps
        // the per-month layout even when the minute count is past the yearly threshold.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Every method in this class runs this same query with the whole request. The rows
        // therefore carry all metric fields, and each method reads only the one it charts.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        // Finished series are kept in insertion order: site series first, then at most one "Other"
        // series.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Groups rows by site id into a LinkedHashMap, so sites keep the order of their first
        // appearance in the query result and the series follow that order. groupingBy never
        // creates an empty list, which is why get(0) is valid on any group below. An empty query
        // result gives an empty map, and the response then has labels but no series.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // This branch is reached only when days exceeds 527,041 (366 × 24 × 60 =
                    // 527,040, plus one) and monthDiff is not 12. For example, days 600,001 with
                    // monthDiff 20 lands here, while the same days with monthDiff 12 goes to the
                    // monthly branch.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        // A fresh series object is made for every key. It reaches the result only
                        // if the group turns out not to be the -1 group.
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        // All series share stack id "1", so the chart piles every site's bar onto
                        // one stack per category.
                        barChartSeriesEntity.setStack("1");
                        // One slot per category label, so each data list lines up with
                        // columnLabelArray by position. Slots that no row writes keep the filler
                        // that fillWithZeros put there.
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Every row in a group has the same site id, so the first row decides
                        // whether this is the -1 group. That group is skipped here and emitted
                        // once as the "Other" series after the loop.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            // The series is named after the site name of the group's first row.
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            // Walks every row of this site; each row supplies at most one category
                            // slot.
                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // Rows with a null optional1 leave their slot untouched instead of
                                // writing null.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional1() != null) {
                                    // getYearOrder chooses the slot and must be below the label
                                    // count, or set throws IndexOutOfBoundsException. The slot is
                                    // replaced, not added to, so only the later of two rows with
                                    // the same year order counts. For example, values 40 and 55 at
                                    // year order 1 leave 55 in slot 1.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional1().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            // The list is attached only after all of this site's rows have been
                            // placed.
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Appended after every site series. With keys in the order 7, -1, 3, the
                    // series come out as site 7, site 3, then Other.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        // Same width as the site lists, so the aggregated bars line up with the
                        // shared labels.
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The anyMatch test above confirms the -1 key is present, so the get(-1)
                        // lookups here return the group rather than null.
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getOptional1() != null) {
                                // Filled with the same year-order slot rule and the same
                                // formatting as the site series.
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional1().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        // The name comes from the bundle key "Other" instead of from a row's site
                        // name.
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout. Each site is built as in the yearly branch, but each row's
                // getMonthOrder picks the slot. This branch runs when days is at most 527,041 or
                // monthDiff is exactly 12.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // The -1 group again gets no series of its own here; its rows are gathered
                    // into "Other" below.
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional1() != null) {
                                // getMonthOrder is a zero-based slot index and must be below the
                                // label count. With 6 labels, month orders 0 through 5 are valid
                                // and 6 would make set throw.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional1().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Builds the monthly-layout "Other" series from the -1 group and places it after
                // all site series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getOptional1() != null) {
                            // Same month-order slot and formatting as the site rows; a later row
                            // with the same month order replaces the earlier one.
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional1().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // For date types 5, 6 and 7, each site again gets one series, but slots are chosen
                // from the calendar month instead of an order field.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional1() != null) {
                            // The calendar month is shifted to a zero-based index, so month 1
                            // fills slot 0 and month 12 fills slot 11. The label list from
                            // prepareLabelList must be at least as long as the highest month
                            // present.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional1().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getOptional1() != null) {
                        // The -1 group uses the same month-minus-one index, so its bars sit under
                        // the same month labels as the site bars.
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional1().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // The title lookup removes every hyphen from the sort key, trims whitespace, and compares
        // the result with each custom column's placeholder name; for example, "-optional1" becomes
        // "optional1". The first match supplies both the report title and the y-axis title. With
        // no match, a throwaway definition named "Unknown" is used. The lookup runs once for each
        // title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(val -> val.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(val -> val.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }


    /**
     * Same pipeline as the optional1 chart but reads getOptional2. Null values are skipped, and
     * the others go through toString, the request's digit count and Double.valueOf. The title
     * again comes from the custom column whose placeholder equals the sort key with hyphens and
     * surrounding whitespace removed.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest billListReportRequest, User user) {
        // Each call builds the Locale from the user's locale string, so the chart language follows
        // whatever locale the user has at call time.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // Range length in the same sense as the other methods: minDfiff plus one, tested below
        // against 527,041.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // A month span of exactly 12 forces the monthly layout regardless of the range length.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Same repository call as every other method; the optional2 values arrive alongside the
        // other metrics.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Keys are site ids in first-appearance order. Each list holds all rows of one site in the
        // order the query returned them.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for optional2. Three keys 4, 9 and -1, for instance, yield
                    // series for sites 4 and 9 here, and the -1 key is skipped.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        // Sized from the label list, so series values and categories correspond
                        // index by index.
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The -1 group is skipped here and becomes the "Other" series after this
                        // loop.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // A null optional2 leaves the slot as fillWithZeros filled it.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional2() != null) {
                                    // Year order picks the slot; a later row with the same year
                                    // order overwrites the earlier value.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional2().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // An extra series is built only when some row carried site id -1.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getOptional2() != null) {
                                // The aggregated optional2 values follow the same year-order
                                // placement as the site series.
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional2().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        // Localized name for the aggregated series.
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for optional2. A site with rows at month orders 0 and 2, given 3
                // labels, gets data of the form [v0, filler, v2].
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional2() != null) {
                                // The month order must fit within the label count, or set throws
                                // IndexOutOfBoundsException.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // The aggregated series for the monthly layout is appended last.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getOptional2() != null) {
                            // Rows of the -1 group are placed by month order exactly like site
                            // rows.
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional2().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for optional2, used when the date type is 5, 6 or 7.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional2() != null) {
                            // Month 4 maps to slot 3 and month 9 to slot 8; the month is read
                            // through shortValue before one is subtracted.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional2().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getOptional2() != null) {
                        // The -1 group's rows use the same month-minus-one index.
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional2().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Same title lookup as the optional1 chart: the placeholder must equal the sort key
        // without hyphens and surrounding whitespace, with "Unknown" as the fallback.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(val -> val.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(val -> val.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }


    /**
     * Per-site stacked bars for the optional3 field. Only the getter differs from the other
     * optional-column charts. Values are converted to text, formatted to getDigitsAfterFloatPoint
     * digits and parsed with Double.valueOf, and the title follows the sort key.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest billListReportRequest, User user) {
        // The "messages" bundle for the user's locale supplies the "Other" label in this method.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // days is minDfiff(start, end) + 1. A minDfiff of 527,040 gives 527,041, which is not
        // above the yearly threshold and so selects the monthly layout.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // monthDiff works together with days to choose the layout.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Returns rows for all sites and periods in the request's range from the shared site bar
        // query.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Site grouping that keeps insertion order. Keys are whatever getSiteId returns, and -1
        // marks the rows collected into "Other".
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly branch for optional3: one series per real site, each as long as the
                    // label list.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Checking the first row is enough, because grouping guarantees that every
                        // row in the list has this site id.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // Null optional3 values are never written.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional3() != null) {
                                    // getYearOrder gives the slot index. Because set replaces the
                                    // value, only the last row per year order counts.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional3().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            // Data is attached after the inner loop, so the series carries every
                            // year of this site.
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Yearly "Other" series for optional3, added only when the -1 key exists.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Iterates the -1 rows in query order; the last one for each year order
                        // wins.
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getOptional3() != null) {
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional3().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly branch for optional3, taken when the range does not exceed 527,041 or
                // when monthDiff equals 12.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Groups keyed -1 are left to the aggregated series below.
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional3() != null) {
                                // getMonthOrder gives the zero-based slot.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional3().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated series in the monthly layout.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getOptional3() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional3().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month branch for optional3.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional3() != null) {
                            // The slot is month minus one; month 7, for example, lands in slot 6.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional3().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated series in the calendar-month layout.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getOptional3() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional3().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Both the report title and the axis title come from the matching custom column
        // definition, or from "Unknown" when none matches the cleaned sort key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(val -> val.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(val -> val.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * Per-site stacked bars for optional4, built like the other optional-column charts; only
     * getOptional4 is read. Formatting and the sort-driven title are unchanged.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest billListReportRequest, User user) {
        // Locale-specific bundle for the "Other" label.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // A minDfiff of 1,000,000 makes days 1,000,001, well past 527,041, so the yearly layout
        // applies unless monthDiff is 12.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // When this is 12, the per-month branch is used however many minutes the range spans.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // One query serves all metrics; this method reads only optional4 from the rows.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Rows are grouped per site with first-appearance order kept, which sets the order of the
        // site series.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for optional4; each key other than -1 yields one series.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        // Slots match the labels from prepareLabelList one to one.
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The -1 group produces no named site series.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // A null optional4 is skipped, and the slot keeps its filler.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional4() != null) {
                                    // Values are placed by year order. With two labels and rows at
                                    // year orders 0 and 1, the data becomes the two formatted
                                    // values in that order.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional4().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Aggregated yearly series built from the -1 rows.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getOptional4() != null) {
                                // Formatting matches the site series, so aggregated and site bars
                                // use the same digit count.
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional4().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for optional4.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional4() != null) {
                                // Month order gives the slot; a repeated month order keeps the
                                // later row's value.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional4().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly series, appended after the site series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getOptional4() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional4().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for optional4, for date types 5 to 7.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional4() != null) {
                            // A row for month 12 writes slot 11, so the label list needs at least
                            // twelve entries whenever December appears.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional4().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated series keyed by calendar month.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getOptional4() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional4().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Titles come from the custom column definition matched through the sort key, with
        // "Unknown" as the fallback.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(val -> val.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(val -> val.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * Per-site stacked bars for optional5, following the same steps as the other optional-column
     * charts with getOptional5 as the source.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest billListReportRequest, User user) {
        // Supplies the "Other" text for the aggregated series.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // Minute-based length plus one, compared with 527,041 below.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // Month span that can force the monthly layout.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Shared site bar query.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Site-keyed groups in query order; the rows of one site stay in their original order
        // inside the list.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for optional5: each real site's list has one slot per label.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Rows under site id -1 are skipped here and handled after the loop.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // A null optional5 leaves its slot alone.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional5() != null) {
                                    // The year-order slot receives the formatted value; a
                                    // duplicate year order overwrites the earlier one.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional5().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // The aggregated series exists only if the -1 key is present.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getOptional5() != null) {
                                // Aggregated values placed by year order.
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional5().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for optional5.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional5() != null) {
                                // Month order selects the slot; it has to be smaller than the
                                // number of labels.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional5().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getOptional5() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional5().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for optional5.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional5() != null) {
                            // Month 2 becomes slot 1, and so on up to month 12 in slot 11.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getOptional5().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated series in the calendar-month layout.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getOptional5() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getOptional5().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // The first custom column whose placeholder equals the hyphen-free, trimmed sort key names
        // the chart; otherwise the title is "Unknown".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(val -> val.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(val -> val.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }


    /**
     * Per-site stacked bars of bill cost. Each non-null getBillCost value goes through toString,
     * formatting and Double.valueOf. Unlike the optional-column charts, the title is fixed: the
     * bundle text under bill_detail_site_header_cost.
     */
    public BarReportResponse getBillCostBar(BillListReportRequest billListReportRequest, User user) {
        // The bundle provides both the "Other" label and the fixed chart title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // days is minDfiff plus one, so equal start and end with minDfiff 0 give 1 and the monthly
        // layout.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // A month span of 12 keeps the monthly layout for bill cost.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Rows carry bill cost along with every other metric.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Grouping by site id in first-appearance order.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for bill cost, one series per real site.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        // One slot per category label.
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The -1 group is deferred to the "Other" series.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // Rows without a bill cost leave the slot unchanged.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getBillCost() != null) {
                                    // The year order chooses the slot. If two rows of a site share
                                    // year order 2 with costs 120 and 90, slot 2 ends up holding
                                    // 90.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getBillCost().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Aggregated yearly bill-cost series.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getBillCost() != null) {
                                // Aggregated bill costs are placed by year order with the same
                                // formatting.
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getBillCost().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for bill cost.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getBillCost() != null) {
                                // The month order chooses the slot and must stay below the label
                                // count.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getBillCost().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly bill-cost series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getBillCost() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getBillCost().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for bill cost.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getBillCost() != null) {
                            // Month minus one picks the slot; a bill cost for month 5 sits in slot
                            // 4.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getBillCost().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated series for calendar months.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getBillCost() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getBillCost().toString(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Both titles use the fixed bundle key; a bundle without it makes getString throw
        // MissingResourceException.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_site_header_cost"))
                .yAxisTitle(resourceBundle.getString("bill_detail_site_header_cost"))
                .series(series)
                .build();
    }
    /**
     * Per-site stacked bars of bill counts. getBillCount is handed to formatFloatingPoint as is,
     * without toString, and the result is parsed into a Double. The title is the bundle text under
     * bill_detail_site_header_billCount.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest billListReportRequest, User user) {
        // Bundle for "Other" and the fixed title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // Range length that drives the layout choice.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // Month span; 12 keeps the monthly layout.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Same query as the cost charts; counts come from the same rows.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Per-site groups in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for bill counts.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        // The list is named siteCost, but here it holds counts, one per label.
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Site id -1 rows are gathered separately.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // Null counts are skipped.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getBillCount() != null) {
                                    // The count is formatted with the request's digit count and
                                    // parsed into a Double before being placed at its year order.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Aggregated yearly count series.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getBillCount() != null) {
                                // The same count formatting is applied to the -1 rows.
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for bill counts.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getBillCount() != null) {
                                // Month order picks the slot; a later duplicate replaces the
                                // earlier count.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly counts.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getBillCount() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for bill counts.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getBillCount() != null) {
                            // A month-10 count goes to slot 9.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated counts by calendar month.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getBillCount() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Fixed localized title for both report and axis.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_site_header_billCount"))
                .yAxisTitle(resourceBundle.getString("bill_detail_site_header_billCount"))
                .series(series)
                .build();
    }
    /**
     * Per-site stacked bars of the inter-company value. Each non-null value first goes through
     * DateTimeUtility.convertTimeToMinutes, which also receives the request, and is then formatted
     * and parsed into a Double. The title is the bundle text under
     * bill_detail_site_header_inter_company.
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest billListReportRequest, User user) {
        // Bundle for "Other" and the fixed title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // Range length compared with the 527,041 threshold.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // Month span used in the layout test.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Shared query; inter-company values arrive with all other fields.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Groups rows by site while keeping their first-seen order.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for inter-company values.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        // Label-width list for this site.
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The -1 group is held back for the aggregated series.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // Null inter-company values are skipped before any conversion, so
                                // convertTimeToMinutes never receives them.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getInterCompany() != null) {
                                    // The value is converted with convertTimeToMinutes, then
                                    // formatted, then stored at its year-order slot.
                                    // convertTimeToMinutes is a static call and needs no injected
                                    // instance.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Aggregated yearly inter-company series.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getInterCompany() != null) {
                                // The -1 rows are converted and formatted exactly like site rows.
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(-1).get(groupIndex).getInterCompany(),billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for inter-company values.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getInterCompany() != null) {
                                // The same conversion, placed by month order.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getInterCompany() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(-1).get(groupIndex).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for inter-company values.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getInterCompany() != null) {
                            // Month minus one gives the slot for the converted value.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated series by calendar month.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getInterCompany() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(-1).get(groupIndex).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Fixed inter-company title from the bundle, used for both report and axis.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_site_header_inter_company"))
                .yAxisTitle(resourceBundle.getString("bill_detail_site_header_inter_company"))
                .series(series)
                .build();
    }
    /**
     * Per-site stacked bars of domestic call values, converted with
     * DateTimeUtility.convertTimeToMinutes using the request, then formatted. The title is the
     * bundle text under bill_detail_site_header_domestic_call.
     */
    public BarReportResponse getDomesticCallBar(BillListReportRequest billListReportRequest, User user) {
        // Supplies the "Other" label and the title key.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // The plus one counts both range ends; this is the value tested against 527,041.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // A span of 12 keeps monthly bars.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Same site rows as every other chart here.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Sites in first-appearance order.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for domestic calls.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Real sites only; -1 rows go to "Other".
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // A null domestic call value leaves its slot alone and skips
                                // conversion.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticCall() != null) {
                                    // The converted and formatted value goes to the year-order
                                    // slot, replacing any earlier row with the same year order.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticCall(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Aggregated yearly domestic-call series.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getDomesticCall() != null) {
                                // Same conversion for the -1 rows.
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(-1).get(groupIndex).getDomesticCall(),billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for domestic calls.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticCall() != null) {
                                // The month-order slot receives the converted value.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticCall(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getDomesticCall() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(-1).get(groupIndex).getDomesticCall(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for domestic calls.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticCall() != null) {
                            // Month 3 maps to slot 2.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticCall(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated series by calendar month.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getDomesticCall() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(-1).get(groupIndex).getDomesticCall(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Fixed domestic-call title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_site_header_domestic_call"))
                .yAxisTitle(resourceBundle.getString("bill_detail_site_header_domestic_call"))
                .series(series)
                .build();
    }
    /**
     * Per-site stacked bars of domestic SMS values. getDomesticSms is passed straight to
     * formatFloatingPoint, with no toString and no minute conversion. The title is the bundle text
     * under bill_detail_site_header_domestic_sms.
     */
    public BarReportResponse getDomesticSmsBar(BillListReportRequest billListReportRequest, User user) {
        // Bundle for labels and title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // Range length for the layout choice.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // Month span for the layout choice.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Shared site bar rows.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Per-site groups in query order.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for domestic SMS.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The -1 group waits for the aggregated series.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // Null SMS values are skipped.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticSms() != null) {
                                    // The SMS value is formatted and parsed, then written at the
                                    // row's year order.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Aggregated yearly SMS series.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getDomesticSms() != null) {
                                // Same formatting for the -1 rows.
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getDomesticSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for domestic SMS.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticSms() != null) {
                                // Written at the month-order slot.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly SMS series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getDomesticSms() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getDomesticSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for domestic SMS.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticSms() != null) {
                            // Month minus one selects the slot.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated SMS series by calendar month.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getDomesticSms() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getDomesticSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Fixed domestic SMS title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_site_header_domestic_sms"))
                .yAxisTitle(resourceBundle.getString("bill_detail_site_header_domestic_sms"))
                .series(series)
                .build();
    }
    /**
     * Per-site stacked bars of domestic internet values. getDomesticInternet goes straight into
     * formatFloatingPoint and then Double.valueOf. The title is the bundle text under
     * bill_detail_site_header_domestic_internet.
     */
    public BarReportResponse getDomesticInternetBar(BillListReportRequest billListReportRequest, User user) {
        // Bundle for "Other" and the title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // Minute-based length plus one.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // Month span; 12 selects the monthly layout.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Shared query result.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Site groups with insertion order kept.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for domestic internet.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // -1 rows are excluded from named series.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // Null values are skipped.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticInternet() != null) {
                                    // The formatted value is written at its year-order slot; a
                                    // later duplicate replaces it.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticInternet(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Aggregated yearly internet series.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getDomesticInternet() != null) {
                                // Same placement for the -1 rows.
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getDomesticInternet(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for domestic internet.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticInternet() != null) {
                                // Month order is the slot.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticInternet(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getDomesticInternet() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getDomesticInternet(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for domestic internet.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticInternet() != null) {
                            // Month 11 maps to slot 10.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDomesticInternet(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated series by calendar month.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getDomesticInternet() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getDomesticInternet(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Fixed domestic internet title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_site_header_domestic_internet"))
                .yAxisTitle(resourceBundle.getString("bill_detail_site_header_domestic_internet"))
                .series(series)
                .build();
    }
    /**
     * Per-site stacked bars of roaming call values. Like the other call charts, each value goes
     * through DateTimeUtility.convertTimeToMinutes with the request before formatting. The title
     * is the bundle text under bill_detail_site_header_roaming_call.
     */
    public BarReportResponse getRoamingCallBar(BillListReportRequest billListReportRequest, User user) {
        // Bundle for the labels and title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // Compared below with 366 × 24 × 60 + 1 = 527,041.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // Month span; 12 overrides the yearly layout.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Same rows as the other charts.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Per-site grouping in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for roaming calls.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The -1 group gets its own series later.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // Null roaming call values are skipped before conversion.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingCall() != null) {
                                    // Converted, formatted and written at the year-order slot.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingCall(),billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Aggregated yearly roaming call series.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getRoamingCall() != null) {
                                // The -1 rows are converted the same way.
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(-1).get(groupIndex).getRoamingCall(),billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for roaming calls.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingCall() != null) {
                                // Converted value placed by month order.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingCall(),billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getRoamingCall() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(-1).get(groupIndex).getRoamingCall(),billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for roaming calls.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingCall() != null) {
                            // Month minus one gives the slot for the converted value.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingCall(),billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated series by calendar month.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getRoamingCall() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(-1).get(groupIndex).getRoamingCall(),billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Fixed roaming call title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_site_header_roaming_call"))
                .yAxisTitle(resourceBundle.getString("bill_detail_site_header_roaming_call"))
                .series(series)
                .build();
    }
    /**
     * Per-site stacked bars of roaming SMS values. getRoamingSms is formatted directly and parsed
     * into a Double. The title is the bundle text under bill_detail_site_header_roaming_sms.
     */
    public BarReportResponse getRoamingSmsBar(BillListReportRequest billListReportRequest, User user) {
        // Bundle for "Other" and the title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // Range length for the layout test.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // Month span for the layout test.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Shared query rows.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Sites in first-appearance order.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for roaming SMS.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // -1 rows are deferred.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // Null values leave their slots unchanged.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingSms() != null) {
                                    // Year-order slot, last row wins.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Aggregated yearly roaming SMS series.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getRoamingSms() != null) {
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getRoamingSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for roaming SMS.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingSms() != null) {
                                // Month-order slot.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getRoamingSms() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getRoamingSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for roaming SMS.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingSms() != null) {
                            // Month 6 goes to slot 5.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated series by calendar month.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getRoamingSms() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getRoamingSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Fixed roaming SMS title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_site_header_roaming_sms"))
                .yAxisTitle(resourceBundle.getString("bill_detail_site_header_roaming_sms"))
                .series(series)
                .build();
    }
    /**
     * Per-site stacked bars of roaming internet values, formatted directly without minute
     * conversion. The title is the bundle text under bill_detail_site_header_roaming_internet.
     */
    public BarReportResponse getRoamingInternetBar(BillListReportRequest billListReportRequest, User user) {
        // Bundle for the labels and title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // Minute-based length.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // Month span.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Shared query.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Site groups in query order.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for roaming internet.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The -1 group is skipped here.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // Null values are skipped.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingInternet() != null) {
                                    // Formatted value at the year-order slot.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingInternet(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Aggregated yearly series.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getRoamingInternet() != null) {
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getRoamingInternet(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for roaming internet.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingInternet() != null) {
                                // Month-order slot.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingInternet(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getRoamingInternet() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getRoamingInternet(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for roaming internet.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingInternet() != null) {
                            // Month minus one selects the slot.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getRoamingInternet(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated series by calendar month.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getRoamingInternet() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getRoamingInternet(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Fixed roaming internet title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_site_header_roaming_internet"))
                .yAxisTitle(resourceBundle.getString("bill_detail_site_header_roaming_internet"))
                .series(series)
                .build();
    }
    /**
     * Per-site stacked bars of abroad call values. Like the other call charts, each value is
     * converted with DateTimeUtility.convertTimeToMinutes and the request, then formatted. The
     * title is the bundle text under bill_detail_site_header_abroad_call.
     */
    public BarReportResponse getAbroadCallBar(BillListReportRequest billListReportRequest, User user) {
        // Bundle for the labels and title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // Range length for the layout test.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // Month span for the layout test.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Shared site rows.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Per-site groups.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for abroad calls.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // -1 rows are handled after the loop.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // Null values skip both conversion and placement.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getAbroadCall() != null) {
                                    // Converted, formatted and placed by year order.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getAbroadCall(),billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Aggregated yearly abroad call series.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getAbroadCall() != null) {
                                // The -1 rows get the same conversion.
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(-1).get(groupIndex).getAbroadCall(),billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for abroad calls.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getAbroadCall() != null) {
                                // Month-order slot for the converted value.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getAbroadCall(),billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getAbroadCall() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(-1).get(groupIndex).getAbroadCall(),billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for abroad calls.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getAbroadCall() != null) {
                            // Month 8 maps to slot 7.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getAbroadCall(),billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated series by calendar month.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getAbroadCall() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityList.get(-1).get(groupIndex).getAbroadCall(),billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Fixed abroad call title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_site_header_abroad_call"))
                .yAxisTitle(resourceBundle.getString("bill_detail_site_header_abroad_call"))
                .series(series)
                .build();
    }
    /**
     * Per-site stacked bars of abroad SMS values, formatted directly. The title is the bundle text
     * under bill_detail_site_header_abroad_sms.
     */
    public BarReportResponse getAbroadSmsBar(BillListReportRequest billListReportRequest, User user) {
        // Bundle for the labels and title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // Range length for the layout test.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // Month span for the layout test.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Shared query rows.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Site groups in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for abroad SMS.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The -1 group is skipped here.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // Null values are skipped.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getAbroadSms() != null) {
                                    // Year-order slot receives the formatted value.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Aggregated yearly series.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getAbroadSms() != null) {
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for abroad SMS.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getAbroadSms() != null) {
                                // Month-order slot.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getAbroadSms() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for abroad SMS.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getAbroadSms() != null) {
                            // Month minus one is the slot.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated series by calendar month.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getAbroadSms() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Fixed abroad SMS title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_site_header_abroad_sms"))
                .yAxisTitle(resourceBundle.getString("bill_detail_site_header_abroad_sms"))
                .series(series)
                .build();
    }
    /**
     * Per-site stacked bars of item cost. Each non-null getItemCost value goes through toString,
     * formatting and Double.valueOf. The title comes from the bundle key
     * bill_detail_site_chart_title_item_cost, not from a header key.
     */
    public BarReportResponse getItemBillCost(BillListReportRequest billListReportRequest, User user) {
        // Bundle for "Other" and the title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // Range length for the layout test.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // Month span for the layout test.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Shared site bar rows.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Per-site grouping in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                if (days >= (366 * 24 * 60)) {
                    // Yearly layout for item cost.
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Site id -1 rows are held back.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // A null item cost leaves the slot unchanged.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getItemCost() != null) {
                                    // Year-order slot; the later of two equal year orders wins.
                                    siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getItemCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(siteCost);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Aggregated yearly item cost series.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getItemCost() != null) {
                                otherSiteCost.set(entityList.get(-1).get(groupIndex).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getItemCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteCost);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for item cost.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getItemCost() != null) {
                                // Month-order slot.
                                siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getItemCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(siteCost);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getItemCost() != null) {
                            otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getItemCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteCost);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for item cost.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> siteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());

                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getItemCost() != null) {
                            // Month 1 goes to slot 0.
                            siteCost.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getItemCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(siteCost);
                    series.add(barChartSeriesEntity);
                }

            }
            // Aggregated series by calendar month.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteCost = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getItemCost() != null) {
                        otherSiteCost.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityList.get(-1).get(groupIndex).getItemCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteCost);
                series.add(barChartSeriesEntity);
            }

        }

        // Both titles use the item-cost chart title from the bundle.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_site_chart_title_item_cost"))
                .yAxisTitle(resourceBundle.getString("bill_detail_site_chart_title_item_cost"))
                .series(series)
                .build();
    }
    /**
     * Charts a value chosen at run time. The cleaned sort key is the key into each row's
     * getDynamicValues, and the title is taken from the request's bill item type filter. Unlike
     * the other methods, values are stored as the lookup returns them, with no digit formatting
     * and no Double conversion.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest billListReportRequest, User user) {
        // Bundle used here only for the "Other" series name.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // Month span; 12 keeps the monthly layout.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // Range length, compared with 527,041 below.
        Long days = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;

        // Same site bar query as the fixed-metric charts.
        List<BarChartReportEntity> entities = billDetailSiteBarReportRepository.getSiteBar(billListReportRequest);
        // Series in insertion order, with "Other" last.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();


        // Trims whitespace first, then removes every hyphen. A sort of " -colA" gives "colA",
        // which serves as both the value key and the alias looked up for the title.
        String status = billListReportRequest.getSort().strip().replace("-", "");

        // Site groups in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityList = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));

        //prepare the category labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle, entityList);

        // date types 5, 6 and 7 use a fixed month layout
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {

            // ranges longer than a year (in minutes) get one bar per year
            if (days > 366 * 24 * 60 + 1 && monthDiff != 12) {

                // Yearly layout for the dynamic value.
                if (days >= (366 * 24 * 60)) {
                    for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        // One slot per label for this site's dynamic values.
                        ArrayList<Object> statusAmount = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Rows under site id -1 go to the aggregated series.
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                            barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());
                            for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                                // The null test is on the whole dynamic-value map, not on the
                                // entry for status.
                                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDynamicValues() != null) {
                                    // Only a null map skips the row. Otherwise whatever
                                    // get(status) returns is written, unformatted, into the
                                    // year-order slot.
                                    statusAmount.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getYearOrder(), entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDynamicValues().get(status));
                                }
                            }
                            barChartSeriesEntity.setData(statusAmount);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Aggregated yearly series of dynamic values.
                    if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> otherSiteStatus = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                            if (entityList.get(-1).get(groupIndex).getDynamicValues() != null) {
                                // The -1 rows store their raw dynamic value by year order.
                                otherSiteStatus.set(entityList.get(-1).get(groupIndex).getYearOrder(), entityList.get(-1).get(groupIndex).getDynamicValues().get(status));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(otherSiteStatus);
                        series.add(barChartSeriesEntity);
                    }
                }

            }
            // otherwise one bar per month
            else {
                // Monthly layout for the dynamic value.
                for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> statusAmount = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                        barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());
                        for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                            if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDynamicValues() != null) {
                                // The raw value goes into the month-order slot.
                                statusAmount.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonthOrder(), entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDynamicValues().get(status));
                            }
                        }
                        barChartSeriesEntity.setData(statusAmount);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Aggregated monthly series.
                if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> otherSiteStatus = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                        if (entityList.get(-1).get(groupIndex).getDynamicValues() != null) {
                            otherSiteStatus.set(entityList.get(-1).get(groupIndex).getMonthOrder(), entityList.get(-1).get(groupIndex).getDynamicValues().get(status));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(otherSiteStatus);
                    series.add(barChartSeriesEntity);
                }
            }
        } else {
            // the bar index is the calendar month
            for (int seriesIndex = 0; seriesIndex < entityList.keySet().size(); seriesIndex++) {
                // Calendar-month layout for the dynamic value.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> statusAmount = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteId() != -1) {
                    barChartSeriesEntity.setName(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(0).getSiteName());
                    for (int groupIndex = 0; groupIndex < entityList.get(entityList.keySet().toArray()[seriesIndex]).size(); groupIndex++) {
                        if (entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDynamicValues() != null) {
                            // Month minus one selects the slot for the raw value.
                            statusAmount.set(entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getMonth().shortValue() - 1, entityList.get(entityList.keySet().toArray()[seriesIndex]).get(groupIndex).getDynamicValues().get(status));
                        }
                    }
                    barChartSeriesEntity.setData(statusAmount);
                    series.add(barChartSeriesEntity);
                }
            }
            // Aggregated series by calendar month.
            if (entityList.keySet().stream().anyMatch(id -> id.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> otherSiteStatus = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int groupIndex = 0; groupIndex < entityList.get(-1).size(); groupIndex++) {
                    if (entityList.get(-1).get(groupIndex).getDynamicValues() != null) {
                        otherSiteStatus.set(entityList.get(-1).get(groupIndex).getMonth().shortValue() - 1, entityList.get(-1).get(groupIndex).getDynamicValues().get(status));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(otherSiteStatus);
                series.add(barChartSeriesEntity);
            }

        }

        // status must appear in the filter's aliases; its position picks the display name from the
        // parallel names list. For example, aliases [colA, colB] with names [Alpha, Beta] and
        // status colB give index 1 and title Beta. If status is absent, indexOf returns -1 and the
        // get below fails.
        int index = billListReportRequest.getBillItemTypeFilter().getAliases().indexOf(status);
        String name = billListReportRequest.getBillItemTypeFilter().getNames().get(index);

        // The same resolved name is used for both the report title and the y-axis.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(name)
                .yAxisTitle(name)
                .series(series)
                .build();
    }
}
