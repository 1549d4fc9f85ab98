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
 * Builds bar chart reports for bill breakdowns by company detail.
 */
@Service
public class BillCompanyDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    private BillCompanyDetailBreakdownBarReportRepository billCompanyDetailBreakdownBarReportRepository;

    /**
     * Builds a stacked bar report of domestic internet values per type, with "Other" placed last.
     * The x axis is calendar months, month order or year order, depending on the date type and
     * range length.
     */
    public BarReportResponse getDomesticInternetBar(BillListReportRequest request, User user) {
        // The user's locale picks the "messages" bundle used for titles and the "Other" name. A
        // null locale makes the Locale constructor throw.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        final int monthDiff = dateTimeUtility.getMonthDiff(request);
        // The +1 shifts the range length that is compared against the threshold in the branch
        // condition below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // Both reports read the same repository query and differ only in which column they plot.
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);


        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups rows by type in a LinkedHashMap, so series come out in the order each type first
        // appears in the repository result. Every group holds at least one row, which is why
        // get(0) below is never empty. A row with a null type makes groupingBy throw a
        // NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        int i, j;
        // The labels are built from the grouped rows, and their count fixes the length of every
        // data list below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        // Date types 5, 6 and 7 index bars by calendar month. Other types index by month order for
        // short ranges, or by year order otherwise.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {

            // Filter category between other and not other

            for (i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series uses the same stack key, so all types stack into one bar per
                // category.
                entity.setStack("1");
                // Each series gets its own list sized to the label count, so every series lines up
                // with the categories and data.set stays within bounds.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // "Other" is skipped here and appended after the loop, so it is always the last
                // series whatever its position in the map.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null value leaves that slot at its initial zero rather than skipping
                        // the column.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet() != null) {
                            // Calendar month 1..12 maps to slot 0..11, e.g. month 3 goes to index
                            // 2. A month beyond the label count throws IndexOutOfBoundsException.
                            // Rows sharing a type and month overwrite each other, so the last one
                            // wins.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);

                    series.add(entity);
                }

            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Same slotting as the loop above, applied to the "Other" group on its own.
                for (j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticInternet() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // Only the "Other" series gets a localized name; the other series show the raw
                // type value. A missing bundle key throws MissingResourceException.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) { // ranges up to about a year, or exactly twelve months, are plotted per month

            for (i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet() != null) {

                            // getMonthOrder is used as the slot index directly, with no -1, unlike
                            // the calendar-month branch.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);

                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticInternet() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        else { // cross year

            for (i = 0; i < entityListGrouped.keySet().size(); i++) {


                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet() != null) {
                            // getYearOrder is used as the slot index directly, so it must stay
                            // below the label count.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);

                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDomesticInternet() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }


        // The report title and the y-axis title share one bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_domestic_internet"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_domestic_internet"))
                .series(series)
                .build();
    }

    /**
     * Same layout as the domestic internet report. The values come from the roaming call column
     * and pass through convertTimeToMinutes before rounding.
     */
    public BarReportResponse getRoamingCallBar(BillListReportRequest request, User user) {
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        final int monthDiff = dateTimeUtility.getMonthDiff(request);
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        int i, j;
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {

            // Filter category between other and not other

            for (i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall() != null) {
                            // The raw roaming value goes through convertTimeToMinutes with the
                            // request before rounding, unlike the domestic internet figure, which
                            // is only rounded.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);

                    series.add(entity);
                }

            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getRoamingCall() != null) {
                        // Calendar month 1..12 maps to slot 0..11, the same as in the non-"Other"
                        // series.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // The localized "Other" name keeps the series last and named from the bundle.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) { // ranges up to about a year, or exactly twelve months, are plotted per month

            for (i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall() != null) {

                            // Month order is the slot index with no -1, matching the domestic
                            // internet report.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);

                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getRoamingCall() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        else { // cross year

            for (i = 0; i < entityListGrouped.keySet().size(); i++) {


                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall() != null) {
                            // Year order is the slot index with no offset and must stay below the
                            // label count.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);

                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getRoamingCall() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }


        // The report title and the y-axis title share the roaming call bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_roaming_call"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_roaming_call"))
                .series(series)
                .build();
    }
}
