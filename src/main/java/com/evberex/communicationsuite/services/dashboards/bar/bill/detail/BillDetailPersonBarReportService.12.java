package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailPersonBarReportRepository;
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
 * Builds per-user bar charts from bill detail rows: one series per user id, plus an "Other" series
 * for id -1. The columns are months or years, depending on the date type and the range length.
 */
@Service
@AllArgsConstructor
public class BillDetailPersonBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDetailPersonBarReportRepository billDetailPersonBarReportRepository;

    /**
     * Bill Detail report => days abroad report
     */
    public BarReportResponse getRoamingDaysBar(BillListReportRequest request, User user){

        // Message keys are looked up in the user's locale. A missing key such as "Other" makes
        // getString throw MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean relativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        //if the range is longer than a year then year division else months
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        //getting data from database
        List<BarChartReportEntity> entities = billDetailPersonBarReportRepository.getPersonBar(request);

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups rows by user id. LinkedHashMap keeps the order in which each id first appears in
        // the repository result, and series are added in that order. Rows with id -1 share one
        // group, which becomes the "Other" series. A row with a null user id makes groupingBy
        // throw NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // For these date types, columns are placed by calendar month, not by the range length.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)
        {

            for (int i=0; i<entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series, including "Other", uses the same stack id, so all users share one
                // stacked bar per column.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Every row in a group has the same user id, and groupingBy never makes an empty
                // group, so checking the first row decides for the whole group. The -1 group is
                // skipped here so that "Other" is added once, after all named users.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDaysAbroad() != null) {
                            // The month is 1-based, so month 1 lands at index 0. Every month must
                            // fall in 1..columnLabelArray.size(), or set throws
                            // IndexOutOfBoundsException. If two rows share a month, the later row
                            // overwrites the earlier one. The value is formatted to the requested
                            // digits and parsed back, so the chart receives the rounded number.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDaysAbroad(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // The "Other" series is built apart from the loop above so that it always comes last,
            // whatever position the -1 rows had in the repository result.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j=0; j<entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDaysAbroad() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getDaysAbroad(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        }
        else if (minDiff <= 527040 + 1 || monthDiff == 12) // if not yearly
        {
            for (int i=0; i<entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDaysAbroad() != null) {
                            // The month order is used directly as a 0-based column index and must
                            // be below columnLabelArray.size(). Columns with no row keep the value
                            // that fillWithZeros gave them.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDaysAbroad(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j=0; j<entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDaysAbroad() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getDaysAbroad(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        else if(minDiff >= 527040){ //if yearly report
            for (int i=0; i<entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDaysAbroad() != null) {
                            // The year order is a 0-based column index, with the same bounds and
                            // overwrite rules as the monthly branches.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDaysAbroad(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j=0; j<entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDaysAbroad() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getDaysAbroad(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // The report title and the y-axis title use the same message.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_person_header_days_abroad"))
                .yAxisTitle(bundle.getString("bill_detail_person_header_days_abroad"))
                .series(series)
                .build();
    }

    /**
     * Bill Detail report => with dynamic columns
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User user){

        String columnName;
        // The bundle is needed for the "Other" series and the column labels. The chart title here
        // comes from the request filter, not from the bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean relativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        //if the range is longer than a year then year division else months
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        //getting data from database
        List<BarChartReportEntity> entities = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Every '-' is removed, not only a leading one, so "-x" and "x" choose the same column.
        // The cleaned value is both the key into each row's dynamic values and the alias looked up
        // for the title. A null sort throws NullPointerException.
        String sort = request.getSort().strip().replace("-","");
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
        // Labels are built before any series, because their count fixes the length of every data
        // list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)
        {
            for (int i=0; i<entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // The dynamic value is stored as returned, without the digit
                            // formatting used in the days-abroad chart. A row whose dynamic values
                            // are null leaves its column at the initial value.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j=0; j<entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        }
        else if (minDiff <= 527040 + 1 || monthDiff == 12) // if not yearly
        {
            for (int i=0; i<entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j=0; j<entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        else if(minDiff >= 527040){ //if yearly
            for (int i=0; i<entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j=0; j<entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(), entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Aliases and names are read as parallel lists, and the title is the name at the alias's
        // position. If the alias is missing, indexOf returns -1 and the get below fails.
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(sort);
        columnName = (String) request.getBillItemTypeFilter().getNames().get(idx);

        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(columnName)
                .yAxisTitle(columnName)
                .series(series)
                .build();
    }

}
