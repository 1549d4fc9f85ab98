package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring service that turns call-count rows from the repository into stacked bar-chart series. It
 * builds one series per company and puts each row's count in the column chosen by the date
 * granularity branch below.
 */
@Service
public class CompanyBarReportService implements ICompanyBarReportService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private ICompanyBarReportRepository companyCountBarReportRepository;

    /**
     * Builds the bar-chart report of call counts per company, grouping the retrieved entities by company
     * and filling each series by the chosen date granularity.
     */
    @Override
    public BarReportResponse getCompanyCallCountData(CallListReportRequest request, User user) {
        // The bundle follows the user's locale. getString throws MissingResourceException if
        // "Other" or "Bar_call_count" is missing from it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to the value from minDfiff, so each threshold below sits one above the raw
        // difference it admits. 1441 lets a raw difference of 1440 through, 44641 admits 44640 and
        // 525601 admits 525600.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1l;
        List<BarChartReportEntity> entities = companyCountBarReportRepository.getCompanyCosts(request, "callCount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // groupingBy throws NullPointerException on a null company id. Its map promises no
        // iteration order, so the order of the series is not fixed. Each later keySet().toArray()
        // call on the unchanged map yields the same order, which keeps index i on the same group.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =  entities.stream().collect(Collectors.<BarChartReportEntity, Object>groupingBy(w -> w.getCompanyId()));
        // The label count sets the length of every data list. Each row's slot index must be below
        // it, or data.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);
        // Branches are tried in order and only the first match runs. If none matches, no series is
        // added, but the labels and titles are still returned. Relative ranges with minDiff up to
        // 1441 use hour-order slots.
        if(isRelativeDate && minDiff <= 1441l){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series shares stack "1", so all companies pile into one bar per column.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Company id -1 is the catch-all group. Its name comes from the bundle, and its
                // rows are summed per slot because several rows can land in one column. Named
                // companies overwrite instead, so a later row for the same slot replaces an
                // earlier one.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The slot's current value is read back through its string form, so it
                            // must parse as a number. In this branch and the month-order one, the
                            // sum is boxed as Long; elsewhere it is boxed as Integer. Named
                            // companies store the raw call count.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }else if ((request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2)){
            // Hour values go in directly as indexes, so hour 0 lands in slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if ((request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4)){
            // Day-of-week values are one-based, so 1 lands in slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }  else if ((request.getDateType().intValue() == 5 || request.getDateType().intValue() == 6 )){
            // Day-of-month values are one-based, so day 1 lands in slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if ((request.getDateType().intValue() == 7)){
            // Month values are one-based, so month 1 lands in slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if ((request.getDateType().intValue() == 8 || (isRelativeDate && minDiff >= 525600l))){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if ((isRelativeDate && minDiff <=44641l) || request.getDateType().intValue() == 10 || request.getDateType().intValue() == 11){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (isRelativeDate && minDiff <= 525601l){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The same bundle key titles both the report and the y axis.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Bar_call_count")).yAxisTitle(bundle.getString("Bar_call_count")).series(series).build();
    }
}
