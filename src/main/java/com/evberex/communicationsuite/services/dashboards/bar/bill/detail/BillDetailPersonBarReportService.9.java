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
 * Builds person-based bar chart reports for bill detail. The item cost and discounted item cost
 * builders group the entries per person, place the values by month or year, and return the response.
 */
@Service
public class BillDetailPersonBarReportService {

    private  BarChartUtility barChartUtility;
    private  DateTimeUtility dateTimeUtility;
    private BillDetailPersonBarReportRepository billDetailPersonBarReportRepository;



    /**
     * Builds the item cost bar chart. It makes one stacked series per user and one "Other" series
     * for userId -1. Each value is the item cost, formatted with the request's digits after the
     * point, parsed back to Double and placed in the column of its month or year.
     */
    public BarReportResponse getItemBillCost(BillListReportRequest request, User user){

        // new Locale takes the user's locale string as a language code. getString throws
        // MissingResourceException when a key such as "Other" or the title key is missing from the
        // bundle.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // minDfiff is taken as minutes, as the threshold below expects. The +1 is added before
        // that comparison.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) +1L;
        List<BarChartReportEntity> barChartReportEntityList = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<>();

        // The LinkedHashMap keeps users in the order their first row comes from the repository, so
        // series order follows row order. Each group holds at least one row, so get(0) below never
        // meets an empty list. An empty result gives no series but still returns the label list.
        Map<Object, List<BarChartReportEntity>> barChartReportEntityListGrouped = barChartReportEntityList.stream()
                .collect(Collectors.groupingBy(barChartReportEntity -> barChartReportEntity.getUserId(),
                        LinkedHashMap::new,
                        Collectors.toList()));

        // Labels are built before any data list, because their count sets the length of every data
        // list. A month, yearOrder or monthOrder that points past that count makes data.set throw
        // IndexOutOfBoundsException.
        ArrayList<String> columnLabesl = barChartUtility.prepareLabelList(request, resourceBundle, barChartReportEntityListGrouped);


        // Date types 5, 6 and 7 always place values by calendar month. Every other date type
        // places them by yearOrder or monthOrder, depending on the span below.
        if(request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5){
             for (int i = 0; i < barChartReportEntityListGrouped.keySet().size();  i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series gets stack "1", so the bars of all users and "Other" pile into one
                // column per label.
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                // Rows with userId -1 are skipped here and gathered into one "Other" series after
                // this loop, so that series always comes after every named user. The series name
                // is taken from the group's first row.
                if(!(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserId()  == -1)) {
                    /** setting nameColumn */
                    barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    for(int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++){
                        // A null cost leaves the zero from fillWithZeros in its slot. Months 1 to
                        // 12 land at indexes 0 to 11, so the label list needs at least twelve
                        // entries or data.set throws. When a user has two rows for the same month,
                        // only the later value is kept, because set overwrites instead of adding.
                        if(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            /** setting the amountColumns  */
                            data.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint()))));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
            /** add "other" group */
            if(barChartReportEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                // get(-1) and equals(-1) box -1 to an Integer, so the "Other" group is found only
                // when the userId keys are Integers.
                for(int j = 0; j < barChartReportEntityListGrouped.get(-1).size(); j++){
                    if(barChartReportEntityListGrouped.get(-1).get(j).getItemCost() != null) {
                        /** setting the amountColumns  */
                        data.set(barChartReportEntityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(-1).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint()))));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }else{
            /** a gap of more than a leap year in minutes, unless it spans twelve months, is mapped by years, otherwise by months */
            if((minDiff > 366 * 24 * 60 + 1) && monthDiff != 12){
                // This check always holds when it is reached, because the outer test already
                // requires more than 527041. Every range past that threshold takes the year
                // branch.
                if(minDiff >= 366 * 24 * 60){
                    for (int i = 0; i < barChartReportEntityListGrouped.keySet().size();  i++){
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                        if(!(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserId()  == -1)) {
                            /** setting nameColumn */
                            barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                            for(int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++){
                                // yearOrder is used directly as the zero-based slot, so it must
                                // count from 0 within the label list.
                                if(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                    /** setting the amountColumns  */
                                    data.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint()))));
                                }
                            }
                            barChartSeriesEntity.setData(data);
                            barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                        }
                    }
                    /** add "other" group */
                    if(barChartReportEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                        for(int j = 0; j < barChartReportEntityListGrouped.get(-1).size(); j++){
                            if(barChartReportEntityListGrouped.get(-1).get(j).getItemCost() != null) {
                                /** setting the amountColumns  */
                                data.set(barChartReportEntityListGrouped.get(-1).get(j).getYearOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(-1).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint()))));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(data);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }
                }
            }else{
                for (int i = 0; i < barChartReportEntityListGrouped.keySet().size();  i++){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                    if(!(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserId()  == -1)) {
                    /**
                     * setting nameColumn
                     */
                        barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        for(int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++){
                            // monthOrder is used directly as the zero-based slot, in the same way
                            // as yearOrder in the year branch.
                            if(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            /**
                             * setting the amountColumns
                             */
                                data.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint()))));
                            }
                        }
                        barChartSeriesEntity.setData(data);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }

                }
                /** add "other" group */
                if(barChartReportEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                    for(int j = 0; j < barChartReportEntityListGrouped.get(-1).size(); j++){
                        if(barChartReportEntityListGrouped.get(-1).get(j).getItemCost() != null) {
                            /** setting the amountColumns  */
                            data.set(barChartReportEntityListGrouped.get(-1).get(j).getMonthOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(-1).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint()))));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
        }
        // The same bundle key serves as both the report title and the y-axis title.
        return BarReportResponse.builder()
                .categories(columnLabesl)
                .reportTitle(resourceBundle.getString("bill_detail_person_chart_title_item_cost"))
                .yAxisTitle(resourceBundle.getString("bill_detail_person_chart_title_item_cost"))
                .series(barChartSeriesEntityArrayList)
                .build();
    }

    /**
     * Builds the discounted item cost chart with the same grouping, thresholds and slot rules as
     * getItemBillCost, but it reads getItemDiscountedCost and uses its own title key. The two
     * methods share no code, so a change to the bucketing in one must be repeated in the other.
     */
    public BarReportResponse getBillItemDiscountedCostBar(BillListReportRequest request, User user){

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) +1L;
        List<BarChartReportEntity> barChartReportEntityList = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> barChartReportEntityListGrouped = barChartReportEntityList.stream()
                .collect(Collectors.groupingBy(barChartReportEntity -> barChartReportEntity.getUserId(),
                        LinkedHashMap::new,
                        Collectors.toList()));

        ArrayList<String> columnLabesl = barChartUtility.prepareLabelList(request, resourceBundle, barChartReportEntityListGrouped);


        // As in getItemBillCost, date types 5, 6 and 7 place values by month minus one, so January
        // goes to index 0.
        if(request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5){
             for (int i = 0; i < barChartReportEntityListGrouped.keySet().size();  i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                // Rows with userId -1 are left for the "Other" series added after this loop, which
                // keeps that series last.
                if(!(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserId()  == -1)) {
                    /**
                     * setting nameColumn
                     */
                    barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    for(int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++){
                        // A null discounted cost leaves the zero from fillWithZeros in place. A
                        // repeated month for the same user keeps only the later value.
                        if(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null) {
                            /**
                             * setting the amountColumns
                             */
                            data.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint()))));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
            /** add "other" group */
            if(barChartReportEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                for(int j = 0; j < barChartReportEntityListGrouped.get(-1).size(); j++){
                    // The "Other" series uses the same month-minus-one slots as the named users,
                    // so all series line up under the same labels.
                    if(barChartReportEntityListGrouped.get(-1).get(j).getItemDiscountedCost() != null) {
                        /** setting the amountColumns  */
                        data.set(barChartReportEntityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(-1).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint()))));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }else{
            // Same threshold as getItemBillCost. A raw gap above 527040 minutes is placed by year
            // unless getMonthDiff returns 12.
            if((minDiff > 366 * 24 * 60 + 1) && monthDiff != 12){
                if(minDiff >= 366 * 24 * 60){
                    for (int i = 0; i < barChartReportEntityListGrouped.keySet().size();  i++){
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                        if(!(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserId()  == -1)) {
                            /**
                             * setting nameColumn
                             */
                            barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                            for(int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++){
                                if(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null) {
                                    /**
                                     * setting the amountColumns
                                     */
                                    data.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint()))));
                                }
                            }
                            barChartSeriesEntity.setData(data);
                            barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                        }
                    }
                    /** add "other" group */
                    if(barChartReportEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                        for(int j = 0; j < barChartReportEntityListGrouped.get(-1).size(); j++){
                            if(barChartReportEntityListGrouped.get(-1).get(j).getItemDiscountedCost() != null) {
                                /** setting the amountColumns  */
                                data.set(barChartReportEntityListGrouped.get(-1).get(j).getYearOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(-1).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint()))));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(data);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }
                }
            }else{
                for (int i = 0; i < barChartReportEntityListGrouped.keySet().size();  i++){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                    if(!(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserId()  == -1)) {
                    /**
                     * setting nameColumn
                     */
                        barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        for(int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++){
                            if(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null) {
                            /**
                             * setting the amountColumns
                             */
                                data.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint()))));
                            }
                        }
                        barChartSeriesEntity.setData(data);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }

                }
                /** add "other" group */
                if(barChartReportEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                    for(int j = 0; j < barChartReportEntityListGrouped.get(-1).size(); j++){
                        if(barChartReportEntityListGrouped.get(-1).get(j).getItemDiscountedCost() != null) {
                            /** setting the amountColumns  */
                            data.set(barChartReportEntityListGrouped.get(-1).get(j).getMonthOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(-1).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint()))));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
        }
        // The same bundle key serves as both the report title and the y-axis title.
        return BarReportResponse.builder()
                .categories(columnLabesl)
                .reportTitle(resourceBundle.getString("bill_detail_person_header_item_discounted_cost"))
                .yAxisTitle(resourceBundle.getString("bill_detail_person_header_item_discounted_cost"))
                .series(barChartSeriesEntityArrayList)
                .build();
    }

}
