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

import org.springframework.stereotype.Service;

/**
 * Builds stacked bar chart data for the person detail breakdown. Rows are grouped by type into one
 * series each, with the "Other" group placed last.
 */
@Service
public class BillPersonDetailBreakdownBarReportService {
    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private BillPersonDetailBreakdownBarReportRepository billPersonDetailBreakdownBarReportRepository;

    /**
     * Returns the breakdown chart using the optional3 value of each row. How bars are placed
     * depends on the date type and the length of the requested span. Date types 5 to 7 place bars
     * by calendar month. Spans of more than 527041 minutes, with a month difference other than 12,
     * place them by year order. All other spans place them by month order.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest request, User user) {
        // The bundle locale is built from the user's locale string and is used only for the
        // "Other" series name and the labels.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to whatever minDfiff returns. The thresholds below compare against this
        // adjusted count, so removing the one shifts which branch a span falls into.
        Long minuteDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> reportEntityList = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityList = new ArrayList<>();
        // groupingBy with a LinkedHashMap keeps the groups, and so the series, in the order the
        // repository returned their first rows. A row whose type is null makes groupingBy throw a
        // NullPointerException.
        Map<Object, List<BarChartReportEntity>> result = reportEntityList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label list is built from the grouped rows. Its size fixes the length of every
        // series' data array, and every index written below must fall inside it.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(request, rb, result);

        // Date types 5-7: bars placed by calendar month
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int counter = 0; counter < result.keySet().size(); counter++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series uses stack "1", so all series stack on the same bars.
                barChartSeriesEntity.setStack("1");
                // Each series starts as zeros, one per label, so a category with no row still has
                // a value.
                ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // groupingBy only creates a key that has at least one row, so get(0) always
                // exists. The "Other" group is skipped here so that it can be appended after every
                // named series.
                if (!Objects.equals(result.get(result.keySet().toArray()[counter]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(result.get(result.keySet().toArray()[counter]).get(0).getType());
                    for (int j = 0; j < result.get(result.keySet().toArray()[counter]).size(); j++) {
                        // A null optional3 leaves the zero from fillWithZeros in that slot. The
                        // value is formatted to getDigitsAfterFloatPoint and then parsed back into
                        // a Double, so the formatted text must parse as a number. Month 1 to 12
                        // maps to slots 0 to 11. A month beyond the label count throws
                        // IndexOutOfBoundsException. Two rows for the same month leave only the
                        // later value.
                        if (result.get(result.keySet().toArray()[counter]).get(j).getOptional3() != null)
                            values.set(result.get(result.keySet().toArray()[counter]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(result.get(result.keySet().toArray()[counter]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                    }
                    barChartSeriesEntity.setData(values);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }

            // "Other" is added last, whatever its position in the repository rows. Its bars follow
            // the same indexing rule as the loop above.
            if (result.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < result.get("Other").size(); j++) {
                    if (result.get("Other").get(j).getOptional3() != null)
                        values.set(result.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(result.get("Other").get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                }
                barChartSeriesEntity.setStack("1");
                // The series name comes from the user's bundle, not from the raw type. A bundle
                // without an "Other" key throws MissingResourceException.
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(values);
                barChartSeriesEntityList.add(barChartSeriesEntity);
            }
        } else {
            // 60 * 24 * 366 is 527040 minutes, so this test needs more than 527041 minutes, a
            // little over 366 days, and a month span other than 12. Only then are bars placed by
            // year order. Shorter spans, and spans of exactly 12 months, take the month-order
            // branch below.
            if ((minuteDiff > 60 * 24 * 366 + 1) && ((monthDiff != 12))) {
                if (minuteDiff >= 60 * 24 * 366) {
                    for (int counter = 0; counter < result.keySet().size(); counter++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (!Objects.equals(result.get(result.keySet().toArray()[counter]).get(0).getType(), "Other")) {
                            barChartSeriesEntity.setName(result.get(result.keySet().toArray()[counter]).get(0).getType());
                            for (int j = 0; j < result.get(result.keySet().toArray()[counter]).size(); j++) {
                                if (result.get(result.keySet().toArray()[counter]).get(j).getOptional3() != null) {
                                    // getYearOrder is used directly as a zero-based slot. It must
                                    // be below columnLabelArray.size(), or set throws
                                    // IndexOutOfBoundsException.
                                    values.set((result.get(result.keySet().toArray()[counter]).get(j).getYearOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get(result.keySet().toArray()[counter]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(values);
                            barChartSeriesEntityList.add(barChartSeriesEntity);
                        }
                    }

                    if (result.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < result.get("Other").size(); j++) {
                            if (result.get("Other").get(j).getOptional3() != null) {
                                values.set((result.get("Other").get(j).getYearOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get("Other").get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(rb.getString("Other"));
                        barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
            } else {
                for (int counter = 0; counter < result.keySet().size(); counter++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(result.get(result.keySet().toArray()[counter]).get(0).getType(), "Other")) {
                        barChartSeriesEntity.setName(result.get(result.keySet().toArray()[counter]).get(0).getType());
                        for (int j = 0; j < result.get(result.keySet().toArray()[counter]).size(); j++) {
                            if (result.get(result.keySet().toArray()[counter]).get(j).getOptional3() != null) {
                                // getMonthOrder is used directly as a zero-based slot and must
                                // stay below columnLabelArray.size().
                                values.set((result.get(result.keySet().toArray()[counter]).get(j).getMonthOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get(result.keySet().toArray()[counter]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }

                if (result.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < result.get("Other").size(); j++) {
                        if (result.get("Other").get(j).getOptional3() != null) {
                            values.set((result.get("Other").get(j).getMonthOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get("Other").get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
        }

        // The title and the y-axis label use the same lookup. Every hyphen is removed from the
        // sort key and surrounding whitespace is stripped, so "-amount" matches the placeholder
        // "amount". When no custom column definition matches, both fall back to "Unknown".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst()
                .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(barChartSeriesEntityList)
                .build();
    }

    /**
     * Same layout and placement rules as getOptional3Bar, but reads optional4 from each row.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest request, User user) {
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minuteDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> reportEntityList = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityList = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> result = reportEntityList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(request, rb, result);

        // Date types 5-7: bars placed by calendar month
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int counter = 0; counter < result.keySet().size(); counter++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(result.get(result.keySet().toArray()[counter]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(result.get(result.keySet().toArray()[counter]).get(0).getType());
                    for (int j = 0; j < result.get(result.keySet().toArray()[counter]).size(); j++) {
                        // A null optional4 leaves the zero in that slot. Month 1 to 12 maps to
                        // slots 0 to 11, and a later row for the same month overwrites an earlier
                        // one.
                        if (result.get(result.keySet().toArray()[counter]).get(j).getOptional4() != null)
                            values.set(result.get(result.keySet().toArray()[counter]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(result.get(result.keySet().toArray()[counter]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                    }
                    barChartSeriesEntity.setData(values);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }

            if (result.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < result.get("Other").size(); j++) {
                    if (result.get("Other").get(j).getOptional4() != null)
                        values.set(result.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(result.get("Other").get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                }
                barChartSeriesEntity.setStack("1");
                // The localized "Other" name needs the "Other" key in the user's bundle, or
                // MissingResourceException is thrown.
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(values);
                barChartSeriesEntityList.add(barChartSeriesEntity);
            }
        } else {
            // The same 527041-minute and 12-month test as in getOptional3Bar chooses between
            // year-order and month-order placement.
            if ((minuteDiff > 60 * 24 * 366 + 1) && ((monthDiff != 12))) {
                if (minuteDiff >= 60 * 24 * 366) {
                    for (int counter = 0; counter < result.keySet().size(); counter++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (!Objects.equals(result.get(result.keySet().toArray()[counter]).get(0).getType(), "Other")) {
                            barChartSeriesEntity.setName(result.get(result.keySet().toArray()[counter]).get(0).getType());
                            for (int j = 0; j < result.get(result.keySet().toArray()[counter]).size(); j++) {
                                if (result.get(result.keySet().toArray()[counter]).get(j).getOptional4() != null) {
                                    // getYearOrder is a zero-based slot and must be below
                                    // columnLabelArray.size().
                                    values.set((result.get(result.keySet().toArray()[counter]).get(j).getYearOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get(result.keySet().toArray()[counter]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(values);
                            barChartSeriesEntityList.add(barChartSeriesEntity);
                        }
                    }

                    if (result.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < result.get("Other").size(); j++) {
                            if (result.get("Other").get(j).getOptional4() != null) {
                                values.set((result.get("Other").get(j).getYearOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get("Other").get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(rb.getString("Other"));
                        barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
            } else {
                for (int counter = 0; counter < result.keySet().size(); counter++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(result.get(result.keySet().toArray()[counter]).get(0).getType(), "Other")) {
                        barChartSeriesEntity.setName(result.get(result.keySet().toArray()[counter]).get(0).getType());
                        for (int j = 0; j < result.get(result.keySet().toArray()[counter]).size(); j++) {
                            if (result.get(result.keySet().toArray()[counter]).get(j).getOptional4() != null) {
                                // getMonthOrder is a zero-based slot and must be below
                                // columnLabelArray.size().
                                values.set((result.get(result.keySet().toArray()[counter]).get(j).getMonthOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get(result.keySet().toArray()[counter]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }

                if (result.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < result.get("Other").size(); j++) {
                        if (result.get("Other").get(j).getOptional4() != null) {
                            values.set((result.get("Other").get(j).getMonthOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get("Other").get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
        }

        // The title and the y-axis label both resolve the sort key with hyphens removed, and fall
        // back to "Unknown" when nothing matches.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst()
                .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(barChartSeriesEntityList)
                .build();
    }
}
