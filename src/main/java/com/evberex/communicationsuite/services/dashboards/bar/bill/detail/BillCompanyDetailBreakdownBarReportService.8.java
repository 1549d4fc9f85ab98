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
 * Builds stacked bar chart responses for abroad calls and abroad SMS, with one series per type.
 * Every series uses stack "1", so all types pile into one column per period.
 */
@Service
public class BillCompanyDetailBreakdownBarReportService {


    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    private BillCompanyDetailBreakdownBarReportRepository billCompanyDetailBreakdownBarReportRepository;

    /**
     * Returns abroad call durations per type. Each series is a zero-filled array with one slot per
     * label, and only rows with a non-null value are written into it.
     */
    public BarReportResponse getAbroadCallBar(BillListReportRequest request, User usedId) {
        // The bundle is chosen by the user's locale. It must contain "Other" and the header keys
        // used in the response, or getString throws MissingResourceException.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(usedId.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // One is added to the minute difference before it is compared with the yearly thresholds
        // below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        List<BarChartReportEntity> entities =
                billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // The LinkedHashMap keeps types in the order the repository returns them, so series order
        // follows the query. Collectors.groupingBy throws NullPointerException if any row has a
        // null type. Every group has at least one row, so the later get(0) calls never see an
        // empty list.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(
                        BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // The label count sets the length of every data array below. Every month, year-order or
        // month-order index must fall in 0..size-1, or data.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request , messages,entityListGrouped);

        // Date types 5, 6 and 7 index by calendar month and ignore minDiff and monthDiff entirely.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // "Other" is skipped here and added after the loop, so it is always the last
                // series whatever its place in the query result.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null value leaves the zero from fillWithZeros in place. If two rows of
                        // one type map to the same index, the later row overwrites the earlier one
                        // rather than adding to it.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // Calendar month 1..12 maps to slot 0..11, so December needs at least
                            // 12 labels. Durations are converted to minutes before formatting with
                            // the requested number of digits, then stored as Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // The key is matched against the literal "Other", but the series name comes from the
            // message bundle, so the shown label is localized.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getAbroadCall() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // 527040 minutes = 366 days
            if (minDiff > 527041L && monthDiff != 12) {
                if (minDiff >= 527040L) {
                    // Ranges in this branch get one slot per year, indexed by getYearOrder.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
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
                            if (entityListGrouped.get("Other").get(j).getAbroadCall() != null) {
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(messages.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // This covers everything not sent to the yearly branch, including a range of
                // exactly 12 months. Slots are indexed by getMonthOrder.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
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
                        if (entityListGrouped.get("Other").get(j).getAbroadCall() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // The report title and the y-axis title use the same message key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_reports_common_header_abroad_call"))
                .yAxisTitle(messages.getString("bill_reports_common_header_abroad_call"))
                .series(series).build();
    }
    /**
     * Same layout as the call report, but SMS values are formatted as stored. They are not passed
     * through convertTimeToMinutes.
     */
    public BarReportResponse getAbroadSmsBar(BillListReportRequest request, User usedId) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(usedId.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        List<BarChartReportEntity> entities =
                billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(
                        BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request , messages,entityListGrouped);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            // Month 1..12 goes to slot 0..11, as in the call report.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // When present, the "Other" group is appended last under its localized name.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getAbroadSms() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // 527040 minutes = 366 days
            if (minDiff > 527041L && monthDiff != 12) {
                if (minDiff >= 527040L) {
                    // Ranges in this branch get one slot per year, indexed by getYearOrder.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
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
                            if (entityListGrouped.get("Other").get(j).getAbroadSms() != null) {
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(messages.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Everything else, including a 12-month range, is indexed by getMonthOrder.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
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
                        if (entityListGrouped.get("Other").get(j).getAbroadSms() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // The title and y-axis both use the abroad SMS header key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_reports_common_header_abroad_sms"))
                .yAxisTitle(messages.getString("bill_reports_common_header_abroad_sms"))
                .series(series).build();
    }


}
