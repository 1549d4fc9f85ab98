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
 * Spring service that turns per-site missed-call rows into bar chart series, one series per site
 * id.
 */
@Service
public class SiteBarReportService implements ISiteBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ISiteBarReportRepository siteBarReportRepository;

    // Builds the missed-call bar chart per site, grouping entities by site and filling each
    // series with counts placed by the time unit of the requested date type.
    @Override
    public BarReportResponse getSiteMissedCountData(CallListReportRequest callListReportRequest, User user) {
        // The user's locale string selects the message bundle. A missing "Other" or title key
        // throws MissingResourceException.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean dateTypeCheck = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // One is added before every threshold test, so each bound below sits one above the raw
        // difference. A raw difference of 1440 becomes 1441 and still takes the first branch.
        Long dateDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(),callListReportRequest.getDateEnd()) + 1;

        // "missedcount" selects the measure the repository returns for each row.
        List<BarChartReportEntity> siteReportEntityList = siteBarReportRepository.getSiteCosts(callListReportRequest, "missedcount");

        ArrayList<BarChartSeriesEntity> seriesArray = new ArrayList<>();
        // groupingBy throws NullPointerException if a row has a null site id, and it never yields
        // an empty list, so get(0) below always finds a row. The map has no defined order, so
        // series order follows map iteration, not query order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = siteReportEntityList.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));

        // The label count fixes the length of every series. Each index computed below must be
        // below it, or set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest,resourceBundle,entityListGrouped);
        // Branch order picks the time unit. The short relative range is tested first, then the
        // numbered date types, so a request matching more than one test is placed by the earliest.
        // If no test matches, the series list stays empty while the labels are still returned.
        if(dateTypeCheck && dateDiff <= 1441){
            // keySet().toArray() is rebuilt on every access and m indexes into it. This relies on
            // the map staying unchanged for the whole loop.
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series gets stack "1", so the sites stack into one bar per column.
                barChartSeriesEntity.setStack("1");
                // Each site starts from its own zero-filled list, so columns with no rows show 0.
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Rows with site id -1 all fall into one group and several of them can share a
                // slot. Their counts are added to what the slot already holds instead of replacing
                // it.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // The slot is read through toString and parsed, which accepts whatever
                        // numeric type fillWithZeros or an earlier sum stored. Long is used here,
                        // so totals beyond the int range still parse.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getHourOrder(),
                                (Long.parseLong(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // For a real site each slot is overwritten, so if two rows share an hour
                        // order only the last one's count is kept.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }

                barChartSeriesEntity.setData(objectArrayList);

                seriesArray.add(barChartSeriesEntity);
            }
        }
        else if(callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2){
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // From here on Integer.parseInt is used, except in the month-order branch.
                        // A slot value outside the int range would make the parse throw
                        // NumberFormatException.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getHour(),
                                (Integer.parseInt(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }
                barChartSeriesEntity.setData(objectArrayList);

                seriesArray.add(barChartSeriesEntity);
            }
        }
        else if(callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4){
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // Day of week is one-based and shifted to a zero-based column, so day 1
                        // goes to column 0. A value of 0 gives index -1 and throws
                        // IndexOutOfBoundsException.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getDayOfWeek()-1,
                                (Integer.parseInt(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getDayOfWeek()-1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getDayOfWeek()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }
                barChartSeriesEntity.setData(objectArrayList);

                seriesArray.add(barChartSeriesEntity);
            }

        }
        else if(callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6){
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // Day is one-based, so day 1 fills column 0 and day 31 fills column 30.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getDay()-1,
                                (Integer.parseInt(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getDay()-1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getDay()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }
                barChartSeriesEntity.setData(objectArrayList);

                seriesArray.add(barChartSeriesEntity);
            }
        }

        else if(callListReportRequest.getDateType() == 7){
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();

                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // Month is one-based, so month 1 fills column 0 and month 12 fills column
                        // 11.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMonth()-1,
                                (Integer.parseInt(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMonth()-1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMonth()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }
                barChartSeriesEntity.setData(objectArrayList);
                seriesArray.add(barChartSeriesEntity);
            }
        }
        else if(callListReportRequest.getDateType() == 8 || (dateTypeCheck && dateDiff >= 525600)){
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();

                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // Year order is used as a zero-based column index as is, with no shift.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getYearOrder(),
                                (Integer.parseInt(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }
                barChartSeriesEntity.setData(objectArrayList);
                seriesArray.add(barChartSeriesEntity);
            }
        }
        else if((dateTypeCheck && dateDiff <= 44641) || callListReportRequest.getDateType() == 10 || callListReportRequest.getDateType() == 11){
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // Order days is used as a zero-based column index as is, with no shift.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getOrderDays(),
                                (Integer.parseInt(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }
                barChartSeriesEntity.setData(objectArrayList);

                seriesArray.add(barChartSeriesEntity);
            }
        }
        else if(dateTypeCheck && dateDiff <= 525601){
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // Month order is used as a zero-based column index as is. This branch sums
                        // with Long, like the hour-order branch.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMonthOrder(),
                                (Long.parseLong(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }
                barChartSeriesEntity.setData(objectArrayList);

                seriesArray.add(barChartSeriesEntity);
            }
        }
        // The report title and the y axis share one message key.
        BarReportResponse barReportResponse = BarReportResponse.builder().categories(columnLabelArray).reportTitle(resourceBundle.getString("User_unanswered_call_count")).yAxisTitle(resourceBundle.getString("User_unanswered_call_count")).series(seriesArray).build();
        return barReportResponse;
    }
}
