package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IPersonBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarBreakdownReportService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds a stacked bar report of counts per type for a call list request. The request's date type
 * and range choose the bucket field: hour order, hour, day of week, day, month, order days, month
 * order or year order.
 */
@Service
public class PersonBarBreakdownReportService implements IPersonBarBreakdownReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IPersonBarBreakdownReportRepository companyBarBreakdownReportRepository;
    @Override
    public BarReportResponse getPersonCountData(CallListReportNuxtRequest request, User user) {
        // The bundle must hold the keys "Other" and "Bar_call_legcount", because getString throws
        // MissingResourceException when a key is absent.
        ResourceBundle bundle=ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate=Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added before the threshold tests below, so each threshold is one more than the
        // largest minDfiff result it accepts.
        Long minDiff=dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd())+1L;

        List<BarChartReportEntity> entities=companyBarBreakdownReportRepository.getPersonCosts(request, "COUNT");
        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();
        // groupingBy collects into a HashMap, so the key order, and with it the series order,
        // follows hashing rather than the query order. Every group holds at least one row, so
        // get(0) below always finds an element to read its type from.
        Map<Object,List<BarChartReportEntity>> entityListGrouped=entities.stream().collect(Collectors.groupingBy(w->w.getType()));
        ArrayList<List<BarChartReportEntity>> entityListGrouped1=new ArrayList<>();
        for(int i=entityListGrouped.keySet().size()-1;i>=0;i--)if(!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other"))entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
        entityListGrouped1.sort((a,b)->Integer.compare(sumArrayListElementsBarChart(b),sumArrayListElementsBarChart(a)));
        for(int i=0;i<entityListGrouped.keySet().size();i++)if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other"))entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
        // Every data list below is sized to this label count, so each bucket index must lie
        // between 0 and size minus 1.
        ArrayList<String> columnLabelArray=barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // The else-if chain is ordered, and the first matching test picks which bucket field
        // indexes the data. Relative ranges are tried against rising thresholds of 1441, 44641 and
        // 527041. Because minDiff already has 1 added, a minDfiff result of 1440 gives 1441 and
        // still takes this branch.
        if(isRelativeDate&&minDiff<=1441){
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                // All series share stack key "1", so their bars pile into one column per category.
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows typed "Other" are summed into their bucket, because several can fall into
                // the same one. Their series name comes from the bundle rather than from the raw
                // type.
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The cell is read back through toString and parsed so it can be added to,
                        // and in this branch the sum is stored as a Long. For example, a cell of 3
                        // plus a count of 4 stores 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For named types, set overwrites the cell, so if two rows share a bucket
                        // only the later count remains.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType()==1||request.getDateType()==2){
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Here the cell is parsed with Integer.parseInt, so a cell beyond int
                        // range throws NumberFormatException. The hour value is used as the index
                        // without shifting.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType()==3||request.getDateType()==4){
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of week is one-based: value 1 writes index 0 and value 7 writes
                        // index 6. A value of 0, or one above the label count, throws
                        // IndexOutOfBoundsException.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType()==5||request.getDateType()==6){
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day is one-based, so day 31 writes index 30.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType()==7){
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month is one-based, so month 12 writes index 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if((isRelativeDate&&minDiff<=44641)||request.getDateType()==10||request.getDateType()==11){
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Order days is used as the index without shifting.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate&&minDiff<=527041){
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month order is used as the index without shifting, and as in the first
                        // branch the sum is stored as a Long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType()==8||(isRelativeDate&&minDiff>=527040)){
            for (int i=0;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),"Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Year order is used as the index without shifting.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // If no branch matched, series is empty while categories still carry the labels. The
        // report title and the y-axis title use the same key.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_legcount"))
                .yAxisTitle(bundle.getString("Bar_call_legcount"))
                .series(series)
                .build();
    }
}
