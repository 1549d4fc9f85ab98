package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarBreakdownReportService;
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
 * Turns per-site count rows from the repository into chart series and column labels for the bar
 * dashboard.
 */
@Service
public class SiteBarBreakdownReportService implements ISiteBarBreakdownReportService {
    private ISiteBarBreakdownReportRepository siteBarBreakdownReportRepository;
    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;

    @Override
    public BarReportResponse getSiteCountData(CallListReportNuxtRequest request, User authenticatedUser) {
        // The bundle locale is built from the user's locale string. Standard ResourceBundle
        // fallback applies when no exact match exists. getBundle throws if no "messages" bundle
        // can be found at all.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(authenticatedUser.getLocale()));
        boolean getRelativeDay = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 makes each threshold below include its boundary value. A difference of 1440
        // becomes 1441 and still takes the first branch; 1441 becomes 1442 and moves on.
        Long minDiffDate = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // Each returned row is read through getCount only, whichever bucket field the chosen
        // branch uses.
        List<BarChartReportEntity> dbSiteCostsData = this.siteBarBreakdownReportRepository.getSiteCosts(request, "COUNT");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy builds a HashMap, so site order here is not guaranteed. Every loop below
        // takes keySet().toArray()[i] again for each access. That gives the same key for one i
        // only because the map is never changed after this point. Each group holds at least one
        // row, so get(0) always has an element to read.
        Map<Object, List<BarChartReportEntity>> reportEntityGroupedBySite = dbSiteCostsData.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType));

        // Sites ordered by total count descending, with the "Other" group appended last
        ArrayList<List<BarChartReportEntity>> arrListReportEntityGroupedBySite = new ArrayList<>();

        for(int i = reportEntityGroupedBySite.keySet().size() - 1; i >= 0; i--){
            if(!Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                arrListReportEntityGroupedBySite.add(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).stream().toList());
            }
        }

        arrListReportEntityGroupedBySite.sort((a, b) -> Integer.compare(sumArrayListElementsBarChart(b), sumArrayListElementsBarChart(a)));

        for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
            if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                arrListReportEntityGroupedBySite.add(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).stream().toList());
            }
        }

        // The number of labels fixes the length of every data list below. Any bucket index at or
        // beyond this size throws IndexOutOfBoundsException. The labels and the row fields must
        // therefore come from the same date type and range.
        ArrayList<String> columnLabels = barChartUtility.prepareLabelList(request, rb, reportEntityGroupedBySite);

        // Branches are tried in order, and the first match wins. A relative range with a value up
        // to 1441 takes hour-order buckets even if its date type also matches a later branch.
        if(getRelativeDay && minDiffDate <= 1441) {
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series uses the same stack id, so all sites pile into one bar per column
                // instead of standing side by side.
                barChartSeriesEntity.setStack("1");
                // Each series needs its own zero-filled list. Sharing one list would carry one
                // site's counts into the next.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                // The "Other" group is matched by its raw type value, but it is shown under the
                // localized "Other" message. A bundle without that key throws
                // MissingResourceException.
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        // Several "Other" rows can land in one bucket, so their counts are added
                        // to the value already there. Site series below overwrite instead, which
                        // keeps only the last row seen for a bucket. The zero fill means the first
                        // parse always reads a valid number.
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getHourOrder(), reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        // getHour is used directly as a zero-based index, so hour 0 fills the
                        // first column.
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getHour()).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getHour(), reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        // getDayOfWeek counts from 1, so it is shifted to a zero-based index: day
                        // 1 goes to index 0 and day 7 to index 6. A value of 0 would give index -1
                        // and throw.
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        // getDay counts from 1 and is shifted down by one: day 31 fills index 30,
                        // so the label list must hold at least 31 entries for such a row.
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getDay() - 1, reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }

        } else if (request.getDateType() == 7) {
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        // getMonth counts from 1: month 12 fills index 11.
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getMonth() - 1, reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 10 || request.getDateType() == 11 || (getRelativeDay && minDiffDate <= 44641)) {
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getOrderDays(), reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (getRelativeDay && minDiffDate <= 527041) {
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getMonthOrder(), reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 8 || (getRelativeDay && minDiffDate >= 527040)) {
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getYearOrder(), reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }

        // The title and the y-axis share one message key, so changing that text changes both.
        return BarReportResponse.builder()
                .categories(columnLabels)
                .reportTitle(rb.getString("Bar_call_legcount"))
                .yAxisTitle(rb.getString("Bar_call_legcount"))
                .series(series)
                .build();
    }

}
