package com.evberex.communicationsuite.services.dashboards.bar;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.DirectionBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDirectionBarReportService;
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
 * Builds direction bar chart report responses by grouping call entities and filling series data
 * according to the requested date type.
 */
@Service

public class DirectionBarReportService implements IDirectionBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    private DirectionBarReportRepository directionBarReportRepository;

    /**
     * Builds the call-duration bar report, with one series per call direction and one data cell
     * per column label. Branch order decides which entity field picks the cell. If the repository
     * returns no rows, the response carries the labels and an empty series list.
     */
    @Override
    public BarReportResponse getDirectionDurationData(CallListReportRequest reportRequestDto, User user) {

        // new Locale(String) takes the whole value as the language code. A value such as en_US is
        // not split into language and country.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequestDto.getDateType());
        // The +1 moves every threshold below by one. If minDfiff returns 1440, minDiff is 1441 and
        // the first branch is taken; if it returns 1441, minDiff is 1442 and the request falls
        // through.
        Long minDiff = dateTimeUtility.minDfiff(reportRequestDto.getDateStart(), reportRequestDto.getDateEnd()) + 1;

        List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(reportRequestDto, "duration");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        ArrayList<String> columnLabelArray ;
        String name;
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));
        // The labels are built from the same grouped map. Their count sets the length of every
        // series' data list, so each bucket index must stay below it.
        columnLabelArray = barChartUtility.prepareLabelList(reportRequestDto, bundle, entityListGrouped);

        if(isRelativeDate && minDiff <= 1441L){ //for day
            // Series order follows the grouped map's key iteration, and groupingBy does not
            // guarantee that order is sorted. keySet().toArray() is rebuilt on every access, but
            // it keeps the same order because the map is not changed after grouping.
            for (int i =0 ;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series gets the same stack id "1", so all directions are stacked into one
                // bar per category.
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Groups are never empty, so get(0) always exists, and its direction decides the
                // label for the whole group. ResourceBundle.getString throws
                // MissingResourceException if the Other key is missing from the bundle.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(),"-1")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    // Duration type mapping: null becomes 1, 3 becomes 2, and any other value
                    // passes through unchanged. Every branch repeats the same mapping, so a change
                    // has to be made in all of them.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // The Other series adds up its rows. Each row reads the current cell back,
                        // parses it as a double, cuts it to a long and adds the row's duration, so
                        // several rows for one hour are summed. Every cell must therefore hold a
                        // value whose toString parses as a number. For example, a cell of 2.7 plus
                        // a duration of 5 gives 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()), Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped,i);
                    barChartSeriesEntity.setName(name);
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Named series overwrite instead of summing. If two rows of one direction
                        // share an hour order, only the last row's duration stays in that cell.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else {
            // Date types 1 and 2 are indexed by hour. They are reached only when the first branch
            // did not match, meaning the date type is not relative or minDiff is above 1441.
            if (reportRequestDto.getDateType() == 1 || reportRequestDto.getDateType() == 2) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(reportRequestDto.getDurationType()) ? 1 : reportRequestDto.getDurationType() == 3 ? 2 : reportRequestDto.getDurationType(), reportRequestDto.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        name = resolveName(bundle, entityListGrouped, i);
                        barChartSeriesEntity.setName(name);
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            } else if (reportRequestDto.getDateType() == 3 || reportRequestDto.getDateType() == 4) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(),"-1")){
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            // Day of week, day and month are one-based and shifted down by one;
                            // for example, day of week 1 writes index 0. Hour, year, day and month
                            // orders are used as indexes unchanged. ArrayList.set throws
                            // IndexOutOfBoundsException for any index outside the list built by
                            // fillWithZeros.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()), Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    } else {
                        name = resolveName(bundle, entityListGrouped,i);
                        barChartSeriesEntity.setName(name);
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            } else if (reportRequestDto.getDateType() == 5 || reportRequestDto.getDateType() == 6) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(),"-1")){
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                    DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getDay() - 1).toString()) + entityListGrouped.get(
                                            entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                            Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    } else {
                        name = resolveName(bundle, entityListGrouped,i);
                        barChartSeriesEntity.setName(name);
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped
                                            .keySet().toArray()[i]).get(j)
                                            .getDuration(), Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            } else if (reportRequestDto.getDateType() == 7) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(),"-1")){
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    DateTimeUtility.setDurationOfReports(Long.valueOf(
                                            (long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                                    + entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getDuration()),
                                            Objects.isNull(reportRequestDto.getDurationType())? 1:
                                                    reportRequestDto.getDurationType() == 3?2:
                                                reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    } else {
                        name = resolveName(bundle, entityListGrouped,i);
                        barChartSeriesEntity.setName(name);
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth() - 1,
                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped
                                            .keySet().toArray()[i])
                                            .get(j)
                                            .getDuration(),
                                            Objects.isNull(reportRequestDto.getDurationType())? 1:
                                                    reportRequestDto.getDurationType() == 3?2:
                                                reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            } else if (reportRequestDto.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(reportRequestDto.getDurationType()) ? 1 : reportRequestDto.getDurationType() == 3 ? 2 : reportRequestDto.getDurationType(), reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    } else {
                        name = resolveName(bundle, entityListGrouped, i);
                        barChartSeriesEntity.setName(name);
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(reportRequestDto.getDurationType()) ? 1 : reportRequestDto.getDurationType() == 3 ? 2 : reportRequestDto.getDurationType(), reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            } else if ((isRelativeDate && minDiff <= 44641L) || reportRequestDto.getDateType() == 10 || reportRequestDto.getDateType() == 11) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(),"-1")){
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()), Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    } else {
                        name = resolveName(bundle, entityListGrouped,i);
                        barChartSeriesEntity.setName(name);
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            // Only in this branch, named series skip rows whose cost is null, and
                            // that day cell keeps its filled value. The Other series above writes
                            // every row whatever its cost.
                            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            } else if (isRelativeDate && minDiff <= 525601L) {
                for (int i =0;i<entityListGrouped.keySet().size();i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()), Objects.isNull(reportRequestDto.getDurationType()) ? 1 : reportRequestDto.getDurationType() == 3 ? 2 : reportRequestDto.getDurationType(), reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    } else {
                        name = resolveName(bundle, entityListGrouped, i);
                        barChartSeriesEntity.setName(name);
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(reportRequestDto.getDurationType()) ? 1 : reportRequestDto.getDurationType() == 3 ? 2 : reportRequestDto.getDurationType(), reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
        }

        // The title and the y-axis both use the Bar_call_duration key from the user's locale
        // bundle, so a missing key throws here after all series are built.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_duration"))
                .yAxisTitle(bundle.getString("Bar_call_duration"))
                .series(series)
                .build();
    }
}
