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

@Service
public class BillCompanyDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillCompanyDetailBreakdownBarReportRepository billCompanyDetailBreakdownBarReportRepository;

    /**
     * Builds a stacked bar chart of optional5 per type across the date categories, with "Other"
     * always placed last.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest request, User user) {
        // Labels are looked up in the "messages" bundle for the user's locale. getBundle throws
        // MissingResourceException if no such bundle can be found.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added before the thresholds below are checked, so a raw difference of 527040
        // becomes 527041 and still takes the monthOrder branch.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // This is used only to force monthly placement for a twelve-month range.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // LinkedHashMap keeps the types in the order the repository returns them, so the series
        // come out in query order. Every group holds at least one row, so get(0) below always has
        // an element. A row whose type is null makes groupingBy throw a NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label list fixes the length of every data array built below. All placement indexes
        // must fall inside it.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Date types 5, 6 and 7 place values by calendar month. All other types place them by
        // monthOrder or yearOrder, depending on the span.
        if (
                request.getDateType() != 7 &&
                        request.getDateType() != 6 &&
                        request.getDateType() != 5

        ) {
            // The first test wins whenever it holds, so the yearOrder branch runs only when
            // minDiff exceeds 527041 and monthDiff is not 12. A twelve-month range always uses
            // monthOrder, whatever its span.
            if (minDiff <= 527041L || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    // Every series shares stack "1", so each category draws as one stacked column.
                    entity.setStack("1");
                    // The series is zero-filled to the label count, so categories with no row or a
                    // null value plot as 0 instead of leaving gaps.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // "Other" is skipped here so that it is added exactly once, as the last
                    // series. The continue comes before setName, so the half-built entity is
                    // dropped.
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                        continue;
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null value leaves that category at zero rather than failing on
                        // toString().
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() == null)
                            continue;
                        // Each row writes one slot of the category array. Two rows of a type with
                        // the same monthOrder overwrite each other rather than add up. An order at
                        // or beyond columnLabelArray.size() throws IndexOutOfBoundsException.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                    entity.setData(data);
                    series.add(entity);
                }
                // The "Other" row is matched by its raw type value, but it is shown under the
                // localized bundle label. bundle.getString throws MissingResourceException if the
                // bundle has no "Other" key.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional5() == null)
                            continue;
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
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                    entity.setData(data);
                    series.add(entity);
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional5() == null)
                            continue;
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
                    // Month numbers 1 to 12 map to indexes 0 to 11; for example, month 3 fills
                    // slot 2. This needs the label list to have at least as many entries as the
                    // highest month present.
                    data.set(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint()))
                    );
                }
                entity.setData(data);
                series.add(entity);
            }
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
        // The report title and the y-axis title both come from the custom column whose placeholder
        // equals the sort key with every "-" removed and the ends trimmed. For example, "
        // -optional5 " matches "optional5". If nothing matches, both titles fall back to
        // "Unknown". A null sort throws NullPointerException.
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
     * Builds the same chart shape as getOptional5Bar from bill cost. Nulls, "Other" and the
     * placement rules are handled the same way.
     */
    public BarReportResponse getBillCostBar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        if (
                request.getDateType() != 7 &&
                        request.getDateType() != 6 &&
                        request.getDateType() != 5

        ) {
            // These thresholds and this order match getOptional5Bar. Changing them in one method
            // alone would make the two charts bucket the same range differently.
            if (minDiff <= 527041L || monthDiff == 12) {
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
                        // Bill cost is placed by monthOrder. Rows sharing an order overwrite each
                        // other, and an out-of-range order throws.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                    entity.setData(data);
                    series.add(entity);
                }
                // "Other" is appended after every named type, under its localized label.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getBillCost() == null)
                            continue;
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
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                    entity.setData(data);
                    series.add(entity);
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getBillCost() == null)
                            continue;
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
                    // The calendar month, 1 to 12, maps to index month - 1.
                    data.set(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint()))
                    );
                }
                entity.setData(data);
                series.add(entity);
            }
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
        // Both titles are the fixed localized cost header and do not depend on the sort key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_cost"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_cost"))
                .series(series)
                .build();
    }

}
