package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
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
 * Builds stacked bar chart responses of abroad call and abroad SMS values per type from the
 * breakdown repository rows. Each type gets one series, and an "Other" series always comes last.
 */
@Service
public class BillPersonDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    private BillPersonDetailBreakdownBarReportRepository billPersonDetailBreakdownBarReportRepository;

    /**
     * Call values are converted with DateTimeUtility.convertTimeToMinutes, using the request, then
     * formatted to request.getDigitsAfterFloatPoint() digits. The report title and the y-axis both
     * use the abroad call header.
     */
    public BarReportResponse getAbroadCallBar(BillListReportRequest request, User user) {
        // The user's locale string picks the "messages" bundle. A key missing from it makes
        // rb.getString throw MissingResourceException.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Long minDiff;
        long monthDiff;
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entityList = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);

        // LinkedHashMap keeps types in the order they first appear in the query result, so series
        // order follows row order. Every group holds at least one row, which is why get(0) below
        // cannot hit an empty list. A row with a null type makes groupingBy throw
        // NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Labels come from the same grouping as the series. Their count sets the length of every
        // data list built below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);
        switch (request.getDateType()){
            // These date types are plotted by calendar month
            case 5:
            case 6:
            case 7:
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    // Every series shares stack "1", so all types stack into one bar per category.
                    entity.setStack("1");
                    // Starting from zeros means categories with no row for this type still plot as
                    // 0. The list length equals the label count, so each index lines up with its
                    // category.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // The "Other" group is skipped here and built after this loop, so its series
                    // always comes last, wherever its rows fell in the query result.
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // A null value leaves the zero from fillWithZeros in that slot. Months
                            // 1..12 map to slots 0..11, so month 3 goes to index 2. A month beyond
                            // the label count makes ArrayList.set throw IndexOutOfBoundsException.
                            // Two rows of one type for the same month overwrite each other, and
                            // the last one wins.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);
                        series.add(entity);
                    }
                }

                // Appends the "Other" series after all named types. It takes the localized "Other"
                // label from the bundle instead of the raw type value.
                if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getAbroadCall() != null)
                            data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                    }

                    entity.setStack("1");
                    entity.setName(rb.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }

                break;
            default:
                // Ranges up to about a year in minutes are plotted by month order, longer ones by year order
                if (minDiff <= 527041 || monthDiff == 12) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // getMonthOrder() is used as the index directly, with no -1 shift.
                                // It must therefore be zero-based and below the label count.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null)
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getAbroadCall() != null)
                                data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setStack("1");
                        entity.setName(rb.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                } else if (minDiff >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // getYearOrder() is also used as the index directly, under the
                                // same range rule as month order.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null)
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getAbroadCall() != null)
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setStack("1");
                        entity.setName(rb.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                }
                break;
        }

        // Categories and every series data list have the same length, so each value sits under its
        // label.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("bill_reports_common_header_abroad_call"))
                .yAxisTitle(rb.getString("bill_reports_common_header_abroad_call"))
                .series(series)
                .build();
    }

    /**
     * Follows the same layout as getAbroadCallBar, but SMS values are formatted as they are, with
     * no time conversion. Any change to slot or "Other" handling has to be made in both methods
     * and in all three branches of each.
     */
    public BarReportResponse getAbroadSmsBar(BillListReportRequest request, User user) {
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Long minDiff;
        long monthDiff;
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entityList = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);

        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);
        switch (request.getDateType()){
            // These date types are plotted by calendar month
            case 5:
            case 6:
            case 7:
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // A null SMS value leaves the zero in place. The month maps to slot
                            // month - 1, as in the call method.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);
                        series.add(entity);
                    }
                }

                // The "Other" series is appended last here too, under the localized label.
                if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getAbroadSms() != null)
                            data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                    }

                    entity.setStack("1");
                    entity.setName(rb.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }

                break;
            default:
                // Ranges up to about a year in minutes are plotted by month order, longer ones by year order
                if (minDiff <= 527041 || monthDiff == 12) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null)
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getAbroadSms() != null)
                                data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setStack("1");
                        entity.setName(rb.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                } else if (minDiff >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null)
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getAbroadSms() != null)
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setStack("1");
                        entity.setName(rb.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                }
                break;
        }

        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("bill_reports_common_header_abroad_sms"))
                .yAxisTitle(rb.getString("bill_reports_common_header_abroad_sms"))
                .series(series)
                .build();
    }
}
