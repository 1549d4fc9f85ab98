package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportService;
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
 * Spring service that turns per-department count rows into bar chart series, one series per
 * department id.
 */
@Service
public class DepartmentBarReportService implements IDepartmentBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarReportRepository departmentBarReportRepository;

    @Override
    public BarReportResponse getDepartmentCountData(CallListReportRequest callListReportRequest,User user){
        ResourceBundle resourceBundle=ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean relativeDate= Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // The +1 shifts every bound below by one. For example, a minDfiff of 1440 gives 1441 and
        // still takes the first branch, while 1441 gives 1442 and does not.
        Long minDiff=dateTimeUtility.minDfiff(callListReportRequest.getDateStart(),callListReportRequest.getDateEnd())+1;
        List<BarChartReportEntity> departmentCallCountListData=departmentBarReportRepository.getDepartmentCosts(callListReportRequest,"COUNT");
        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();
        // groupingBy collects into a HashMap by default, so series order follows the hash order of
        // department ids, not the repository's row order. Every group holds at least one row, so
        // get(0) below never fails. keySet().toArray() is rebuilt on each access, but the map is
        // never modified, so its order stays the same for a given i.
        Map<Object,List<BarChartReportEntity>> departmentCallCountListGrouped=departmentCallCountListData.stream().collect(Collectors.groupingBy(w->w.getDepartmentId()));
        // The label list fixes the length of every series' data array, so each row's computed
        // column index has to fall inside it.
        ArrayList<String> columnLabelArray=barChartUtility.prepareLabelList(callListReportRequest,resourceBundle,departmentCallCountListGrouped);
        // Each branch picks the column index matching the date granularity; department id -1 collects the "Other" entries, whose counts are summed.
        if(relativeDate && minDiff<=1441){
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                // Every series gets stack "1", so all departments share a single stack in each
                // column.
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                // The map is grouped by department id, so the first row's id speaks for the whole
                // group. Id -1 marks the combined "Other" series, which takes its label from the
                // bundle instead of a department name.
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        // Rows for department -1 are added together because several of them can
                        // fall into the same column. Each cell's current value is read back
                        // through toString() and parsed, so every cell must print as a number. The
                        // count is narrowed with intValue(), so a count above int range is
                        // truncated before it is added.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Long.parseLong(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else {
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        // Named departments overwrite the cell rather than add to it. This expects
                        // at most one row per department per column; a second row for the same
                        // column replaces the first. The index must stay below
                        // columnLabelArray.size(), or set() throws IndexOutOfBoundsException.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else if(callListReportRequest.getDateType()==1 || callListReportRequest.getDateType()==2){
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        // getHour() is used as a 0-based column. The sum is computed in int, so a
                        // column total beyond int range wraps around silently.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getHour(),Integer.parseInt(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())+departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else{
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getHour(),departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }

                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else if(callListReportRequest.getDateType()==3 || callListReportRequest.getDateType()==4){
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        // getDayOfWeek() is 1-based, so the -1 maps day 1 to column 0 and day 7 to
                        // column 6.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,Integer.parseInt(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString())+departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else {
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1, departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else if(callListReportRequest.getDateType()==5 || callListReportRequest.getDateType()==6){
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        // getDay() is 1-based: day 1 goes to column 0 and day 31 to column 30.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getDay()-1,Integer.parseInt(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString())+departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else {
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getDay()-1, departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }

                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else if(callListReportRequest.getDateType()==7){
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        // getMonth() is 1-based: month 1 goes to column 0 and month 12 to column
                        // 11.
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,Integer.parseInt(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getMonth()-1).toString())+departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else {
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getMonth()-1, departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }

                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else if( callListReportRequest.getDateType()==8 || (relativeDate && minDiff>=527040)){
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++) {
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else {
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }


                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else if( (relativeDate && minDiff<=44641) || callListReportRequest.getDateType()==10 || callListReportRequest.getDateType()==11){
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++) {
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else {
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }


                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else if(relativeDate && minDiff<=527041){
            for(int i=0;i<departmentCallCountListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity=new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
                if(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()==-1){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Long.parseLong(data.get(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }
                else {
                    barChartSeriesEntity.setName(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j=0;j<departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),departmentCallCountListGrouped.get(departmentCallCountListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }

                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        // One bundle key supplies both the report title and the y-axis title. If no branch
        // matches, or the repository returns no rows, the labels are still returned with an empty
        // series list.
        return  BarReportResponse.builder().categories(columnLabelArray).reportTitle(resourceBundle.getString("Bar_call_legcount")).yAxisTitle(resourceBundle.getString("Bar_call_legcount")).series(series).build();
    }
}
