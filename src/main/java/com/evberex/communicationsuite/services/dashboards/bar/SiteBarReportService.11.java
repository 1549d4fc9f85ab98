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
 * Builds the unique personnel count bar report per site, grouping the series
 * by hour, day, month or year depending on the requested date range.
 */
@Service(value = "siteBarReportService")
public class SiteBarReportService implements  ISiteBarReportService{



    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ISiteBarReportRepository siteBarReportRepository;

    public SiteBarReportService(BarChartUtility barChartUtility, DateTimeUtility dateTimeUtility, ISiteBarReportRepository siteBarReportRepository) {
        this.barChartUtility = barChartUtility;
       this.dateTimeUtility=dateTimeUtility;
       this.siteBarReportRepository=siteBarReportRepository;
    }



    /**
     * Returns one stacked series per site, each with one value per category label. With no rows
     * from the repository, the series list is empty and only labels and titles are returned.
     */
    @Override
    public BarReportResponse getSitePersonnalData(CallListReportRequest request, User user) {

        // Labels and titles come from the "messages" bundle in the user's locale. A missing key
        // such as "Other" throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));


        boolean isRelativeDate=Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // One is added to the span, and the thresholds below are written as 24*60, 31*24*60 and
        // 365*24*60. For example, a span of 1440 passes the first check (<= 1441), but 1442 does
        // not.
        final Long minDiff=dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd())+1L;

        List<BarChartReportEntity> entities=siteBarReportRepository.getSiteCosts(request, "UNIQUEPERSONCOUNTBYORGANIZATION");
        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();
        // Rows are grouped by site id. The grouping map has no defined order, so series order
        // follows map iteration rather than site id or name.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));


        // Labels are built before any series. Every data array below is sized to this list, so
        // each bucket index must stay below its size or data.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray =barChartUtility.prepareLabelList(request,bundle,entityListGrouped);




        // Branch order matters. Relative ranges up to one day are caught first. Date type 8 and
        // relative ranges of at least 365*24*60 are caught before the shorter relative checks. As
        // a result, the last branch only receives relative spans from 31*24*60+2 up to
        // 365*24*60-1. If no branch matches, the series stays empty.
        if(isRelativeDate && minDiff<=(24*60+1) ){


            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                // All series share stack "1", so the sites stack into a single bar per category.
                entity.setStack("1");

                // Every bucket starts at zero, so categories with no row still line up with the
                // labels.
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                // Site id -1 is the "Other" group. Its rows are summed into each bucket, because
                // several rows can land on the same index. Named sites overwrite instead, which
                // assumes at most one row per bucket per site.
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j< entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The current value is parsed back from its string form and the row's
                        // count is added. For example, a bucket holding 3 plus a row of 5 gives 8.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    // The name is taken from the group's first row. All rows in a group share one
                    // site id.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j< entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }


                entity.setData(data);
                series.add(entity);
            }
        }else if(  request.getDateType()==1 || request.getDateType()==2 ) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }



        }else if(  request.getDateType()==3 || request.getDateType()==4 ) {


            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }else if(  request.getDateType()==5 || request.getDateType()==6 ) {


            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }



        }else if(  request.getDateType()==7 ) {


            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }



        }else  if(  request.getDateType()==8 || (isRelativeDate && minDiff>=365*24*60) ) {


            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }else  if( (isRelativeDate && minDiff<=31*24*60+1) || request.getDateType()==10 || request.getDateType()==11){

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }else  if( isRelativeDate && minDiff<=365*24*60+1){

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }



        // The report title and the y-axis title use the same bundle key.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Unique_personnel_count")).yAxisTitle(bundle.getString("Unique_personnel_count")).series(series).build();
    }



}
