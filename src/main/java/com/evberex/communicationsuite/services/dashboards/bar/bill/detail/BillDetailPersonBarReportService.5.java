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
 * Turns per-user bill detail rows into bar chart series. The bucketing by year, month order or
 * calendar month depends on the date type and the length of the requested range.
 */
@Service
public class BillDetailPersonBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    private BillDetailPersonBarReportRepository billDetailPersonBarReportRepository;




    /**
     * Builds the stacked domestic-call bar chart per user. Each user with a known id gets one
     * series, and id -1 rows are pooled into "Other". Values are call durations converted to
     * minutes.
     */
    public BarReportResponse getDomesticCallBar(BillListReportRequest reportRequest, User userEntity) {

        // Labels and titles come from the "messages" bundle for the user's locale string. The same
        // bundle is passed to prepareLabelList so the category labels match the series text.
        ResourceBundle headersResourceBundle = ResourceBundle.getBundle(
                "messages",
                new Locale(userEntity.getLocale()));

        // The relative date check has no effect; the range is computed for every date type
        Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequest.getDateType());
        // The added 1 makes the span count both ends. With an inclusive count, a range that is
        // 527040 minutes apart gives 527041, which still stays out of the year branch.
        Long minuteDate=dateTimeUtility.minDfiff(reportRequest.getDateStart(), reportRequest.getDateEnd())+1;
        int monthDate = dateTimeUtility.getMonthDiff(reportRequest);


        // An empty result still yields the category labels but no series.
        List<BarChartReportEntity> barChartReportEntityList=billDetailPersonBarReportRepository.getPersonBar(reportRequest);
        List<BarChartSeriesEntity> barChartSeriesEntityList=new ArrayList<>();
        // Grouping into a LinkedHashMap keeps user ids in the order the repository first returns
        // them, and the loops below index the keys by position through keySet().toArray()[i], so
        // the series order follows the row order of getPersonBar. groupingBy never creates an
        // empty group, so get(0) always has a row.
        Map<Object, List<BarChartReportEntity>> groupedList=barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId,LinkedHashMap::new,Collectors.toList()));
        // The label count fixes the length of every data array built below, so the labels must
        // cover every year order, month order or month the rows can carry.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(reportRequest,headersResourceBundle,groupedList);



        // Date types 5, 6 and 7 always take the month-bar branch, which places each value at
        // getMonth() - 1. Every other type is sorted by span: year order or month order.
        if (reportRequest.getDateType()!=7 && reportRequest.getDateType()!=6 && reportRequest.getDateType()!=5) {
            // 1440 * 366 is 527040, the minutes in a 366-day span. Year bars are used only when
            // minuteDate exceeds 527041 and monthDate is not 12. Anything shorter, or exactly
            // twelve months, falls through to month-order bars.
            if (minuteDate > (1440 * 366 + 1) && monthDate != 12) {
                if (minuteDate >= 1440 * 366) {
                    //year bar
                    for (int i = 0; i < groupedList.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        // Every series carries the same stack key "1", so all users' bars for one
                        // category stack into a single column.
                        barChartSeriesEntity.setStack("1");
                        // Each series starts with one slot per category label. A bucket with no
                        // row, or with a null value, stays at zero instead of leaving a gap.
                        ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Rows for user id -1 get no named series of their own. The series built
                        // for them in this pass is dropped.
                        if(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserId()!=-1) {
                            barChartSeriesEntity.setName(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserName());

                            for (int k = 0; k < groupedList.get(groupedList.keySet().toArray()[i]).size(); k++) {

                                if (groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticCall() != null) {
                                    // The year order is used directly as the slot index.
                                    // ArrayList.set throws IndexOutOfBoundsException if it lies
                                    // outside the label list. When two rows share a bucket, the
                                    // later row replaces the earlier one. The call duration goes
                                    // through convertTimeToMinutes and is then rounded to
                                    // getDigitsAfterFloatPoint digits before it becomes a Double.
                                    columnDataArray.set(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticCall(), reportRequest), reportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(columnDataArray);
                            barChartSeriesEntityList.add(barChartSeriesEntity);
                        }
                    }
                            // Rows with user id -1 are kept out of the per-user loop above and
                            // merged here into one series labelled "Other". That series is added
                            // after every named user, so it is always last in the chart.
                            if (groupedList.keySet().stream().anyMatch(u -> (u.equals(-1)))) {
                                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                                ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                                for (int k = 0; k < groupedList.get(-1).size(); k++) {

                                    if (groupedList.get(-1).get(k).getDomesticCall() != null) {
                                        columnDataArray.set(groupedList.get(-1).get(k).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedList.get(-1).get(k).getDomesticCall(), reportRequest), reportRequest.getDigitsAfterFloatPoint())));
                                    }
                                }
                                barChartSeriesEntity.setStack("1");
                                // getString throws MissingResourceException if the user's
                                // "messages" bundle has no "Other" key.
                                barChartSeriesEntity.setName(headersResourceBundle.getString("Other"));
                                barChartSeriesEntity.setData(columnDataArray);
                                barChartSeriesEntityList.add(barChartSeriesEntity);
                            }
                }
            } else {
                //bar by month order
                for (int i = 0; i < groupedList.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserId()!=-1) {
                        barChartSeriesEntity.setName(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserName());
                        for (int k = 0; k < groupedList.get(groupedList.keySet().toArray()[i]).size(); k++) {

                            if (groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticCall() != null) {
                                columnDataArray.set(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticCall(), reportRequest), reportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(columnDataArray);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
                if (groupedList.keySet().stream().anyMatch(u -> (u.equals(-1)))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int k = 0; k < groupedList.get(-1).size(); k++) {

                        if (groupedList.get(-1).get(k).getDomesticCall() != null) {
                            columnDataArray.set(groupedList.get(-1).get(k).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedList.get(-1).get(k).getDomesticCall(), reportRequest), reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(headersResourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(columnDataArray);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }
        }else {
            //month bar
            for (int i = 0; i < groupedList.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserId()!=-1) {
                    barChartSeriesEntity.setName(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserName());
                    for (int k = 0; k < groupedList.get(groupedList.keySet().toArray()[i]).size(); k++) {

                        if (groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticCall() != null) {
                            // Months are 1-based, so month 1 goes to slot 0 and month 12 to slot
                            // 11.
                            columnDataArray.set(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticCall(), reportRequest), reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(columnDataArray);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }
            if (groupedList.keySet().stream().anyMatch(u -> (u.equals(-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int k = 0; k < groupedList.get(-1).size(); k++) {

                    if (groupedList.get(-1).get(k).getDomesticCall() != null) {
                        columnDataArray.set(groupedList.get(-1).get(k).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedList.get(-1).get(k).getDomesticCall(), reportRequest), reportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(headersResourceBundle.getString("Other"));
                barChartSeriesEntity.setData(columnDataArray);
                barChartSeriesEntityList.add(barChartSeriesEntity);
            }
        }

        // The same header key serves as both the report title and the y-axis title.
        BarReportResponse barReportResponse = BarReportResponse.<BarChartSeriesEntity>builder().categories(columnLabelArray).reportTitle(headersResourceBundle.getString("bill_detail_person_header_domestic_call")).yAxisTitle(headersResourceBundle.getString("bill_detail_person_header_domestic_call")).series(barChartSeriesEntityList).build();
        return barReportResponse;
    }







    /**
     * Builds the stacked domestic-SMS bar chart per user, with the same bucketing and "Other"
     * handling as getDomesticCallBar.
     */
    public BarReportResponse getDomesticSmsBar(BillListReportRequest reportRequest, User userEntity) {

        ResourceBundle headersResourceBundle = ResourceBundle.getBundle(
                "messages",
                new Locale(userEntity.getLocale()));

        // The relative date check has no effect; the range is computed for every date type
        Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequest.getDateType());
        Long minuteDate=dateTimeUtility.minDfiff(reportRequest.getDateStart(), reportRequest.getDateEnd())+1;
        int monthDate = dateTimeUtility.getMonthDiff(reportRequest);


        List<BarChartReportEntity> barChartReportEntityList=billDetailPersonBarReportRepository.getPersonBar(reportRequest);
        List<BarChartSeriesEntity> barChartSeriesEntityList=new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> groupedList=barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId,LinkedHashMap::new,Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(reportRequest,headersResourceBundle,groupedList);



        if (reportRequest.getDateType()!=7 && reportRequest.getDateType()!=6 && reportRequest.getDateType()!=5) {
            if (minuteDate > (1440 * 366 + 1) && monthDate != 12) {
                if (minuteDate >= 1440 * 366) {
                    //year bar
                    for (int i = 0; i < groupedList.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserId()!=-1) {
                            barChartSeriesEntity.setName(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserName());
                            for (int k = 0; k < groupedList.get(groupedList.keySet().toArray()[i]).size(); k++) {

                                if (groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticSms() != null) {
                                    // SMS values are only rounded to the requested digits. They do
                                    // not go through the minute conversion that call durations
                                    // use.
                                    columnDataArray.set(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticSms(), reportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(columnDataArray);
                            barChartSeriesEntityList.add(barChartSeriesEntity);
                        }
                    }
                    if (groupedList.keySet().stream().anyMatch(u -> (u.equals(-1)))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int k = 0; k < groupedList.get(-1).size(); k++) {

                            if (groupedList.get(-1).get(k).getDomesticSms() != null) {
                                columnDataArray.set(groupedList.get(-1).get(k).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedList.get(-1).get(k).getDomesticSms(), reportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(headersResourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(columnDataArray);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
            } else {
                //bar by month order
                for (int i = 0; i < groupedList.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserId()!=-1) {
                        barChartSeriesEntity.setName(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserName());
                        for (int k = 0; k < groupedList.get(groupedList.keySet().toArray()[i]).size(); k++) {

                            if (groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticSms() != null) {
                                columnDataArray.set(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticSms(), reportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(columnDataArray);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
                if (groupedList.keySet().stream().anyMatch(u -> (u.equals(-1)))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int k = 0; k < groupedList.get(-1).size(); k++) {

                        if (groupedList.get(-1).get(k).getDomesticSms() != null) {
                            columnDataArray.set(groupedList.get(-1).get(k).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedList.get(-1).get(k).getDomesticSms(), reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(headersResourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(columnDataArray);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }
        }else {
            //month bar
            for (int i = 0; i < groupedList.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserId()!=-1) {
                    barChartSeriesEntity.setName(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserName());
                    for (int k = 0; k < groupedList.get(groupedList.keySet().toArray()[i]).size(); k++) {

                        if (groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticSms() != null) {
                            columnDataArray.set(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticSms(), reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(columnDataArray);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }
            if (groupedList.keySet().stream().anyMatch(u -> (u.equals(-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int k = 0; k < groupedList.get(-1).size(); k++) {

                    if (groupedList.get(-1).get(k).getDomesticSms() != null) {
                        columnDataArray.set(groupedList.get(-1).get(k).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedList.get(-1).get(k).getDomesticSms(), reportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(headersResourceBundle.getString("Other"));
                barChartSeriesEntity.setData(columnDataArray);
                barChartSeriesEntityList.add(barChartSeriesEntity);
            }
        }

        BarReportResponse barReportResponse = BarReportResponse.<BarChartSeriesEntity>builder().categories(columnLabelArray).reportTitle(headersResourceBundle.getString("bill_detail_person_header_domestic_sms")).yAxisTitle(headersResourceBundle.getString("bill_detail_person_header_domestic_sms")).series(barChartSeriesEntityList).build();
        return barReportResponse;
    }




}
