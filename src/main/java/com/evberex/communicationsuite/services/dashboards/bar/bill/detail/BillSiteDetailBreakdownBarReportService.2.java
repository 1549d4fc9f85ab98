package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillSiteDetailBreakdownBarReportRepository;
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
 * Builds stacked bar-chart responses for the bill site detail breakdown, with one series per type
 * from the repository rows and a localized Other series last.
 */
@Service
public class BillSiteDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    // Repositories
    private BillSiteDetailBreakdownBarReportRepository billSiteDetailBreakdownBarReportRepository;

    /**
     * Charts the optional3 value of each row. If the repository returns no rows, the response has
     * no series but still carries the labels from prepareLabelList.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest billListReportRequest, User currentUser) {
        // The user's locale string is used as a language code for the bundle. The bundle names
        // only the Other series; the type series keep the names that come from the data.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        int diffInMonths = dateTimeUtility.getMonthDiff(billListReportRequest);

        List<BarChartReportEntity> barChartReportEntityList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<>();

        // LinkedHashMap keeps the types in the order the repository returns them, which fixes the
        // order of the non-Other series. groupingBy throws NullPointerException if any row has a
        // null type, and it never yields an empty group, so get(0) below always has a row.
        Map<Object, List<BarChartReportEntity>> barChartReportEntityListGrouped = barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The category labels are built before any series, and their count sets the length of
        // every data array below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, barChartReportEntityListGrouped);

        // Grouping logic
        if (billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 || billListReportRequest.getDateType() == 5){
            for (int i = 0; i < barChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series gets stack "1", so all types share a single stack in each category.
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The "Other" group is skipped here and added after the loop, so it is always the
                // last series, wherever it appeared in the repository order.
                if(!Objects.equals(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){

                    barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null optional3 leaves the slot at the value fillWithZeros put there.
                        // Several rows for the same type and slot overwrite each other, and the
                        // last one wins; nothing is summed.
                        if (barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null)
                        monthlyData.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }

                    barChartSeriesEntity.setData(monthlyData);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }

            // Map keys are compared with equals, so only a type exactly equal to "Other" gets the
            // localized name. Types that differ in case or spacing stay ordinary series named by
            // their raw value.
            if(barChartReportEntityListGrouped.keySet().stream()
                    .anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < barChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (barChartReportEntityListGrouped.get("Other").get(j).getOptional3() != null)
                        monthlyData.set(barChartReportEntityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get("Other").get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }

                barChartSeriesEntity.setStack("1");
                // The Other series takes its label from the messages bundle, not from the raw
                // type. getString throws MissingResourceException if the bundle has no "Other"
                // key.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(monthlyData);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (minDiff > 527041 && diffInMonths != 12){
            if (minDiff >= (366 * 1440)) {
                for (int i = 0; i < barChartReportEntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");

                    ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if(!Objects.equals(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){

                        barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null)
                                monthlyData.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }

                        barChartSeriesEntity.setData(monthlyData);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }
                }

                if(barChartReportEntityListGrouped.keySet().stream()
                        .anyMatch(key -> key.equals("Other"))){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < barChartReportEntityListGrouped.get("Other").size(); j++) {
                        if (barChartReportEntityListGrouped.get("Other").get(j).getOptional3() != null)
                            monthlyData.set(barChartReportEntityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get("Other").get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }

                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(monthlyData);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
        }
        else {
            for (int i = 0; i < barChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(!Objects.equals(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){

                    barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null)
                            monthlyData.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }

                    barChartSeriesEntity.setData(monthlyData);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }            }

            if(barChartReportEntityListGrouped.keySet().stream()
                    .anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < barChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (barChartReportEntityListGrouped.get("Other").get(j).getOptional3() != null)
                        monthlyData.set(barChartReportEntityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get("Other").get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }

                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(monthlyData);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }

        // The title and the y-axis title use the same lookup: every "-" is removed from the sort
        // key and the result is stripped, so "-col_1 " becomes "col_1". That key is matched
        // against the placeholder names, and "Unknown" is used when nothing matches. A null sort
        // throws NullPointerException.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(barChartSeriesEntityArrayList)
                .build();
    }

    /**
     * Same layout and branch rules as getOptional3Bar, but reads getOptional4() from each row.
     * Changes to either method need the same change in the other to keep the two charts aligned.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest billListReportRequest, User currentUser) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        int diffInMonths = dateTimeUtility.getMonthDiff(billListReportRequest);

        List<BarChartReportEntity> barChartReportEntityList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> barChartReportEntityListGrouped = barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, barChartReportEntityListGrouped);

        // Grouping logic
        if (billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 || billListReportRequest.getDateType() == 5){
            for (int i = 0; i < barChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(!Objects.equals(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){

                    barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null optional4 leaves the slot at its fillWithZeros value. A later row
                        // for the same slot replaces an earlier one.
                        if (barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null)
                            monthlyData.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }

                    barChartSeriesEntity.setData(monthlyData);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }

            if(barChartReportEntityListGrouped.keySet().stream()
                    .anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < barChartReportEntityListGrouped.get("Other").size(); j++) {
                    // The Other rows use the same 1-based month index as the type series, so month
                    // 1 fills slot 0.
                    if (barChartReportEntityListGrouped.get("Other").get(j).getOptional4() != null)
                        monthlyData.set(barChartReportEntityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get("Other").get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }

                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(monthlyData);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (minDiff > 527041 && diffInMonths != 12){
            if (minDiff >= (366 * 1440)) {
                for (int i = 0; i < barChartReportEntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");

                    ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if(!Objects.equals(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){

                        barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // In the long-span branch, getYearOrder() is used as a zero-based slot
                            // index and must be below the label count.
                            if (barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null)
                                monthlyData.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }

                        barChartSeriesEntity.setData(monthlyData);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }
                }

                if(barChartReportEntityListGrouped.keySet().stream()
                        .anyMatch(key -> key.equals("Other"))){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < barChartReportEntityListGrouped.get("Other").size(); j++) {
                        if (barChartReportEntityListGrouped.get("Other").get(j).getOptional4() != null)
                            monthlyData.set(barChartReportEntityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get("Other").get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }

                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(monthlyData);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
        }
        else {
            for (int i = 0; i < barChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(!Objects.equals(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){

                    barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // In the default branch, getMonthOrder() is used as a zero-based slot
                        // index and must be below the label count.
                        if (barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null)
                            monthlyData.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }

                    barChartSeriesEntity.setData(monthlyData);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }            }

            if(barChartReportEntityListGrouped.keySet().stream()
                    .anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < barChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (barChartReportEntityListGrouped.get("Other").get(j).getOptional4() != null)
                        monthlyData.set(barChartReportEntityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get("Other").get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }

                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(monthlyData);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }

        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(barChartSeriesEntityArrayList)
                .build();
    }
}
