package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillPersonDetailBreakdownBarReportRepository;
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

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Builds stacked bar chart data for the bill person detail breakdown, one series per type from the
 * repository rows, with the "Other" type always added as the last series.
 */
@Service
@AllArgsConstructor
public class BillPersonDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private BillPersonDetailBreakdownBarReportRepository billPersonDetailBreakdownBarReportRepository;

    /**
     * Charts the optional5 value of each row. The title and y-axis label come from the custom
     * column that the request sorts by.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest request, User user) {
        // Only "Other" is looked up in this bundle here, so a bundle for the user's locale without
        // that key fails only when an "Other" group exists.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
        }

        // The incremented value is compared with 527040 + 1 below. A raw difference of exactly
        // 527040 gives 527041, which is not greater, so it still takes the monthly branch.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // LinkedHashMap keeps the types in the order they first appear in the repository rows, so
        // series order follows that order. groupingBy never makes an empty list, so get(0) on any
        // group is safe.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Every data array below is sized from this label list, so each row's month, year or month
        // index must fall inside it, or data.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // Date types 5, 6 and 7 place values by calendar month. Every other type places them by
        // the year or month position that the row itself carries.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            //YEAR GRAPH
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Giving every series stack "1" puts all types on one stacked bar per label.
                entity.setStack("1");
                // Labels with no row for this type keep zero, so every series has the same length
                // as the categories.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // "Other" is skipped here so it can be added once after all named types, which
                // keeps it as the last series.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // getMonth() counts from 1, so month 1 goes to slot 0. If two rows of
                            // a type share a month, the later row overwrites the earlier one, and
                            // rows with a null value leave that slot at zero.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString()
                                            , request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // The key is compared as the string "Other", the same value the loop above skips by
            // type.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");

                // The series name is localized, while the grouping key stays the raw "Other".
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {

            // 527040 is 366 × 24 × 60. The yearly layout needs the incremented span to exceed
            // 527041 and monthDiff to differ from 12, so a span of exactly 12 months stays monthly
            // whatever its length.
            if (minDiff > 527040 + 1 && monthDiff != 12) {

                // YEARLY GRAPH
                if (minDiff >= 527040) {

                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            //DATA SERIES TO LIST
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                    // getYearOrder() is used as a 0-based slot without adjustment,
                                    // unlike getMonth() in the date type 5/6/7 branch.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(),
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

                            if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setStack("1");

                        entity.setName(messages.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                }

            } else {

                // MONTHLY GRAPH
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        //DATA SERIES LIST
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                // getMonthOrder() is used directly as a 0-based slot among the
                                // month labels.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }

                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    // other objects list sums

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                        if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");

                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // The sort value with every "-" removed and surrounding whitespace stripped is matched
        // against the placeholder names. For example, "-optional5 " becomes "optional5". If no
        // custom column matches, the title and axis label are both "Unknown".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series).build();
    }

    /**
     * Same layout rules as getOptional5Bar, but it charts the bill cost of each row and takes a
     * fixed localized header for the title and axis label.
     */
    public BarReportResponse getBillCostBar(BillListReportRequest request, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
        }

        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // Date types 5, 6 and 7 index by calendar month (month 1 goes to slot 0). Other types pick
        // yearly or monthly slots from the span checks below.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            //YEAR GRAPH
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // A later row with the same month overwrites an earlier one. Rows with
                            // a null cost leave the slot at zero.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString()
                                            , request.getDigitsAfterFloatPoint())));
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
                    if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");

                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {

            // As in getOptional5Bar, the yearly layout needs the incremented span to exceed 527041
            // and monthDiff to differ from 12. Otherwise the monthly layout is used.
            if (minDiff > 527040 + 1 && monthDiff != 12) {

                // YEARLY GRAPH
                if (minDiff >= 527040) {

                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            //DATA SERIES TO LIST
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                    // The year order is used as a 0-based slot and must be smaller
                                    // than the number of labels.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(),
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

                            if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setStack("1");

                        entity.setName(messages.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                }

            } else {

                // MONTHLY GRAPH
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        //DATA SERIES LIST
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                // The month order is used as a 0-based slot and must be smaller
                                // than the number of labels.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }

                // "Other" is built last, so it stays at the end of the series whatever its
                // position among the groups.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    // other objects list sums

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                        if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");

                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }


        // With no repository rows, the series list is empty and only the prepared labels are
        // returned.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_reports_common_header_cost"))
                .yAxisTitle(messages.getString("bill_reports_common_header_cost"))
                .series(series).build();
    }
}
