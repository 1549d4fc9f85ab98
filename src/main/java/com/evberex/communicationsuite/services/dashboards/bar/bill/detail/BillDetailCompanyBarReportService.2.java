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

import org.springframework.stereotype.Service;

/**
 * Builds the bar chart report responses for company bill detail data,
 * grouped by company.
 */
@Service
public class BillDetailCompanyBarReportService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private BillDetailCompanyBarReportRepository billDetailCompanyBarReportRepository;

    /**
     * Builds one stacked bar series per company from the optional3 column. A trailing "Other"
     * series collects the rows whose company id is -1. Each series has one slot per category
     * label. A slot holds the formatted Double of the last non-null value that lands on it, or
     * stays zero.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest request, User user) {
        // new Locale treats the user's locale string as a language code. The bundle falls back
        // through the usual ResourceBundle chain when no exact match exists.
        ResourceBundle messages =
            ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDateFilter =
            Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Calculates the difference in minutes between start and end.
        Long timeDiff =
            dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Calculates the difference in months between start and end.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> reportEntities =
            billDetailCompanyBarReportRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> barChartSeries = new ArrayList<>();

        // Grouping into a LinkedHashMap keeps companies in the order the repository first returns
        // them, and that order becomes the series order in the chart. groupingBy never creates an
        // empty list, so the get(0) calls below always find a row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
            reportEntities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId,
                    LinkedHashMap::new,
                    Collectors.toList()));

        // Labels are built before any series so every data array matches the category count. A row
        // index at or beyond that count makes datas.set throw IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray =
            barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // For date types 5, 6 and 7 the slot is the calendar month minus one. For example, month 3
        // fills slot 2 and month 12 fills slot 11, so the labels need twelve slots whenever
        // December occurs.
        if (request.getDateType()==7 || request.getDateType()==6 || request.getDateType()==5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series uses stack "1", so all companies and Other pile into a single bar
                // per category.
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> datas =
                    barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group is skipped here and handled after the loop. This keeps Other as the
                // last series wherever it sits in the map.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                        .getCompanyId()
                    != -1) {
                    barChartSeriesEntity.setName(
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getCompanyName());

                    for (int j = 0;
                         j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                             .size(); j++) {
                        // A null optional3 leaves the zero from fillWithZeros in place. When two
                        // rows map to the same slot, the later row overwrites the earlier one.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getOptional3() != null) {
                            // The value goes through its string form, formatted to the requested
                            // digits after the point, and is parsed back into a Double for the
                            // chart data.
                            datas.set(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i])
                                    .get(j).getMonth().shortValue() - 1,
                                Double.valueOf(
                                    Formatter.formatFloatingPoint(
                                        entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                            .get(j).getOptional3().toString(),
                                        request.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setData(datas);
                    barChartSeries.add(barChartSeriesEntity);

                }
            }
            // This block runs only when a -1 group exists, so no empty Other series is ever added.
            if (entityListGrouped.keySet().stream().anyMatch(f -> f.equals(-1))) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> datas =
                    barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                        datas.set(entityListGrouped.get(-1).get(j).getMonth().shortValue()
                                - 1,
                            Double.valueOf(Formatter.formatFloatingPoint(
                                entityListGrouped.get(-1).get(j).getOptional3().toString(),
                                request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // The "Other" key is looked up in the bundle for the user's locale. If no bundle
                // in the chain has it, getString throws MissingResourceException.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(datas);
                barChartSeries.add(barChartSeriesEntity);
            }
        } else {
            // timeDiff is the minute difference plus one, so this passes when the range spans more
            // than 527040 minutes (366 days × 1440). Such ranges, unless monthDiff is exactly 12,
            // place values by getYearOrder. Every other non-5/6/7 date type uses getMonthOrder.
            if ((timeDiff > 527041 && monthDiff != 12)) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getCompanyId()
                        != -1) {
                        barChartSeriesEntity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(0)
                                .getCompanyName());

                        for (int j = 0;
                             j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                 .size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getOptional3() != null) {
                                // In this branch the slot is the row's year order, so the labels
                                // must have a slot for every year order the repository returns.
                                datas.set(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i])
                                        .get(j).getYearOrder(),
                                    Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i])
                                                .get(j).getOptional3().toString(),
                                            request.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setData(datas);
                        barChartSeries.add(barChartSeriesEntity);

                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(f -> f.equals(-1))) {

                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                            datas.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                    entityListGrouped.get(-1).get(j).getOptional3().toString(),
                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(datas);
                    barChartSeries.add(barChartSeriesEntity);
                }
            } else {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getCompanyId()
                        != -1) {
                        barChartSeriesEntity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(0)
                                .getCompanyName());

                        for (int j = 0;
                             j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                 .size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getOptional3() != null) {
                                // In this branch the slot is the row's month order, so the labels
                                // must cover every month order the repository returns.
                                datas.set(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i])
                                        .get(j).getMonthOrder(),
                                    Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i])
                                                .get(j).getOptional3().toString(),
                                            request.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setData(datas);
                        barChartSeries.add(barChartSeriesEntity);

                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(f -> f.equals(-1))) {

                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                            datas.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                    entityListGrouped.get(-1).get(j).getOptional3().toString(),
                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(datas);
                    barChartSeries.add(barChartSeriesEntity);
                }
            }
        }


        // Both the title and the y-axis title come from the custom column whose placeholder name
        // equals the sort key. The key has every '-' removed and its outer whitespace stripped, so
        // "-amount " matches "amount". With no match, both titles read "Unknown". A null sort
        // throws NullPointerException.
        BarReportResponse barReportResponse = BarReportResponse.builder()
            .categories(columnLabelArray).reportTitle(
                request.getCustomColumnDefinitions().stream()
                    .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(request.getSort().replace("-", "").strip())).findFirst()
                    .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                    .getColumnName()).yAxisTitle(
                request.getCustomColumnDefinitions().stream()
                    .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(request.getSort().replace("-", "").strip())).findFirst()
                    .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                    .getColumnName())
            .series(
                barChartSeries)
            .build();

        return barReportResponse;
    }

    /**
     * Same layout as getOptional3Bar but reads optional4. Both methods share the same slot rules,
     * -1 handling and titles, so a change to one chart's indexing needs the same change here.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest request, User user) {
        ResourceBundle messages =
            ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDateFilter =
            Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Calculates the difference in minutes between start and end.
        Long timeDiff =
            dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Calculates the difference in months between start and end.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> reportEntities =
            billDetailCompanyBarReportRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> barChartSeries = new ArrayList<>();

        // The LinkedHashMap fixes the series order to the first appearance of each company in the
        // repository rows. Each group has at least one row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
            reportEntities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId,
                    LinkedHashMap::new,
                    Collectors.toList()));

        // The label count sets every data array's length. A row index outside it fails in
        // datas.set.
        ArrayList<String> columnLabelArray =
            barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // Date types 5, 6 and 7 index by calendar month minus one, e.g. month 1 goes to slot 0.
        if (request.getDateType()==7 || request.getDateType()==6 || request.getDateType()==5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> datas =
                    barChartUtility.fillWithZeros(columnLabelArray.size());
                // Company id -1 is left out of this loop so the Other series is appended last.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                        .getCompanyId()
                    != -1) {
                    barChartSeriesEntity.setName(
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getCompanyName());

                    for (int j = 0;
                         j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                             .size(); j++) {
                        // A null optional4 keeps the slot at zero. Later rows for the same slot
                        // replace earlier ones.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getOptional4() != null) {
                            datas.set(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i])
                                    .get(j).getMonth().shortValue() - 1,
                                Double.valueOf(
                                    Formatter.formatFloatingPoint(
                                        entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                            .get(j).getOptional4().toString(),
                                        request.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setData(datas);
                    barChartSeries.add(barChartSeriesEntity);

                }
            }
            // Other is added only when some row carries company id -1.
            if (entityListGrouped.keySet().stream().anyMatch(f -> f.equals(-1))) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> datas =
                    barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                        datas.set(entityListGrouped.get(-1).get(j).getMonth().shortValue()
                                - 1,
                            Double.valueOf(Formatter.formatFloatingPoint(
                                entityListGrouped.get(-1).get(j).getOptional4().toString(),
                                request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(datas);
                barChartSeries.add(barChartSeriesEntity);
            }
        } else {
            // Ranges longer than 527040 minutes, i.e. 366 days, use year order unless monthDiff is
            // 12. All other ranges use month order.
            if ((timeDiff > 527041 && monthDiff != 12)) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getCompanyId()
                        != -1) {
                        barChartSeriesEntity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(0)
                                .getCompanyName());

                        for (int j = 0;
                             j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                 .size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getOptional4() != null) {
                                datas.set(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i])
                                        .get(j).getYearOrder(),
                                    Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i])
                                                .get(j).getOptional4().toString(),
                                            request.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setData(datas);
                        barChartSeries.add(barChartSeriesEntity);

                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(f -> f.equals(-1))) {

                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                            datas.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                    entityListGrouped.get(-1).get(j).getOptional4().toString(),
                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(datas);
                    barChartSeries.add(barChartSeriesEntity);
                }
            } else {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getCompanyId()
                        != -1) {
                        barChartSeriesEntity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(0)
                                .getCompanyName());

                        for (int j = 0;
                             j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                 .size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getOptional4() != null) {
                                datas.set(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i])
                                        .get(j).getMonthOrder(),
                                    Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i])
                                                .get(j).getOptional4().toString(),
                                            request.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setData(datas);
                        barChartSeries.add(barChartSeriesEntity);

                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(f -> f.equals(-1))) {

                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                            datas.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                    entityListGrouped.get(-1).get(j).getOptional4().toString(),
                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(datas);
                    barChartSeries.add(barChartSeriesEntity);
                }
            }
        }


        // Titles come from the custom column matching the sort key without '-' and outer
        // whitespace, or "Unknown" when none matches. The sort key must be non-null.
        BarReportResponse barReportResponse = BarReportResponse.builder()
            .categories(columnLabelArray).reportTitle(
                request.getCustomColumnDefinitions().stream()
                    .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(request.getSort().replace("-", "").strip())).findFirst()
                    .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                    .getColumnName()).yAxisTitle(
                request.getCustomColumnDefinitions().stream()
                    .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(request.getSort().replace("-", "").strip())).findFirst()
                    .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                    .getColumnName())
            .series(
                barChartSeries)
            .build();

        return barReportResponse;
    }
}
