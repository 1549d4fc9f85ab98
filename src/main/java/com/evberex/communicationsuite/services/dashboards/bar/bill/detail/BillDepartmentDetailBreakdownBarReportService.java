package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDepartmentDetailBreakdownBarReportRepository;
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

@Service
public class BillDepartmentDetailBreakdownBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDepartmentDetailBreakdownBarReportRepository billDepartmentDetailBreakdownBarReportRepository;

    /**
     * Charts the optional1 value of each row. With no rows, the response carries only the labels
     * from prepareLabelList and an empty series list.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest request, User user) {
        // The language passed to Locale comes from the user's locale string, so the "Other" label
        // and the category labels follow it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to the span before it is compared with the thresholds below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Both the label list and all three placement branches depend on these rows, so they must
        // be read before the labels are prepared.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups rows by type into a LinkedHashMap, so series keep the order in which each type
        // first appears in the repository rows. Collectors.groupingBy throws NullPointerException
        // if any row has a null type. Every group list has at least one row, so get(0) below
        // always finds an element.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(
                BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels are built before any series data, because each series is zero-filled to exactly
        // this many slots.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        //date types 5, 6 and 7 place values by calendar month
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share stack "1", so the bars stack into one column per category.
                entity.setStack("1");
                // Every slot starts at zero, so categories with no row still show a bar of height
                // zero instead of a gap.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The "Other" group is skipped here and added after the loop, so it is always the
                // last series, whatever its position in the rows.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A row with a null value leaves its slot at zero.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                            // Calendar month 1 to 12 maps to slot 0 to 11, so March (3) lands in
                            // slot 2. ArrayList.set throws IndexOutOfBoundsException if the month
                            // is outside 1 to the label count. Two rows for the same month
                            // overwrite each other, and the later one wins.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Runs only when a row typed "Other" exists, and adds a single series with the same
            // slot rules as the named types.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // The series label comes from the user's message bundle, while the group is still
                // matched by the literal key "Other". ResourceBundle.getString throws
                // MissingResourceException if the key is absent.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            //ranges longer than about a year are placed by year order, shorter ones by month order
            if (minDiff > 527041L && monthDiff !=12) {
                // Every value that passes the outer test also passes this one, so the block always
                // runs once the outer condition holds.
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                    // getYearOrder is used directly as a zero-based slot in the
                                    // label list. It must be below columnLabelArray.size(), or
                                    // ArrayList.set throws.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(),
                                                    request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                // getMonthOrder is used directly as a zero-based slot. It must be
                                // below columnLabelArray.size(), or ArrayList.set throws.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * Same layout and branches as getOptional1Bar, but charts optional2. Rows whose optional2 is
     * null leave their slot at zero.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(
                BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        //date types 5, 6 and 7 place values by calendar month
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                            // Month 1 to 12 maps to slot 0 to 11. A month outside the label range
                            // throws IndexOutOfBoundsException.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // The label is localized, but grouping still relies on the literal "Other" type
                // from the rows.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            //ranges longer than about a year are placed by year order, shorter ones by month order
            if (minDiff > 527041L && monthDiff !=12) {
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                    // getYearOrder is a zero-based slot and must be below the
                                    // label count.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(),
                                                    request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(),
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
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                // getMonthOrder is a zero-based slot and must be below the label
                                // count.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }
}
