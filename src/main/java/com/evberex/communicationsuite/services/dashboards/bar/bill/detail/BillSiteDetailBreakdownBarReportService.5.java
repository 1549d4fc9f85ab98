package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillSiteDetailBreakdownBarReportRepository;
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
 * Builds stacked bar charts for the site detail breakdown: domestic call time in minutes, and
 * domestic SMS values. Each distinct type becomes one series, and "Other" is always added last.
 */
@Service
public class BillSiteDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillSiteDetailBreakdownBarReportRepository billSiteDetailBreakdownBarReportRepository;

    public BarReportResponse getDomesticCallBar(BillListReportRequest request, User user) {
        // Titles and the "Other" label come from the "messages" bundle in the user's locale. A
        // missing key throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // The span between the start and end dates, plus one, picks the column index in the
        // non-relative branch below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // LinkedHashMap keeps the types in the order the repository returned them, which fixes the
        // series order. groupingBy never yields an empty list, so get(0) always has a row. A row
        // with a null type makes groupingBy throw NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the length of every data array. Each row's period index must fall
        // below it, or data.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // For these date types the column comes from the calendar month. For example, month 3 goes
        // to index 2.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series uses stack "1", so all types pile into one bar per period.
                entity.setStack("1");

                // Zero-filling leaves 0 in periods with no row and where the value is null.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // "Other" is skipped here and appended after the loop, so it stays the last
                // series. Its label is localized, while other series keep the raw type as their
                // name.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }

                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // The call value is turned into minutes, formatted to the requested decimals
                    // and parsed back to a Double, so the chart receives a number. If two rows of
                    // one type share a period, the later one overwrites the earlier.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                }

                entity.setData(data);
                series.add(entity);
            }
            // The keys are the getType values, so this matches only the literal type "Other".
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for(int j = 0; j < entityListGrouped.get("Other").size(); j++){
                    if (entityListGrouped.get("Other").get(j).getDomesticCall() != null)
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                }

                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // Spans above 527041 are indexed by year order unless the month difference is exactly
            // 12. A span with a month difference of 12 falls to the month-order branch below,
            // whatever its length.
            if (minDiff > 527041L && monthDiff != 12) {
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            continue;
                        }

                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);
                        series.add(entity);
                    }
                    if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for(int j = 0; j < entityListGrouped.get("Other").size(); j++){
                            if (entityListGrouped.get("Other").get(j).getDomesticCall() != null)
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        continue;
                    }

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                    }

                    entity.setData(data);
                    series.add(entity);
                }
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for(int j = 0; j < entityListGrouped.get("Other").size(); j++){
                        if (entityListGrouped.get("Other").get(j).getDomesticCall() != null)
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                    }

                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // The same key supplies both the report title and the y-axis title. With no rows, the
        // response still carries the labels but has an empty series list.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_domestic_call"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_domestic_call"))
                .series(series)
                .build();
    }

    /**
     * Same layout as getDomesticCallBar, but SMS values are only rounded to the requested
     * decimals, with no conversion to minutes.
     */
    public BarReportResponse getDomesticSmsBar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 5, 6 and 7 index by calendar month minus one, so month 12 lands at index 11.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // "Other" is held back so it is appended last, under its localized label.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }

                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // A null SMS value leaves the zero from fillWithZeros in that period.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms() != null)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                }

                entity.setData(data);
                series.add(entity);
            }
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for(int j = 0; j < entityListGrouped.get("Other").size(); j++){
                    if (entityListGrouped.get("Other").get(j).getDomesticSms() != null)
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                }

                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // The same span rules apply as for calls: year order for long spans unless the month
            // difference is 12, and month order otherwise.
            if (minDiff > 527041L && monthDiff != 12) {
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            continue;
                        }

                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);
                        series.add(entity);
                    }
                    if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for(int j = 0; j < entityListGrouped.get("Other").size(); j++){
                            if (entityListGrouped.get("Other").get(j).getDomesticSms() != null)
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month order is used directly as the column index and must stay below the label
                // count.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        continue;
                    }

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                    }

                    entity.setData(data);
                    series.add(entity);
                }
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for(int j = 0; j < entityListGrouped.get("Other").size(); j++){
                        if (entityListGrouped.get("Other").get(j).getDomesticSms() != null)
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                    }

                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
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
