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

/**
This class is used in case we want to get the bar-charts data
 */
@Service
public class BillDetailCompanyBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDetailCompanyBarReportRepository billDetailCompanyBarReportRepository;

    /**
     * Builds a stacked bar chart of bill counts per company over the requested period. It makes
     * one series per company and one "Other" series for company id -1.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest request, User user) {
        // The bundle is built from the user's locale string. rb.getString throws
        // MissingResourceException if "Other" or a header key is absent from the bundle and its
        // fallbacks.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // One is added to the minDfiff result before it is compared with the thresholds below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // LinkedHashMap keeps companies in the order their first row arrives from the repository,
        // and that order becomes the series order. With no rows the map is empty, so only the
        // labels are returned and there are no series.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the length of every data list below, so each series has exactly
        // one value per category.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);

        // Date types 5, 6 and 7 place values by calendar month, with month 1 in slot 0. getMonth()
        // must lie between 1 and the label count, or ArrayList.set throws
        // IndexOutOfBoundsException.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series uses stack "1", so all companies, including "Other", share one
                // stack per column.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // groupingBy never creates an empty list, so get(0) always has a row. The -1 group
                // is skipped here and appended after the loop, which keeps "Other" as the last
                // series.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows with a null bill count are skipped, so that slot keeps the value
                        // from fillWithZeros. Two rows for the same slot overwrite each other, and
                        // the later row wins.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // This test and get(-1) both box -1 as an Integer. They find the "Other" group only
            // while getCompanyId yields Integer keys; a Long key of -1 matches neither.
            if (entityListGrouped.keySet().stream().anyMatch(o -> o.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // This loop runs only when the -1 group was found above, so get(-1) here never
                // returns null.
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCount() != null)
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                }
                entity.setStack("1");
                entity.setName(rb.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else {
            // Other date types take the slot from getMonthOrder() here and from getYearOrder()
            // below. These are used as zero-based indexes and must be less than the label count.
            if (minDiff <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(o -> o.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getBillCount() != null)
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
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
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(o -> o.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getBillCount() != null)
                            data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                    entity.setStack("1");
                    entity.setName(rb.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // The title and the y-axis label come from the same bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("bill_detail_company_header_billCount"))
                .yAxisTitle(rb.getString("bill_detail_company_header_billCount"))
                .series(series)
                .build();
    }



    /**
     * Builds the same chart layout as getBillCountBar from the same repository rows, but plots
     * getInterCompany after convertTimeToMinutes. The slot rules of the two methods must stay in
     * step.
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest request, User user) {
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);


        // This uses the same month-to-slot rule as getBillCountBar: month 1 lands in slot 0.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            // The value goes through DateTimeUtility.convertTimeToMinutes with the
                            // request, then Formatter.formatFloatingPoint with
                            // getDigitsAfterFloatPoint digits. A null value leaves the slot at
                            // zero.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request),request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(o -> o.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getInterCompany() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getInterCompany(), request),request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(rb.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // This uses the same threshold split as getBillCountBar. A minDiff up to 527041, or a
            // monthDiff of 12, places values by getMonthOrder.
            if (minDiff <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request),request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(o -> o.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getInterCompany() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getInterCompany(), request),request.getDigitsAfterFloatPoint())));
                        }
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
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request),request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(o -> o.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getInterCompany() != null)
                            data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getInterCompany(), request),request.getDigitsAfterFloatPoint())));
                    }
                    entity.setStack("1");
                    entity.setName(rb.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // The title and the y-axis label come from the same bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("bill_detail_company_header_inter_company"))
                .yAxisTitle(rb.getString("bill_detail_company_header_inter_company"))
                .series(series)
                .build();
    }
}
