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

/**
 * Builds a stacked bar chart of call counts, with one series per department and one column per
 * time slot.
 */
@Service
public class DepartmentBarReportNuxtService implements IDepartmentBarReportNuxtService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarReportNuxtRepository departmentBarReportRepository;

    /**
     * Picks a time bucket from the date type and the span in minutes. The branches are tested in
     * order and the first match wins, so a relative range of up to one day goes hourly even if
     * later branches would also match. The span is the minute difference plus one. A 24-hour
     * relative range gives 1440 + 1 = 1441 and still takes the hourly branch, 31 days gives 31 ×
     * 1440 + 1 = 44641, and 366 days gives 527041. If no branch matches, the series list stays
     * empty and only the labels are returned. A missing bundle key throws
     * MissingResourceException.
     */
    @Override
    public BarReportResponse getDepartmentCallCountData(CallListReportNuxtRequest request, User user) {
        // prepare resource bundle
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // check selected date type is relative
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // calculate begin and end date difference in minutes for relative dates type
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // get department call counts
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "callCount");

        // prepare series
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // prepare group depart id
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));

        //  prepare column labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // DEPARTEMAN
        if (isRelativeDate && minDiff <= 1441) { // RELATIVE UP TO 1 DAY, According to the hour order
            // Hourly slots use hourOrder as a zero-based index into data, which has one slot per
            // column label. An index outside the labels throws IndexOutOfBoundsException. Series
            // order follows the grouping map's iteration order, not the row order from the
            // repository.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series shares stack "1", so departments pile up in one bar per column.
                entity.setStack("1");
                // Data starts with one zero per column label, so a slot with no rows stays at
                // zero.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Each group holds at least one row, because groupingBy creates a group only for a
                // key it has seen, so get(0) cannot fail. Department id -1 marks the Other bucket.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Several Other rows may fall in the same slot, so the count is added to
                        // what is already there. The slot is read back through its string form, so
                        // it must hold a whole number. For example, rows of 3 and 4 in slot 2
                        // leave 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder() , Long.parseLong( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // For a named department each slot is assigned, so a later row for the
                        // same slot replaces an earlier one instead of adding to it.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) { // DAILY, OBJECTIVE OR SUBJECTIVE
            // Daily types 1 and 2 use hour as the index as is, without the minus one used for
            // day-based buckets.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour() , Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) { //  WEEKLY OBJECTIVE OR SUBJECTIVE
            // Weekly types 3 and 4 have a one-based dayOfWeek, so day 1 fills slot 0 and day 7
            // fills slot 6.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() -1).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) { //  MONTHLY, by day of month
            // Monthly types 5 and 6 have a one-based day of month. Day 31 fills slot 30, so the
            // labels need 31 entries for such a row.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() -1).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) { // YEARLY 12 MONTH
            // Yearly type 7 puts month 1 in slot 0 and month 12 in slot 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() -1).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) { // RELATIVE UP TO 31 DAYS, DAILY ORDER
            // Relative ranges up to 31 days, and types 10 and 11, use orderDays directly as a
            // zero-based slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) { // RELATIVE ~ 1Y MONTHLY ORDER
            // Relative ranges up to 366 days use monthOrder directly as a zero-based slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) { // YEAR ORDER
            // Type 8, and relative ranges past the earlier limits, use yearOrder directly as a
            // zero-based slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString() )+  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // prepare bar response
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_count"))
                .yAxisTitle(bundle.getString("Bar_call_count"))
                .series(series)
                .build();
    }

}
