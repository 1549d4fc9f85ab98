package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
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

/**
 * Builds the stacked bar-chart responses for the company detail breakdown. There is one series per
 * row type, and each series holds one value per column label.
 */
@Service
public class BillCompanyDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private BillCompanyDetailBreakdownBarReportRepository billCompanyDetailBreakdownBarReportRepository;


    /**
     * Returns domestic call durations per type, converted to minutes. A series stays at zero
     * wherever the repository returned no row or a null value.
     */
    public BarReportResponse getDomesticCallBar(BillListReportRequest request, User user) {

        // The user's locale string becomes the Locale for the "messages" bundle. Every
        // bundle.getString call below throws MissingResourceException if its key resolves in no
        // bundle for that locale or its fallbacks.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Integer digitsAfterFloatPoint = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
        int relative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()) ? 1 : 0;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // minDiff is compared against the minute thresholds below to choose between year columns
        // and month columns.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Rows are grouped by type in a LinkedHashMap, so series appear in the order each type
        // first shows up in the repository result. Collectors.groupingBy throws
        // NullPointerException on a row whose type is null. A group is never an empty list, which
        // is why get(0) below cannot fail.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Each data array is sized to this label list, so every index written below must be in [0,
        // label count), or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 5, 6 and 7 place values by calendar month. Month 1 goes to index 0 and month
        // 12 to index 11, so the labels must cover every month that occurs in the rows.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series uses stack "1", so the chart stacks all types into a single bar per
                // column.
                entity.setStack("1");

                // Columns start at zero, so a missing or null value shows as an empty bar segment
                // rather than a gap.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is skipped here and appended after the loop. That keeps it as the last
                // series wherever it fell in the grouping order.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    // Regular series are named with the raw type value. Only "Other" is looked up
                    // in the bundle.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // If two rows of the same type share a column, the later row replaces the
                        // earlier one. The values are not summed.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null) {
                            // The value is converted to minutes, formatted to the requested number
                            // of decimals and parsed back. The series therefore holds already
                            // rounded Doubles.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            // The keys are Objects, so this matches only a key equal to the String "Other".
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticCall() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                // The "Other" series takes its display name from the bundle instead of the raw
                // type.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else {
            // A span above 527041 minutes that is not exactly 12 months gets one column per year,
            // indexed by getYearOrder. A span of exactly 12 months uses month columns even when it
            // is longer.
            if (minDiff > 527041 && monthDiff != 12) {
                // 527040 minutes = 366 days
                if (minDiff >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null) {
                                    // getYearOrder is used directly as a zero-based column index.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().
                                            toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().
                                                    toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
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
                            if (entityListGrouped.get("Other").get(j).getDomesticCall() != null) {
                                // The "Other" rows are placed by year order like the regular
                                // types, and a later row in the same year overwrites an earlier
                                // one.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));

                            }

                        }

                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);

                    }
                }
            } else {
                // Shorter spans, and 12-month spans, get one column per month, indexed by
                // getMonthOrder.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getType(), "Other")) {

                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().
                                toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                                toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).get(j).getDomesticCall() != null) {
                                // getMonthOrder is used directly as a zero-based column index into
                                // the label list.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().
                                                toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                //other
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDomesticCall() != null) {
                            // The "Other" rows are placed by month order. Only non-null values
                            // replace the zero default.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // The report title and the y-axis title use the same message key.
        String reportTitle = bundle.getString("bill_reports_common_header_domestic_call");
        String yAxisTitle = bundle.getString("bill_reports_common_header_domestic_call");
        return BarReportResponse.builder().
                categories(columnLabelArray).
                reportTitle(reportTitle).
                yAxisTitle(yAxisTitle).
                series(series).
                build();
    }


    /**
     * Returns domestic SMS values per type with the same column layout as the call chart. The
     * values are only formatted to the requested decimals; no time conversion is applied.
     */
    public BarReportResponse getDomesticSmsBar(BillListReportRequest request, User user) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        int relative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()) ? 1 : 0;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 5, 6 and 7 again index by calendar month, with month 1 at index 0.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is held back so that it is added last, as in the call chart.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().
                                toArray()[i]).get(j).getDomesticSms() != null) {
                            // The SMS value is formatted and parsed back to a Double, so it
                            // carries the same rounding as the call values.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            // The "Other" series is added only when at least one row has that type.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticSms() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else {
            // This uses the same year-versus-month split as the call chart, so both charts produce
            // matching column layouts for the same request.
            if (minDiff > 527041 && monthDiff != 12) {
                if (minDiff >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().
                                toArray()[i]).get(0).getType(), "Other")) {

                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getDomesticSms() != null) {
                                    // The year order is the column index. A value outside the
                                    // label range throws.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().
                                            toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().
                                            toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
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
                            if (entityListGrouped.get("Other").get(j).getDomesticSms() != null) {
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));

                            }

                        }

                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month-order columns are used here, as in the call chart's shorter spans.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getType(), "Other")) {

                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().
                                toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                                toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().
                                    toArray()[i]).get(j).getDomesticSms() != null) {
                                // The month order is the column index, and a later row with the
                                // same month overwrites an earlier one.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }

                }
                //other
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDomesticSms() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }

            }
        }
        // The SMS title is used for both the report and the y-axis.
        String reportTitle = bundle.getString("bill_reports_common_header_domestic_sms");
        String yAxisTitle = bundle.getString("bill_reports_common_header_domestic_sms");
        return BarReportResponse.builder().
                categories(columnLabelArray).
                reportTitle(reportTitle).
                yAxisTitle(yAxisTitle).
                series(series).
                build();
    }


}
