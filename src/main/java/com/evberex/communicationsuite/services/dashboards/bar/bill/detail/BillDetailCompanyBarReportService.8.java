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
 * Builds stacked bar charts of abroad call and abroad SMS figures per company, one series per
 * company plus a trailing "Other" series for company id -1.
 */
@Service
public class BillDetailCompanyBarReportService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private BillDetailCompanyBarReportRepository billDetailCompanyBarReportRepository;

    /**
     * Returns one series per company over the category labels, with abroad call time converted to
     * minutes. Every series shares stack "1", so each column shows the company values stacked on
     * top of each other.
     */
    public BarReportResponse getAbroadCallBar(BillListReportRequest request, User user) {

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // One is added before the thresholds below, so a difference of 527040 becomes 527041 and
        // still takes the month-order branch.
        Long diff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        int monthDiff=dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> barEntityList = billDetailCompanyBarReportRepository.getCompanyBar(request);

        List<BarChartSeriesEntity> seriesList = new ArrayList<>();

        // LinkedHashMap keeps companies in repository row order, so series follow that order.
        // groupingBy only creates a group for a row it has seen, so every list is non-empty and
        // get(0) always has an element.
        Map<Object, List<BarChartReportEntity>> groupedNo = barEntityList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        List<String> categoriesList = barChartUtility.prepareLabelList(request, resourceBundle, groupedNo);

        // date types 5, 6 and 7: one column per calendar month
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < groupedNo.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                List<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                // Rows for company id -1 are skipped here. The "Other" series is built after the
                // loop, so it always comes last.
                if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                } else {
                    barChartSeriesEntity.setName(groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupedNo.get(groupedNo.keySet().toArray()[i]).size(); j++) {
                        // A null value leaves that column at the value fillWithZeros put there.
                        if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // Months 1 to 12 map to positions 0 to 11, so March goes to index 2.
                            // The index must fall inside dataList. If two rows for one company
                            // share a month, the later row overwrites the earlier one.
                            dataList.set(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadCall(), request),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesList.add(barChartSeriesEntity);
                }
            }
            // The key is compared with Integer -1, so this matches only when getCompanyId boxes to
            // Integer. A Long -1 key would not be equal and no "Other" series would be added.
            if (groupedNo.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                List<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                for (int j = 0; j < groupedNo.get(Integer.valueOf(-1)).size(); j++) {
                    if (groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadCall() != null) {
                        dataList.set(groupedNo.get(Integer.valueOf(-1)).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadCall(), request),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // Throws MissingResourceException if the bundle has no "Other" key.
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesList.add(barChartSeriesEntity);
            }
            // ranges up to 527041 minutes, or exactly twelve months: columns by month order
        } else if (diff <= 527041 || monthDiff==12) {
            for (int i = 0; i < groupedNo.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                List<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                } else {
                    barChartSeriesEntity.setName(groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupedNo.get(groupedNo.keySet().toArray()[i]).size(); j++) {
                        if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // getMonthOrder is used directly as a zero-based index into dataList,
                            // with no subtraction, unlike getMonth above.
                            dataList.set(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadCall(), request),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesList.add(barChartSeriesEntity);
                }
            }
            if (groupedNo.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                List<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                for (int j = 0; j < groupedNo.get(Integer.valueOf(-1)).size(); j++) {
                    if (groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadCall() != null) {
                        dataList.set(groupedNo.get(Integer.valueOf(-1)).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadCall(), request),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesList.add(barChartSeriesEntity);
            }
        } else {
                // longer ranges: columns by year order
                if (diff >= 527040) {
                    for (int i = 0; i < groupedNo.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        List<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                        if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                        } else {
                            barChartSeriesEntity.setName(groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < groupedNo.get(groupedNo.keySet().toArray()[i]).size(); j++) {
                                if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                                    // getYearOrder is used directly as a zero-based position among
                                    // the year categories.
                                    dataList.set(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadCall(), request),
                                                request.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(dataList);
                            seriesList.add(barChartSeriesEntity);
                        }
                    }
                    if (groupedNo.keySet().stream().anyMatch(key -> key.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        List<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                        for (int j = 0; j < groupedNo.get(Integer.valueOf(-1)).size(); j++) {
                            if (groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadCall() != null) {
                                dataList.set(groupedNo.get(Integer.valueOf(-1)).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadCall(), request),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(dataList);
                        seriesList.add(barChartSeriesEntity);
                    }
                }
        }
        // The same message key supplies both the chart title and the y-axis title.
        return BarReportResponse.builder()
                .categories(categoriesList)
                .reportTitle(resourceBundle.getString("bill_detail_company_header_abroad_call"))
                .yAxisTitle(resourceBundle.getString("bill_detail_company_header_abroad_call"))
                .series(seriesList)
                .build();
    }

    /**
     * Same layout as getAbroadCallBar, but abroad SMS values are only rounded to the requested
     * digits, with no conversion to minutes.
     */
    public BarReportResponse getAbroadSmsBar(BillListReportRequest request, User user){

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // The +1 shifts the thresholds below in the same way as in getAbroadCallBar.
        Long diff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        int monthDiff=dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> barEntityList = billDetailCompanyBarReportRepository.getCompanyBar(request);

        List<BarChartSeriesEntity> seriesList = new ArrayList<>();

        // Row order from the repository fixes series order. Each group holds at least one row.
        Map<Object, List<BarChartReportEntity>> groupedNo = barEntityList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        List<String> categoriesList = barChartUtility.prepareLabelList(request, resourceBundle, groupedNo);

        // date types 5, 6 and 7: one column per calendar month
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < groupedNo.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                List<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                // Company id -1 is collected into the trailing "Other" series instead.
                if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                } else {
                    barChartSeriesEntity.setName(groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupedNo.get(groupedNo.keySet().toArray()[i]).size(); j++) {
                        if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            // Month m goes to index m - 1. A repeated month for one company keeps
                            // only the last row's value.
                            dataList.set(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadSms(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesList.add(barChartSeriesEntity);
                }
            }
            // Matches only an Integer -1 key.
            if (groupedNo.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                List<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                for (int j = 0; j < groupedNo.get(Integer.valueOf(-1)).size(); j++) {
                    if (groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadSms() != null) {
                        dataList.set(groupedNo.get(Integer.valueOf(-1)).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadSms(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesList.add(barChartSeriesEntity);
            }
            // ranges up to 527041 minutes, or exactly twelve months: columns by month order
        } else if (diff <= 527041 || monthDiff==12) {
            for (int i = 0; i < groupedNo.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                List<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                } else {
                    barChartSeriesEntity.setName(groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupedNo.get(groupedNo.keySet().toArray()[i]).size(); j++) {
                        if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            // Month order is already zero-based.
                            dataList.set(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadSms(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesList.add(barChartSeriesEntity);
                }
            }
            if (groupedNo.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                List<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                for (int j = 0; j < groupedNo.get(Integer.valueOf(-1)).size(); j++) {
                    if (groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadSms() != null) {
                        dataList.set(groupedNo.get(Integer.valueOf(-1)).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadSms(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesList.add(barChartSeriesEntity);
            }
        } else {
            // longer ranges: columns by year order
            if (diff >= 527040) {
                for (int i = 0; i < groupedNo.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    List<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                    if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    } else {
                        barChartSeriesEntity.setName(groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < groupedNo.get(groupedNo.keySet().toArray()[i]).size(); j++) {
                            if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                                // Year order is a zero-based column index.
                                dataList.set(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadSms(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(dataList);
                        seriesList.add(barChartSeriesEntity);
                    }
                }
                if (groupedNo.keySet().stream().anyMatch(key -> key.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    List<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                    for (int j = 0; j < groupedNo.get(Integer.valueOf(-1)).size(); j++) {
                        if (groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadSms() != null) {
                            dataList.set(groupedNo.get(Integer.valueOf(-1)).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadSms(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(dataList);
                    seriesList.add(barChartSeriesEntity);
                }
            }
        }
        return BarReportResponse.builder()
                .categories(categoriesList)
                .reportTitle(resourceBundle.getString("bill_detail_company_header_abroad_sms"))
                .yAxisTitle(resourceBundle.getString("bill_detail_company_header_abroad_sms"))
                .series(seriesList)
                .build();
    }
}
