/*
 * Turns breakdown rows from the repository into stacked bar chart responses, with one public
 * method per plotted value, plus getLineCountBar, which returns type and count pairs instead. Each
 * bar method loads the messages bundle for the user's locale, fetches rows, groups them by type in
 * first-seen order, gets category labels from BarChartUtility, and fills one zero-initialised
 * series per type. Date types 5, 6 and 7 place values at getMonth() - 1. Other requests use
 * getYearOrder() when the span exceeds 527041 and monthDiff is not 12, and getMonthOrder()
 * otherwise. The Other group is emitted last under its localized label, and every series uses
 * stack "1".
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillCompanyDetailBreakdownBarReportRepository;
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
import lombok.AllArgsConstructor;
import org.springframework.util.StringUtils;

/**
 * Service for the bill company detail breakdown bar report.
 * Builds the bar report responses for the optional bar series, grouping
 * breakdown entities by type and filling each series with formatted values per period.
 */
@Service
@AllArgsConstructor
public class BillCompanyDetailBreakdownBarReportService {

    /**
     * Builds the x axis category labels from the request, the bundle and the grouped rows, and
     * creates the zero-filled lists behind each series. The label count fixes how many slots every
     * series has. The field is injected through the Lombok-generated all-arguments constructor,
     * which Spring uses because it is the only constructor of this service.
     */
    private BarChartUtility barChartUtility;

    /**
     * Supplies the minDfiff span and the month difference that together choose which index each
     * value is placed at. The call duration methods also reach DateTimeUtility statically for
     * convertTimeToMinutes, which does not go through this instance.
     */
    private DateTimeUtility dateTimeUtility;

    /**
     * Source of all chart rows. getBreakdownBar feeds every bar method and getLineCount feeds
     * getLineCountBar. Each public method queries it exactly once per call, so nothing is shared
     * or cached between requests.
     */
    private BillCompanyDetailBreakdownBarReportRepository billCompanyDetailBreakdownBarReportRepository;


    /**
     * Builds the stacked bar response for the optional1 value of the breakdown rows. Each type
     * other than "Other" becomes one series named after its raw type string. The Other group, when
     * present, becomes a final series under the localized label. Both titles come from the custom
     * column whose placeholder matches the sort key. The user locale, date type, sort key and
     * custom column list are used without null checks, so each must be present.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest barChartRequest, User authenticatedUser) {
        // Loads the "messages" bundle for the user's locale. ResourceBundle falls back to the
        // default and base bundles when no file for that locale exists. getString("Other") further
        // down throws MissingResourceException if no bundle in that chain has the key.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(authenticatedUser.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartRequest.getDateType());
        // The span is minDfiff plus one, so both endpoints are counted. For example, a raw value
        // of 527040 becomes 527041. That value still fails the strict "greater than 527041" test
        // below, so monthly placement is kept.
        Long minuteDiff = dateTimeUtility.minDfiff(barChartRequest.getDateStart(), barChartRequest.getDateEnd()) + 1L;
        // A month difference of exactly 12 forces monthly placement, even when the span is above
        // the threshold that would otherwise switch to yearly placement.
        int monthDiff = dateTimeUtility.getMonthDiff(barChartRequest);
        // The only data access in this method. An empty result gives an empty grouping, so no
        // series are added and the response carries just the labels and titles.
        List<BarChartReportEntity> breakdownBarList = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(barChartRequest);
        ArrayList<BarChartSeriesEntity> optional1ChartData = new ArrayList<>();

        // groupingBy into a LinkedHashMap keeps types in the order their first row appears, and
        // that becomes the series order. groupingBy throws NullPointerException if any row's type
        // is null. It never creates an empty list, so get(0) on a group below always finds a row.
        Map<Object, List<BarChartReportEntity>> breakdownBarListGrouped = breakdownBarList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The labels are built from the same grouped map. Their count is the length of every data
        // list created below, so each computed index must be smaller than it or the set call
        // fails.
        ArrayList<String> xaxisCategories = barChartUtility.prepareLabelList(barChartRequest, resourceBundle, breakdownBarListGrouped);

        // In date types 5, 6 and 7 the span and monthDiff play no part; every value goes to
        // getMonth() - 1. Month 1 lands at index 0 and month 12 at index 11, so this path needs at
        // least as many labels as the highest month present.
        if (barChartRequest.getDateType() == 7 || barChartRequest.getDateType() == 6 || barChartRequest.getDateType() == 5) {
            // Walks the groups by position. keySet().toArray()[i] rebuilds the key array on every
            // access and yields the i-th type in first-seen order. The lookups inside repeat that
            // work for each row.
            for (int i = 0; i < breakdownBarListGrouped.keySet().size(); i++) {
                // A new series and a new zero list per group keep the values of different types
                // apart. When the group is Other, this object is built but never reaches the
                // result list.
                BarChartSeriesEntity pricipalItem = new BarChartSeriesEntity();
                pricipalItem.setStack("1");
                ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());
                // Because rows were grouped by type, get(0).getType() equals the group key, so
                // this test asks whether the key is "Other". Other is skipped here and handled
                // after the loop, which keeps it behind every named series.
                if (!Objects.equals(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    pricipalItem.setName(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType());
                    // Each row of the group is one period of that type. Rows arrive in repository
                    // order, and that order only matters when two rows share an index.
                    for (int x = 0; x < breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).size(); x++) {
                        // A null optional1 leaves the zero at its index. A non-null value is
                        // turned into text, formatted with digitsAfterFloatPoint, and parsed back
                        // by Double.valueOf, which throws NumberFormatException if the formatted
                        // text is not numeric.
                        if (breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional1() != null) {
                            // set replaces the value at the index rather than adding to it. Two
                            // rows of one type in the same month therefore overwrite each other,
                            // and the later row wins. A month of 0, or one beyond the label count,
                            // makes ArrayList.set throw IndexOutOfBoundsException.
                            itemData.set(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getMonth() - 1,
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional1().toString()
                                                    ,
                                                    barChartRequest.getDigitsAfterFloatPoint()
                                            ))
                            );
                        }
                    }
                    // The list handed to the series is the one just filled. Indexes that no row
                    // reached keep their zeros, so gaps show as zero-height bars rather than
                    // missing points.
                    pricipalItem.setData(itemData);
                    // Named series are appended in group order, so their order in the response
                    // follows the first appearance of each type in the repository result.
                    optional1ChartData.add(pricipalItem);
                }
            }
            // Tests the keys directly. A match means the group skipped inside the loop gets its
            // own series here, built from the same rows.
            if (breakdownBarListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());
                // Uses the same placement, null check and formatting as the named series, applied
                // to every row of the Other group.
                for (int y = 0; y < breakdownBarListGrouped.get("Other").size(); y++) {
                    if (breakdownBarListGrouped.get("Other").get(y).getOptional1() != null) {
                        // As with the named series, a later Other row for the same month
                        // overwrites an earlier one instead of being summed.
                        itemData.set(breakdownBarListGrouped.get("Other").get(y).getMonth() - 1,
                                                        Double.valueOf(
                                                                Formatter.formatFloatingPoint(
                                                                        breakdownBarListGrouped.get("Other").get(y).getOptional1().toString()
                                                                        ,
                                                                        barChartRequest.getDigitsAfterFloatPoint()
                                                                ))
                        );
                    }
                }
                otherItem.setStack("1");
                // The Other series carries the localized text from the bundle, while named series
                // show their raw type strings unchanged.
                otherItem.setName(resourceBundle.getString("Other"));
                otherItem.setData(itemData);
                // Added after the loop has finished, so the Other series is always the last
                // element of the series list.
                optional1ChartData.add(otherItem);
            }
        } else {
          // Outside date types 5 to 7, the span picks the index source. A span of at least 527042
          // with monthDiff not 12 uses getYearOrder(); anything else falls to the monthly branch.
          // For example, a span of 600000 with monthDiff 14 goes yearly, while the same span with
          // monthDiff 12 goes monthly.
          if(minuteDiff > 527041L && monthDiff != 12) {
            // Every span that passes the outer test is above 527041, and therefore also at least
            // 527040, so this inner test holds whenever it is reached.
            if(minuteDiff >= 527040L) {
                // Same per-group walk as the calendar month branch; only the index source differs.
                for (int i =0; i<breakdownBarListGrouped.keySet().size(); i++){
                    BarChartSeriesEntity pricipalItem= new BarChartSeriesEntity();
                    pricipalItem.setStack("1");
                    ArrayList<Object> itemData= barChartUtility.fillWithZeros(xaxisCategories.size());
                    if(!Objects.equals(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                        pricipalItem.setName(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int x =0; x<breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).size(); x++){
                            if(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional1()!= null){
                                // The row's year order is used directly as a zero-based index into
                                // the label-sized list. It must fall between 0 and the label count
                                // minus one.
                                itemData.set(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getYearOrder(),
                                        Double.valueOf(
                                                Formatter.formatFloatingPoint(
                                                        breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional1().toString()
                                                        ,
                                                        barChartRequest.getDigitsAfterFloatPoint()
                                                ))
                                );
                            }
                        }
                        pricipalItem.setData(itemData);
                        optional1ChartData.add(pricipalItem);
                    }
                }
                // The Other group in yearly mode is placed by getYearOrder() as well, so it lines
                // up with the named series built above.
                if(breakdownBarListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))){
                    BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                    ArrayList<Object> itemData= barChartUtility.fillWithZeros(xaxisCategories.size());
                    for (int y =0; y<breakdownBarListGrouped.get("Other").size(); y++){
                        if(breakdownBarListGrouped.get("Other").get(y).getOptional1()!= null){
                            // Year order again serves as the index. A second Other row with the
                            // same year order replaces the first.
                            itemData.set(breakdownBarListGrouped.get("Other").get(y).getYearOrder(), Double.valueOf(
                                    Formatter.formatFloatingPoint(
                                            breakdownBarListGrouped.get("Other").get(y).getOptional1().toString()
                                            ,
                                            barChartRequest.getDigitsAfterFloatPoint()
                                    )
                            ));
                        }
                    }
                    otherItem.setStack("1");
                    otherItem.setName(resourceBundle.getString("Other"));
                    otherItem.setData(itemData);
                    optional1ChartData.add(otherItem);
                }
            }
          } else {
            // Monthly placement covers spans up to 527041, and any span at all when monthDiff is
            // 12. getMonthOrder() is taken as a zero-based index.
            for (int i =0; i<breakdownBarListGrouped.keySet().size(); i++){
                BarChartSeriesEntity pricipalItem= new BarChartSeriesEntity();
                pricipalItem.setStack("1");
                ArrayList<Object> itemData= barChartUtility.fillWithZeros(xaxisCategories.size());
                if(!Objects.equals(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    pricipalItem.setName(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int x =0; x<breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).size(); x++){
                        if(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional1()!= null){
                            // Unlike the calendar month branch, month order is used without
                            // subtracting one, so it must already start at 0.
                            itemData.set(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getMonthOrder(),
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional1().toString()
                                                    ,
                                                    barChartRequest.getDigitsAfterFloatPoint()
                                            ))
                            );
                        }
                    }
                    pricipalItem.setData(itemData);
                    optional1ChartData.add(pricipalItem);
                }
            }
            // In monthly mode the Other group is also indexed by getMonthOrder(), matching the
            // named series of this branch.
            if(breakdownBarListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))){
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> itemData= barChartUtility.fillWithZeros(xaxisCategories.size());
                for (int y =0; y<breakdownBarListGrouped.get("Other").size(); y++){
                    if(breakdownBarListGrouped.get("Other").get(y).getOptional1()!= null){
                        // A null optional1 is skipped here too, so that index keeps the zero it
                        // was filled with.
                        itemData.set(breakdownBarListGrouped.get("Other").get(y).getMonthOrder(),
                                Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                                breakdownBarListGrouped.get("Other").get(y).getOptional1().toString()
                                                ,
                                                barChartRequest.getDigitsAfterFloatPoint()
                                        ))
                        );
                    }
                }
                otherItem.setStack("1");
                otherItem.setName(resourceBundle.getString("Other"));
                otherItem.setData(itemData);
                optional1ChartData.add(otherItem);
            }
          }
        }
        // Both titles repeat the same lookup. The sort key has every "-" removed and is then
        // stripped; for example, "-optional1" becomes "optional1". It is matched against each
        // custom column placeholder name, and the first match supplies the column name. With no
        // match, both titles read "Unknown". A null placeholder name would throw inside the
        // filter.
        return BarReportResponse.builder()
                .categories(xaxisCategories)
                .reportTitle(barChartRequest.getCustomColumnDefinitions().stream()
                                .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(barChartRequest.getSort().replace("-","").strip()))
                                .findFirst()
                                .orElse(CustomColumnDefinition.builder()
                                        .columnName("Unknown")
                                        .build()).getColumnName()
                )
                .yAxisTitle(barChartRequest.getCustomColumnDefinitions().stream()
                        .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(barChartRequest.getSort().replace("-","").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(optional1ChartData)
                .build();
    }

    /**
     * Builds the same stacked response as getOptional1Bar, but from optional2. Branch tests, index
     * rules, Other handling and the title lookup match that method, so a change to placement or
     * titles in one normally has to be repeated in the other.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest barChartRequest, User authenticatedUser){

        // Locale-specific bundle, used for both the category labels and the localized Other series
        // name.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(authenticatedUser.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartRequest.getDateType());
        // The span with one added, compared against 527041 and 527040 below. A raw value of 527041
        // becomes 527042 and can select yearly placement.
        Long minuteDiff = dateTimeUtility.minDfiff(barChartRequest.getDateStart(), barChartRequest.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(barChartRequest);
        // One repository call. Rows with a null optional2 still create a series for their type,
        // but contribute only zeros.
        List<BarChartReportEntity> breakdownBarList = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(barChartRequest);
        ArrayList<BarChartSeriesEntity> optional2ChartData = new ArrayList<>();

        // First-seen type order decides series order. A null type throws NullPointerException
        // here, before any series is built.
        Map<Object, List<BarChartReportEntity>> breakdownBarListGrouped = breakdownBarList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes every data list's length, and thus the valid index range for all
        // three placement rules.
        ArrayList<String> xaxisCategories = barChartUtility.prepareLabelList(barChartRequest, resourceBundle, breakdownBarListGrouped);

        // Calendar month placement for date types 5, 6 and 7. getDateType() is compared with ==,
        // so a null date type throws NullPointerException during unboxing.
        if (barChartRequest.getDateType() == 7 || barChartRequest.getDateType() == 6 || barChartRequest.getDateType() == 5) {
            for (int i = 0; i < breakdownBarListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity pricipalItem = new BarChartSeriesEntity();
                pricipalItem.setStack("1");
                ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());
                // Skips the Other group, which is emitted after the loop so it ends up last.
                if (!Objects.equals(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    pricipalItem.setName(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int x = 0; x < breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).size(); x++) {
                        // A null optional2 keeps the zero. Otherwise the value is formatted to the
                        // requested digit count and parsed to a Double.
                        if (breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional2() != null) {
                            // Month 1 maps to index 0. A month above the label count throws
                            // IndexOutOfBoundsException from ArrayList.set.
                            itemData.set(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getMonth() - 1,

                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional2().toString(),
                                                    barChartRequest.getDigitsAfterFloatPoint()
                                            ))
                            );
                        }
                    }
                    pricipalItem.setData(itemData);
                    optional2ChartData.add(pricipalItem);
                }
            }
            // Present only when some row had type "Other". The group's rows are then plotted into
            // one extra series.
            if (breakdownBarListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());
                for (int y = 0; y < breakdownBarListGrouped.get("Other").size(); y++) {
                    if (breakdownBarListGrouped.get("Other").get(y).getOptional2() != null) {
                        // Uses the same month-minus-one placement as the named series; a repeated
                        // month overwrites the earlier value.
                        itemData.set(breakdownBarListGrouped.get("Other").get(y).getMonth() - 1,

                                Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                                breakdownBarListGrouped.get("Other").get(y).getOptional2().toString(),
                                                barChartRequest.getDigitsAfterFloatPoint()
                                        ))
                        );
                    }
                }
                otherItem.setStack("1");
                // Localized label for the Other series; the key must exist in the messages bundle
                // or getString throws.
                otherItem.setName(resourceBundle.getString("Other"));
                otherItem.setData(itemData);
                optional2ChartData.add(otherItem);
            }

        } else {
          // The yearly mode needs both a span above 527041 and a month difference other than 12.
          // For example, span 527100 with monthDiff 13 is yearly, and span 527100 with monthDiff
          // 12 is monthly.
          if(minuteDiff > 527041L && monthDiff != 12) {
            // Always true inside the outer test, because every span above 527041 is also at least
            // 527040.
            if(minuteDiff >= 527040L) {
                for (int i = 0; i < breakdownBarListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity pricipalItem = new BarChartSeriesEntity();
                    pricipalItem.setStack("1");
                    ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());

                    // Same Other skip as the other branches. The check uses the first row's type,
                    // which equals the group key.
                    if (!Objects.equals(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        pricipalItem.setName(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int x = 0; x < breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).size(); x++) {
                            if (breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional2() != null) {
                                // Year order is used as-is as a zero-based index into the label
                                // list.
                                itemData.set(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getYearOrder(),

                                        Double.valueOf(
                                                Formatter.formatFloatingPoint(
                                                        breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional2().toString(),
                                                        barChartRequest.getDigitsAfterFloatPoint()
                                                ))
                                );
                            }
                        }
                        pricipalItem.setData(itemData);
                        optional2ChartData.add(pricipalItem);
                    }
                }
                // The yearly Other series is built after every named series, keeping Other in last
                // place.
                if (breakdownBarListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                    BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                    ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());
                    for (int y = 0; y < breakdownBarListGrouped.get("Other").size(); y++) {
                        if (breakdownBarListGrouped.get("Other").get(y).getOptional2() != null) {
                            // Other rows are placed by year order, matching the named series of
                            // this branch.
                            itemData.set(breakdownBarListGrouped.get("Other").get(y).getYearOrder(),

                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    breakdownBarListGrouped.get("Other").get(y).getOptional2().toString(),
                                                    barChartRequest.getDigitsAfterFloatPoint()
                                            ))
                            );
                        }
                    }
                    otherItem.setStack("1");
                    otherItem.setName(resourceBundle.getString("Other"));
                    otherItem.setData(itemData);
                    optional2ChartData.add(otherItem);
                }
            }
          } else {
            // The monthly fallback covers spans up to 527041, or monthDiff of exactly 12, whatever
            // the span.
            for (int i = 0; i < breakdownBarListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity pricipalItem = new BarChartSeriesEntity();
                pricipalItem.setStack("1");
                ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());

                if (!Objects.equals(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    pricipalItem.setName(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int x = 0; x < breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).size(); x++) {
                        if (breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional2() != null) {
                            // Month order is used without adjustment, unlike getMonth() - 1 in the
                            // calendar month branch.
                            itemData.set(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getMonthOrder(),

                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional2().toString(),
                                                    barChartRequest.getDigitsAfterFloatPoint()
                                            ))
                            );
                        }
                    }
                    pricipalItem.setData(itemData);
                    optional2ChartData.add(pricipalItem);
                }
            }
            // Adds the Other series in monthly mode; it has no entry if no row carried that type.
            if (breakdownBarListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());
                for (int y = 0; y < breakdownBarListGrouped.get("Other").size(); y++) {
                    if (breakdownBarListGrouped.get("Other").get(y).getOptional2() != null) {
                        // As in every branch, a later Other row for the same month order replaces
                        // an earlier one.
                        itemData.set(breakdownBarListGrouped.get("Other").get(y).getMonthOrder(),

                                Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                                breakdownBarListGrouped.get("Other").get(y).getOptional2().toString(),
                                                barChartRequest.getDigitsAfterFloatPoint()
                                        ))
                        );
                    }
                }
                otherItem.setStack("1");
                otherItem.setName(resourceBundle.getString("Other"));
                otherItem.setData(itemData);
                optional2ChartData.add(otherItem);
            }
          }
        }
        // Titles come from the custom column matching the sort key with dashes removed and
        // whitespace stripped, or "Unknown" when none matches. The same lookup runs twice, once
        // per title.
        return BarReportResponse.builder()
                .categories(xaxisCategories)
                .reportTitle(barChartRequest.getCustomColumnDefinitions().stream()
                        .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(barChartRequest.getSort().replace("-","").strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder()
                                .columnName("Unknown")
                                .build()).getColumnName()
                )
                .yAxisTitle(barChartRequest.getCustomColumnDefinitions().stream()
                        .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(barChartRequest.getSort().replace("-","").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(optional2ChartData)
                .build();
    }

    /**
     * Builds the stacked response from optional3 with the branch order inverted. Date types other
     * than 5, 6 and 7 are tested first, and the calendar month case sits in the final else. The
     * placement rules, Other handling and title lookup are the same as in getOptional1Bar; only
     * the titles are computed into locals before the builder. The unchecked warning suppression
     * has no effect on the shown statements.
     */
    @SuppressWarnings("unchecked")
    public BarReportResponse getOptional3Bar(BillListReportRequest dto, User user) {

        // Bundle for the user's locale, passed to the label builder and used for the Other series
        // name.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(dto.getDateType());
        // Holds the same minDfiff-plus-one span that other methods call minuteDiff or minDiff. It
        // is compared with the same 527041 and 527040 thresholds.
        Long diffDays= dateTimeUtility.minDfiff(dto.getDateStart(), dto.getDateEnd())+1L;
        // A result of exactly 12 sends the request to monthly placement, whatever the span.
        int monthDifference= dateTimeUtility.getMonthDiff(dto);
        // One repository read per call. An empty list leaves the series list empty.
        List<BarChartReportEntity> billList = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(dto);
        ArrayList<String> columnLableArray;
        // Collects named series in group order, followed by at most one Other series.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Insertion-ordered grouping by type. Every list holds at least one row, so get(0) is
        // always safe, and a null type throws here.
        Map<Object, List<BarChartReportEntity>> grouppedByType = billList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // The labels decide the length of each data list and the range of valid indexes.
        columnLableArray = barChartUtility.prepareLabelList(dto, bundle,grouppedByType);

        // All three tests must fail to unbox safely, so the date type must be non-null. Date types
        // 5, 6 and 7 skip this whole block and reach the final else.
        if(dto.getDateType() != 7 && dto.getDateType() != 6 && dto.getDateType() != 5) {
            // Yearly placement only when the span exceeds 527041 and monthDiff is not 12. A span
            // of 527041 stays monthly because the test is strict.
            if(diffDays>527041 && monthDifference!=12) {

                // Any span reaching this line already exceeds 527041, so this test always holds
                // here.
                if (diffDays>=527040){
                    for (int z = 0; z < grouppedByType.keySet().size(); z++) {
                        BarChartSeriesEntity series1=new BarChartSeriesEntity();
                        series1.setStack("1");
                        ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                        // The Other group is left for the block after this loop, so it lands after
                        // all named series.
                        if(!Objects.equals(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType(), "Other")) {
                            series1.setName(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType());
                            for (int d = 0; d < grouppedByType.get(grouppedByType.keySet().toArray()[z]).size(); d++) {
                                if (grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional3() != null) {
                                    // A non-null optional3 is formatted and parsed to a Double and
                                    // stored at the row's year order. A null value keeps the zero,
                                    // and an out-of-range year order throws
                                    // IndexOutOfBoundsException.
                                    seriesArray1.set(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional3().toString(), dto.getDigitsAfterFloatPoint())));
                                }
                            }
                            series1.setData(seriesArray1);
                            series.add(series1);
                        }
                    }
                    // The Other key exists only if some row carried that exact type string; the
                    // test is case-sensitive.
                    if (grouppedByType.keySet().stream().anyMatch(key -> key.equals("Other"))){
                        BarChartSeriesEntity series1 = new BarChartSeriesEntity();
                        ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                        for (int d = 0; d < grouppedByType.get("Other").size(); d++) {
                            if (grouppedByType.get("Other").get(d).getOptional3() != null) {
                                // Other rows in yearly mode use year order, so they line up with
                                // the named series above.
                                seriesArray1.set(grouppedByType.get("Other").get(d).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get("Other").get(d).getOptional3().toString(), dto.getDigitsAfterFloatPoint())));
                            }
                        }

                        series1.setStack("1");
                        series1.setName(bundle.getString("Other"));
                        series1.setData(seriesArray1);
                        series.add(series1);
                    }
                }}else{
                for (int z = 0; z < grouppedByType.keySet().size(); z++) {
                    BarChartSeriesEntity series1 = new BarChartSeriesEntity();
                    series1.setStack("1");
                    ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                    if (!Objects.equals(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType(), "Other")) {
                        series1.setName(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType());
                        for (int d = 0; d < grouppedByType.get(grouppedByType.keySet().toArray()[z]).size(); d++) {
                            if (grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional3() != null) {
                                // Month order is used directly as a zero-based index. Duplicate
                                // month orders within one type overwrite rather than add.
                                seriesArray1.set(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional3().toString(), dto.getDigitsAfterFloatPoint())));
                            }
                        }
                        series1.setData(seriesArray1);
                        series.add(series1);
                    }
                }
                // The Other series for monthly mode is built only when the key is present, and it
                // is appended last.
                if (grouppedByType.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity series2 = new BarChartSeriesEntity();
                    ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                    for (int d = 0; d < grouppedByType.get("Other").size(); d++) {
                        if (grouppedByType.get("Other").get(d).getOptional3() != null) {
                            // Other rows are indexed by month order here, like the named series of
                            // the same branch.
                            seriesArray1.set(grouppedByType.get("Other").get(d).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get("Other").get(d).getOptional3().toString(), dto.getDigitsAfterFloatPoint())));
                        }
                    }
                    series2.setStack("1");
                    series2.setName(bundle.getString("Other"));
                    series2.setData(seriesArray1);
                    series.add(series2);
                }
            }}else {
            for (int z = 0; z < grouppedByType.keySet().size(); z++) {
                BarChartSeriesEntity series1=new BarChartSeriesEntity();
                series1.setStack("1");
                ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());

                if(!Objects.equals(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType(), "Other")) {
                    series1.setName(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType());
                    for (int d = 0; d < grouppedByType.get(grouppedByType.keySet().toArray()[z]).size(); d++) {
                        if (grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional3() != null) {
                            // The calendar month index is getMonth() - 1. A month of 0 gives -1,
                            // which makes ArrayList.set throw IndexOutOfBoundsException.
                            seriesArray1.set(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional3().toString(), dto.getDigitsAfterFloatPoint())));
                        }
                    }
                    series1.setData(seriesArray1);
                    series.add(series1);
                }
            }

            // Calendar month Other series, built from the same rows the loop skipped.
            if (grouppedByType.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity series1 = new BarChartSeriesEntity();
                ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                for (int d = 0; d < grouppedByType.get("Other").size(); d++) {
                    if (grouppedByType.get("Other").get(d).getOptional3() != null) {
                        // Other rows use month minus one, the same rule as the named series in
                        // this branch.
                        seriesArray1.set(grouppedByType.get("Other").get(d).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get("Other").get(d).getOptional3().toString(), dto.getDigitsAfterFloatPoint())));
                    }

                }
                series1.setStack("1");
                series1.setName(bundle.getString("Other"));
                series1.setData(seriesArray1);
                series.add(series1);
            }
        }

        // The sort key has dashes removed and is stripped before matching placeholder names. For
        // example, "- optional3" becomes " optional3" and then "optional3". With no match, the
        // title is "Unknown".
        String reportTitle = dto.getCustomColumnDefinitions().stream()
                .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(dto.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName();
        // The axis title repeats the report title lookup, so the two always agree.
        String yAxisTitle = dto.getCustomColumnDefinitions().stream()
                .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(dto.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName();
        return BarReportResponse.builder().
                categories(columnLableArray).
                reportTitle(reportTitle).
                yAxisTitle(yAxisTitle).
                series(series).
                build();
    }

    /**
     * Builds the stacked response from optional4, with the same inverted branch order as
     * getOptional3Bar. It handles the three date modes, the Other group and the titles exactly as
     * that method does, so the two should change together. The annotation does not change
     * behaviour.
     */
    @SuppressWarnings("unchecked")
    public BarReportResponse getOptional4Bar(BillListReportRequest dto, User user) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(dto.getDateType());
        // The span plus one is compared against the same thresholds as elsewhere. A raw span of
        // 527041 becomes 527042, which is enough for yearly placement when monthDiff is not 12.
        Long diffDays= dateTimeUtility.minDfiff(dto.getDateStart(), dto.getDateEnd())+1L;
        int monthDifference= dateTimeUtility.getMonthDiff(dto);
        // One repository call. Rows with a null optional4 keep their type's series but add only
        // zeros.
        List<BarChartReportEntity> billList = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(dto);
        ArrayList<String> columnLableArray;
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Grouping keeps first-seen type order. A null type throws NullPointerException from the
        // collector.
        Map<Object, List<BarChartReportEntity>> grouppedByType = billList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // The labels built here fix the list length for every series in this response.
        columnLableArray = barChartUtility.prepareLabelList(dto, bundle, grouppedByType);

        // Any date type other than 5, 6 or 7 goes through the span tests. Date types 5, 6 and 7
        // use calendar months in the final else.
        if(dto.getDateType() != 7 && dto.getDateType() != 6 && dto.getDateType() != 5) {
            // Spans above 527041 go yearly unless monthDiff is exactly 12, in which case the
            // monthly branch is used.
            if(diffDays>527041  && monthDifference!=12) {

                // Holds for every span that passed the enclosing test.
                if (diffDays>=527040){
                    for (int z = 0; z < grouppedByType.keySet().size(); z++) {
                        BarChartSeriesEntity series1=new BarChartSeriesEntity();
                        series1.setStack("1");
                        ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                        // Skips the Other group so it can be appended after the loop as the final
                        // series.
                        if(!Objects.equals(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType(), "Other")) {
                            series1.setName(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType());
                            for (int d = 0; d < grouppedByType.get(grouppedByType.keySet().toArray()[z]).size(); d++) {
                                if (grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional4() != null) {
                                    // A non-null optional4 is formatted to the requested digits
                                    // and stored at the row's year order; a null value keeps the
                                    // zero.
                                    seriesArray1.set(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional4().toString(), dto.getDigitsAfterFloatPoint())));
                                }
                            }
                            series1.setData(seriesArray1);
                            series.add(series1);
                        }
                    }
                    // Yearly Other series, added only when an Other key exists among the groups.
                    if (grouppedByType.keySet().stream().anyMatch(key -> key.equals("Other"))){
                        BarChartSeriesEntity series2 = new BarChartSeriesEntity();
                        ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                        for (int d = 0; d < grouppedByType.get("Other").size(); d++) {
                            if (grouppedByType.get("Other").get(d).getOptional4() != null) {
                                // Year order places Other values in the same slots as the named
                                // series.
                                seriesArray1.set(grouppedByType.get("Other").get(d).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get("Other").get(d).getOptional4().toString(), dto.getDigitsAfterFloatPoint())));
                            }
                        }
                        series2.setStack("1");
                        series2.setName(bundle.getString("Other"));
                        series2.setData(seriesArray1);
                        series.add(series2);
                    }
                }}else{
                // Monthly placement for spans up to 527041, or when monthDiff is 12.
                for (int z = 0; z < grouppedByType.keySet().size(); z++) {
                    BarChartSeriesEntity series1=new BarChartSeriesEntity();
                    series1.setStack("1");
                    ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                    if(!Objects.equals(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType(), "Other")) {
                        series1.setName(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType());
                        for (int d = 0; d < grouppedByType.get(grouppedByType.keySet().toArray()[z]).size(); d++) {
                            if (grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional4() != null) {
                                // Month order serves as the zero-based index, without the minus
                                // one used for calendar months.
                                seriesArray1.set(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional4().toString(), dto.getDigitsAfterFloatPoint())));
                            }
                        }
                        series1.setData(seriesArray1);
                        series.add(series1);}
                }
                // Monthly Other series, appended after every named one.
                if (grouppedByType.keySet().stream().anyMatch(key -> key.equals("Other"))){
                    BarChartSeriesEntity series2 = new BarChartSeriesEntity();
                    ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                    for (int d = 0; d < grouppedByType.get("Other").size(); d++) {
                        if (grouppedByType.get("Other").get(d).getOptional4() != null) {
                            // Month order again; repeated month orders within Other keep the last
                            // value.
                            seriesArray1.set(grouppedByType.get("Other").get(d).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get("Other").get(d).getOptional4().toString(), dto.getDigitsAfterFloatPoint())));
                        }
                    }
                    series2.setStack("1");
                    series2.setName(bundle.getString("Other"));
                    series2.setData(seriesArray1);
                    series.add(series2);
                }}
        }
        else {

            // Calendar month placement for date types 5, 6 and 7.
            for (int z = 0; z < grouppedByType.keySet().size(); z++) {
                BarChartSeriesEntity series1=new BarChartSeriesEntity();
                series1.setStack("1");
                ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                if(!Objects.equals(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType(), "Other")) {
                    series1.setName(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType());
                    for (int d = 0; d < grouppedByType.get(grouppedByType.keySet().toArray()[z]).size(); d++) {
                        if (grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional4() != null) {
                            // getMonth() - 1 is the index, so months 1 to 12 fill indexes 0 to 11
                            // when at least twelve labels exist.
                            seriesArray1.set(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional4().toString(), dto.getDigitsAfterFloatPoint())));
                        }
                    }
                    series1.setData(seriesArray1);
                    series.add(series1);}
            }
            // Other series for the calendar month case, always appended last.
            if (grouppedByType.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity series2 = new BarChartSeriesEntity();
                ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                for (int d = 0; d < grouppedByType.get("Other").size(); d++) {
                    if (grouppedByType.get("Other").get(d).getOptional4() != null) {
                        // Same month-minus-one rule as the named series just above.
                        seriesArray1.set(grouppedByType.get("Other").get(d).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get("Other").get(d).getOptional4().toString(), dto.getDigitsAfterFloatPoint())));
                    }
                }
                series2.setStack("1");
                series2.setName(bundle.getString("Other"));
                series2.setData(seriesArray1);
                series.add(series2);
            }
        }
        // Title lookup from the custom column definitions, with "Unknown" when no placeholder
        // matches the cleaned sort key.
        String reportTitle = dto.getCustomColumnDefinitions().stream()
                .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(dto.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName();
        String yAxisTitle = dto.getCustomColumnDefinitions().stream()
                .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(dto.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName();
        return BarReportResponse.builder().
                categories(columnLableArray).
                reportTitle(reportTitle).
                yAxisTitle(yAxisTitle).
                series(series).
                build();
    }

    /**
     * Builds the stacked response from optional5. The branches are written as complements of
     * getOptional1Bar's: the monthly case is tested first, yearly second, and the calendar month
     * date types last. Both the Other group and null values are skipped with continue instead of
     * nesting. The results follow the same rules, and the titles come from the custom column
     * lookup.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The span is one more than minDfiff. It is compared with 527041 for the monthly test and
        // 527040 for the yearly test.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // Insertion-ordered grouping by type, so series follow the first appearance of each type.
        // A null type throws here.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count sets the length of every data list and bounds every index below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        if (
                request.getDateType() != 7 &&
                        request.getDateType() != 6 &&
                        request.getDateType() != 5

        ) {
            // Negation of the yearly test used elsewhere. A span of 527041 with monthDiff 11 is
            // placed monthly, a span of 527042 with monthDiff 11 goes yearly, and any span with
            // monthDiff 12 is monthly.
            if (minDiff <= 527041L || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    // Stack "1" is set before the Other check; the continue below then drops this
                    // object for the Other group.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // continue leaves the Other group for the block after the loop, so it ends
                    // last.
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                        continue;
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null optional5 leaves that index at zero and moves on to the next row.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() == null)
                            continue;
                        // The row's month order is the index, and the formatted optional5 value is
                        // parsed to a Double. set replaces any earlier value at the same index.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                    entity.setData(data);
                    series.add(entity);
                }
                // Monthly Other series, built only when some row had the exact type "Other".
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional5() == null)
                            continue;
                        // Other rows are placed by month order, matching the named series of this
                        // branch.
                        data.set(
                                entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (minDiff >= 527040L) {
                // Yearly placement. It is reached only when the span exceeds 527041 and monthDiff
                // is not 12, so the ">= 527040" test guarding it always holds.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                        continue;
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() == null)
                            continue;
                        // Year order, used as a zero-based index, must be below the label count or
                        // ArrayList.set throws.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                    entity.setData(data);
                    series.add(entity);
                }
                // Yearly Other series, appended after the named ones.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional5() == null)
                            continue;
                        // Other rows are placed by year order in this branch.
                        data.set(
                                entityListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else if (
                request.getDateType() == 7 ||
                        request.getDateType() == 6 ||
                        request.getDateType() == 5
        ) {
            // Calendar month placement for date types 5, 6 and 7, reached after the span branches
            // are ruled out.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                    continue;
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() == null)
                        continue;
                    // getMonth() - 1 is the index, so a row for month 4 fills index 3.
                    data.set(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint()))
                    );
                }
                entity.setData(data);
                series.add(entity);
            }
            // Calendar month Other series, last in the list.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional5() == null)
                        continue;
                    data.set(
                            entityListGrouped.get("Other").get(j).getMonth() - 1,
                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint()))
                    );
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Titles use the custom column whose placeholder equals the sort key with "-" removed and
        // whitespace stripped, or "Unknown" when none matches.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream()
                        .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream()
                        .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * Builds the stacked response from each row's bill cost. It uses the same branch structure as
     * getOptional5Bar: monthly when the span is at most 527041 or monthDiff is 12, yearly
     * otherwise, and calendar month for date types 5, 6 and 7. Unlike the optional methods, both
     * titles are a fixed localized header rather than a custom column lookup.
     */
    public BarReportResponse getBillCostBar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Month difference of 12 keeps monthly placement for spans of any length.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one. A raw value of 527040 gives 527041, which is still monthly because the
        // test is "at most 527041".
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // Grouping by type in first-seen order. Every group is non-empty, so get(0) cannot fail.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        if (
                request.getDateType() != 7 &&
                        request.getDateType() != 6 &&
                        request.getDateType() != 5

        ) {
            // Monthly branch. For example, span 400000 with monthDiff 9 lands here, and so does
            // span 700000 with monthDiff 12.
            if (minDiff <= 527041L || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // continue skips the Other group here; it is emitted after the loop.
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                        continue;
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A missing bill cost leaves the zero in place.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() == null)
                            continue;
                        // The bill cost goes through toString, formatting and Double parsing
                        // before being stored at its month order. A later row with the same month
                        // order overwrites it.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                    entity.setData(data);
                    series.add(entity);
                }
                // Adds the Other series for monthly mode when the key exists.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getBillCost() == null)
                            continue;
                        // Month order places Other values beside the named series.
                        data.set(
                                entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (minDiff >= 527040L) {
                // Yearly branch, used for spans above 527041 when monthDiff is not 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                        continue;
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() == null)
                            continue;
                        // The row's year order is the index. Values outside the label range make
                        // ArrayList.set throw.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                    entity.setData(data);
                    series.add(entity);
                }
                // Yearly Other series, last in the list.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getBillCost() == null)
                            continue;
                        // Year order again. Duplicates within Other keep the last row's cost.
                        data.set(
                                entityListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else if (
                request.getDateType() == 7 ||
                        request.getDateType() == 6 ||
                        request.getDateType() == 5
        ) {
            // Calendar month branch for date types 5, 6 and 7.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                    continue;
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() == null)
                        continue;
                    // Index is month minus one; for month 12 that is index 11.
                    data.set(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint()))
                    );
                }
                entity.setData(data);
                series.add(entity);
            }
            // Calendar month Other series, appended last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCost() == null)
                        continue;
                    data.set(
                            entityListGrouped.get("Other").get(j).getMonth() - 1,
                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint()))
                    );
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles use the bundle key for the common cost header, so the chart title does not
        // depend on the sort key. getString throws MissingResourceException if the key is absent.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_cost"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_cost"))
                .series(series)
                .build();
    }

    /**
     * Builds the stacked response from bill counts. It checks the calendar month date types first,
     * then the monthly condition, then the yearly condition as a flat else-if chain. Bill counts
     * go to the formatter without toString, and the month is narrowed with shortValue() before the
     * index is computed. Both titles are the localized bill count header.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest request, User user) {

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean hasRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());



        // Month difference of 12 sends any span down the monthly branch.
        int monthDiff =  dateTimeUtility.getMonthDiff(request);

        // The span is minDfiff plus one; values up to 527041 are placed monthly.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // One query. An empty result leaves only the labels and titles in the response.
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> seriesEntities = new ArrayList<>();
        // The map is final but its lists are only read below. Type order follows the first rows
        // returned, and a null type throws.
        final Map<Object, List<BarChartReportEntity>> groupedObjects = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Label count bounds every index used by the three placement branches.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, groupedObjects);


        // Date types 5, 6 and 7 place counts by calendar month, whatever the span.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < groupedObjects.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The Other group is skipped in the loop and handled last.
                if (!Objects.equals(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesEntity.setName(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedObjects.get(groupedObjects.keySet().toArray()[i]).size(); j++) {
                        // A null bill count keeps the zero at that index.
                        if (groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // getMonth() is narrowed with shortValue() and then reduced by one, so
                            // month 3 lands at index 2. The bill count is passed to the formatter
                            // as returned, without toString.
                            values.set(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setData(values);
                    seriesEntities.add(seriesEntity);
                }
            }
            // Other series for calendar months, present only when the key exists.
            if (groupedObjects.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < groupedObjects.get("Other").size(); j++) {
                    if (groupedObjects.get("Other").get(j).getBillCount() != null) {
                        // The same shortValue() minus one index applies to Other rows.
                        values.set(groupedObjects.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(groupedObjects.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(resourceBundle.getString("Other"));
                seriesEntity.setData(values);
                seriesEntities.add(seriesEntity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) {

            // Monthly branch, for spans up to 527041 or monthDiff of exactly 12.
            for (int i = 0; i < groupedObjects.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesEntity.setName(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedObjects.get(groupedObjects.keySet().toArray()[i]).size(); j++) {
                        if (groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // Month order is the index; counts sharing a month order within one
                            // type overwrite each other.
                            values.set(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setData(values);
                    seriesEntities.add(seriesEntity);
                }
            }
            // Monthly Other series.
            if (groupedObjects.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < groupedObjects.get("Other").size(); j++) {
                    if (groupedObjects.get("Other").get(j).getBillCount() != null) {
                        // Other rows are indexed by month order here.
                        values.set(groupedObjects.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(groupedObjects.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(resourceBundle.getString("Other"));
                seriesEntity.setData(values);
                seriesEntities.add(seriesEntity);
            }
        }  else if (minDiff >= 527040) {
            // Yearly branch: reached when the span exceeds 527041 and monthDiff is not 12, and its
            // own ">= 527040" test then always holds.
            for (int i = 0; i < groupedObjects.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesEntity.setName(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedObjects.get(groupedObjects.keySet().toArray()[i]).size(); j++) {
                        if (groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // Year order as a zero-based index; it must be below the label count.
                            values.set(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setData(values);
                    seriesEntities.add(seriesEntity);
                }
            }
            // Yearly Other series, appended last.
            if (groupedObjects.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < groupedObjects.get("Other").size(); j++) {
                    if (groupedObjects.get("Other").get(j).getBillCount() != null) {
                        // Year order places Other counts beside the named series.
                        values.set(groupedObjects.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint
                                (groupedObjects.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(resourceBundle.getString("Other"));
                seriesEntity.setData(values);
                seriesEntities.add(seriesEntity);
            }
        }

        // Titles come from the bill count header key in the user's bundle.
        return BarReportResponse.builder().categories(columnLabelArray).
                reportTitle(resourceBundle.getString("bill_reports_common_header_billCount")).
                yAxisTitle(resourceBundle.getString("bill_reports_common_header_billCount"))
                .series(seriesEntities).build();

    }

    /**
     * Builds the stacked response from inter company values. Each non-null value is passed through
     * DateTimeUtility.convertTimeToMinutes with the request before formatting. Branches follow
     * getBillCountBar: calendar month for date types 5, 6 and 7, then monthly, then yearly. Both
     * titles are the localized inter company header.
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest request, User user) {

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean hasRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());


        // A month difference of 12 forces monthly placement.
        int monthDiff =  dateTimeUtility.getMonthDiff(request);

        // Span plus one, tested against 527041 and 527040 in the else-if chain below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // Single repository call; an empty list yields no series.
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> seriesEntities = new ArrayList<>();
        // Insertion-ordered grouping; a null type throws from the collector.
        final Map<Object, List<BarChartReportEntity>> groupedObjects = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Label count sets the length of each data list.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, groupedObjects);

        // Calendar month placement for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < groupedObjects.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Skips the Other group until after the loop.
                if (!Objects.equals(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesEntity.setName(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedObjects.get(groupedObjects.keySet().toArray()[i]).size(); j++) {
                        // Null inter company values are skipped, so their index stays zero.
                        if (groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            // Index is getMonth().shortValue() - 1. The value is converted with
                            // the request by convertTimeToMinutes, then formatted to the requested
                            // digits and parsed to a Double.
                            values.set(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setData(values);
                    seriesEntities.add(seriesEntity);
                }
            }
            // Calendar month Other series when that key exists.
            if (groupedObjects.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < groupedObjects.get("Other").size(); j++) {
                    if (groupedObjects.get("Other").get(j).getInterCompany() != null) {
                        // Other values go through the same conversion and month-minus-one index.
                        values.set(groupedObjects.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedObjects.get("Other").get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(resourceBundle.getString("Other"));
                seriesEntity.setData(values);
                seriesEntities.add(seriesEntity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) {

            // Monthly branch, for spans up to 527041 or monthDiff of 12.
            for (int i = 0; i < groupedObjects.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesEntity.setName(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedObjects.get(groupedObjects.keySet().toArray()[i]).size(); j++) {
                        if (groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            // Month order is the index; the converted and formatted value replaces
                            // whatever was there.
                            values.set(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint
                                            (DateTimeUtility.convertTimeToMinutes(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setData(values);
                    seriesEntities.add(seriesEntity);
                }
            }
            // Monthly Other series, last in order.
            if (groupedObjects.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < groupedObjects.get("Other").size(); j++) {
                    if (groupedObjects.get("Other").get(j).getInterCompany() != null) {
                        // Other rows are placed by month order after the same conversion.
                        values.set(groupedObjects.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedObjects.get("Other").get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(resourceBundle.getString("Other"));
                seriesEntity.setData(values);
                seriesEntities.add(seriesEntity);
            }
        }  else if (minDiff >= 527040) {
            // Yearly branch, for spans above 527041 with monthDiff not 12.
            for (int i = 0; i < groupedObjects.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesEntity.setName(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedObjects.get(groupedObjects.keySet().toArray()[i]).size(); j++) {
                        if (groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            // Year order is the index, and the value is converted and formatted as
                            // in the other branches.
                            values.set(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint
                                    (DateTimeUtility.convertTimeToMinutes(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setData(values);
                    seriesEntities.add(seriesEntity);
                }
            }
            // Yearly Other series.
            if (groupedObjects.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < groupedObjects.get("Other").size(); j++) {
                    if (groupedObjects.get("Other").get(j).getInterCompany() != null) {
                        // Year order places the converted Other values.
                        values.set(groupedObjects.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint
                                (DateTimeUtility.convertTimeToMinutes(groupedObjects.get("Other").get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(resourceBundle.getString("Other"));
                seriesEntity.setData(values);
                seriesEntities.add(seriesEntity);
            }
        }

        // Titles use the inter company header from the user's bundle.
        return BarReportResponse.builder().categories(columnLabelArray).
                reportTitle(resourceBundle.getString("bill_reports_common_header_inter_company")).
                yAxisTitle(resourceBundle.getString("bill_reports_common_header_inter_company"))
                .series(seriesEntities).build();

    }

    /**
     * Builds the stacked response from domestic call values, converting each with
     * DateTimeUtility.convertTimeToMinutes before formatting. Date types 5, 6 and 7 use calendar
     * months. Other requests go yearly when the span exceeds 527041 and monthDiff is not 12, and
     * monthly otherwise. Both titles are the localized domestic call header.
     */
    public BarReportResponse getDomesticCallBar(BillListReportRequest request, User user) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Integer digitsAfterFloatPoint = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
        int relative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()) ? 1 : 0;
        // A result of 12 keeps monthly placement for any span.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one; it only affects placement when the date type is not 5, 6 or 7.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1;
        // One query per call.
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups by type in first-seen order; this order becomes the series order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels fix the number of indexes in every series.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Calendar month placement path.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The Other group is handled after the loop so it always comes last.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null domestic call value keeps the zero at its index.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null) {
                            // Index is the month narrowed by shortValue() minus one. The value is
                            // converted by convertTimeToMinutes with the request, formatted, and
                            // parsed.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Calendar month Other series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticCall() != null) {
                        // Other rows use the same conversion and month-minus-one index.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else {
            // A span of 527042 or more with monthDiff not 12 is placed by year order; everything
            // else drops to the monthly branch.
            if (minDiff > 527041 && monthDiff != 12) {
                // 527040 minutes = 366 days
                if (minDiff >= 527040) {
                    // The inner 527040 test has already passed, as it always does after the outer
                    // test.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null) {
                                    // Year order serves as the zero-based index for the converted
                                    // value.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().
                                            toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().
                                                    toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // Yearly Other series, appended after the named ones.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getDomesticCall() != null) {
                                // Other values are placed by year order after conversion.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));

                            }

                        }

                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);

                    }
                }
            } else {
                // Monthly branch for spans up to 527041, or monthDiff of 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getType(), "Other")) {

                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().
                                toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                                toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).get(j).getDomesticCall() != null) {
                                // Month order is the index; the converted value overwrites any
                                // earlier one there.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().
                                                toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                //other
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDomesticCall() != null) {
                            // Other rows are placed by month order.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Title and axis title both use the domestic call header key.
        String reportTitle = bundle.getString("bill_reports_common_header_domestic_call");
        String yAxisTitle = bundle.getString("bill_reports_common_header_domestic_call");
        return BarReportResponse.builder().
                categories(columnLabelArray).
                reportTitle(reportTitle).
                yAxisTitle(yAxisTitle).
                series(series).
                build();
    }

    /**
     * Builds the stacked response from domestic SMS values, which are passed to the formatter as
     * returned, without any time conversion. Branching matches getDomesticCallBar: calendar month
     * for date types 5, 6 and 7, yearly for spans above 527041 when monthDiff is not 12, and
     * monthly otherwise.
     */
    public BarReportResponse getDomesticSmsBar(BillListReportRequest request, User user) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        int relative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()) ? 1 : 0;
        // A monthDiff of 12 always leads to monthly placement outside date types 5 to 7.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one, so the inclusive end is counted.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Insertion-ordered grouping by type; every group has at least one row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count bounds every index.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Calendar month branch.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Leaves Other for the block after the loop.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        // A null SMS value leaves its index at zero.
                        if (entityListGrouped.get(entityListGrouped.keySet().
                                toArray()[i]).get(j).getDomesticSms() != null) {
                            // Index is getMonth().shortValue() - 1; month 1 goes to index 0.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Calendar month Other series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticSms() != null) {
                        // Other rows use month minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else {
            // Yearly only when the span exceeds 527041 and monthDiff is not 12; for example, span
            // 527042 with monthDiff 13.
            if (minDiff > 527041 && monthDiff != 12) {
                if (minDiff >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().
                                toArray()[i]).get(0).getType(), "Other")) {

                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getDomesticSms() != null) {
                                    // Year order is the index for SMS values in this branch.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().
                                            toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().
                                            toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }

                    // Yearly Other series, last.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getDomesticSms() != null) {
                                // Other rows are placed by year order.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));

                            }

                        }

                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Monthly branch for the remaining spans.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getType(), "Other")) {

                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().
                                toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                                toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).get(j).getDomesticSms() != null) {
                                // Month order is used directly as the index.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }

                }
                //other
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDomesticSms() != null) {
                            // Other rows in monthly mode are placed by month order.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }

            }
        }
        // Both titles are the localized domestic SMS header.
        String reportTitle = bundle.getString("bill_reports_common_header_domestic_sms");
        String yAxisTitle = bundle.getString("bill_reports_common_header_domestic_sms");
        return BarReportResponse.builder().
                categories(columnLabelArray).
                reportTitle(reportTitle).
                yAxisTitle(yAxisTitle).
                series(series).
                build();
    }

    /**
     * Builds the stacked response from domestic internet values, formatted without time
     * conversion. It uses the calendar month, monthly and yearly branches of getBillCountBar. Loop
     * counters i and j are declared once and reused by every loop, and continue skips the Other
     * group. Both titles are the localized domestic internet header.
     */
    public BarReportResponse getDomesticInternetBar(BillListReportRequest request, User user) {
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Month difference of 12 selects the monthly branch for any span.
        final int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one, compared against 527041 below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // One repository read per call.
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);


        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups keep first-seen type order; a null type throws.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Shared loop counters. Every loop resets them in its initializer, so no value carries
        // over between loops.
        int i, j;
        // Labels set the data list length and thus the valid index range.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {

            // Filter category between other and not other

            for (i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The Other group is skipped here and appended after the loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null internet value keeps its index at zero.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet() != null) {
                            // Index is the month narrowed by shortValue() minus one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);

                    series.add(entity);
                }

            }
            // Calendar month Other series, appended last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticInternet() != null) {
                        // Other values use the same month-minus-one index.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) { // ranges up to about a year, or exactly twelve months, are plotted per month

            for (i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Other is left for the block after this loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet() != null) {

                            // Month order is the index; a later row with the same month order
                            // replaces an earlier one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);

                    series.add(entity);
                }
            }
            // Monthly Other series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticInternet() != null) {
                        // Other rows are placed by month order.
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        else { // cross year

            // Yearly branch. It is reached when the span is above 527041 and monthDiff is not 12,
            // for example span 600000 with monthDiff 20.
            for (i = 0; i < entityListGrouped.keySet().size(); i++) {


                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet() != null) {
                            // Year order is the index and must be below the label count.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);

                    series.add(entity);
                }
            }
            // Yearly Other series, last in the list.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticInternet() != null) {
                        // Other rows are placed by year order.
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }


        // Titles use the domestic internet header from the bundle.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_domestic_internet"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_domestic_internet"))
                .series(series)
                .build();
    }

    /**
     * Builds the stacked response from roaming call values, converting each with
     * DateTimeUtility.convertTimeToMinutes and the request before formatting. Its structure
     * mirrors getDomesticInternetBar: shared counters, continue for Other, and three branches for
     * calendar month, monthly and yearly placement. Both titles are the localized roaming call
     * header.
     */
    public BarReportResponse getRoamingCallBar(BillListReportRequest request, User user) {
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // A monthDiff of 12 forces the monthly branch.
        final int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one, which decides between the monthly and yearly branches.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // Single repository call; an empty list gives no series.
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouping keeps first-seen type order, which becomes the series order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Counters shared by all loops and reset at the start of each.
        int i, j;
        // The label count bounds every index below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {

            // Filter category between other and not other

            for (i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skips Other until the end.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null roaming call values leave zero at their index.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall() != null) {
                            // Index is month minus one; the value is converted, formatted and
                            // parsed before being stored.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);

                    series.add(entity);
                }

            }
            // Calendar month Other series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getRoamingCall() != null) {
                        // Other rows are converted and placed at month minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) { // ranges up to about a year, or exactly twelve months, are plotted per month

            for (i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall() != null) {

                            // Month order is the index for the converted value.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);

                    series.add(entity);
                }
            }
            // Monthly Other series, appended last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getRoamingCall() != null) {
                        // Other rows are placed by month order after conversion.
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        else { // cross year

            // Yearly branch, for spans above 527041 when monthDiff is not 12.
            for (i = 0; i < entityListGrouped.keySet().size(); i++) {


                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall() != null) {
                            // Year order is the index for the converted value.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);

                    series.add(entity);
                }
            }
            // Yearly Other series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getRoamingCall() != null) {
                        // Other rows are placed by year order.
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }


        // Both titles are the roaming call header.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_roaming_call"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_roaming_call"))
                .series(series)
                .build();
    }

    /**
     * Builds the stacked response from roaming SMS values, formatted without conversion. The span
     * is held in a variable named millis and goes through the same tests as in the other methods.
     * The if statements have no braces, so each null check guards only the single set call that
     * follows it. Both titles are the localized roaming SMS header.
     */
    public BarReportResponse getRoamingSmsBar(BillListReportRequest billListReportRequest,User currentUser) {
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages",new Locale(currentUser.getLocale()));
        boolean isRelativeDate= Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // A month difference of 12 steers every span to the monthly branch.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // The minDfiff span plus one, compared with 527041 and 527040 exactly as minDiff is in the
        // other methods.
        Long millis = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        // One query. Rows with a null roaming SMS value still create their type's series.
        List<BarChartReportEntity> barChartReportEntityList = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<BarChartSeriesEntity>();
        // Insertion-ordered grouping; a null type throws NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped= barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels define the length of each data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle,entityListGrouped);
        // Date types 5, 6 and 7 are placed by calendar month
        if(billListReportRequest.getDateType().intValue() == 7||billListReportRequest.getDateType().intValue() == 6||billListReportRequest.getDateType().intValue() == 5)
        {
            // Iterates the groups in first-seen order.
            for(int i=0;i<entityListGrouped.keySet().size();i++)
            {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The Other group waits until after the loop.
                if(!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                    {
                        // Without braces, only the next statement depends on the null check. A
                        // non-null value is stored at getMonth() - 1.
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
            // Calendar month Other series.
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for(int j=0;j<entityListGrouped.get("Other").size();j++)
                {
                    // Other rows use the same month-minus-one index.
                    if(entityListGrouped.get("Other").get(j).getRoamingSms()!=null)
                        data.set(entityListGrouped.get("Other").get(j).getMonth()-1,Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(),billListReportRequest.getDigitsAfterFloatPoint())));
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (millis > 527041 && monthDiff !=12)
        {
            // Always true after the outer test, because the span is already above 527041.
            if(millis >= 527040)
            {
                for(int i=0;i<entityListGrouped.keySet().size();i++)
                {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if(!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                        {
                            // Year order is the index for non-null values.
                            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms()!=null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }

                        barChartSeriesEntity.setData(data);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }

                }
                // Yearly Other series, last in order.
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for(int j=0;j<entityListGrouped.get("Other").size();j++)
                    {
                        // Other rows are placed by year order.
                        if(entityListGrouped.get("Other").get(j).getRoamingSms()!=null)
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
        }
        else
        {
            // Monthly branch for spans up to 527041, or monthDiff of 12.
            for(int i=0;i<entityListGrouped.keySet().size();i++)
            {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                    {
                        // Month order is the index.
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
            // Monthly Other series.
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for(int j=0;j<entityListGrouped.get("Other").size();j++)
                {
                    // Other rows are placed by month order.
                    if(entityListGrouped.get("Other").get(j).getRoamingSms()!=null)
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(),billListReportRequest.getDigitsAfterFloatPoint())));
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        // Titles use the roaming SMS header key.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_reports_common_header_roaming_sms"))
                .yAxisTitle(resourceBundle.getString("bill_reports_common_header_roaming_sms")).series(barChartSeriesEntityArrayList).build();
    }

    /**
     * Builds the stacked response from roaming internet values with the same structure as
     * getRoamingSmsBar: brace-less null checks, span held in millis, three placement branches, and
     * Other appended last. Both titles are the localized roaming internet header.
     */
    public BarReportResponse getRoamingInternetBar(BillListReportRequest billListReportRequest,User currentUser) {
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages",new Locale(currentUser.getLocale()));
        boolean isRelativeDate= Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // A month difference of 12 keeps monthly placement.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // Span plus one; above 527041 it selects yearly placement unless monthDiff is 12.
        Long millis = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        List<BarChartReportEntity> barChartReportEntityList = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<BarChartSeriesEntity>();
        // Groups keep first-seen type order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped= barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count bounds every index used below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle,entityListGrouped);
        // Date types 5, 6 and 7 are placed by calendar month
        if(billListReportRequest.getDateType().intValue() == 7||billListReportRequest.getDateType().intValue() == 6||billListReportRequest.getDateType().intValue() == 5)
        {
            for(int i=0;i<entityListGrouped.keySet().size();i++)
            {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Skips Other until the end.
                if(!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                    {
                        // A non-null value is stored at getMonth() - 1; null leaves zero.
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
            // Calendar month Other series.
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for(int j=0;j<entityListGrouped.get("Other").size();j++)
                {
                    // Other rows use month minus one.
                    if(entityListGrouped.get("Other").get(j).getRoamingInternet()!=null)
                        data.set(entityListGrouped.get("Other").get(j).getMonth()-1,Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(),billListReportRequest.getDigitsAfterFloatPoint())));
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (millis > 527041 && monthDiff !=12)
        {
            // Holds whenever reached, since the enclosing test needs a span above 527041.
            if(millis >= 527040)
            {
                for(int i=0;i<entityListGrouped.keySet().size();i++)
                {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if(!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                        {
                            // Year order is the index for non-null values.
                            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet()!=null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }

                        barChartSeriesEntity.setData(data);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }

                }
                // Yearly Other series.
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for(int j=0;j<entityListGrouped.get("Other").size();j++)
                    {
                        // Other rows are placed by year order.
                        if(entityListGrouped.get("Other").get(j).getRoamingInternet()!=null)
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
        }
        else
        {
            // Monthly branch.
            for(int i=0;i<entityListGrouped.keySet().size();i++)
            {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                    {
                        // Month order is the index.
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
            // Monthly Other series, last.
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for(int j=0;j<entityListGrouped.get("Other").size();j++)
                {
                    // Other rows are placed by month order.
                    if(entityListGrouped.get("Other").get(j).getRoamingInternet()!=null)
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(),billListReportRequest.getDigitsAfterFloatPoint())));
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        // Titles use the roaming internet header key.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_reports_common_header_roaming_internet"))
                .yAxisTitle(resourceBundle.getString("bill_reports_common_header_roaming_internet")).series(barChartSeriesEntityArrayList).build();
    }

    /**
     * Builds the stacked response from abroad call values, converting each through
     * DateTimeUtility.convertTimeToMinutes with the request. Date types 5, 6 and 7 use calendar
     * months; other requests go yearly when the span exceeds 527041 and monthDiff is not 12, and
     * monthly otherwise. Both titles are the localized abroad call header.
     */
    public BarReportResponse getAbroadCallBar(BillListReportRequest request, User usedId) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(usedId.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // A monthDiff of 12 keeps monthly placement.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one; a raw 527041 becomes 527042 and allows yearly placement.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // One query per call.
        List<BarChartReportEntity> entities =
                billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Insertion-ordered grouping; every group has at least one row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(
                        BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // The label count sets every data list's length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request , messages,entityListGrouped);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Other is skipped here and appended after the loop.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null abroad call value leaves zero.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // Index is month narrowed by shortValue() minus one; the value is
                            // converted, formatted and parsed.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Calendar month Other series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getAbroadCall() != null) {
                        // Other rows use the same conversion and month index.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // 527040 minutes = 366 days
            if (minDiff > 527041L && monthDiff != 12) {
                // Always holds once the enclosing span test has passed.
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                                    // Year order is the index for the converted value.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }

                    // Yearly Other series.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getAbroadCall() != null) {
                                // Other rows are placed by year order.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(messages.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Monthly branch for spans up to 527041, or monthDiff of 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                                // Month order is the index for the converted value.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Monthly Other series, last.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getAbroadCall() != null) {
                            // Other rows are placed by month order after conversion.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Titles come from the abroad call header key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_reports_common_header_abroad_call"))
                .yAxisTitle(messages.getString("bill_reports_common_header_abroad_call"))
                .series(series).build();
    }

    /**
     * Builds the stacked response from abroad SMS values, formatted without conversion, with the
     * same branch layout as getAbroadCallBar. Both titles are the localized abroad SMS header.
     */
    public BarReportResponse getAbroadSmsBar(BillListReportRequest request, User usedId) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(usedId.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // A month difference of 12 forces monthly placement.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one, compared against 527041 and 527040.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        List<BarChartReportEntity> entities =
                billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // First-seen type order decides series order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(
                        BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count bounds every index.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request , messages,entityListGrouped);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Leaves Other for after the loop.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            // Index is month narrowed with shortValue() minus one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Calendar month Other series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getAbroadSms() != null) {
                        // Other rows use month minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // 527040 minutes = 366 days
            if (minDiff > 527041L && monthDiff != 12) {
                // Reached only with a span above 527041, so it always holds.
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                                    // Year order is the index.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // Yearly Other series.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getAbroadSms() != null) {
                                // Other rows are placed by year order.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(messages.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Monthly branch.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                                // Month order is the index.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Monthly Other series, last.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getAbroadSms() != null) {
                            // Other rows are placed by month order.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // Titles use the abroad SMS header key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_reports_common_header_abroad_sms"))
                .yAxisTitle(messages.getString("bill_reports_common_header_abroad_sms"))
                .series(series).build();
    }

    /**
     * Builds the stacked response for a column chosen at runtime. Each row's dynamic value map is
     * read with a key derived from the sort, and the value is stored as returned, without
     * formatting. The title is the name that the bill item type filter pairs with that key.
     * Placement follows getOptional1Bar's three branches, and Other is appended last.
     */
    public BarReportResponse getDynamicColumnsBar(
            BillListReportRequest request,
            User user
    ) {
        // Bundle for labels and the Other series name.
        ResourceBundle bundle = ResourceBundle
                .getBundle(
                        "messages",
                        new Locale(user.getLocale())
                );
        Constants
                .Headers
                .RELATIVE_DATE_TYPES
                .contains(
                        request.getDateType()
                );
        // A monthDiff of 12 selects monthly placement.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one, used only when the date type is not 5, 6 or 7.
        Long minDiff = dateTimeUtility.minDfiff(
                request.getDateStart(),
                request.getDateEnd()
        ) + 1L;

        // One repository call. Rows without a dynamic value map add nothing to their series.
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository
                .getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> seriesArray = new ArrayList<>();

        // Here strip runs before the dash removal. For example, "-cost1" becomes "cost1", but " -
        // cost1" keeps the space that followed the dash. The same key is used for both value
        // lookup and title lookup.
        String colId = request.getSort().strip().replace("-","");

        // Insertion-ordered grouping by type; a null type throws.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(
                        Collectors.groupingBy(
                                BarChartReportEntity::getType,
                                LinkedHashMap::new,
                                Collectors.toList()
                        )
                );

        // Labels fix the number of indexes per series.
        ArrayList<String> columnLabelArray = barChartUtility
                .prepareLabelList(
                        request,
                        bundle,
                        entityListGrouped
                );

        // Calendar month placement for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is handled after the loop.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only the map itself is checked. A map that lacks colId yields null from
                        // get, and that null replaces the zero at the index.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // The stored value is the raw map entry, so its type and precision are
                            // whatever the repository put in the map. Index is month minus one.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(colId)
                            );
                        }
                    }
                    series.setData(data);
                    seriesArray.add(series);
                }
            }
            // Calendar month Other series.
            if (entityListGrouped.keySet().stream().anyMatch((r) -> r.equals("Other"))) {
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                        // Other rows store their raw map entry at month minus one.
                        otherData.set(
                                entityListGrouped.get("Other").get(j).getMonth() - 1,
                                entityListGrouped.get("Other").get(j).getDynamicValues().get(colId)
                        );
                    }
                }
                seriesOther.setStack("1");
                seriesOther.setName(bundle.getString("Other"));
                seriesOther.setData(otherData);
                seriesArray.add(seriesOther);
            }
        } else if (minDiff > 527041 && monthDiff != 12) {
            // Always true inside the enclosing span test.
            if (minDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                // Year order is the index for the raw value.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(colId)
                                );
                            }
                        }
                        series.setData(data);
                        seriesArray.add(series);
                    }
                }
                // Yearly Other series.
                if (entityListGrouped.keySet().stream().anyMatch((r) -> r.equals("Other"))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                            // Other rows are placed by year order.
                            otherData.set(
                                    entityListGrouped.get("Other").get(j).getYearOrder(),
                                    entityListGrouped.get("Other").get(j).getDynamicValues().get(colId)
                            );
                        }
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(bundle.getString("Other"));
                    seriesOther.setData(otherData);
                    seriesArray.add(seriesOther);
                }
            }
        } else {
            // Monthly branch for spans up to 527041, or monthDiff of 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // Month order is the index for the raw value.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(colId)
                            );
                        }
                    }
                    series.setData(data);
                    seriesArray.add(series);
                }
            }
            // Monthly Other series, last.
            if (entityListGrouped.keySet().stream().anyMatch((r) -> r.equals("Other"))) {
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                        // Other rows are placed by month order.
                        otherData.set(
                                entityListGrouped.get("Other").get(j).getMonthOrder(),
                                entityListGrouped.get("Other").get(j).getDynamicValues().get(colId)
                        );
                    }
                }
                seriesOther.setStack("1");
                seriesOther.setName(bundle.getString("Other"));
                seriesOther.setData(otherData);
                seriesArray.add(seriesOther);
            }
        }
        // Looks up the column key among the filter's aliases. indexOf returns -1 when colId is
        // absent, and the get on the next line then throws IndexOutOfBoundsException.
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(colId);
        // The aliases and names lists are read by the same index, so each alias must sit at the
        // same position as its display name.
        String headerName = request.getBillItemTypeFilter().getNames().get(idx);

        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(headerName)
                .yAxisTitle(headerName)
                .series(
                        seriesArray
                )
                .build();
    }

    /**
     * Builds the stacked response from item cost values, formatted and parsed like the optional
     * values. It uses getOptional1Bar's three-way placement: calendar month, yearly above 527041
     * when monthDiff is not 12, and monthly otherwise. Both titles are the localized item cost
     * chart title.
     */
    public BarReportResponse getItemBillCost(
            BillListReportRequest request,
            User user
    ) {
        ResourceBundle bundle = ResourceBundle
                .getBundle(
                        "messages",
                        new Locale(user.getLocale())
                );
        Constants
                .Headers
                .RELATIVE_DATE_TYPES
                .contains(
                        request.getDateType()
                );
        // Month difference of 12 keeps monthly placement.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one, compared against the usual thresholds.
        Long minDiff = dateTimeUtility.minDfiff(
                request.getDateStart(),
                request.getDateEnd()
        ) + 1L;

        // Single repository call.
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository
                .getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> seriesArray = new ArrayList<>();

        // Grouping keeps first-seen type order and fails with NullPointerException on a null type.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(
                        Collectors.groupingBy(
                                BarChartReportEntity::getType,
                                LinkedHashMap::new,
                                Collectors.toList()
                        )
                );

        // Labels fix every data list's length.
        ArrayList<String> columnLabelArray = barChartUtility
                .prepareLabelList(
                        request,
                        bundle,
                        entityListGrouped
                );

        // Calendar month placement.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is appended after the loop.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null item cost keeps the zero at its index.
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // Index is month minus one. The cost is turned to text, formatted and
                            // parsed back to a Double.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                    request.getDigitsAfterFloatPoint()
                                            )
                                    )
                            );
                        }
                    }
                    series.setData(data);
                    seriesArray.add(series);
                }
            }
            // Calendar month Other series.
            if (entityListGrouped.keySet().stream().anyMatch((r) -> r.equals("Other"))) {
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        // Other rows use the same month-minus-one rule.
                        otherData.set(
                                entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                                entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                                request.getDigitsAfterFloatPoint()
                                        )
                                )
                        );
                    }
                }
                seriesOther.setStack("1");
                seriesOther.setName(bundle.getString("Other"));
                seriesOther.setData(otherData);
                seriesArray.add(seriesOther);
            }
        } else if (minDiff > 527041 && monthDiff != 12) {
            // Always true here, given the enclosing test.
            if (minDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // Year order is the index for the formatted cost.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(
                                                Formatter.formatFloatingPoint(
                                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                        request.getDigitsAfterFloatPoint()
                                                )
                                        )
                                );
                            }
                        }
                        series.setData(data);
                        seriesArray.add(series);
                    }
                }
                // Yearly Other series.
                if (entityListGrouped.keySet().stream().anyMatch((r) -> r.equals("Other"))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                            // Other rows are placed by year order.
                            otherData.set(
                                    entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                                    request.getDigitsAfterFloatPoint()
                                            )
                                    )
                            );
                        }
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(bundle.getString("Other"));
                    seriesOther.setData(otherData);
                    seriesArray.add(seriesOther);
                }
            }
        } else {
            // Monthly branch.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // Month order is the index for the formatted cost.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                    request.getDigitsAfterFloatPoint()
                                            )
                                    )
                            );
                        }
                    }
                    series.setData(data);
                    seriesArray.add(series);
                }
            }
            // Monthly Other series, last.
            if (entityListGrouped.keySet().stream().anyMatch((r) -> r.equals("Other"))) {
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        // Other rows are placed by month order.
                        otherData.set(
                                entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                                entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                                request.getDigitsAfterFloatPoint()
                                        )
                                )
                        );
                    }
                }
                seriesOther.setStack("1");
                seriesOther.setName(bundle.getString("Other"));
                seriesOther.setData(otherData);
                seriesArray.add(seriesOther);
            }
        }
        // Titles use the item cost chart title key from the bundle.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_company_chart_title_item_cost"))
                .yAxisTitle(bundle.getString("bill_detail_company_chart_title_item_cost"))
                .series(
                        seriesArray
                )
                .build();
    }

    /**
     * Returns pie style data rather than bars: one list of type and count pairs, wrapped in a
     * single CostReportResponse. Rows come from the repository's getLineCount. Named types keep
     * repository order, and an Other pair with the localized label is appended last. No date
     * placement is involved, so the span and month difference are not computed.
     */
    public List<CostReportResponse> getLineCountBar(
            BillListReportRequest request,
            User user
    ) {
        ResourceBundle bundle = ResourceBundle
                .getBundle(
                        "messages",
                        new Locale(user.getLocale())
                );
        // Reads line counts directly; no grouping happens, so repeated types give repeated pairs.
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getLineCount(request);

        // Each element is a two-item list holding a label and a count.
        List<Object> chartList = new ArrayList<>();
        for (BarChartReportEntity entity : entities) {
            // hasLength is false for both null and empty strings, so rows without a type are
            // dropped here rather than causing a NullPointerException. Other rows are also skipped
            // at this point.
            if(!StringUtils.hasLength(entity.getType()) || entity.getType().equals("Other")) continue;
            List<Object> chartEntityValues = new ArrayList<>();
            // Only typed rows reach this line, so the first choice of the conditional is the one
            // taken.
            chartEntityValues.add(
                    StringUtils.hasLength(entity.getType()) ? entity.getType() : "-"
            );
            // The count is stored exactly as the entity returns it.
            chartEntityValues.add(
                    entity.getCount()
            );
            chartList.add(chartEntityValues);
        }
        // The "Other".equals order makes the test null-safe for rows with no type.
        if (entities.stream().anyMatch((r) -> "Other".equals(r.getType()))) {
            List<Object> chartEntityValues = new ArrayList<>();
            chartEntityValues.add(bundle.getString("Other"));
            // Only the first Other row's count is used. Additional Other rows are not added to it.
            chartEntityValues
                    .add(entities
                            .stream()
                            .filter(
                                    f -> "Other"
                                            .equals(f.getType())
                            )
                            .findFirst()
                            .orElse(
                                    BarChartReportEntity
                                            .builder()
                                            .count(0)
                                            .build()
                            )
                            .getCount()
                    );
            chartList.add(chartEntityValues);
        }

        // The result is a list holding exactly one response whose chart data is the pair list
        // built above.
        List<CostReportResponse> pieChart = new ArrayList<>();
        pieChart.add(
                CostReportResponse.builder().chartData(chartList).build()
        );

        return pieChart;
    }

}
