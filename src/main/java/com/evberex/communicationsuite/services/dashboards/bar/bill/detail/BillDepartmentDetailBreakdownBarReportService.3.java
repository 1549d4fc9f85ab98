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

/**
 * Turns department detail breakdown rows into bar chart responses. One series is built per row
 * type, and "Other" is always placed last.
 */
@Service
public class BillDepartmentDetailBreakdownBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDepartmentDetailBreakdownBarReportRepository billDepartmentDetailBreakdownBarReportRepository;

    /**
     * Builds a stacked bar chart of optional5 values per type. Each type, apart from "Other",
     * becomes a series with one slot per category label. "Other" is added last. Slots are placed
     * by calendar month, month order or year order, depending on date type and range.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest request, User loginUser) {
        // The user's locale picks the message bundle. ResourceBundle falls back to the base
        // "messages" bundle when no locale-specific one exists.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(loginUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adding 1 counts both the start and the end, so a start equal to the end gives 1 rather
        // than 0.
        Long totalDayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int totalMonthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Grouping into a LinkedHashMap keeps types in the order the repository first returns
        // them, so series order follows row order. Each group holds at least one row, so get(0)
        // below always finds an element.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Labels are built before any series, because every data array is sized from this list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);

        // Date types 5, 6 and 7 always use calendar-month slots, whatever the range length,
        // because this branch is tested before the range-based ones.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) { // values placed by calendar month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                // Every series shares stack "1", so all types pile into one bar per category
                // instead of sitting side by side.
                barEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The key and get(0).getType() are the same value, since rows are grouped by type.
                // "Other" is skipped here so it can be appended once, after every named type.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows with a null value are skipped, and their slot keeps what
                        // fillWithZeros put there. When two rows map to the same slot, the later
                        // row overwrites the earlier one.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // Month is 1-based and slots are 0-based, so month 3 goes to index 2.
                            // The label list must be at least as long as the largest month, or
                            // ArrayList.set throws IndexOutOfBoundsException.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barEntity.setData(data);
                    series.add(barEntity);
                }
            }
            // "Other" is added after the loop, so it is always the last series whenever it is
            // present.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barEntity.setStack("1");
                // Only "Other" gets a localized name. Other series show their raw type value.
                // rb.getString throws MissingResourceException if the bundle has no "Other" key.
                barEntity.setName(rb.getString("Other"));
                barEntity.setData(data);
                series.add(barEntity);
            }

        } else if (totalDayDiff <= 527041 || totalMonthDiff == 12) { // values placed by month order
            // Ranges up to the threshold, or any range with a 12-month difference, are laid out by
            // month order. monthOrder is used directly as a 0-based slot index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                barEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barEntity.setData(data);
                    series.add(barEntity);
                }
            }

            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barEntity.setStack("1");
                barEntity.setName(rb.getString("Other"));
                barEntity.setData(data);
                series.add(barEntity);
            }
        } else if (totalDayDiff >= 527040) { // values placed by year order
            // Longer ranges are laid out by year order. yearOrder is used directly as a 0-based
            // slot index and must be below the label count.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                barEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barEntity.setData(data);
                    series.add(barEntity);
                }
            }

            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barEntity.setStack("1");
                barEntity.setName(rb.getString("Other"));
                barEntity.setData(data);
                series.add(barEntity);
            }

        }


        // The title comes from the custom column whose placeholder matches the sort field with
        // every "-" removed and the ends stripped. For example, "-optional5" matches "optional5".
        // If nothing matches, the title is "Unknown". A null sort throws before any match is
        // tried.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();

    }


    /**
     * Same layout rules as getOptional5Bar, but it plots billCost, and both the title and the
     * y-axis use the fixed localized cost header.
     */
    public BarReportResponse getBillCostBar(BillListReportRequest request, User loginUser) {

        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(loginUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long totalDayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int totalMonthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);

        // As in getOptional5Bar, date types 5, 6 and 7 always take calendar-month slots, with
        // month 1 at index 0.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) { // values placed by calendar month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                barEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // Rows with a null bill cost keep their zero-filled slot. A later row
                            // for the same month replaces an earlier one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barEntity.setData(data);
                    series.add(barEntity);
                }

            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barEntity.setStack("1");
                barEntity.setName(rb.getString("Other"));
                barEntity.setData(data);
                series.add(barEntity);
            }

        } else if (totalDayDiff <= 527041 || totalMonthDiff == 12) { // values placed by month order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                barEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barEntity.setData(data);
                    series.add(barEntity);
                }
            }

            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barEntity.setStack("1");
                barEntity.setName(rb.getString("Other"));
                barEntity.setData(data);
                series.add(barEntity);
            }

        } else if (totalDayDiff >= 527040) { // values placed by year order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                barEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barEntity.setData(data);
                    series.add(barEntity);
                }
            }

            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barEntity.setStack("1");
                barEntity.setName(rb.getString("Other"));
                barEntity.setData(data);
                series.add(barEntity);
            }

        }

        // The category labels are returned even when no rows came back, which leaves the series
        // list empty.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(rb.getString("bill_reports_common_header_cost"))
                .yAxisTitle(rb.getString("bill_reports_common_header_cost"))
                .series(series)
                .build();
    }

}
