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
 * Builds stacked bar charts of per-type data limits and voice limits for a person's bill detail.
 * Each distinct record type becomes one series, and the "Other" type is always emitted last under
 * a localized name.
 */
@Service
public class BillPersonDetailBreakdownBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillPersonDetailBreakdownBarReportRepository billPersonDetailBreakdownBarReportRepository;


    /**
     * Returns one series per type with the data limit placed in the column its record maps to. If
     * there are no records, the response has no series and only the labels from prepareLabelList.
     */
    public BarReportResponse getDataLimitBar(BillListReportRequest request, User user) {


        // ResourceBundle.getBundle throws MissingResourceException if no "messages" bundle can be
        // resolved. The same applies to any later getString key missing from the bundle.
        ResourceBundle localeMessages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> columnLabelArray = new ArrayList<>();
        ArrayList<Object> data = new ArrayList<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Boolean isPreviousTime = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // the length of the interval decides whether the chart is laid out by month or by year
        int monthInterval = dateTimeUtility.getMonthDiff(request);
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // The order of these records decides the series order, because the grouping below keeps
        // the order in which each type is first seen.
        List<BarChartReportEntity> records = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);

        // Collectors.groupingBy throws NullPointerException when a record's type is null. Each
        // group it creates holds at least one record, which is why get(0) below cannot fail on an
        // empty list.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = records.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // The label count fixes the length of every data array. Every index set below must be
        // smaller than columnLabelArray.size(), or ArrayList.set throws IndexOutOfBoundsException.
        columnLabelArray = barChartUtility.prepareLabelList(request, localeMessages,entityListGrouped);

        // data columns for each month/year are prepared
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // Types are visited in map order. The "Other" group is skipped here so it can be
            // appended after all named types.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity b = new BarChartSeriesEntity();
                // All series share stack "1", so their values pile into a single bar per column
                // rather than standing side by side.
                b.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());


                // get(0).getType() is the grouping key itself, so this compares the key with
                // "Other".
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    b.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A record with a null limit leaves its column at the value fillWithZeros
                        // gave it. If two records map to the same column, the later one overwrites
                        // the earlier.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDataLimit() != null) {
                            // For date types 5, 6 and 7 the column is the calendar month minus
                            // one. For example, month 1 goes to index 0 and month 12 to index 11.
                            // The value goes through Formatter.formatFloatingPoint with the
                            // requested digit count and is parsed back, so the chart receives a
                            // Double, not text.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    b.setData(data);
                    series.add(b);

                }
            }
            // The "Other" series is added after the loop so it always ends up last, and it is
            // added only when such records exist.
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity b = new BarChartSeriesEntity();
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDataLimit() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));

                    }

                }
                b.setStack("1");
                // The series name comes from the bundle rather than the raw type, so this key must
                // exist in every locale's messages.
                b.setName(localeMessages.getString("Other"));

                b.setData(data);
                series.add(b);
            }

        } else {
            // The first branch wins for any dayDiff up to 527041, or whenever monthInterval is 12.
            // The else-if test below (>= 527040) always holds once this one fails, so every other
            // case takes the year layout. For example, 527041 uses month order and 527042 uses
            // year order.
            if (dayDiff <= 527041 || monthInterval == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    b.setStack("1");
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        b.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDataLimit() != null) {
                                // Here the record's getMonthOrder() is used directly as the column
                                // index, with no shift.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        b.setData(data);
                        series.add(b);

                    }
                }
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDataLimit() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));

                        }

                    }
                    b.setStack("1");
                    b.setName(localeMessages.getString("Other"));

                    b.setData(data);
                    series.add(b);
                }

            } else if (dayDiff >= 527040) {
                // Year layout: columns are indexed by getYearOrder() instead of a month position.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    b.setStack("1");
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        b.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDataLimit() != null) {
                                // getYearOrder() must fall within the label list that
                                // prepareLabelList built for this same request.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        b.setData(data);
                        series.add(b);

                    }
                }
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDataLimit() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));

                        }

                    }
                    b.setStack("1");
                    b.setName(localeMessages.getString("Other"));

                    b.setData(data);
                    series.add(b);
                }

            }
        }
        // The chart title and the y-axis title both use the same message key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(localeMessages.getString("bill_detail_person_header_data_limit"))
                .yAxisTitle(localeMessages.getString("bill_detail_person_header_data_limit"))
                .series(series)
                .build();
    }

    /**
     * Same layout rules as getDataLimitBar, but it reads getVoiceLimit() and uses the voice-limit
     * title key. Any change to branch thresholds or column indexing must be made in both methods
     * to keep the two charts aligned.
     */
    public BarReportResponse getVoiceLimitBar(BillListReportRequest request, User user) {


        ResourceBundle localeMessages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> columnLabelArray = new ArrayList<>();
        ArrayList<Object> data = new ArrayList<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        Boolean isPreviousTime = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // the length of the interval decides whether the chart is laid out by month or by year
        int monthInterval = dateTimeUtility.getMonthDiff(request);
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        List<BarChartReportEntity> records = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);

        Map<Object, List<BarChartReportEntity>> entityListGrouped = records.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        columnLabelArray = barChartUtility.prepareLabelList(request, localeMessages,entityListGrouped);


        // Date types 5, 6 and 7 always use month-of-year columns, regardless of the interval
        // length checked below.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity b = new BarChartSeriesEntity();
                b.setStack("1");
                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    b.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getVoiceLimit() != null) {
                            // Month 1 maps to index 0, the same as in the data-limit chart.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    b.setData(data);
                    series.add(b);
                }

            }
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity b = new BarChartSeriesEntity();
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getVoiceLimit() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));

                    }

                }
                b.setStack("1");
                b.setName(localeMessages.getString("Other"));

                b.setData(data);
                series.add(b);
            }

        } else
        {
            // The thresholds and monthInterval rule match getDataLimitBar. Both methods share one
            // label list builder, so a change here without a matching change there would misplace
            // values.
            if (dayDiff <= 527041 || monthInterval == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    b.setStack("1");
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        b.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getVoiceLimit() != null) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        b.setData(data);
                        series.add(b);

                    }
                }
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getVoiceLimit() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));

                        }

                    }
                    b.setStack("1");
                    // The localized "Other" key is required here too.
                    b.setName(localeMessages.getString("Other"));

                    b.setData(data);
                    series.add(b);
                }

            } else if (dayDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    b.setStack("1");
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        b.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getVoiceLimit() != null) {
                                // Year-order indexing, as in the data-limit chart.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        b.setData(data);
                        series.add(b);
                    }
                }
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getVoiceLimit() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));

                        }

                    }
                    b.setStack("1");
                    b.setName(localeMessages.getString("Other"));

                    b.setData(data);
                    series.add(b);
                }

            }
        }
        // The voice-limit key serves as both the chart title and the y-axis title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(localeMessages.getString("bill_detail_person_header_voice_limit"))
                .yAxisTitle(localeMessages.getString("bill_detail_person_header_voice_limit"))
                .series(series)
                .build();
    }
}
