package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarBreakdownReportService;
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

@Service
public class CompanyBarBreakdownReportService implements ICompanyBarBreakdownReportService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private ICompanyBarBreakdownReportRepository companyBarBreakdownReportRepository;

    @Override
    public BarReportResponse getCompanyCallCountData(CallListReportNuxtRequest request, User user) {
        // Labels and titles come from the "messages" bundle for the user's locale. getString
        // throws MissingResourceException for an absent key.
        ResourceBundle bundle = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to the difference, so each threshold below admits a raw difference one less
        // than its value. A raw difference of 1440 gives 1441 and still takes the first branch,
        // while 1441 gives 1442 and falls through.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd())+1;
        // The "callCount" argument is passed to the repository as the selector for this report.
        // Each row carries the type plus the time fields used as indexes below.
        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getCompanyCosts(request,"callCount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // This makes one group per distinct type, and groupingBy throws NullPointerException if
        // any row's type is null. Every group holds at least one row, so get(0) below never meets
        // an empty list. Series order follows the map's iteration order, which groupingBy does not
        // guarantee.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getType()));
        // The label list depends on the request and the groups, and its size fixes the length of
        // every series.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);

        // Only relative date types with minDiff at most 1441 get this per-hourOrder view.
        // Non-relative date types skip it whatever the span.
        if(isRelativeDate && (minDiff <= 1441)){
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share stack "1", so they are stacked into a single bar per category.
                entity.setStack("1");
                // Every slot starts at zero so categories without a row still get a value. Each
                // index written below must lie in 0 to columnLabelArray.size() - 1, or set throws
                // IndexOutOfBoundsException.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows typed "Other" are summed into their slot, because several rows can share
                // one index. For any other type the slot is assigned, so a later row with the same
                // index replaces an earlier one.
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    // Only "Other" is translated through the bundle. Other type names are shown as
                    // the repository returns them.
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // The slot holds an Object, so its current value is read back through
                        // toString and parsed before adding. Starting from the zero fill, two rows
                        // with counts 3 and 4 at the same hourOrder leave 7 there.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){ // for data of hour
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 1 || request.getDateType() == 2){
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){ // for data of hour
                        // The hour is used directly as the index, so hour 0 fills the first
                        // column.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){ // for data of hour
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 3 || request.getDateType() == 4){
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // dayOfWeek is 1-based, so day 1 goes to index 0 and day 7 to index 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 5 || request.getDateType() == 6){
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // getDay is 1-based, so day 1 is index 0 and day 31 is index 30. The label
                        // list needs a column for every day returned.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 7){
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // The month is shifted from 1-based to an index, so month 1 goes to 0 and
                        // month 12 to 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1).toString())+
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if((isRelativeDate && minDiff <= 44641) || (request.getDateType() == 10 || request.getDateType() == 11)){
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // orderDays is used as a 0-based index without shifting, as are hourOrder,
                        // monthOrder and yearOrder in the other branches.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                 Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())+
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate && minDiff <= 527041){
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 8 || (isRelativeDate  && minDiff >= 525600)){
            for( int i=0; i<entityListGrouped.keySet().size(); i++){   // stack for each carrier_type or person etc...
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())+
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // If no branch matched, series stays empty but the categories are still returned. The
        // report title and the y-axis title share one bundle key.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Bar_call_count")).yAxisTitle(bundle.getString("Bar_call_count")).series(series).build();
    }

}
