package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IPersonBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarBreakdownReportService;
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

@Service
public class PersonBarBreakdownReportService implements IPersonBarBreakdownReportService{
    private IPersonBarBreakdownReportRepository companyBarBreakdownReportRepository;
    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;
    @Override
    public BarReportResponse getPersonDurationData(CallListReportNuxtRequest callListReportNuxtRequest, User reqBy) {
        // The locale comes from the requesting user. getBundle throws MissingResourceException if
        // no "messages" bundle is found, and getString does the same for an absent key.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(reqBy.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // The +1 shifts every threshold below by one: 1441, 44641 and 527041 match raw differences
        // of 1440, 44640 and 527040. Keep the +1 and the bounds in step.
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(),callListReportNuxtRequest.getDateEnd())+1;
        List<BarChartReportEntity> barChartReportEntities = companyBarBreakdownReportRepository.getPersonCosts(callListReportNuxtRequest,"duration");
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<>();
        // groupingBy gives one non-empty list per type, so get(0) below always exists and its type
        // equals the key. A row with a null type makes groupingBy throw NullPointerException.
        // Series order follows the map's iteration order, not the order rows come from the
        // repository.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // The label count fixes the length of every series. Each slot index computed below must be
        // less than it, or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest,bundle,entityListGrouped);
        // Branch order decides the bucket. Short relative spans are tested first, then the fixed
        // date types 1 to 7, then the wider relative spans. A relative request with date type 1 to
        // 7 and a span over 1441 therefore takes the fixed-type branch.
        if (isRelativeDate && minDiff<=1441){
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series gets the same stack "1", so all types pile into one stack per
                // label.
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    // Only "Other" is named through the bundle; every other series takes its raw
                    // type value as its name.
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // "Other" is the one group that sums rows falling in the same slot. The
                        // slot holds the formatted result of setDurationOfReports, so it must
                        // parse as a double, and its fractional part is dropped before the next
                        // duration is added: "12.75" plus 30 gives 42 before formatting again. The
                        // duration type passed on is 1 when the request has none, 2 when it asks
                        // for 3, and the request's own value otherwise.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),DateTimeUtility.setDurationOfReports(Long.valueOf(((long) Double.parseDouble(objects.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())) +entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Outside "Other", set replaces the slot, so when two rows of one group
                        // share a slot the later row's value is kept.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                barChartSeriesEntity.setData(objects);


                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportNuxtRequest.getDateType()==1 || callListReportNuxtRequest.getDateType()==2){
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Slots here are indexed by getHour exactly as returned, with no shift.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),DateTimeUtility.setDurationOfReports(Long.valueOf(((long) Double.parseDouble(objects.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())) +entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                barChartSeriesEntity.setData(objects);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportNuxtRequest.getDateType()==3 || callListReportNuxtRequest.getDateType()==4){
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // getDayOfWeek is 1-based: 1 maps to slot 0, and a value of 0 gives index
                        // -1 and throws.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,DateTimeUtility.setDurationOfReports(Long.valueOf(((long) Double.parseDouble(objects.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString())) +entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }


                barChartSeriesEntity.setData(objects);


                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportNuxtRequest.getDateType()==5 || callListReportNuxtRequest.getDateType()==6){
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // getDay is 1-based, so day 31 needs at least 31 labels.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,DateTimeUtility.setDurationOfReports(Long.valueOf(((long) Double.parseDouble(objects.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString())) +entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                barChartSeriesEntity.setData(objects);


                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportNuxtRequest.getDateType()==7){
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // getMonth is 1-based: month 12 maps to slot 11, so at least 12 labels are
                        // needed.
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,DateTimeUtility.setDurationOfReports(Long.valueOf(((long) Double.parseDouble(objects.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1).toString())) +entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                barChartSeriesEntity.setData(objects);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if ((isRelativeDate && minDiff<=44641) || callListReportNuxtRequest.getDateType()==10 || callListReportNuxtRequest.getDateType()==11){
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),DateTimeUtility.setDurationOfReports(Long.valueOf(((long) Double.parseDouble(objects.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())) +entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Only this branch skips rows, and only outside "Other". A row with a null
                        // cost leaves its slot at the fillWithZeros value, while "Other" rows are
                        // added whatever their cost.
                        if (Objects.nonNull(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())){
                            objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                        }

                    }
                }
                barChartSeriesEntity.setData(objects);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (isRelativeDate && minDiff>44641 && minDiff<=527041){
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),DateTimeUtility.setDurationOfReports(Long.valueOf(((long) Double.parseDouble(objects.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())) +entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                barChartSeriesEntity.setData(objects);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportNuxtRequest.getDateType()==8 || (isRelativeDate && minDiff>=525600)){
            for (int i=0 ; i<entityListGrouped.keySet().size();i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objects = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),DateTimeUtility.setDurationOfReports(Long.valueOf(((long) Double.parseDouble(objects.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())) +entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        objects.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(callListReportNuxtRequest.getDurationType())?1:callListReportNuxtRequest.getDurationType()==3?2:callListReportNuxtRequest.getDurationType(),callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                    }
                }
                barChartSeriesEntity.setData(objects);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        // Title and y-axis share the "Bar_call_duration" text.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Bar_call_duration")).yAxisTitle(bundle.getString("Bar_call_duration")).series(barChartSeriesEntityArrayList).build();

    }

   }
