package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportNuxtService;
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

@Service
public class DepartmentBarReportNuxtService implements IDepartmentBarReportNuxtService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarReportNuxtRepository departmentBarReportRepository;

    /**
     * Builds a stacked fault-count bar chart with one series per department. Rows are bucketed by
     * hour, weekday, day, month, day order, month order or year order. The choice depends on the
     * date type and, for relative dates, on the length of the range.
     */
    @Override
    public BarReportResponse getDepartmentFaultCountData(CallListReportNuxtRequest request, User user) {
        // The user's locale picks the messages bundle. The keys "Other" and "Fault_counts" must
        // exist in it, or getString throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to the result of minDfiff, so every threshold below sits one above a whole
        // count of minutes: a difference of 1440 gives 1441 and still takes the hourly branch.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "isfault");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy throws NullPointerException for a null department id. The map has no defined
        // key order, so series follow its iteration order rather than department name.
        // keySet().toArray() returns that same order on every call while the map is unchanged.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Branches are tested in order, so a relative range short enough for hourly bars wins here
        // before any date type number is checked. 1441 is one day of 1440 minutes plus the 1 added
        // to minDiff.
        if(isRelativeDate && minDiff <= 1441L) {
            // An empty result gives no series. Each group holds at least one row, so get(0) never
            // fails.
            for ( int i = 0; i< entityListGrouped.keySet().size() ; i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series shares stack "1", so departments stack into one bar per column.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows with department id -1 are merged into one "Other" series whose counts are
                // added per slot, since several rows can fall in the same column. For a named
                // department each row overwrites its slot, so a later row for the same slot
                // replaces the earlier one.
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    entity.setName(bundle.getString("Other"));
                    // The current cell is read back through toString and parsed, so every cell
                    // from fillWithZeros must print as a whole number. Here and in the monthOrder
                    // branch the sum is stored as a Long; the other branches store an Integer.
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // hourOrder is used as a 0-based column index. Any index at or past
                    // columnLabelArray.size() throws IndexOutOfBoundsException.
                    for ( int j=0 ; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if(request.getDateType() == 1 || request.getDateType() == 2)
        {
            // getHour is used directly as a 0-based column index.
            for ( int i = 0; i< entityListGrouped.keySet().size() ; i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    entity.setName(bundle.getString("Other"));
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString() )+ entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else {
                    entity.setName(entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for  ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        //Per day of week
        else if(request.getDateType() == 3 || request.getDateType() == 4)
        {
            // getDayOfWeek is 1-based, so day 1 goes to index 0 and day 7 to index 6.
            for ( int i = 0; i< entityListGrouped.keySet().size() ; i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    entity.setName(bundle.getString("Other"));
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString() )+ entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else {
                    entity.setName(entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for  ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        //Per day of month
        else if(request.getDateType() == 5 || request.getDateType() == 6)
        {
            // getDay is 1-based: day 31 fills index 30, so the label list needs at least as many
            // columns as the highest day returned.
            for ( int i = 0; i< entityListGrouped.keySet().size() ; i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    entity.setName(bundle.getString("Other"));
                    for ( int j=0 ; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString() )+ entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else {
                    entity.setName(entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for  ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        //Per month
        else if(request.getDateType() == 7)
        {
            // Month 1 fills index 0 and month 12 index 11.
            for ( int i = 0; i< entityListGrouped.keySet().size() ; i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    entity.setName(bundle.getString("Other"));
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()  )+ entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        //Per day - relative range up to 44640 mins, or date types 10 and 11
        else if((isRelativeDate && minDiff <= 44641L) || request.getDateType() == 10 || request.getDateType() == 11)
        {
            // Types 10 and 11 come here whatever their range. A relative range lands here only if
            // it was above 1441.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    entity.setName(bundle.getString("Other"));
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString() )+ entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        //Per month - relative range greater than 44640 mins and up to 527040 mins
        else if(isRelativeDate && minDiff <= 527041L)
        {
            // 44641 and 527041 are 31 × 1440 and 366 × 1440 minutes plus one. A relative range
            // reaching this branch is already above 44641.
            for(int i =0 ; i< entityListGrouped.keySet().size() ; i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    entity.setName(bundle.getString("Other"));
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString() )+ entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        //Per year
        else if(request.getDateType() == 8 || ( isRelativeDate && minDiff >= 525600L))
        {
            // The branch above takes every relative range up to 527041, so the 525600 (365 × 1440)
            // test only matters for relative ranges above 527041. Date type 8 lands here at any
            // range.
            for ( int i = 0; i< entityListGrouped.keySet().size() ; i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)
                {
                    entity.setName(bundle.getString("Other"));
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString() )+ entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                }
                else
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for ( int j=0 ; j<entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).size();j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // If no branch matched the date type, series is empty, but the categories are still
        // returned. The same bundle key serves as both the report title and the y-axis title.
        BarReportResponse response = BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Fault_counts")).yAxisTitle(bundle.getString("Fault_counts")).series(series).build();
        return response;
    }
}
