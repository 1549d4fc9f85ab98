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

/**
 * Service for the bill company detail breakdown bar report.
 * Builds the bar report responses for the optional bar series, grouping
 * breakdown entities by type and filling each series with formatted values per period.
 */
@Service
public class BillCompanyDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private BillCompanyDetailBreakdownBarReportRepository billCompanyDetailBreakdownBarReportRepository;


    /**
     * Builds one stacked bar series per breakdown type from the optional1 value. An empty
     * repository result gives an empty series list, with categories still taken from
     * prepareLabelList. getOptional2Bar repeats this logic for optional2, so a change to the slot
     * or series rules here must be made there too.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest barChartRequest, User authenticatedUser) {
        // The "Other" series label comes from this bundle. getBundle throws
        // MissingResourceException when no "messages" bundle can be found.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(authenticatedUser.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartRequest.getDateType());
        // One is added to the difference before it is compared with the thresholds below, so a
        // difference of 527040 becomes 527041 and still takes the month-order branch.
        Long minuteDiff = dateTimeUtility.minDfiff(barChartRequest.getDateStart(), barChartRequest.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(barChartRequest);
        // The repository is queried on every call. The row order it returns decides the series
        // order, because the grouping below keeps first appearance.
        List<BarChartReportEntity> breakdownBarList = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(barChartRequest);
        ArrayList<BarChartSeriesEntity> optional1ChartData = new ArrayList<>();

        // LinkedHashMap keeps types in the order they first appear in the rows. groupingBy only
        // creates a key for at least one row, so every group's get(0) below has an element.
        Map<Object, List<BarChartReportEntity>> breakdownBarListGrouped = breakdownBarList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Its size fixes the length of every data array. Each slot index computed below must fall
        // in [0, size), or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> xaxisCategories = barChartUtility.prepareLabelList(barChartRequest, resourceBundle, breakdownBarListGrouped);

        // For these three date types the slot comes from the one-based month value.
        if (barChartRequest.getDateType() == 7 || barChartRequest.getDateType() == 6 || barChartRequest.getDateType() == 5) {
            for (int i = 0; i < breakdownBarListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity pricipalItem = new BarChartSeriesEntity();
                // Every series uses stack "1", so all types are drawn stacked in one column per
                // category.
                pricipalItem.setStack("1");
                // Slots with no row, or whose row has a null optional1, keep the value put there
                // by fillWithZeros.
                ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());
                // "Other" is skipped here and appended after the loop, so it is always the last
                // series. The object built above is dropped for it.
                if (!Objects.equals(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Type values are used as series names as they stand. Only "Other" is
                    // translated.
                    pricipalItem.setName(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int x = 0; x < breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).size(); x++) {
                        if (breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional1() != null) {
                            // getMonth() is one-based: month 3 goes to index 2. If two rows of one
                            // type share a slot, the later row overwrites the earlier one.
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
                    pricipalItem.setData(itemData);
                    optional1ChartData.add(pricipalItem);
                }
            }
            // This uses the same key test as the loop above, so "Other" is emitted exactly once,
            // with the same slot rule as the other series.
            if (breakdownBarListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());
                for (int y = 0; y < breakdownBarListGrouped.get("Other").size(); y++) {
                    if (breakdownBarListGrouped.get("Other").get(y).getOptional1() != null) {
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
                // "Other" must exist as a key in the bundle, or getString throws
                // MissingResourceException.
                otherItem.setName(resourceBundle.getString("Other"));
                otherItem.setData(itemData);
                optional1ChartData.add(otherItem);
            }
        } else {
          // Above the threshold, and unless the range spans exactly 12 months, slots come from
          // getYearOrder(). Otherwise they come from getMonthOrder().
          if(minuteDiff > 527041L && monthDiff != 12) {
            // This test holds whenever the outer one does, so the year-order loop always runs in
            // this branch.
            if(minuteDiff >= 527040L) {
                for (int i =0; i<breakdownBarListGrouped.keySet().size(); i++){
                    BarChartSeriesEntity pricipalItem= new BarChartSeriesEntity();
                    pricipalItem.setStack("1");
                    ArrayList<Object> itemData= barChartUtility.fillWithZeros(xaxisCategories.size());
                    if(!Objects.equals(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                        pricipalItem.setName(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int x =0; x<breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).size(); x++){
                            if(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional1()!= null){
                                // getYearOrder() is used directly as a zero-based slot, with no
                                // subtraction, unlike getMonth() above.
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
                if(breakdownBarListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))){
                    BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                    ArrayList<Object> itemData= barChartUtility.fillWithZeros(xaxisCategories.size());
                    for (int y =0; y<breakdownBarListGrouped.get("Other").size(); y++){
                        if(breakdownBarListGrouped.get("Other").get(y).getOptional1()!= null){
                            // The "Other" rows take the same year-order slot rule as the named
                            // types.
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
            // Month-order branch: reached when the range is at or below the threshold, or when
            // monthDiff is exactly 12.
            for (int i =0; i<breakdownBarListGrouped.keySet().size(); i++){
                BarChartSeriesEntity pricipalItem= new BarChartSeriesEntity();
                pricipalItem.setStack("1");
                ArrayList<Object> itemData= barChartUtility.fillWithZeros(xaxisCategories.size());
                if(!Objects.equals(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    pricipalItem.setName(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int x =0; x<breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).size(); x++){
                        if(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional1()!= null){
                            // getMonthOrder() is used directly as a zero-based slot index.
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
            if(breakdownBarListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))){
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> itemData= barChartUtility.fillWithZeros(xaxisCategories.size());
                for (int y =0; y<breakdownBarListGrouped.get("Other").size(); y++){
                    if(breakdownBarListGrouped.get("Other").get(y).getOptional1()!= null){
                        // The "Other" rows take the same month-order slot rule as the named types.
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
        // The title and y-axis title both come from the custom column whose placeholder equals the
        // sort key with every "-" removed and outer whitespace stripped: "-optional1 " matches
        // "optional1". If no column matches, both fall back to "Unknown".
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
     * Same series building as getOptional1Bar, but it reads optional2. Slot rules, "Other"
     * handling and the title lookup are identical.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest barChartRequest, User authenticatedUser){

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(authenticatedUser.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartRequest.getDateType());
        // The value is offset by one before the threshold comparison, as in getOptional1Bar.
        Long minuteDiff = dateTimeUtility.minDfiff(barChartRequest.getDateStart(), barChartRequest.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(barChartRequest);
        List<BarChartReportEntity> breakdownBarList = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(barChartRequest);
        ArrayList<BarChartSeriesEntity> optional2ChartData = new ArrayList<>();

        // The grouping keeps first-appearance order, and each group has at least one row.
        Map<Object, List<BarChartReportEntity>> breakdownBarListGrouped = breakdownBarList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes every data array length. Computed slot indexes must stay below it.
        ArrayList<String> xaxisCategories = barChartUtility.prepareLabelList(barChartRequest, resourceBundle, breakdownBarListGrouped);

        // For these date types the slot is the one-based month minus one.
        if (barChartRequest.getDateType() == 7 || barChartRequest.getDateType() == 6 || barChartRequest.getDateType() == 5) {
            for (int i = 0; i < breakdownBarListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity pricipalItem = new BarChartSeriesEntity();
                pricipalItem.setStack("1");
                ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());
                // "Other" is deferred so it is appended as the final series.
                if (!Objects.equals(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    pricipalItem.setName(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int x = 0; x < breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).size(); x++) {
                        if (breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional2() != null) {
                            // Month 1 maps to index 0. A later row of the same type and month
                            // overwrites an earlier one.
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
            // The "Other" series is built once, after all named types.
            if (breakdownBarListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());
                for (int y = 0; y < breakdownBarListGrouped.get("Other").size(); y++) {
                    if (breakdownBarListGrouped.get("Other").get(y).getOptional2() != null) {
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
                // "Other" must be present in the bundle, or getString throws
                // MissingResourceException.
                otherItem.setName(resourceBundle.getString("Other"));
                otherItem.setData(itemData);
                optional2ChartData.add(otherItem);
            }

        } else {
          // Year-order slots are used above the threshold unless monthDiff is 12. Otherwise
          // month-order slots are used.
          if(minuteDiff > 527041L && monthDiff != 12) {
            // This test is always true once the outer test has passed.
            if(minuteDiff >= 527040L) {
                for (int i = 0; i < breakdownBarListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity pricipalItem = new BarChartSeriesEntity();
                    pricipalItem.setStack("1");
                    ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());

                    if (!Objects.equals(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        pricipalItem.setName(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int x = 0; x < breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).size(); x++) {
                            if (breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional2() != null) {
                                // getYearOrder() indexes the data array directly, zero-based.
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
                if (breakdownBarListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                    BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                    ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());
                    for (int y = 0; y < breakdownBarListGrouped.get("Other").size(); y++) {
                        if (breakdownBarListGrouped.get("Other").get(y).getOptional2() != null) {
                            // "Other" uses the same year-order indexing as the named types.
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
            // Month-order branch: the range is at or below the threshold, or monthDiff equals 12.
            for (int i = 0; i < breakdownBarListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity pricipalItem = new BarChartSeriesEntity();
                pricipalItem.setStack("1");
                ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());

                if (!Objects.equals(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    pricipalItem.setName(breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int x = 0; x < breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).size(); x++) {
                        if (breakdownBarListGrouped.get(breakdownBarListGrouped.keySet().toArray()[i]).get(x).getOptional2() != null) {
                            // getMonthOrder() indexes the data array directly, zero-based.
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
            if (breakdownBarListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> itemData = barChartUtility.fillWithZeros(xaxisCategories.size());
                for (int y = 0; y < breakdownBarListGrouped.get("Other").size(); y++) {
                    if (breakdownBarListGrouped.get("Other").get(y).getOptional2() != null) {
                        // "Other" uses the same month-order indexing as the named types.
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
        // The same title lookup as getOptional1Bar: the sort key, without "-" and trimmed, is
        // matched to a placeholder name, with "Unknown" when nothing matches.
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

}
