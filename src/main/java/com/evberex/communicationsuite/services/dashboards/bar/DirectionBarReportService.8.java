package com.evberex.communicationsuite.services.dashboards.bar;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.DirectionBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDirectionBarReportService;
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
public class DirectionBarReportService implements IDirectionBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private DirectionBarReportRepository directionBarReportRepository;


    // Builds the fault-count bar chart series grouped by call direction, bucketed by the date granularity.
    @Override
    public BarReportResponse getDirectionFaultCountData(CallListReportRequest request, User user){
        // Labels and series names are localised through the user's locale, so every key used below
        // must exist in the "messages" bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()));
        // One is added to the span, so the later limits are written as N + 1. For example, a span
        // where minDfiff gives 1440 becomes 1441 and still takes the first branch.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // The "isfault" argument selects the fault-count query. With no rows there are no groups,
        // and the response carries labels but no series.
        List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(request, "isfault");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Collectors.groupingBy throws NullPointerException on a null key, so rows with no call
        // direction are grouped under a single space instead.
        Map<Object, List<BarChartReportEntity>> groupedRate = entities.stream().collect(Collectors.groupingBy(t -> t.getCallDirection() == null ? " " : t.getCallDirection()));
        // The labels are built before any series, and their count fixes the length of every data
        // list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, groupedRate);
        // Branch order decides the bucketing. The first matching condition wins, and relative-date
        // spans are sorted by size across several branches. If no branch matches, the series stays
        // empty, but the categories are still returned.
        if (isRelativeDate && minDiff <= 1440 + 1 ){
            // The series order follows the key order of the grouping map, not the order the
            // repository returned the rows in. Each series has one zero-filled slot per category
            // label.
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series shares stack "1", so the directions are stacked into one bar per
                // category.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Every list in the group shares one call direction, and groupingBy never yields
                // an empty list. So checking the first row is enough to label the whole series as
                // "Other".
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // Rows for direction "-1" add to the value already in the slot, so several
                        // rows that map to the same column are summed. The slot index must be
                        // below columnLabelArray.size(), or ArrayList.set throws
                        // IndexOutOfBoundsException.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +  groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // Named directions store the fault count directly in the slot, with no
                        // summing.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getHourOrder(),groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (request.getDateType() == 1 || request.getDateType() == 2){
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // The slot is read back through toString and parsed, so it only needs to
                        // print as a whole number. A sum above Integer.MAX_VALUE makes parseInt
                        // throw here.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getHour()).toString()) + groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getHour(), groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (request.getDateType() == 3 || request.getDateType() == 4){
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // Day of week is 1-based, so 1 maps to column 0. A value of 0 would give
                        // index -1 and throw.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (request.getDateType() == 5 || request.getDateType() == 6){
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // Day is 1-based and is shifted to a 0-based column. For example, day 31
                        // goes to index 30, which needs at least 31 labels.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getDay() - 1, groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (request.getDateType() == 7){
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // Month is 1-based, so month 12 goes to column 11.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getMonth() - 1, groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (request.getDateType() == 8 || ((isRelativeDate) && (minDiff >= 525600))){
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +  groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getYearOrder(),groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if ((isRelativeDate && minDiff <= 44640 + 1) || (request.getDateType() == 10 || request.getDateType() == 11)){
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getOrderDays(), groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (isRelativeDate && minDiff <= 525601){
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +  groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getMonthOrder(),groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The same bundle key supplies both the chart title and the y-axis title.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Fault_counts"))
                .yAxisTitle(bundle.getString("Fault_counts"))
                .series(series)
                .build();
    }

}
