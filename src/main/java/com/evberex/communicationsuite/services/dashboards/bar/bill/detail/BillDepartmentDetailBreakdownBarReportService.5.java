package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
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
 * Builds stacked bar chart responses for domestic call and domestic SMS figures. There is one
 * series per type value the repository returns, and the "Other" type is always placed last.
 */
@Service
public class BillDepartmentDetailBreakdownBarReportService {
    private BillDepartmentDetailBreakdownBarReportRepository billDepartmentDetailBreakdownBarReportRepository;
    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;

    /**
     * Each series has one slot per column label, and each slot holds the value of the row that
     * maps to it. When two rows map to the same slot, the later row overwrites the earlier one, so
     * values are never summed here. An empty repository result yields no series, but categories
     * still come from prepareLabelList.
     */
    public BarReportResponse getDomesticCallBar(BillListReportRequest request, User user) {
        // getBundle throws MissingResourceException when no "messages" bundle matches the user's
        // locale or its fallbacks.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
        }
        final List<BarChartReportEntity> entities;
        // The +1 is added before both threshold checks below, so it moves each boundary down by
        // one unit of whatever minDfiff returns.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        final int monthDiff = dateTimeUtility.getMonthDiff(request);
        entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped;
        // LinkedHashMap keeps types in the order their first row arrives from the repository, and
        // that order fixes the series order. groupingBy throws NullPointerException if any row has
        // a null type. It never produces an empty list, so get(0) below cannot fail.
        entityListGrouped = entities.stream().collect
                (Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        final ArrayList<String> columnLabelArray;
        columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Date types 5, 6 and 7 index slots by calendar month: month 1 goes to slot 0 and month 3
        // to slot 2. A month beyond the label count makes ArrayList.set throw
        // IndexOutOfBoundsException.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series, "Other" included, gets the same stack value, so all bars share one
                // stack.
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The list was grouped by type, so get(0).getType() equals the map key. "Other"
                // rows are skipped here and added after the loop, so they stay the last series
                // whatever their position in the data. The entity built for a skipped type is
                // discarded.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null value leaves the slot as fillWithZeros set it.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null) {
                            // Call durations pass through convertTimeToMinutes with the request.
                            // They are then rounded to getDigitsAfterFloatPoint digits by
                            // formatFloatingPoint and parsed back to a Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get
                                    (entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Only the "Other" series gets a localised name; every other type keeps its raw value
            // as its name.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticCall() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // ResourceBundle.getString throws MissingResourceException if the bundle lacks the
                // "Other" key.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff <= 527041L || monthDiff == 12) {
            // Requests not of date type 5, 6 or 7 come here when minDiff is at most 527041 or
            // monthDiff is exactly 12. Slots are indexed by getMonthOrder as is, with no offset.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get
                                    (entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticCall() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff >= 527040) {
            // The branch above already takes every minDiff up to 527041, so only larger values
            // reach here, and only when monthDiff is not 12. Together the three branches cover
            // every request. Slots are indexed by getYearOrder.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get
                                    (entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticCall() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // The same bundle key supplies both the report title and the y-axis title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_domestic_call"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_domestic_call"))
                .series(series)
                .build();
    }

    /**
     * Mirrors getDomesticCallBar but uses getDomesticSms as the value. SMS figures are only
     * rounded, with no time conversion. Changes to branch selection or slot indexing need to be
     * made in both methods.
     */
    public BarReportResponse getDomesticSmsBar(BillListReportRequest request, User user) {
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
        }
        final List<BarChartReportEntity> entities;
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        final int monthDiff = dateTimeUtility.getMonthDiff(request);
        entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped;
        entityListGrouped = entities.stream().collect
                (Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        final ArrayList<String> columnLabelArray;
        columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms() != null) {
                            // Unlike the call path, the value goes straight to formatFloatingPoint
                            // with no convertTimeToMinutes step.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticSms() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                    }

                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff <= 527041L || monthDiff == 12) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticSms() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff >= 527040) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticSms() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_domestic_sms"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_domestic_sms"))
                .series(series)
                .build();
    }
}
