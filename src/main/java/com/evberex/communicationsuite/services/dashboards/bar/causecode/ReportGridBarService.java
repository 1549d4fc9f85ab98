/*
 * Builds stacked bar-chart and pie-chart payloads of per-name counts for dashboard views.
 * getBarChart fetches rows from one of four repositories chosen by the endpoint string and groups
 * them by user name. It orders the groups by total count with any "other" group last, then turns
 * each group into a series whose data array is indexed by a time bucket. The bucket comes from the
 * request's date type or, for relative dates, from the span minDiff. Series past the fifth are
 * folded into one trailing "Other" series, and getPieChart reads that trimmed response back into
 * [name, total] pairs, while getPieChartStatus labels three fixed totals taken straight from raw
 * rows.
 */
package com.evberex.communicationsuite.services.dashboards.bar.causecode;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.ICompanyCauseCodeBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.IDepartmentCauseCodeBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.IPersonCauseCodeBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.ISiteCauseCodeBarRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IReportGridBarService;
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

@Service
public class ReportGridBarService implements IReportGridBarService {

    /**
     * barChartUtility supplies the category labels and the zero-filled data arrays;
     * dateTimeUtility measures the requested span that picks the bucket kind for relative dates.
     */
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    /**
     * One repository per endpoint scope; getBarChart calls exactly one of them per request and
     * passes the matching scope string as the third argument.
     */
    private ICompanyCauseCodeBarRepository iCompanyCauseCodeBarRepository;
    private ISiteCauseCodeBarRepository iSiteCauseCodeBarRepository;
    private IDepartmentCauseCodeBarRepository iDepartmentCauseCodeBarRepository;
    private IPersonCauseCodeBarRepository iPersonCauseCodeBarRepository;

    /**
     * Returns the category labels plus the stacked series; after the trim at the end of each
     * branch there are at most six series, and all of them share stack "1".
     */
    @Override
    public BarReportResponse getBarChart(CallListReportRequest f, User user, String endpoint) {

        // Both "Other" and "Server" labels come from the messages bundle for the user's locale; a
        // missing key makes getString throw MissingResourceException.
        ResourceBundle msg_bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // minDiff stays 0 for non-relative date types and is only tested in conditions that also
        // require isRelativeDate; the +1 shifts every threshold below, so a minDfiff result of
        // 1440 becomes 1441 and still takes the first branch.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(f.getDateType());
        Long minDiff = 0L;
        if(isRelativeDate)
            minDiff = dateTimeUtility.minDfiff(f.getDateStart(),f.getDateEnd())+1;

        // endpoint must be one of the four scope strings; any other value leaves this list null,
        // and the stream call below then throws NullPointerException.
        List<BarChartReportEntity> dashboardGridEntityList = null;

        if("company".equals(endpoint))
            dashboardGridEntityList = iCompanyCauseCodeBarRepository.getBarChart(f,user,"company");
        else if("site".equals(endpoint))
            dashboardGridEntityList = iSiteCauseCodeBarRepository.getBarChart(f,user,"site");
        else if("person".equals(endpoint))
            dashboardGridEntityList = iPersonCauseCodeBarRepository.getBarChart(f,user,"person");
        else if("department".equals(endpoint))
            dashboardGridEntityList = iDepartmentCauseCodeBarRepository.getBarChart(f,user,"department");


        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();

        // groupingBy collects into a HashMap, so key order is unspecified and the loops below only
        // use it to visit each group once; every group holds at least one row, so get(0) always
        // finds one. A row whose user name is null makes groupingBy throw NullPointerException.
        Map<Object,List<BarChartReportEntity>> dashboardGridEntityListGrouped = dashboardGridEntityList.stream().collect(Collectors.groupingBy(w -> w.getUserName()));
        List<List<BarChartReportEntity>> dashboardGridEntityListGrouped1 = new ArrayList<List<BarChartReportEntity>>();

        // Groups sorted by total count descending, with the "other" group always placed last
        for(int i=dashboardGridEntityListGrouped.keySet().size()-1;i>=0;i--){
            // The map is not modified here, so each fresh keySet().toArray() gives the same order;
            // stream().toList() stores an unmodifiable copy of each group.
            if(!dashboardGridEntityListGrouped.get(dashboardGridEntityListGrouped.keySet().toArray()[i]).get(0).getUserName().equals("other"))
                dashboardGridEntityListGrouped1.add(dashboardGridEntityListGrouped.get(dashboardGridEntityListGrouped.keySet().toArray()[i]).stream().toList());
        }

        // Descending by total because b's sum is compared first: a group totalling 40 goes ahead
        // of one totalling 25, and equal totals keep their prior order since List.sort is stable.
        dashboardGridEntityListGrouped1.sort((a,b)->Integer.compare(sumArrayListElementsBarChart(b), sumArrayListElementsBarChart(a)));

        // Second pass appends the "other" group only after sorting, so its size never moves it
        // ahead of named groups.
        for(int i=0;i<dashboardGridEntityListGrouped.keySet().size();i++){
            if(dashboardGridEntityListGrouped.get(dashboardGridEntityListGrouped.keySet().toArray()[i]).get(0).getUserName().equals("other"))
                dashboardGridEntityListGrouped1.add(dashboardGridEntityListGrouped.get(dashboardGridEntityListGrouped.keySet().toArray()[i]).stream().toList());
        }

        // Labels are built from the unsorted map and the request; their count fixes the length of
        // every data array, and every bucket index computed below must fall in 0..count-1 or
        // List.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(f,msg_bundle,dashboardGridEntityListGrouped);

        // Each branch differs only in which row field becomes the bucket index. Relative spans
        // take this branch up to 1441, the year branch from 527040, the day-order branch up to
        // 44641 and the month-order branch up to 525601; a relative span from 525602 to 527039
        // matches no branch and leaves series empty while categories are still returned.
        if(isRelativeDate && minDiff<=1441) {

            for (int i = 0; i < dashboardGridEntityListGrouped1.size(); i++) {

                // Every group first gets its own series; groups ranked sixth or lower are merged
                // only after this loop.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());

                // From index 5 on the series takes the localized "Other" name and adds into each
                // bucket, because several rows may share a bucket; the top five overwrite instead,
                // so two rows of one group with the same hour order keep only the later count.
                if (i >= 5) {
                    barChartSeriesEntity.setName(msg_bundle.getString("Other"));
                    // The current bucket value is read back through toString and parseInt, so the
                    // zero placeholders from fillWithZeros must print as plain integers.
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getHourOrder(), Integer.parseInt(dataList.get(dashboardGridEntityListGrouped1.get(i).get(j).getHourOrder()).toString()) + dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                } else {
                    // Top-five series keep the raw user name, which includes "other" when there
                    // are at most five groups and the appended "other" group lands within the
                    // first five.
                    barChartSeriesEntity.setName(dashboardGridEntityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getHourOrder(), dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }

                barChartSeriesEntity.setData(dataList);
                series.add(barChartSeriesEntity);

            }

            // Fold all series beyond the top five into the last one, then drop the folded ones
            for(int i=5;i< series.size()-1;i++){
                // With eight series, series 5 and 6 are added bucket by bucket into series 7, and
                // the size()-1 bound skips series 7 itself so it is not doubled. The (int) casts
                // require every data element to be an Integer.
                for(int j=0;j<series.get(i).getData().size();j++){
                    int result = (int) series.get(series.size()-1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size()-1).getData().set(j,result);
                }
            }

            // Size is captured before removing because each remove(5) shrinks the list; with eight
            // series the loop runs for i=5 and 6, removing twice and leaving series 0-4 plus the
            // merged last one. With six or fewer series neither the fold nor this loop runs.
            int tempSize = series.size();

            for(int i=5;i< tempSize-1;i++){
                series.remove(5);
            }

        }else if(f.getDateType()==1) {

            // Date type 1 uses getHour as the bucket index without adjustment; building, folding
            // and trimming follow the same steps as the relative short-span branch.
            for (int i = 0; i < dashboardGridEntityListGrouped1.size(); i++) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    barChartSeriesEntity.setName(msg_bundle.getString("Other"));
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getHour(), Integer.parseInt(dataList.get(dashboardGridEntityListGrouped1.get(i).get(j).getHour()).toString()) + dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                } else {
                    barChartSeriesEntity.setName(dashboardGridEntityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getHour(), dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }

                barChartSeriesEntity.setData(dataList);
                series.add(barChartSeriesEntity);

            }

            // Same fold and trim: the final list keeps the top five series and one sixth series
            // holding every group ranked sixth or lower.
            for(int i=5;i< series.size()-1;i++){
                for(int j=0;j<series.get(i).getData().size();j++){
                    int result = (int) series.get(series.size()-1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size()-1).getData().set(j,result);
                }
            }

            int tempSize = series.size();

            for(int i=5;i< tempSize-1;i++){
                series.remove(5);
            }

        }else if(f.getDateType()==2){
            // Date type 2 buckets by getHour exactly as type 1 does.
            for (int i = 0; i < dashboardGridEntityListGrouped1.size(); i++){

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(i>=5) {
                    barChartSeriesEntity.setName(msg_bundle.getString("Other"));
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getHour(), Integer.parseInt(dataList.get(dashboardGridEntityListGrouped1.get(i).get(j).getHour()).toString()) + dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }
                else {
                    barChartSeriesEntity.setName(dashboardGridEntityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getHour(), dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }

                barChartSeriesEntity.setData(dataList);
                series.add(barChartSeriesEntity);

            }

            for(int i=5;i< series.size()-1;i++){
                for(int j=0;j<series.get(i).getData().size();j++){
                    int result = (int) series.get(series.size()-1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size()-1).getData().set(j,result);
                }
            }

            int tempSize = series.size();

            for(int i=5;i< tempSize-1;i++){
                series.remove(5);
            }

        }else if(f.getDateType()==3){

            // Date type 3 uses getDayOfWeek minus one, so a day-of-week of 1 fills bucket 0 and
            // the label list needs as many entries as the largest value returned.
            for (int i = 0; i < dashboardGridEntityListGrouped1.size(); i++){

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(i>=5) {
                    barChartSeriesEntity.setName(msg_bundle.getString("Other"));
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getDayOfWeek() - 1, Integer.parseInt(dataList.get(dashboardGridEntityListGrouped1.get(i).get(j).getDayOfWeek() - 1).toString()) + dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }
                else {
                    barChartSeriesEntity.setName(dashboardGridEntityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getDayOfWeek() - 1, dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }

                barChartSeriesEntity.setData(dataList);
                series.add(barChartSeriesEntity);

            }

            for(int i=5;i< series.size()-1;i++){
                for(int j=0;j<series.get(i).getData().size();j++){
                    int result = (int) series.get(series.size()-1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size()-1).getData().set(j,result);
                }
            }

            int tempSize = series.size();

            for(int i=5;i< tempSize-1;i++){
                series.remove(5);
            }

        }else if(f.getDateType()==4){
            // Date type 4 repeats type 3's bucketing; a day-of-week of 0 would give index -1 and
            // make List.set throw.
            for (int i = 0; i < dashboardGridEntityListGrouped1.size(); i++){

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(i>=5) {
                    barChartSeriesEntity.setName(msg_bundle.getString("Other"));
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getDayOfWeek() - 1, Integer.parseInt(dataList.get(dashboardGridEntityListGrouped1.get(i).get(j).getDayOfWeek() - 1).toString()) + dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }
                else {
                    barChartSeriesEntity.setName(dashboardGridEntityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getDayOfWeek() - 1, dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }

                barChartSeriesEntity.setData(dataList);
                series.add(barChartSeriesEntity);

            }

            for(int i=5;i< series.size()-1;i++){
                for(int j=0;j<series.get(i).getData().size();j++){
                    int result = (int) series.get(series.size()-1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size()-1).getData().set(j,result);
                }
            }

            int tempSize = series.size();

            for(int i=5;i< tempSize-1;i++){
                series.remove(5);
            }

        }else if(f.getDateType()==5 || f.getDateType()==6){
            // Date types 5 and 6 use getDay minus one, so day 15 fills bucket 14.
            for (int i = 0; i < dashboardGridEntityListGrouped1.size(); i++){

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(i>=5) {
                    barChartSeriesEntity.setName(msg_bundle.getString("Other"));
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getDay() - 1, Integer.parseInt(dataList.get(dashboardGridEntityListGrouped1.get(i).get(j).getDay() - 1).toString()) + dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }
                else {
                    barChartSeriesEntity.setName(dashboardGridEntityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getDay() - 1, dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }

                barChartSeriesEntity.setData(dataList);
                series.add(barChartSeriesEntity);

            }

            for(int i=5;i< series.size()-1;i++){
                for(int j=0;j<series.get(i).getData().size();j++){
                    int result = (int) series.get(series.size()-1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size()-1).getData().set(j,result);
                }
            }

            int tempSize = series.size();

            for(int i=5;i< tempSize-1;i++){
                series.remove(5);
            }

        }else if(f.getDateType()==7){
            // Date type 7 uses getMonth minus one, so month 12 fills bucket 11 and the labels need
            // at least twelve entries.
            for (int i = 0; i < dashboardGridEntityListGrouped1.size(); i++){

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(i>=5) {
                    barChartSeriesEntity.setName(msg_bundle.getString("Other"));
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getMonth() - 1, Integer.parseInt(dataList.get(dashboardGridEntityListGrouped1.get(i).get(j).getMonth() - 1).toString()) + dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }
                else {
                    barChartSeriesEntity.setName(dashboardGridEntityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getMonth() - 1, dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }

                barChartSeriesEntity.setData(dataList);
                series.add(barChartSeriesEntity);

            }

            for(int i=5;i< series.size()-1;i++){
                for(int j=0;j<series.get(i).getData().size();j++){
                    int result = (int) series.get(series.size()-1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size()-1).getData().set(j,result);
                }
            }

            int tempSize = series.size();

            for(int i=5;i< tempSize-1;i++){
                series.remove(5);
            }

        }else if(f.getDateType()==8 || (isRelativeDate && minDiff>=527040)){
            // Date type 8, or a relative span of at least 527040, uses getYearOrder as a
            // zero-based index without adjustment.
            for (int i = 0; i < dashboardGridEntityListGrouped1.size(); i++){

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(i>=5) {
                    barChartSeriesEntity.setName(msg_bundle.getString("Other"));
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getYearOrder(), Integer.parseInt(dataList.get(dashboardGridEntityListGrouped1.get(i).get(j).getYearOrder()).toString()) + dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }
                else {
                    barChartSeriesEntity.setName(dashboardGridEntityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getYearOrder(), dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }

                barChartSeriesEntity.setData(dataList);
                series.add(barChartSeriesEntity);

            }

            for(int i=5;i< series.size()-1;i++){
                for(int j=0;j<series.get(i).getData().size();j++){
                    int result = (int) series.get(series.size()-1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size()-1).getData().set(j,result);
                }
            }

            int tempSize = series.size();

            for(int i=5;i< tempSize-1;i++){
                series.remove(5);
            }

        }else if((isRelativeDate && minDiff<=44641) || (f.getDateType()==10) || (f.getDateType()==11)){
            // Reached by relative spans from 1442 up to 44641, since smaller spans were taken by
            // the first branch, and by date types 10 and 11; getOrderDays is used directly as the
            // index.
            for (int i = 0; i < dashboardGridEntityListGrouped1.size(); i++){

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(i>=5) {
                    barChartSeriesEntity.setName(msg_bundle.getString("Other"));
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++) {
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getOrderDays(),
                                Integer.parseInt(dataList.get(dashboardGridEntityListGrouped1.get(i).get(j).getOrderDays()).toString()) + dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                    }
                }
                else {
                    barChartSeriesEntity.setName(dashboardGridEntityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getOrderDays(), dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }

                barChartSeriesEntity.setData(dataList);
                series.add(barChartSeriesEntity);

            }

            for(int i=5;i< series.size()-1;i++){
                for(int j=0;j<series.get(i).getData().size();j++){
                    int result = (int) series.get(series.size()-1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size()-1).getData().set(j,result);
                }
            }

            int tempSize = series.size();

            for(int i=5;i< tempSize-1;i++){
                series.remove(5);
            }

        }else if(isRelativeDate && minDiff<=525601){
            // Only relative spans from 44642 up to 525601 arrive here, and they are bucketed by
            // getMonthOrder without adjustment.
            for (int i = 0; i < dashboardGridEntityListGrouped1.size(); i++){

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(i>=5) {
                    barChartSeriesEntity.setName(msg_bundle.getString("Other"));
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++) {
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getMonthOrder(),
                                Integer.parseInt(dataList.get(dashboardGridEntityListGrouped1.get(i).get(j).getMonthOrder()).toString()) + dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                    }
                }
                else {
                    barChartSeriesEntity.setName(dashboardGridEntityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < dashboardGridEntityListGrouped1.get(i).size(); j++)
                        dataList.set(dashboardGridEntityListGrouped1.get(i).get(j).getMonthOrder(), dashboardGridEntityListGrouped1.get(i).get(j).getCount());
                }

                barChartSeriesEntity.setData(dataList);
                series.add(barChartSeriesEntity);

            }

            for(int i=5;i< series.size()-1;i++){
                for(int j=0;j<series.get(i).getData().size();j++){
                    int result = (int) series.get(series.size()-1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size()-1).getData().set(j,result);
                }
            }

            int tempSize = series.size();

            for(int i=5;i< tempSize-1;i++){
                series.remove(5);
            }

        }

        // Title and y-axis share the "Server" message; categories are the full label list even
        // when no branch added a series.
        BarReportResponse report = BarReportResponse.builder()
                .categories(columnLabelArray)
                .series(series)
                .reportTitle(msg_bundle.getString("Server"))
                .yAxisTitle(msg_bundle.getString("Server"))
                .build();

        return report;
    }

    /**
     * Turns up to the first six series of a bar response into [name, total] pairs under the
     * "data_chart" key; applied to getBarChart's output that covers the top five plus the merged
     * Other series, and an empty series list yields an empty array.
     */
    @Override
    public Map<String, Object> getPieChart(BarReportResponse f,ResourceBundle bundle) {

        ArrayList<Object> serverPie = new ArrayList<Object>();

        // The bound i<=size-1 is the same as i<size, so fewer than six series simply end the loop
        // early.
        for (int i = 0; i < 6 && i<=f.getSeries().size()-1; i++) {
            StringBuilder sbName = new StringBuilder("");
            sbName.append(f.getSeries().get(i).getName());
            int sum = ReportUtility.sumArrayListElements( f.getSeries().get(i).getData());
            // Each pair holds the series name as a StringBuilder rather than a String, followed by
            // the value from ReportUtility.sumArrayListElements.
            serverPie.add(new ArrayList<Serializable>(Arrays.asList(sbName, sum)));
        }

        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("data_chart", serverPie);
        return dataMap;
    }

    /**
     * Builds exactly three pie slices from the first three rows, which must exist or get(i) throws
     * IndexOutOfBoundsException; rows beyond the third are ignored.
     */
    @Override
    public Map<String, Object> getPieChartStatus(List<BarChartReportEntity> f,ResourceBundle bundle) {

        ArrayList<Object> serverPie = new ArrayList<Object>();

        for (int i = 0; i < 3; i++) {
            StringBuilder sbName = new StringBuilder("");
            // Maps the three total-count codes to localized labels; a row with any other user name
            // gets an empty label but still contributes its count.
            if(f.get(i).getUserName().equals("INCOMINGTOTALLEGCOUNT"))
                sbName.append(bundle.getString("CauseCode_Incoming_Calls"));
            else if(f.get(i).getUserName().equals("OUTGOINGTOTALLEGCOUNT"))
                sbName.append(bundle.getString("CauseCode_Outgoing_Calls"));
            else if(f.get(i).getUserName().equals("INTERNALTOTALLEGCOUNT"))
                sbName.append(bundle.getString("CauseCode_Interval_Calls"));

            // Slice value is the row's count as stored, with no summing across rows.
            serverPie.add(new ArrayList<Serializable>(Arrays.asList(sbName, f.get(i).getCount())));
        }

        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("data_chart", serverPie);
        return dataMap;
    }

    /**
     * Group total used as the sort key: rows counting 3, 5 and 2 give 10, an empty list gives 0,
     * and int addition wraps on overflow.
     */
    private int sumArrayListElementsBarChart(List<BarChartReportEntity> b){

        int sum = 0;

        for(int i=0;i<b.size();i++)
            sum = sum + b.get(i).getCount();

        return sum;

    }

    /**
     * Sole constructor, so Spring injects all six collaborators through it; none of them is
     * checked for null here.
     */
    public ReportGridBarService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility, final ICompanyCauseCodeBarRepository iCompanyCauseCodeBarRepository,
                                final ISiteCauseCodeBarRepository iSiteCauseCodeBarRepository, final IDepartmentCauseCodeBarRepository iDepartmentCauseCodeBarRepository,
                                final IPersonCauseCodeBarRepository iPersonCauseCodeBarRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.iCompanyCauseCodeBarRepository = iCompanyCauseCodeBarRepository;
        this.iSiteCauseCodeBarRepository = iSiteCauseCodeBarRepository;
        this.iDepartmentCauseCodeBarRepository = iDepartmentCauseCodeBarRepository;
        this.iPersonCauseCodeBarRepository = iPersonCauseCodeBarRepository;
    }
}
