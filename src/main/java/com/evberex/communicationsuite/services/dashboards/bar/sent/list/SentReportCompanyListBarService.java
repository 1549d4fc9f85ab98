/*
 * Builds a stacked bar chart of counts per group name from repository rows, and builds pie data
 * from that chart's series. getBarChart fetches the rows and, for type 1, translates status codes.
 * It then groups rows by name, orders the groups by total count, picks a bucket field from the
 * request's date type and span, and fills one zero-padded row per group. Groups from the sixth on
 * are folded into one trailing "Other" series. getPieChart then totals the first six series of
 * such a response into name/sum pairs. Shown text comes from the "messages" bundle for the user's
 * locale, and no state is kept between calls beyond the three injected collaborators.
 */
package com.evberex.communicationsuite.services.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentReportCompanyListBarRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentReportCompanyListBarService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Stateless Spring service; each call works only on its own locals and the injected collaborators.
 */
@Service
public class SentReportCompanyListBarService implements ISentReportCompanyListBarService {
    /**
     * Supplies the category labels and the zero-filled rows whose length fixes the valid bucket
     * indices.
     */
    private BarChartUtility barChartUtility;
    /**
     * Used only to measure the span of relative date requests.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Source of the raw rows; each row carries a name, a count and several alternative bucket
     * fields.
     */
    private ISentReportCompanyListBarRepository sentReportCompanyListBarRepository;

    @Override
    public BarReportResponse getBarChart(CallListReportRequest callListReportRequest, User authUser, int type) {
        // The bundle is looked up on every call; getString throws MissingResourceException if a
        // key used below is absent.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(authUser.getLocale()));
        boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // Stays zero for absolute date types, so every span threshold below is only meaningful
        // when isRelative is true.
        Long minDiff = Long.valueOf(0L);
        if (isRelative) {
            minDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd());
            // The thresholds compare against this incremented value: if minDfiff returns 1440,
            // minDiff becomes 1441 and still passes the first test; 1441 becomes 1442 and does
            // not.
            minDiff++;
        }

        List<BarChartReportEntity> barChartReportEntityList = this.sentReportCompanyListBarRepository.getBarChart(callListReportRequest, type);

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // For type 1 the names are status codes, translated into the user's language
        if (type == 1) {
            // Names are rewritten before grouping, so groups and series carry translated labels.
            // Codes outside "0".."6" keep their raw name, and a null name makes the string switch
            // throw NullPointerException.
            for (BarChartReportEntity barChartReportEntity : barChartReportEntityList) {
                switch (barChartReportEntity.getUserName()) {
                    case "0":
                        barChartReportEntity.setUserName(messages.getString("Pending"));
                        break;
                    case "1":
                        barChartReportEntity.setUserName(messages.getString("In_progress"));
                        break;
                    case "2":
                        barChartReportEntity.setUserName(messages.getString("Try_again_later"));
                        break;
                    case "3":
                        barChartReportEntity.setUserName(messages.getString("Successful"));
                        break;
                    case "4":
                        barChartReportEntity.setUserName(messages.getString("No_data"));
                        break;
                    case "5":
                        barChartReportEntity.setUserName(messages.getString("File_too_big"));
                        break;
                    case "6":
                        barChartReportEntity.setUserName(messages.getString("Error"));
                        break;
                }
            }
        }

        // Every group holds at least one row, so the get(0) calls below always find an element.
        // The map's iteration order is not defined, which is why the groups are sorted explicitly
        // next.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntityList.stream().collect(Collectors.groupingBy(w -> w.getUserName()));

        /*
            Converts the grouped map to a list sorted by total count in descending order.
            For type 0 the "other" group is left out of the sorting and appended at the end.
         */
        ArrayList<List<BarChartReportEntity>> entityListGrouped1 = new ArrayList<>();
        // Walks the keys from last to first. For type 0 it takes every group except the one named
        // exactly "other" (lowercase); for any other type it takes every group.
        for (int i = entityListGrouped.keySet().size() - 1; i >= 0; i--) {
            if (type == 0 && !entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName().equals("other")) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            } else if (type != 0) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }
        }
        // Sorts by descending total from sumArrayListElementsBarChart; ArrayList.sort is stable,
        // so groups with equal totals keep the reversed key order.
        entityListGrouped1.sort((a, b) -> Integer.compare(sumArrayListElementsBarChart(b), sumArrayListElementsBarChart(a)));
        // Re-adds the type 0 "other" group after sorting, so it is always last whatever its total.
        // If that puts it at index five or later, it is folded into "Other" below; with fewer
        // groups it keeps its own name.
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            if (type == 0 && entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName().equals("other")) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }
        }

        // The label count becomes the length of every data row. A bucket index outside 0..size-1
        // makes ArrayList.set throw IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(callListReportRequest, messages, entityListGrouped);

        // In every branch the groups from the sixth on are merged into one "Other" series
        if(isRelative && minDiff<=1441L) {
            // The index i follows the sorted order, so the five largest groups keep their names
            // and everything after becomes "Other".
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // In an "Other" row, rows of one group that share a bucket are added up: counts 3
                // and 4 in column 2 give 7. The cell is read back through its text form before
                // adding.
                if (i >= 5) {
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getHourOrder(),
                                Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHourOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount().intValue());
                    }
                } else {
                    // In a named row, set overwrites, so if two rows of one group hit the same
                    // bucket only the later count remains.
                    barChartSeriesEntity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getHourOrder(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
            // Adds each "Other" row from index five up to the one before last into the last row,
            // column by column. With eight groups, rows 5 and 6 are added into row 7. The (int)
            // casts assume Integer cells, which the add-up step above produces.
            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }
            // The size is captured first because each removal shrinks the list. Removing index
            // five size-6 times leaves the five named rows plus the combined last row: eight rows
            // give two removals and six series. With six or fewer rows nothing is removed.
            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        }else{
            // Date types 1 and 2 use getHour directly as the column index, with no offset.
            if(callListReportRequest.getDateType().intValue()==1 || callListReportRequest.getDateType().intValue()==2){
                for (int i = 0; i < entityListGrouped1.size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (i >= 5) {
                        barChartSeriesEntity.setName(messages.getString("Other"));
                        for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                            // Same accumulate-versus-overwrite rule as in the hourly branch, keyed
                            // by hour.
                            data.set(entityListGrouped1.get(i).get(j).getHour().shortValue(),
                                    Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHour().shortValue()).toString()) + entityListGrouped1.get(i).get(j).getCount().intValue());
                        }
                    } else {
                        barChartSeriesEntity.setName(entityListGrouped1.get(i).get(0).getUserName());
                        for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                            data.set(entityListGrouped1.get(i).get(j).getHour().shortValue(), entityListGrouped1.get(i).get(j).getCount());
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
                for (int i = 5; i < series.size() - 1; i++) {
                    for (int j = 0; j < series.get(i).getData().size(); j++) {
                        int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                        series.get(series.size() - 1).getData().set(j, result);
                    }
                }
                int size = series.size();
                for (int i = 5; i < size - 1; i++) {
                    series.remove(5);
                }
            }else if(callListReportRequest.getDateType().intValue()==3 || callListReportRequest.getDateType().intValue()==4){
                for (int i = 0; i < entityListGrouped1.size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (i >= 5) {
                        barChartSeriesEntity.setName(messages.getString("Other"));
                        for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                            data.set(entityListGrouped1.get(i).get(j).getDayOfWeek().shortValue()-1,
                                    Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDayOfWeek().shortValue()-1).toString()) + entityListGrouped1.get(i).get(j).getCount().intValue());
                        }
                    } else {
                        barChartSeriesEntity.setName(entityListGrouped1.get(i).get(0).getUserName());
                        for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                            data.set(entityListGrouped1.get(i).get(j).getDayOfWeek().shortValue()-1, entityListGrouped1.get(i).get(j).getCount());
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
                // Same fold into the last row and trim back to six series as in the first branch.
                for (int i = 5; i < series.size() - 1; i++) {
                    for (int j = 0; j < series.get(i).getData().size(); j++) {
                        int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                        series.get(series.size() - 1).getData().set(j, result);
                    }
                }
                int size = series.size();
                for (int i = 5; i < size - 1; i++) {
                    series.remove(5);
                }
            }else if(callListReportRequest.getDateType().intValue()==5 || callListReportRequest.getDateType().intValue()==6){
                for(int i=0;i<entityListGrouped1.size();i++){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (i >= 5) {
                        barChartSeriesEntity.setName(messages.getString("Other"));
                        for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                            data.set(entityListGrouped1.get(i).get(j).getDay().shortValue() - 1,
                                    Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped1.get(i).get(j).getCount().intValue());
                        }
                    } else {
                        barChartSeriesEntity.setName(entityListGrouped1.get(i).get(0).getUserName());
                        for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                            data.set(entityListGrouped1.get(i).get(j).getDay().shortValue() - 1, entityListGrouped1.get(i).get(j).getCount());
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
                for (int i = 5; i < series.size() - 1; i++) {
                    for (int j = 0; j < series.get(i).getData().size(); j++) {
                        int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                        series.get(series.size() - 1).getData().set(j, result);
                    }
                }
                int size = series.size();
                for (int i = 5; i < size - 1; i++) {
                    series.remove(5);
                }
            }else if(callListReportRequest.getDateType().intValue()==7){
                for (int i = 0; i < entityListGrouped1.size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (i >= 5) {
                        barChartSeriesEntity.setName(messages.getString("Other"));
                        for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                            data.set(entityListGrouped1.get(i).get(j).getMonth().shortValue() - 1,
                                    Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped1.get(i).get(j).getCount().intValue());
                        }
                    } else {
                        barChartSeriesEntity.setName(entityListGrouped1.get(i).get(0).getUserName());
                        for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                            data.set(entityListGrouped1.get(i).get(j).getMonth().shortValue() - 1, entityListGrouped1.get(i).get(j).getCount());
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
                for(int i = 5; i< series.size()-1; i++){
                    for(int j = 0; j< series.get(i).getData().size(); j++){
                        int result = (int)series.get(series.size()-1).getData().get(j)+(int)series.get(i).getData().get(j);
                        series.get(series.size()-1).getData().set(j, result);
                    }
                }
                int size = series.size();
                for(int i=5; i<size-1; i++){
                    series.remove(5);
                }
            }else if(callListReportRequest.getDateType().intValue()!=8 && (!isRelative || minDiff < 527040L)){
                // && binds tighter than ||, so this matches relative spans up to 44641, or types
                // 10 and 11 whether relative or not; both use getOrderDays as the zero-based
                // index.
                if(isRelative && minDiff <= 44641L || callListReportRequest.getDateType().intValue()==10 || callListReportRequest.getDateType().intValue()==11){
                    for (int i = 0; i < entityListGrouped1.size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (i >= 5) {
                            barChartSeriesEntity.setName(messages.getString("Other"));
                            for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                                // getOrderDays is used with no offset, unlike the one-based day
                                // and month fields above.
                                data.set(entityListGrouped1.get(i).get(j).getOrderDays(),
                                        Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getOrderDays()).toString()) + entityListGrouped1.get(i).get(j).getCount().intValue());
                            }
                        } else {
                            barChartSeriesEntity.setName(entityListGrouped1.get(i).get(0).getUserName());
                            for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                                data.set(entityListGrouped1.get(i).get(j).getOrderDays(), entityListGrouped1.get(i).get(j).getCount());
                            }
                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                    for(int i = 5; i< series.size()-1; i++){
                        for(int j = 0; j< series.get(i).getData().size(); j++){
                            int result = (int)series.get(series.size()-1).getData().get(j)+(int)series.get(i).getData().get(j);
                            series.get(series.size()-1).getData().set(j, result);
                        }
                    }
                    int size = series.size();
                    for(int i=5; i<size-1; i++){
                        series.remove(5);
                    }
                }else if(isRelative && minDiff < 527040L){
                    for (int i = 0; i < entityListGrouped1.size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (i >= 5) {
                            barChartSeriesEntity.setName(messages.getString("Other"));
                            for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                                data.set(entityListGrouped1.get(i).get(j).getMonthOrder(),
                                        Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonthOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount().intValue());
                            }
                        } else{
                            barChartSeriesEntity.setName(entityListGrouped1.get(i).get(0).getUserName());
                            for(int j=0; j<entityListGrouped1.get(i).size(); j++){
                                data.set(entityListGrouped1.get(i).get(j).getMonthOrder(), entityListGrouped1.get(i).get(j).getCount());
                            }
                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                    // Same fold of rows five onward into the last row as in the other branches.
                    for(int i = 5; i< series.size()-1; i++){
                        for(int j = 0; j< series.get(i).getData().size(); j++){
                            int result = (int)series.get(series.size()-1).getData().get(j)+(int)series.get(i).getData().get(j);
                            series.get(series.size()-1).getData().set(j, result);
                        }
                    }
                    int size = series.size();
                    for(int i=5; i<size-1; i++){
                        series.remove(5);
                    }
                }
            }else{
                for (int i = 0; i < entityListGrouped1.size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (i >= 5) {
                        barChartSeriesEntity.setName(messages.getString("Other"));
                        for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                            data.set(entityListGrouped1.get(i).get(j).getYearOrder(),
                                    Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getYearOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount().intValue());
                        }
                    } else {
                        barChartSeriesEntity.setName(entityListGrouped1.get(i).get(0).getUserName());
                        for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                            data.set(entityListGrouped1.get(i).get(j).getYearOrder(), entityListGrouped1.get(i).get(j).getCount());
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
                // Folds and trims exactly like every other branch, so the response never holds
                // more than six series.
                for(int i = 5; i< series.size()-1; i++){
                    for(int j = 0; j< series.get(i).getData().size(); j++){
                        int result = (int)series.get(series.size()-1).getData().get(j)+(int)series.get(i).getData().get(j);
                        series.get(series.size()-1).getData().set(j, result);
                    }
                }
                int size = series.size();
                for(int i=5; i<size-1; i++){
                    series.remove(5);
                }
            }
        }

        // The report title and the y-axis title both use the "Company" message.
        return BarReportResponse.builder().categories(columnLabelArray).series(series).reportTitle(messages.getString("Company")).
                yAxisTitle(messages.getString("Company")).build();
    }

    /**
     * Turns an already built bar response into pie slices, one per series, each with the series
     * name and the total of its data. It reads at most six series, matching the five named series
     * plus "Other" that getBarChart keeps.
     */
    @Override
    public Map<String, Object> getPieChart(BarReportResponse barReportResponse, ResourceBundle messages, int type) {
        ArrayList<Object> companyPie = new ArrayList();
        // Both bounds apply: with three series, three slices are made; with no series the loop
        // never runs and "data_chart" holds an empty list.
        for (int i = 0; i < 6 && i<=barReportResponse.getSeries().size()-1; i++) {
            StringBuilder name = new StringBuilder("");
            name.append(barReportResponse.getSeries().get(i).getName());
            // The slice value is the sum of the series row across all columns, for example data
            // [2, 0, 5] gives 7.
            int sum = ReportUtility.sumArrayListElements(barReportResponse.getSeries().get(i).getData());
            // Each slice is a two-element list of the name (as a StringBuilder, not a String) and
            // the Integer total.
            companyPie.add(new ArrayList(Arrays.asList(new Serializable[]{name, Integer.valueOf(sum)})));
        }
        Map<String, Object> pieChart = new HashMap<>();
        // Consumers read the slices under the "data_chart" key; the map holds no other entries.
        pieChart.put("data_chart", companyPie);
        return pieChart;
    }

    /**
     * Sort key for the groups. It returns 0 for an empty list, and the int sum wraps silently if
     * the counts exceed Integer.MAX_VALUE.
     */
    private int sumArrayListElementsBarChart(List<BarChartReportEntity> barChartReportEntities) {
        int sum = 0;
        for (int i = 0; i < barChartReportEntities.size(); i++) {
            // A null count makes intValue throw NullPointerException.
            sum += barChartReportEntities.get(i).getCount().intValue();
        }
        return sum;
    }

    /**
     * Spring supplies all three collaborators through this constructor, and the fields are
     * assigned only here.
     */
    public SentReportCompanyListBarService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility,
                                           final ISentReportCompanyListBarRepository sentReportCompanyListBarRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.sentReportCompanyListBarRepository = sentReportCompanyListBarRepository;
    }
}
