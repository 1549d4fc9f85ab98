package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailPersonBarReportRepository;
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
 * Builds stacked bar chart data of per-person roaming usage from bill detail rows. There is one
 * series per user, and all rows with user id -1 go into a single series named by the "Other"
 * message key.
 */
@Service
public class BillDetailPersonBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDetailPersonBarReportRepository billDetailPersonBarReportRepository;

    /**
     * Returns one stacked series per user of roaming SMS values, with the categories that
     * prepareLabelList produces. The bucket index for each row depends on the date type and the
     * span. Date types 5, 6 and 7 use the calendar month. Other types use yearOrder for spans over
     * a year and monthOrder otherwise. If the repository returns no rows, the series list is empty
     * and only the labels are returned.
     */
    public BarReportResponse getRoamingSmsBar(BillListReportRequest request, User user) {
        // Messages are loaded for the user's locale string. Every getString below throws
        // MissingResourceException if the key is absent from that bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // A LinkedHashMap keeps users in the order their first row arrives from the repository,
        // and series are emitted in that order. groupingBy never creates an empty list, so the
        // get(0) calls below always find a row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the length of every data array. Each bucket index read from a row
        // must fall in 0 to size-1, or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Date types 5, 6 and 7 skip the span test and place each value by calendar month.
        if (!(request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)) {
            // 366 * 24 * 60 = 527,040, the number of minutes in a 366-day year. The yearly layout
            // is used only when minDiff exceeds 527,041 and monthDiff is not 12. A range of
            // exactly 12 months therefore stays on month buckets even when it is longer than that.
            if (minDiff > 366 * 24 * 60 + 1 && monthDiff != 12) {
                if (minDiff >= 366 * 24 * 60) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        // Buckets with no row, or with a null value, stay at zero.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The -1 group is left out here and appended once after the loop, so
                        // "Other" is always the last series.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {

                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Null SMS values are skipped rather than written as zero. They
                                // keep the zero that fillWithZeros put there.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                                    // When two rows of one user share a yearOrder, the later row
                                    // overwrites the earlier one.
                                    data.set(
                                            entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i])
                                                    .get(j)
                                                    .getYearOrder(),
                                            Double.valueOf(
                                                    Formatter.formatFloatingPoint(
                                                            entityListGrouped
                                                                    .get(entityListGrouped
                                                                            .keySet()
                                                                            .toArray()[i])
                                                                    .get(j)
                                                                    .getRoamingSms(),
                                                            request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // The check and the get(-1) lookups both use an Integer -1. They find the
                    // group only when getUserId boxes to an Integer equal to -1.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getRoamingSms() != null) {
                                data.set(
                                        entityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(
                                                Formatter.formatFloatingPoint(
                                                        entityListGrouped
                                                                .get(-1)
                                                                .get(j)
                                                                .getRoamingSms(),
                                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        // Every series uses the same stack "1", so all users are drawn on top of
                        // each other in one bar per category.
                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // This is the month layout for spans up to a year, and for any range whose
                // monthDiff is 12. The bucket is the row's monthOrder.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // The index i maps to the same key on every toArray() call because the map is
                    // not changed while the loop runs.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {

                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                                data.set(
                                        entityListGrouped.get(
                                                entityListGrouped.keySet().toArray()[i])
                                                .get(j)
                                                .getMonthOrder(),
                                        Double.valueOf(
                                                Formatter.formatFloatingPoint(
                                                        entityListGrouped
                                                                .get(entityListGrouped
                                                                        .keySet()
                                                                        .toArray()[i])
                                                                .get(j)
                                                                .getRoamingSms(),
                                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Users grouped under -1 are combined into one "Other" series, placed by
                // monthOrder.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getRoamingSms() != null) {
                            data.set(
                                    entityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped
                                                            .get(-1)
                                                            .get(j)
                                                            .getRoamingSms(),
                                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // This is the calendar layout for date types 5, 6 and 7. The bucket is month - 1, so
            // month 1 goes to index 0 and month 12 goes to index 11. The labels must therefore
            // provide at least 12 slots.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            // getMonth() must be non-null for rows with a value. A null month
                            // throws NullPointerException when shortValue is called.
                            data.set(
                                    entityListGrouped.get(
                                            entityListGrouped.keySet().toArray()[i])
                                            .get(j)
                                            .getMonth().shortValue() - 1,
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped
                                                            .get(entityListGrouped
                                                                    .keySet()
                                                                    .toArray()[i])
                                                            .get(j)
                                                            .getRoamingSms(),
                                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // The "Other" series follows the same calendar mapping: month 3 lands at index 2.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingSms() != null) {
                        data.set(
                                entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
                                Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                                entityListGrouped.get(-1).get(j).getRoamingSms(),
                                                request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // The SMS header key is used for both the chart title and the y-axis title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_person_header_roaming_sms"))
                .yAxisTitle(bundle.getString("bill_detail_person_header_roaming_sms"))
                .series(series)
                .build();
    }

    /**
     * Same layout rules as getRoamingSmsBar, but the values come from getRoamingInternet and the
     * titles from the roaming internet header key. Null internet values leave their bucket at
     * zero.
     */
    public BarReportResponse getRoamingInternetBar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        if (!(request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)) {
            // The threshold and the monthDiff exception are the same as for SMS: more than 527,041
            // with monthDiff not 12 selects yearOrder buckets.
            if (minDiff > 366 * 24 * 60 + 1 && monthDiff != 12) {
                if (minDiff >= 366 * 24 * 60) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Named users come first in repository order, and the -1 group is added
                        // once at the end as "Other".
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {

                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                                    // When two rows of one user share a yearOrder, the last one
                                    // wins.
                                    data.set(
                                            entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i])
                                                    .get(j)
                                                    .getYearOrder(),
                                            Double.valueOf(
                                                    Formatter.formatFloatingPoint(
                                                            entityListGrouped
                                                                    .get(entityListGrouped
                                                                            .keySet()
                                                                            .toArray()[i])
                                                                    .get(j)
                                                                    .getRoamingInternet(),
                                                            request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // The Integer -1 key test has the same precondition as in the SMS method.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getRoamingInternet() != null) {
                                data.set(
                                        entityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(
                                                Formatter.formatFloatingPoint(
                                                        entityListGrouped
                                                                .get(-1)
                                                                .get(j)
                                                                .getRoamingInternet(),
                                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month layout: monthOrder must be below the label count produced for this
                // request.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {

                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                                data.set(
                                        entityListGrouped.get(
                                                entityListGrouped.keySet().toArray()[i])
                                                .get(j)
                                                .getMonthOrder(),
                                        Double.valueOf(
                                                Formatter.formatFloatingPoint(
                                                        entityListGrouped
                                                                .get(entityListGrouped
                                                                        .keySet()
                                                                        .toArray()[i])
                                                                .get(j)
                                                                .getRoamingInternet(),
                                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getRoamingInternet() != null) {
                            data.set(
                                    entityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped
                                                            .get(-1)
                                                            .get(j)
                                                            .getRoamingInternet(),
                                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Calendar layout for date types 5, 6 and 7: month 1 to 12 maps to index 0 to 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            data.set(
                                    entityListGrouped.get(
                                            entityListGrouped.keySet().toArray()[i])
                                            .get(j)
                                            .getMonth().shortValue() - 1,
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped
                                                            .get(entityListGrouped
                                                                    .keySet()
                                                                    .toArray()[i])
                                                            .get(j)
                                                            .getRoamingInternet(),
                                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // The "Other" series uses the same month - 1 index and the same shared stack "1".
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingInternet() != null) {
                        data.set(
                                entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
                                Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                                entityListGrouped.get(-1).get(j).getRoamingInternet(),
                                                request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // The roaming internet header key supplies both the report title and the y-axis title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_person_header_roaming_internet"))
                .yAxisTitle(bundle.getString("bill_detail_person_header_roaming_internet"))
                .series(series)
                .build();
    }
}
