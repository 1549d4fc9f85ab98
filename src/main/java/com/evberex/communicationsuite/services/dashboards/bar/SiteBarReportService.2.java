package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportService;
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
 * Turns per-site call-count rows into stacked bar series, with one series per site and one slot
 * per column label.
 */
@Service
public class SiteBarReportService implements ISiteBarReportService {
    private ISiteBarReportRepository siteBarReportRepository;
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    /**
     * Builds per-site call-count series, bucketed by the granularity that follows from the
     * requested date type or, for relative dates, from the length of the range in minutes.
     */
    @Override
    public BarReportResponse getSiteCallCountData(CallListReportRequest request, User user) {
        // The user's locale string selects the "messages" bundle. The keys "Other" and
        // "Bar_call_legcount" must exist in it, or getString throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One minute is added to the difference, so every minute threshold below carries the same
        // +1: 1441 is 24 × 60 + 1, 44641 is 31 × 1440 + 1 and 527041 is 366 × 1440 + 1.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1L;

        List<BarChartReportEntity> reportEntityList = siteBarReportRepository.getSiteCosts(request, "callCount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy throws NullPointerException if any row has a null site id. Each group holds
        // at least one row and all its rows share the key's site id, so get(0) below always exists
        // and stands for the whole group. The map is a HashMap, so series order follows its key
        // order, not the row order.
        Map<Object,List<BarChartReportEntity>> entityListGrouped= reportEntityList.stream().collect(Collectors.groupingBy(w->w.getSiteId()));
        // The label list fixes the number of slots in every series. Each row's bucket index must
        // fall below its size, or ArrayList.set throws IndexOutOfBoundsException. Slots with no
        // rows stay zero.
        ArrayList<String> columnLabelArray=barChartUtility.prepareLabelList(request,bundle,entityListGrouped);

        // Branches are tested top to bottom and only the first match fills the series. If none
        // matches, the response carries the labels with an empty series list. A relative range of
        // at most 1441 minutes is bucketed by getHourOrder, used as a zero-based index.
        if (isRelativeDate && minDiff <= 1441L) {
            // keySet().toArray() is rebuilt on every access. Index i picks the same key each time
            // only because the map is not changed inside the loop.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Site id -1 is the "Other" bucket, and its rows are summed per slot so rows that
                // share a slot add up. The current cell is read back through toString() and
                // parsed, so the addition works whatever numeric type the slot holds.
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    // For a named site each row overwrites its slot, so if two rows share a slot
                    // only the last one remains.
                    seriesEntityList.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        } else if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1, Integer.parseInt(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        } else if (request.getDateType().intValue() == 5 || request.getDateType().intValue() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1, Integer.parseInt(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        } else if (request.getDateType().intValue() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        } else if (request.getDateType().intValue() == 8 ||
                isRelativeDate && minDiff >= 527040L) {
            // Type 8 or a relative range of at least 527040 minutes is bucketed by getYearOrder.
            // Because this check comes before the 527041 one below, relative ranges of exactly
            // 527040 or 527041 minutes land here.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10 || request.getDateType().intValue() == 11) {
            // A relative range of at most 44641 minutes (already over 1441 by this point), or type
            // 10 or 11, is bucketed by getOrderDays as a zero-based index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        } else if (isRelativeDate && minDiff <= 527041L) {
            // Only relative ranges from 44642 to 527039 minutes reach this branch, since longer
            // ones were taken by the year branch. They are bucketed by getMonthOrder as a
            // zero-based index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        }

        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_legcount"))
                .yAxisTitle(bundle.getString("Bar_call_legcount"))
                .series(series)
                .build();
    }

}
