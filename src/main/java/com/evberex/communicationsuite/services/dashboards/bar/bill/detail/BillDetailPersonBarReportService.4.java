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
 * Builds per-person stacked bar chart responses for bill detail reports. Each user becomes one
 * series, and rows with user id -1 are merged into one trailing "Other" series.
 */
@Service
public class BillDetailPersonBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDetailPersonBarReportRepository billDetailPersonBarReportRepository;

    /**
     * Returns bill counts per user for the requested date range. An empty repository result gives
     * no series but still returns the prepared categories.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest billListReportRequest, User currentUser) {

        // The user's locale string is used as the language for the "messages" bundle. Normal
        // ResourceBundle fallback applies when no matching bundle exists.
        var rb = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale())); //getting the user's language dictionary
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Adding one minute makes the span count both ends. If minDfiff returns 527040 for 366
        // days, the span becomes 527041, which still passes the monthly check below.
        Long dateSpanInMinutes = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(),billListReportRequest.getDateEnd()) + 1L;
        var monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        List<BarChartReportEntity> barEntityList = billDetailPersonBarReportRepository.getPersonBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // LinkedHashMap keeps the groups in the order the repository returns their first row, so
        // named series follow that order. groupingBy never creates an empty list, so get(0) on a
        // group always has a row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
                barEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new,Collectors.toList()));
        // Every values list is sized to this label list, so the slot indices from the repository
        // rows must stay inside it. It is prepared before any series is built because the series
        // depend on its size.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, rb, entityListGrouped);

        // Date types 5, 6 and 7 ignore the span and put each row at getMonth() - 1, so month 1..12
        // lands in slots 0..11. A month of 0 or one past the label count makes ArrayList.set throw
        // IndexOutOfBoundsException.
        if (billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6
                || billListReportRequest.getDateType() == 5) {


            // The index walks keySet() in insertion order. toArray() is rebuilt on each lookup,
            // but the order stays the same because the map is not modified here.
            for(int i =0; i<entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series uses stack "1", so all users are stacked into a single column per
                // category.
                barChartSeriesEntity.setStack("1");
                // Starting from zeros means slots with no row or a null bill count still show 0
                // instead of leaving a gap.
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!= -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // The count is rounded to digitsAfterFloatPoint and parsed back, so
                            // the chart receives a rounded number. ArrayList.set replaces, so when
                            // two rows of one user hit the same slot, the later row wins.
                            values.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(values);
                    series.add(barChartSeriesEntity);
                }
            }
            // The "Other" series is added only when a -1 group exists and always comes after every
            // named series. The named loop skips that group wherever it sits in the map.
            // key.equals(-1) and get(-1) use an Integer -1, so they match only when user ids are
            // boxed as Integer.
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if(entityListGrouped.get(-1).get(j).getBillCount() != null) {
                        values.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // getString throws MissingResourceException if "Other" is absent from the bundle.
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(values);
                series.add(barChartSeriesEntity);
            }
        }
        else{
            // 527040 minutes = 366 days
            if(dateSpanInMinutes<= 527041L || monthDiff==12) {


                // Spans up to 527041 minutes, or exactly 12 months apart, are bucketed by
                // getMonthOrder. That value is used directly as a zero-based slot and must be
                // below the label count.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                    barChartSeriesEntity.setStack("1");
                    if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!= -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                                values.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setData(values);
                        series.add(barChartSeriesEntity);
                    }
                }

                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if(entityListGrouped.get(-1).get(j).getBillCount() != null) {
                            values.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    barChartSeriesEntity.setData(values);
                    series.add(barChartSeriesEntity);
                }
            }
            else {
                // Spans over 527041 minutes that are not exactly 12 months are bucketed per year
                // by getYearOrder. Since this branch is reached only above 527041, the test here
                // holds whenever it is evaluated.
                if (dateSpanInMinutes >= 527040L) {


                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!= -1) {
                            barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null){
                                    values.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }

                            barChartSeriesEntity.setData(values);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if(entityListGrouped.get(-1).get(j).getBillCount() != null) {
                                values.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(rb.getString("Other"));
                        barChartSeriesEntity.setData(values);
                        series.add(barChartSeriesEntity);
                    }

                }
            }

        }

        // The report title and the y-axis title share the same message key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("bill_detail_person_header_billCount"))
                .yAxisTitle(rb.getString("bill_detail_person_header_billCount"))
                .series(series)
                .build();
    }

    /**
     * Same layout and bucketing as getBillCountBar over the same getPersonBar rows. Here each
     * value is getInterCompany converted to minutes with the request settings and then rounded.
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest billListReportRequest, User currentUser) {

        var rb = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale())); //getting the user's language dictionary
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        Long dateSpanInMinutes = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(),billListReportRequest.getDateEnd()) + 1L;
        var monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        List<BarChartReportEntity> barEntityList = billDetailPersonBarReportRepository.getPersonBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
                barEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new,Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, rb, entityListGrouped);
        // Date types 5, 6 and 7 again index by getMonth() - 1, independent of the span.
        if (billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6
                || billListReportRequest.getDateType() == 5) {


            for(int i =0; i<entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!= -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            // Conversion to minutes happens before rounding, so the rounding
                            // applies to the converted minute value.
                            values.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(values);
                    series.add(barChartSeriesEntity);
                }
            }
            // The -1 group becomes the trailing "Other" series, built the same way as the named
            // ones.
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if(entityListGrouped.get(-1).get(j).getInterCompany() != null){
                        values.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(values);
                series.add(barChartSeriesEntity);
            }
        } else {
            // 527040 minutes = 366 days
            if(dateSpanInMinutes<= 527041L  || monthDiff==12) {


                // Spans up to 527041 minutes, or exactly 12 months, are placed by getMonthOrder as
                // a zero-based slot.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());

                    barChartSeriesEntity.setStack("1");
                    if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!= -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                                values.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(values);
                        series.add(barChartSeriesEntity);
                    }
                }
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if(entityListGrouped.get(-1).get(j).getInterCompany() != null){
                            values.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    barChartSeriesEntity.setData(values);
                    series.add(barChartSeriesEntity);
                }
            }
            else {
                // Larger spans are placed per year by getYearOrder. This test holds whenever this
                // branch is reached.
                if (dateSpanInMinutes >= 527040L) {


                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!= -1) {
                            barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                                    values.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }

                            barChartSeriesEntity.setData(values);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if(entityListGrouped.get(-1).get(j).getInterCompany() != null){
                                values.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(rb.getString("Other"));
                        barChartSeriesEntity.setData(values);
                        series.add(barChartSeriesEntity);
                    }

                }
            }

        }


        // The title and y-axis title both come from the inter-company message key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("bill_detail_person_header_inter_company"))
                .yAxisTitle(rb.getString("bill_detail_person_header_inter_company"))
                .series(series)
                .build();
    }
}
