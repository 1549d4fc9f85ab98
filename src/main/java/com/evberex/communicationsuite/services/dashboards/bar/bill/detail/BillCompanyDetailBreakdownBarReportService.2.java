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
 * Builds stacked bar chart data from bill breakdown rows. There is one series per type, with
 * "Other" last, and each series is placed against the category labels by year, month order or
 * calendar month.
 */
@Service
public class BillCompanyDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private BillCompanyDetailBreakdownBarReportRepository billCompanyDetailBreakdownBarReportRepository;

    /**
     * Charts the optional3 value of each row. An empty result still returns the labels, with no
     * series.
     */
    @SuppressWarnings("unchecked")
    public BarReportResponse getOptional3Bar(BillListReportRequest dto, User user) {

        // The bundle is looked up with the user's locale string. It supplies the localized label
        // for the "Other" series and is passed on to label building.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(dto.getDateType());
        // The +1 counts both the start and the end of the range.
        Long diffDays= dateTimeUtility.minDfiff(dto.getDateStart(), dto.getDateEnd())+1L;
        int monthDifference= dateTimeUtility.getMonthDiff(dto);
        List<BarChartReportEntity> billList = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(dto);
        ArrayList<String> columnLableArray;
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // LinkedHashMap keeps types in the order they first appear in the repository rows, and
        // that order sets the order of the series. A row whose type is null makes groupingBy throw
        // NullPointerException.
        Map<Object, List<BarChartReportEntity>> grouppedByType = billList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Labels are built before any series. Their count fixes the length of every series array.
        columnLableArray = barChartUtility.prepareLabelList(dto, bundle,grouppedByType);

        // Date types 5, 6 and 7 skip the range checks and always place values by calendar month.
        if(dto.getDateType() != 7 && dto.getDateType() != 6 && dto.getDateType() != 5) {
            // Only when both conditions hold are values placed by yearOrder. Otherwise they are
            // placed by monthOrder. A month difference of exactly 12 always uses monthOrder,
            // however large diffDays is.
            if(diffDays>527041 && monthDifference!=12) {

                if (diffDays>=527040){
                    for (int z = 0; z < grouppedByType.keySet().size(); z++) {
                        BarChartSeriesEntity series1=new BarChartSeriesEntity();
                        // All series share stack "1", so the bars stack into one column per
                        // category.
                        series1.setStack("1");
                        // Every series starts as a zero list with one slot per label. Periods with
                        // no row, or with a null optional3, therefore show 0 and stay aligned with
                        // the categories.
                        ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                        // "Other" rows are left out of this loop and added as one series after it,
                        // so "Other" is always the last series when present. get(0) cannot fail,
                        // because groupingBy never makes an empty group.
                        if(!Objects.equals(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType(), "Other")) {
                            series1.setName(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType());
                            for (int d = 0; d < grouppedByType.get(grouppedByType.keySet().toArray()[z]).size(); d++) {
                                if (grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional3() != null) {
                                    // The slot comes from yearOrder and must be below
                                    // columnLableArray.size(), or ArrayList.set throws. Two rows
                                    // of one type with the same yearOrder do not add up; the later
                                    // row overwrites the earlier one.
                                    seriesArray1.set(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional3().toString(), dto.getDigitsAfterFloatPoint())));
                                }
                            }
                            series1.setData(seriesArray1);
                            series.add(series1);
                        }
                    }
                    if (grouppedByType.keySet().stream().anyMatch(key -> key.equals("Other"))){
                        BarChartSeriesEntity series1 = new BarChartSeriesEntity();
                        ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                        for (int d = 0; d < grouppedByType.get("Other").size(); d++) {
                            if (grouppedByType.get("Other").get(d).getOptional3() != null) {
                                // The "Other" rows are formatted and placed with the same
                                // yearOrder rule as named types.
                                seriesArray1.set(grouppedByType.get("Other").get(d).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get("Other").get(d).getOptional3().toString(), dto.getDigitsAfterFloatPoint())));
                            }
                        }

                        series1.setStack("1");
                        // Only the "Other" series gets a localized name. Other series use the raw
                        // type value. getString throws MissingResourceException if the bundle has
                        // no "Other" key.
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
                                // Here the slot comes from monthOrder, with the same bounds rule
                                // and the same rule that the last row wins.
                                seriesArray1.set(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional3().toString(), dto.getDigitsAfterFloatPoint())));
                            }
                        }
                        series1.setData(seriesArray1);
                        series.add(series1);
                    }
                }
                if (grouppedByType.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity series2 = new BarChartSeriesEntity();
                    ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                    for (int d = 0; d < grouppedByType.get("Other").size(); d++) {
                        if (grouppedByType.get("Other").get(d).getOptional3() != null) {
                            // Same as the named types: the slot comes from monthOrder and a null
                            // value leaves the zero in place.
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
                            // Calendar month is 1-based and the slots are 0-based, so month 1 goes
                            // to slot 0 and month 12 to slot 11. The label list must have at least
                            // as many slots as the highest month in the data.
                            seriesArray1.set(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional3().toString(), dto.getDigitsAfterFloatPoint())));
                        }
                    }
                    series1.setData(seriesArray1);
                    series.add(series1);
                }
            }

            if (grouppedByType.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity series1 = new BarChartSeriesEntity();
                ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                for (int d = 0; d < grouppedByType.get("Other").size(); d++) {
                    if (grouppedByType.get("Other").get(d).getOptional3() != null) {
                        // Here the "Other" slot also comes from month minus one, matching the
                        // named series on this path.
                        seriesArray1.set(grouppedByType.get("Other").get(d).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get("Other").get(d).getOptional3().toString(), dto.getDigitsAfterFloatPoint())));
                    }

                }
                series1.setStack("1");
                series1.setName(bundle.getString("Other"));
                series1.setData(seriesArray1);
                series.add(series1);
            }
        }

        // The title comes from the custom column whose placeholder matches the sort key with every
        // "-" removed and surrounding whitespace stripped. For example, "-amount " becomes
        // "amount". If no column matches, the title is "Unknown". A null sort value throws.
        String reportTitle = dto.getCustomColumnDefinitions().stream()
                .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(dto.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName();
        // The y-axis title uses the same lookup as the report title, so the two are always equal.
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
     * Same layout as getOptional3Bar, but it charts optional4. Changes to the branch or slot rules
     * must be made in both methods so that the two charts line up.
     */
    @SuppressWarnings("unchecked")
    public BarReportResponse getOptional4Bar(BillListReportRequest dto, User user) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(dto.getDateType());
        Long diffDays= dateTimeUtility.minDfiff(dto.getDateStart(), dto.getDateEnd())+1L;
        int monthDifference= dateTimeUtility.getMonthDiff(dto);
        List<BarChartReportEntity> billList = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(dto);
        ArrayList<String> columnLableArray;
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> grouppedByType = billList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        columnLableArray = barChartUtility.prepareLabelList(dto, bundle, grouppedByType);

        if(dto.getDateType() != 7 && dto.getDateType() != 6 && dto.getDateType() != 5) {
            if(diffDays>527041  && monthDifference!=12) {

                if (diffDays>=527040){
                    for (int z = 0; z < grouppedByType.keySet().size(); z++) {
                        BarChartSeriesEntity series1=new BarChartSeriesEntity();
                        series1.setStack("1");
                        ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                        if(!Objects.equals(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType(), "Other")) {
                            series1.setName(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType());
                            for (int d = 0; d < grouppedByType.get(grouppedByType.keySet().toArray()[z]).size(); d++) {
                                if (grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional4() != null) {
                                    // Slot rules match optional3: yearOrder must fall within the
                                    // label count, and the last duplicate wins.
                                    seriesArray1.set(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional4().toString(), dto.getDigitsAfterFloatPoint())));
                                }
                            }
                            series1.setData(seriesArray1);
                            series.add(series1);
                        }
                    }
                    if (grouppedByType.keySet().stream().anyMatch(key -> key.equals("Other"))){
                        BarChartSeriesEntity series2 = new BarChartSeriesEntity();
                        ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                        for (int d = 0; d < grouppedByType.get("Other").size(); d++) {
                            if (grouppedByType.get("Other").get(d).getOptional4() != null) {
                                seriesArray1.set(grouppedByType.get("Other").get(d).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get("Other").get(d).getOptional4().toString(), dto.getDigitsAfterFloatPoint())));
                            }
                        }
                        series2.setStack("1");
                        series2.setName(bundle.getString("Other"));
                        series2.setData(seriesArray1);
                        series.add(series2);
                    }
                }}else{
                for (int z = 0; z < grouppedByType.keySet().size(); z++) {
                    BarChartSeriesEntity series1=new BarChartSeriesEntity();
                    series1.setStack("1");
                    ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                    if(!Objects.equals(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType(), "Other")) {
                        series1.setName(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType());
                        for (int d = 0; d < grouppedByType.get(grouppedByType.keySet().toArray()[z]).size(); d++) {
                            if (grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional4() != null) {
                                // The monthOrder slot must be below the label count, and a later
                                // row with the same slot replaces the earlier value.
                                seriesArray1.set(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional4().toString(), dto.getDigitsAfterFloatPoint())));
                            }
                        }
                        series1.setData(seriesArray1);
                        series.add(series1);}
                }
                if (grouppedByType.keySet().stream().anyMatch(key -> key.equals("Other"))){
                    BarChartSeriesEntity series2 = new BarChartSeriesEntity();
                    ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                    for (int d = 0; d < grouppedByType.get("Other").size(); d++) {
                        if (grouppedByType.get("Other").get(d).getOptional4() != null) {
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

            for (int z = 0; z < grouppedByType.keySet().size(); z++) {
                BarChartSeriesEntity series1=new BarChartSeriesEntity();
                series1.setStack("1");
                ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                if(!Objects.equals(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType(), "Other")) {
                    series1.setName(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(0).getType());
                    for (int d = 0; d < grouppedByType.get(grouppedByType.keySet().toArray()[z]).size(); d++) {
                        if (grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional4() != null) {
                            // Calendar month minus one gives a 0-based slot: month 1 goes to slot
                            // 0.
                            seriesArray1.set(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get(grouppedByType.keySet().toArray()[z]).get(d).getOptional4().toString(), dto.getDigitsAfterFloatPoint())));
                        }
                    }
                    series1.setData(seriesArray1);
                    series.add(series1);}
            }
            if (grouppedByType.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity series2 = new BarChartSeriesEntity();
                ArrayList<Object> seriesArray1 = barChartUtility.fillWithZeros(columnLableArray.size());
                for (int d = 0; d < grouppedByType.get("Other").size(); d++) {
                    if (grouppedByType.get("Other").get(d).getOptional4() != null) {
                        seriesArray1.set(grouppedByType.get("Other").get(d).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(grouppedByType.get("Other").get(d).getOptional4().toString(), dto.getDigitsAfterFloatPoint())));
                    }
                }
                series2.setStack("1");
                series2.setName(bundle.getString("Other"));
                series2.setData(seriesArray1);
                series.add(series2);
            }
        }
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
}
