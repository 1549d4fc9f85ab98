package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailDepartmentBarReportRepository;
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
 * Builds the bar report responses for department bill figures.
 */
@Service
public class BillDetailDepartmentBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDetailDepartmentBarReportRepository billDetailDepartmentBarReportRepository;

    // ============================ OPTIONAL 5 ========================================
    public BarReportResponse getOptional5Bar(BillListReportRequest request, User user) {
        // This method builds one stacked series per department from the Optional5 values, plus one
        // "Other" series for rows with department id -1. All labels and the "Other" name come from
        // this bundle, chosen by the user's locale string.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The one added here is part of the value compared with 527041 and 527040 below. 527040
        // equals 366 × 24 × 60.
        Long diff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // With no rows the map is empty, and the response carries no series, only the labels that
        // prepareLabelList builds.
        List<BarChartReportEntity> entities = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // LinkedHashMap keeps departments in the order their first row arrives from the
        // repository, and that order fixes the order of the series. groupingBy makes no empty
        // groups, so get(0) below always has a row, and every row in a group shares that
        // department id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId,
                        LinkedHashMap::new, Collectors.toList()));
        // The label list is built from the grouped rows, and its size fixes the length of every
        // data list below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);
        // The date type is tested before any range, so types 5, 6 and 7 always index by calendar
        // month, whatever the length of the range.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // All series share stack "1", so they are drawn stacked in one bar per category.
                barChartSeriesEntity.setStack("1");
                // Every series starts as zeros, one per label. A category with no row or a null
                // value shows 0 instead of a gap, and all series line up with the categories.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Department id -1 is skipped here and gathered into one "Other" series after the
                // loop. A skipped group adds nothing, so "Other" always comes after the named
                // departments.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != (-1)) {
                    // The series name is taken from the first row of the group.
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        // A row with a null Optional5 leaves its slot at zero.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).
                                getOptional5() != null) {
                            // The slot is the row's month minus one, so month 1 fills index 0 and
                            // month 12 fills index 11. A month outside one to the label count
                            // makes ArrayList.set throw IndexOutOfBoundsException. Because set
                            // replaces, two rows for the same month leave only the later value.
                            // The value goes through Formatter.formatFloatingPoint with the
                            // request's digit count and back through Double.valueOf, so the data
                            // list holds a Double rather than text.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getMonth().intValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i]).
                                            get(j).getOptional5().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
            // The fallback series is built only when -1 rows exist, so requests without them get
            // no "Other" entry.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals((-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth().intValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.
                                                get(-1).get(j).getOptional5().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // getString throws MissingResourceException if "Other" is absent from the bundle
                // for the user's locale.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (diff <= 527041 || monthDiff == 12) {
            // This branch is reached only when the date type is not 5, 6 or 7. Ranges up to
            // 527041, or exactly twelve months by getMonthDiff, are placed by getMonthOrder, which
            // is used directly as a zero-based index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != (-1)) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).
                                getOptional5() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i]).
                                            get(j).getOptional5().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals((-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.
                                                get(-1).get(j).getOptional5().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (diff >= 527040) {
            // ranges longer than a year (in minutes) are grouped by year
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Any diff that gets here is above 527041, so this branch takes every remaining
                // request. Each row lands at its getYearOrder index.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != (-1)) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getOptional5() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().
                                            toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i]).
                                            get(j).getOptional5().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals((-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.
                                                get(-1).get(j).getOptional5().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        // Both titles use the custom column whose placeholder equals the sort field with every "-"
        // removed and outer whitespace stripped, so a sort of "-x" matches placeholder "x". With
        // no match the name is "Unknown". Title and axis title are always the same.
        return
                BarReportResponse.builder()
                        .categories(columnLabelArray)
                        .reportTitle(request.getCustomColumnDefinitions().stream()
                                .filter(customColumnDefinition -> customColumnDefinition
                                        .getColumnPlaceholderName().equals(
                                                request.getSort().replace("-", "")
                                                        .strip())).findFirst()
                                .orElse(CustomColumnDefinition.builder()
                                        .columnName("Unknown").build()).getColumnName())
                        .yAxisTitle(request.getCustomColumnDefinitions().stream()
                                .filter(customColumnDefinition -> customColumnDefinition
                                        .getColumnPlaceholderName().equals(request.getSort()
                                                .replace("-", "").strip())).findFirst()
                                .orElse(CustomColumnDefinition.builder()
                                        .columnName("Unknown").build()).getColumnName())
                        .series(series)
                        .build();
    }

    // ============================ BILL COST ========================================
    public BarReportResponse getBillCostBar(BillListReportRequest request, User user) {
        // This method follows the same layout as the Optional5 chart but reads getBillCost. Only
        // the titles differ.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long diff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId,
                        LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);
        // As above, types 5, 6 and 7 index by calendar month minus one, ahead of any range test.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows with department id -1 are left for the single "Other" series built after
                // this loop.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != (-1)) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        // A null bill cost leaves the slot at zero.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).
                                getBillCost() != null) {
                            // Month 1 fills index 0. A month past the label count makes
                            // ArrayList.set throw, and a repeated month keeps the later value.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getMonth().intValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i]).
                                            get(j).getBillCost().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
            // The "Other" series is added last, and only when -1 rows exist.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals((-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth().intValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.
                                                get(-1).get(j).getBillCost().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (diff <= 527041 || monthDiff == 12) {
            // Ranges up to 527041, or exactly twelve months, are placed by the zero-based
            // getMonthOrder index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != (-1)) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).
                                getBillCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i]).
                                            get(j).getBillCost().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals((-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.
                                                get(-1).get(j).getBillCost().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (diff >= 527040) {
            // ranges longer than a year (in minutes) are grouped by year
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Longer ranges are placed by getYearOrder. Every diff that reaches here is above
                // 527041.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != (-1)) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getBillCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().
                                            toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i]).
                                            get(j).getBillCost().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals((-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.
                                                get(-1).get(j).getBillCost().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }

        // Title and axis title come from the same message key. getString throws
        // MissingResourceException if that key is missing.
        return
                BarReportResponse.builder()
                        .categories(columnLabelArray)
                        .reportTitle(messages.getString("bill_detail_department_header_cost"))
                        .yAxisTitle(messages.getString("bill_detail_department_header_cost"))
                        .series(series)
                        .build();
    }
}
