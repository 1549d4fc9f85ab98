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
 * Builds the department bar report for answered calls: it groups the report
 * entities by department, places each count into its time column according to
 * the requested date type, and returns the assembled bar report response.
 */
@Service
public class DepartmentBarReportService implements IDepartmentBarReportService
{
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarReportRepository departmentBarReportRepository;

    /**
     * Returns one series per department for answered calls, each with one slot per column label.
     * Department -1 is labelled "Other" and its counts are added into their slots, while every
     * other department's row replaces its slot. A column with no row stays at the zero that
     * fillWithZeros put there.
     */
    @Override
    public BarReportResponse getDepartmentAnsweredCountData(CallListReportRequest selectedFilterRequest, User user) {

        // ResourceBundle.getString throws MissingResourceException when a key is absent, so
        // "Other" and "Answered_call_count" must exist in the messages bundle for the user's
        // locale.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean relativeDateTypeCheck = Constants.Headers.RELATIVE_DATE_TYPES.contains(selectedFilterRequest.getDateType());
        // This is the span from minDfiff plus one, and the branches below compare it against 1441,
        // 44641, 525600 and 525601. For example, if minDfiff returns 1440, dateFrequency is 1441,
        // which still takes the first branch.
        Long dateFrequency = dateTimeUtility.minDfiff(selectedFilterRequest.getDateStart(),selectedFilterRequest.getDateEnd()) + 1L;

        // The "answeredcount" selector picks the measure that getAnsweredCount carries on each
        // row.
        List<BarChartReportEntity> reportEntityList = departmentBarReportRepository.getDepartmentCosts(selectedFilterRequest,"answeredcount");
        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();
        // Collectors.groupingBy throws NullPointerException for a null department id. Every group
        // holds at least one row, so get(0) below is always valid. With no rows there are no
        // groups, and the response carries labels but no series.
        Map<Object, List<BarChartReportEntity>> entityListGrouped= reportEntityList.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));

        // The labels are built before the series because their count fixes the length of every
        // data list. Any index computed below must be below that count, or ArrayList.set throws
        // IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray=barChartUtility.prepareLabelList(selectedFilterRequest, messages,entityListGrouped);

        // This check comes before any dateType test, so a relative type with a span of at most
        // 1441 always uses hourOrder as a zero-based column index.
        if (relativeDateTypeCheck && dateFrequency <= 1441){


            // Gruplanmış entity list size kadar donen dongu
            for(int i=0; i < entityListGrouped.keySet().size(); i++){

                BarChartSeriesEntity ent = new BarChartSeriesEntity();
                // Every series gets stack "1", so all departments stack into one bar per column.
                ent.setStack("1");
                ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                // All rows in a group share one department id, so checking the first row decides
                // for the whole group.
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                    ent.setName(messages.getString("Other"));
                    for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                        data.set((int)entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                (Long.parseLong(data.get((int)entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                }
                else {
                    ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    // When two rows of one department map to the same column, only the later row's
                    // count is kept.
                    for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set((int)entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }


                ent.setData(data);
                series.add(ent);
            }

        }
        else {
            // For dateType 1 or 2, getHour is used as the index as it is, so hour 0 lands in slot
            // 0.
            if (selectedFilterRequest.getDateType()==1 || selectedFilterRequest.getDateType()==2 ) {

                // Gruplanmış entity list size kadar donen dongu
                for(int i=0; i < entityListGrouped.keySet().size(); i++){

                    BarChartSeriesEntity ent = new BarChartSeriesEntity();
                    ent.setStack("1");
                    ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                    if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                        ent.setName(messages.getString("Other"));
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                    (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                        }
                    }
                    else {
                        ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                        }
                    }

                    ent.setData(data);
                    series.add(ent);
                }
            } else if(selectedFilterRequest.getDateType()==3 || selectedFilterRequest.getDateType()==4){

                // Gruplanmış entity list size kadar donen dongu
                for(int i=0; i < entityListGrouped.keySet().size(); i++){

                    // For dateType 3 or 4, getDayOfWeek is shifted down by one, so value 1 lands
                    // in slot 0 and value 7 in slot 6.
                    BarChartSeriesEntity ent = new BarChartSeriesEntity();
                    ent.setStack("1");
                    ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                    if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                        ent.setName(messages.getString("Other"));
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                    (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                        }
                    }
                    else {
                        ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                        }
                    }

                    ent.setData(data);
                    series.add(ent);
                }
            } else if(selectedFilterRequest.getDateType()==5 || selectedFilterRequest.getDateType()==6){

                // Gruplanmış entity list size kadar donen dongu
                for(int i=0; i < entityListGrouped.keySet().size(); i++){

                    // For dateType 5 or 6, getDay is shifted down by one, so day 31 lands in slot
                    // 30 and needs at least 31 labels.
                    BarChartSeriesEntity ent = new BarChartSeriesEntity();
                    ent.setStack("1");
                    ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                    if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                        ent.setName(messages.getString("Other"));
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                    (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                        }
                    }
                    else {
                        ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                        }
                    }

                    ent.setData(data);
                    series.add(ent);
                }
            } else if(selectedFilterRequest.getDateType()==7){

                // Gruplanmış entity list size kadar donen dongu
                for(int i=0; i < entityListGrouped.keySet().size(); i++){

                    // For dateType 7, getMonth is shifted down by one, so month 12 lands in slot
                    // 11.
                    BarChartSeriesEntity ent = new BarChartSeriesEntity();
                    ent.setStack("1");
                    ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                    if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                        ent.setName(messages.getString("Other"));
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                        }
                    }
                    else {
                        ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                        }
                    }


                    ent.setData(data);
                    series.add(ent);
                }
            } else if(selectedFilterRequest.getDateType()==8 || (relativeDateTypeCheck && dateFrequency >= 525600)){

                // Gruplanmış entity list size kadar donen dongu
                for(int i=0; i < entityListGrouped.keySet().size(); i++){

                    // This branch also takes relative spans of 525600 and above. Because it is
                    // tested before the monthOrder branch, spans of 525600 and 525601 land here
                    // and use yearOrder.
                    BarChartSeriesEntity ent = new BarChartSeriesEntity();
                    ent.setStack("1");
                    ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                    if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                        ent.setName(messages.getString("Other"));
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                        }
                    }
                    else {
                        ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                        }
                    }

                    ent.setData(data);
                    series.add(ent);
                }
            } else {
                // Relative spans from 1442 to 44641 reach this point, since 1441 and below took
                // the first branch. When no condition here or below matches, such as a
                // non-relative dateType outside 1 to 8, 10 and 11, the series list stays empty.
                if ((relativeDateTypeCheck && dateFrequency <= 44641) || selectedFilterRequest.getDateType()==10 || selectedFilterRequest.getDateType()==11) {

                    // Gruplanmış entity list size kadar donen dongu
                    for(int i=0; i < entityListGrouped.keySet().size(); i++){

                        BarChartSeriesEntity ent = new BarChartSeriesEntity();
                        ent.setStack("1");
                        ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                        if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                            ent.setName(messages.getString("Other"));
                            for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                                // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                        (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                            }
                        }
                        else {
                            ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                            }
                        }

                        ent.setData(data);
                        series.add(ent);
                    }
                }
                else if (relativeDateTypeCheck && dateFrequency <= 525601) {


                    // Gruplanmış entity list size kadar donen dongu
                    for(int i=0; i < entityListGrouped.keySet().size(); i++){

                        BarChartSeriesEntity ent = new BarChartSeriesEntity();
                        ent.setStack("1");
                        ArrayList data =barChartUtility.fillWithZeros(columnLabelArray.size());

                        if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue()) ==-1){
                            ent.setName(messages.getString("Other"));
                            for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                                // Diğer (-1) grubunda aynı sütuna düşen değerleri topluyoruz.
                                data.set((int)entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        (Long.parseLong(data.get((int)entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                            }
                        }
                        else {
                            ent.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for (int j =0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                            }
                        }

                        ent.setData(data);
                        series.add(ent);
                    }
                }
            }
        }

        // The categories are the same labels that sized every data list. The report title and the
        // y-axis title read the same message key.
        return  BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(messages.getString("Answered_call_count"))
                .yAxisTitle(messages.getString("Answered_call_count"))
                .series(series).build();
    }

    
}
