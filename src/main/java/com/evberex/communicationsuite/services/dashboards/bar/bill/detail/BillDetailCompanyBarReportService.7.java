package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailCompanyBarReportRepository;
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

/*
 * Builds bar chart reports for company-level bill details.
 */
@Service
public class BillDetailCompanyBarReportService {

    private BillDetailCompanyBarReportRepository billDetailCompanyBarReportRepository;
    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;

    /**
     * Builds one stacked bar series per company from the roaming SMS values, with rows for company
     * id -1 merged into a single "Other" series added after all named companies. With no rows, the
     * response carries the labels and an empty series list.
     */
    public BarReportResponse getRoamingSmsBar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to the utility's difference before it is compared with the 527040 and
        // 527041 thresholds below.
        Long minDiff = (dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1);
        int monthDiff = (dateTimeUtility.getMonthDiff(request));
        List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // LinkedHashMap keeps companies in the order the repository returns them, so series order
        // follows the query order. groupingBy never creates an empty group, so get(0) on any group
        // has a row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        // Labels are built before the series, and the label count fixes the length of every data
        // array. Each slot index used below must be below that count, or set throws
        // IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // For date types 5, 6 and 7, slots are chosen by calendar month, so month 1 goes to slot 0
        // and month 12 to slot 11.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series, including "Other", uses stack "1", so all companies stack in one
                // bar per column.
                entity.setStack("1");
                // Slots without a row, or whose value is null, stay zero, so gaps plot as zero.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The -1 group is skipped here and emitted after the loop, so "Other" is always
                // the last series even when the query returns it first.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            // If two rows map to the same slot, the later row overwrites the
                            // earlier one. The value is formatted with the requested number of
                            // fraction digits and stored as a Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Runs only when some row has company id -1, so the "Other" series is absent
            // otherwise.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingSms() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // getString throws MissingResourceException if the "Other" key is missing from the
                // bundle for the user's locale.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) {
            // ranges up to about a year are plotted per month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Reached for other date types when minDiff is at most 527041 or monthDiff is
                // exactly 12. In this branch, slots follow the row's month order rather than its
                // calendar month.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            // getMonthOrder is used as the index unchanged, unlike getMonth above,
                            // so it must already be zero-based.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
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
                    if (entityListGrouped.get(-1).get(j).getRoamingSms() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff >= 527040) {
            // Reached only when minDiff exceeds 527041 and monthDiff is not 12. Slots here follow
            // the row's year order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            // getYearOrder is used as the index unchanged, so it must be
                            // zero-based and below the label count.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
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
                    if (entityListGrouped.get(-1).get(j).getRoamingSms() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // The same bundle key supplies both the chart title and the y-axis title.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("bill_detail_company_header_roaming_sms")).yAxisTitle(bundle.getString("bill_detail_company_header_roaming_sms")).series(series).build();
    }

    /**
     * Mirrors getRoamingSmsBar with the same branches, slot rules and "Other" handling, but reads
     * getRoamingInternet. A change to the slot or branch logic has to be made in both methods.
     */
    public BarReportResponse getRoamingInternetBar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = (dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1);
        int monthDiff = (dateTimeUtility.getMonthDiff(request));
        List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        // Date types 5, 6 and 7 index by calendar month minus one, as in the SMS chart.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The -1 group is left for the "Other" block after this loop, so it stays last.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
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
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) {
            // ranges up to about a year are plotted per month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            // getMonthOrder is taken as a zero-based slot index here as well.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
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
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff >= 527040) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            // getYearOrder is taken as a zero-based slot index here as well.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // "Other" is added only when rows with company id -1 exist.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingInternet() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // The title and the y-axis both come from the roaming internet bundle key. A missing key
        // throws MissingResourceException.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("bill_detail_company_header_roaming_internet")).yAxisTitle(bundle.getString("bill_detail_company_header_roaming_internet")).series(series).build();
    }

}
