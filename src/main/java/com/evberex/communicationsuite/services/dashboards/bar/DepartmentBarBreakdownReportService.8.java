package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarBreakdownReportService;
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
 * Spring service that builds the department fault-count chart for the dashboard.
 */
@Service
public class DepartmentBarBreakdownReportService implements IDepartmentBarBreakdownReportService {

    /**
     * These collaborators are never assigned in the code shown here.
     */
    private IDepartmentBarBreakdownReportRepository departmentBarBreakdownReportRepository;
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    /**
     * Builds the department fault-count bar chart. Entities are grouped by type and each group becomes a
     * stacked series; the bucket a row lands in depends on the requested date range. Rows of type "Other"
     * are summed into their bucket.
     */
    @Override
    public BarReportResponse getDepartmentFaultCountData(CallListReportNuxtRequest request, User user) {
        Locale locale = new Locale(user.getLocale());
        // getBundle throws MissingResourceException if no "messages" bundle can be found.
        // getString throws the same for keys like "Other" and "Fault_counts" if they are absent.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", locale);

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // The +1 is added before any threshold test, so every comparison below sees one more than
        // minDfiff returns. For example, a raw result of 1440 becomes 1441 and still takes the
        // first branch.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // The repository is asked for fault rows only, via the literal "isfault".
        List<BarChartReportEntity> entities = departmentBarBreakdownReportRepository.getDepartmentCosts(request, "isfault");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // groupingBy makes no promise about key order, so the order of the series follows map
        // iteration, not the order the rows came back in. A row whose type is null makes
        // groupingBy throw.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(reportEntity -> reportEntity.getType()));

        // The labels depend on the grouped types as well as on the request, so grouping must
        // happen before this call.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);


        // Only relative date types are routed by the span in minDiff. Other date types are matched
        // by their number in the branches that follow.
        if(isRelativeDate && minDiff <=1441) {
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // All series share stack "1", so they render on top of each other in one column
                // per bucket.
                barChartSeriesEntity.setStack("1");
                // The data list is sized to the label count, so every series lines up with the
                // categories. Buckets with no rows stay zero.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Every group built by groupingBy has at least one row, so get(0) cannot fail. The
                // map is not changed inside the loop, so keySet().toArray()[i] names the same key
                // on each call.
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    // "Other" gets a localized name, while every other type uses its raw type
                    // string as the series name.
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // "Other" rows can share a bucket, so each count is added to the value
                        // already there. The value is read back through toString because the list
                        // holds Objects that start as the zeros from fillWithZeros.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // For named types a bucket is expected at most once. set replaces the
                        // value, so a second row for the same bucket keeps only the later count.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);

            }
        }else if(request.getDateType() == 1 || request.getDateType() == 2) {
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // dayOfWeek is one-based and shifted down by one to index the labels. Any
                        // index at or past the label count throws IndexOutOfBoundsException.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);

            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // day is one-based and is shifted down by one, just like dayOfWeek.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);

            }
        } else if (request.getDateType() == 7) {
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // month is one-based and shifted by one, while hourOrder, orderDays,
                        // monthOrder and yearOrder are used as zero-based indexes unchanged.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if ((isRelativeDate && minDiff <=44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);

            }
        } else if (isRelativeDate && minDiff <=527041) {
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            for(int i=0;i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }

                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                barChartSeriesEntity.setData(data);

                series.add(barChartSeriesEntity);
            }


        }

        // If no branch matched, or the repository returned no rows, the series list is empty but
        // the categories are still returned. The title and the y-axis share one message key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("Fault_counts"))
                .yAxisTitle(resourceBundle.getString("Fault_counts"))
                .series(series)
                .build();
    }


}
