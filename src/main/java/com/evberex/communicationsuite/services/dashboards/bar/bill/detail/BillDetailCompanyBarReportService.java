package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailCompanyBarReportRepository;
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

/**
 * Builds company bar chart reports for bill details. The optional bar
 * report builders group entities by company and fill their series by
 * month, month order or year order.
 */
@AllArgsConstructor
@Service
public class BillDetailCompanyBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDetailCompanyBarReportRepository billDetailCompanyBarReportRepository;

    /**
     * Builds a stacked bar chart of optional1 per company over the request's date range, with rows
     * of company id -1 collected into a localized "Other" series. Rows whose optional1 is null add
     * nothing to any series.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest billListReportRequest, User user) {
        ArrayList<String> columnLabelArray;
        // The user's locale string is passed to Locale as the language; ResourceBundle then
        // applies its usual fallback lookup.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // One is added to what minDfiff returns, and every comparison with fullYearPeriodMinutes
        // below uses this adjusted value.
        Long minDfiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // An empty result yields no series; categories still come from prepareLabelList.
        List<BarChartReportEntity> entityList = billDetailCompanyBarReportRepository.
          getCompanyBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> seriesList = new ArrayList<>();
        // Grouping into a LinkedHashMap keeps companies in the order their first row arrives from
        // the repository, so series follow that order and "Other" comes after every named company.
        // Each group holds at least one row, since groupingBy creates a list only when adding to
        // it, which is what lets get(0) below read the company.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().collect(
          Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        // Label preparation.
        columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);
        // Date types 5, 6 and 7 index values by calendar month; every other type indexes by month
        // order or year order, depending on the range length.
        if(billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 || billListReportRequest.getDateType() == 5){
            // Indexed by month of the year
            for (int i = 0; i<entityListGrouped.keySet().size(); i++){
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                // Every series, "Other" included, carries stack "1", so they all fall into one
                // stack.
                seriesEntity.setStack("1");
                // The array length must match the category labels, since each value pairs with the
                // label at the same index; slots with no row keep their initial fill.
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Company id -1 is the bucket for the "Other" series. It is skipped here and built
                // after the loop so it lands last in seriesList; the series object created above
                // is dropped for it.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1){
                    seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null){
                            // Month runs from 1 to 12 and maps to slots 0 to 11, so March goes to
                            // index 2. A month beyond columnLabelArray.size() raises
                            // IndexOutOfBoundsException. If two rows share a month the later one
                            // overwrites the earlier; a null optional1 leaves the slot as
                            // fillWithZeros set it.
                            dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                              Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setData(dataArray);
                    seriesList.add(seriesEntity);
                }
            }
            // The "Other" series is added only when a -1 group exists, so without it the chart
            // holds just the named companies.
            if (entityListGrouped.keySet().stream().anyMatch(l -> l.equals(-1))){
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                for(int j = 0; j < entityListGrouped.get(-1).size(); j++){
                    if (entityListGrouped.get(-1).get(j).getOptional1() != null){
                        dataArray.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
                          Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional1().toString(),
                            billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                // The "Other" label comes from the user's locale bundle; getString throws
                // MissingResourceException if the key is missing.
                seriesEntity.setName(messages.getString("Other"));
                seriesEntity.setData(dataArray);
                seriesList.add(seriesEntity);
            }
        } else {
            // 366 days × 24 hours × 60 minutes = 527040, one leap year in minutes.
            Long fullYearPeriodMinutes = 527040L;
            // Ranges up to a year plus one minute, or spanning twelve months, get one slot per
            // month position taken from monthOrder; longer ranges fall to the year order branch
            // with one slot per year.
            if( minDfiff <= fullYearPeriodMinutes + 1L || monthDiff == 12) {
                // Indexed by month order
                for (int i = 0; i<entityListGrouped.keySet().size(); i++){
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    seriesEntity.setStack("1");
                    ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1){
                        seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null){
                                // monthOrder is used directly as a zero-based index into
                                // dataArray, so it must stay below columnLabelArray.size().
                                dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                  Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setData(dataArray);
                        seriesList.add(seriesEntity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(l -> l.equals(-1))){
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for(int j = 0; j < entityListGrouped.get(-1).size(); j++){
                        if (entityListGrouped.get(-1).get(j).getOptional1() != null){
                            dataArray.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                              Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional1().toString(),
                                billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setStack("1");
                    seriesEntity.setName(messages.getString("Other"));
                    seriesEntity.setData(dataArray);
                    seriesList.add(seriesEntity);
                }
            } else{
                // Indexed by year order
                if(minDfiff >= fullYearPeriodMinutes) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        seriesEntity.setStack("1");
                        ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                    // yearOrder is used directly as a zero-based index; the labels
                                    // from prepareLabelList must cover every year order the
                                    // repository returns.
                                    dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                      Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            seriesEntity.setData(dataArray);
                            seriesList.add(seriesEntity);
                        }
                    }
                    if (entityListGrouped.keySet().stream().anyMatch(l -> l.equals(-1))) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional1() != null) {
                                dataArray.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                  Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional1().toString(),
                                    billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setStack("1");
                        seriesEntity.setName(messages.getString("Other"));
                        seriesEntity.setData(dataArray);
                        seriesList.add(seriesEntity);
                    }
                }
            }
        }

        // Title and y-axis title both come from the custom column whose placeholder name equals
        // the sort key with every "-" removed and surrounding whitespace stripped, so " -cost "
        // matches "cost". If no column matches, both read "Unknown".
        return BarReportResponse.builder().categories(columnLabelArray)
          .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(
            customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
              .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst()
            .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
          .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(
            customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
              .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst()
            .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
          .series(seriesList).build();
    }

    /**
     * Same as getOptional1Bar but charts optional2; the two methods differ only in which getter is
     * read, so a change to one usually belongs in both.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest billListReportRequest, User user) {
        ArrayList<String> columnLabelArray;
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        Long minDfiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        List<BarChartReportEntity> entityList = billDetailCompanyBarReportRepository.
          getCompanyBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> seriesList = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().collect(
          Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        // Label preparation.
        columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);
        // Date types 5, 6 and 7 index by calendar month, as in getOptional1Bar.
        if(billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 || billListReportRequest.getDateType() == 5){
            // Indexed by month of the year
            for (int i = 0; i<entityListGrouped.keySet().size(); i++){
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Company id -1 is left for the "Other" series added after this loop, keeping it
                // last.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1){
                    seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null){
                            // Month 1 to 12 maps to slots 0 to 11; a later row for the same month
                            // overwrites an earlier one.
                            dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                              Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setData(dataArray);
                    seriesList.add(seriesEntity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(l -> l.equals(-1))){
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                for(int j = 0; j < entityListGrouped.get(-1).size(); j++){
                    if (entityListGrouped.get(-1).get(j).getOptional2() != null){
                        dataArray.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
                          Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional2().toString(),
                            billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(messages.getString("Other"));
                seriesEntity.setData(dataArray);
                seriesList.add(seriesEntity);
            }
        } else {
            Long fullYearPeriodMinutes = 527040L;
            // Same one-year threshold as getOptional1Bar: up to 527041 adjusted minutes, or twelve
            // months, uses monthOrder slots.
            if( minDfiff <= fullYearPeriodMinutes + 1L || monthDiff == 12) {
                // Indexed by month order
                for (int i = 0; i<entityListGrouped.keySet().size(); i++){
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    seriesEntity.setStack("1");
                    ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1){
                        seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null){
                                // monthOrder is a zero-based index and must stay below
                                // columnLabelArray.size().
                                dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                  Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setData(dataArray);
                        seriesList.add(seriesEntity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(l -> l.equals(-1))){
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for(int j = 0; j < entityListGrouped.get(-1).size(); j++){
                        if (entityListGrouped.get(-1).get(j).getOptional2() != null){
                            dataArray.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                              Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional2().toString(),
                                billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setStack("1");
                    seriesEntity.setName(messages.getString("Other"));
                    seriesEntity.setData(dataArray);
                    seriesList.add(seriesEntity);
                }
            } else{
                // Indexed by year order
                if(minDfiff >= fullYearPeriodMinutes) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        seriesEntity.setStack("1");
                        ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                    // yearOrder is a zero-based index into the per-year labels.
                                    dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                      Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            seriesEntity.setData(dataArray);
                            seriesList.add(seriesEntity);
                        }
                    }
                    if (entityListGrouped.keySet().stream().anyMatch(l -> l.equals(-1))) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional2() != null) {
                                dataArray.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                  Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional2().toString(),
                                    billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setStack("1");
                        seriesEntity.setName(messages.getString("Other"));
                        seriesEntity.setData(dataArray);
                        seriesList.add(seriesEntity);
                    }
                }
            }
        }

        // The sort key with all "-" removed and whitespace stripped selects the custom column for
        // both titles; "Unknown" is used when none matches.
        return BarReportResponse.builder().categories(columnLabelArray)
          .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(
            customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
              .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst()
            .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
          .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(
            customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
              .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst()
            .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
          .series(seriesList).build();
    }
}
