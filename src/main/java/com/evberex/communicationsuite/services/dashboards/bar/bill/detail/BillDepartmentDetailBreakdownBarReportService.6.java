package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDepartmentDetailBreakdownBarReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds stacked bar chart responses for the department breakdown of bill data. Both public
 * methods share one layout and differ only in the metric they chart and the title keys.
 */
@Service
public class BillDepartmentDetailBreakdownBarReportService {

    private BillDepartmentDetailBreakdownBarReportRepository 
            billDepartmentDetailBreakdownBarReportRepository;
    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;

    /**
     * Charts the domestic internet value of each row, one series per type. The category axis comes
     * from prepareLabelList, and the series index is picked by date type and span.
     */
    public BarReportResponse getDomesticInternetBar(BillListReportRequest request, User user){
        // The user's locale string is used as the language, so titles and the "Other" label are
        // localised. getBundle throws MissingResourceException if no "messages" bundle can be
        // found.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), 
                request.getDateEnd());
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()) ;
        // One is added before the span is compared with the thresholds below. For example, a
        // computed difference of 527041 becomes 527042, which passes the "> 527041" test.
        minDiff = minDiff + 1;
        int monthNum = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> animationBarGeneralData = 
                billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> animationBarChartSeriesEntityList = new ArrayList<>();
        // A LinkedHashMap keeps types in the order the repository first returns them, so series
        // order follows row order. groupingBy throws NullPointerException if any row has a null
        // type. It never creates an empty group, so get(0) on a group is always valid.
        Map<Object, List<BarChartReportEntity>> animationBarChartReportEntityListGrouped = 
                        animationBarGeneralData.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, 
                        LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the length of every data array below. Each index written into
        // tempData must be below that count, or set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, 
                animationBarChartReportEntityListGrouped);
        // For date types 5, 6 and 7, the calendar month chooses the slot instead of the order
        // fields.
        if(request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5){
            for (int i = 0; i < animationBarChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                // Every series gets the same stack id, so all types pile into one bar per
                // category.
                animationBarChartSeriesEntity.setStack("1");
                // Slots that no row fills stay at zero rather than being left out, so every series
                // lines up with the labels.
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The "Other" group is skipped here and added after the loop, so it is always the
                // last series. The entity made for it in this pass is thrown away.
                if(!Objects.equals(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    animationBarChartSeriesEntity.setName(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < 
                            animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null value leaves the zero in place, so a missing figure is charted as
                        // 0.
                        if (animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                .getDomesticInternet() != null) {
                            // Months run from 1, so month 3 goes to index 2. A month of 0 gives
                            // index -1 and throws. If two rows share a slot, the later one wins
                            // because set replaces rather than adds.
                            tempData.set(animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                    .getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(animationBarChartReportEntityListGrouped.get(
                                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                            .getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    animationBarChartSeriesEntity.setData(tempData);
                    animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                }
            }
            // This comparison is against the raw type. The displayed name of the "Other" series
            // comes from the bundle key "Other", and getString throws MissingResourceException if
            // that key is absent.
            if(animationBarChartReportEntityListGrouped.keySet().stream().anyMatch(chartGroupName -> chartGroupName.equals("Other"))){
                BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < 
                        animationBarChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (animationBarChartReportEntityListGrouped.get(
                            "Other").get(j).getDomesticInternet() != null) {
                        tempData.set(animationBarChartReportEntityListGrouped.get(
                                "Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(animationBarChartReportEntityListGrouped.get(
                                        "Other").get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                animationBarChartSeriesEntity.setStack("1");
                animationBarChartSeriesEntity.setName(resourceBundle.getString("Other"));
                animationBarChartSeriesEntity.setData(tempData);
                animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
            }
        }else{
            // Only spans above 527041 (after the +1) use the year index, and only when the month
            // difference is not exactly 12. A span of exactly 12 months falls through to the
            // month-order layout.
            if(minDiff > 527041L && monthNum != 12){
                if(minDiff >=527040){
                    for (int i = 0; i 
                        < animationBarChartReportEntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity animationBarChartSeriesEntity = 
                            new BarChartSeriesEntity();
                    animationBarChartSeriesEntity.setStack("1");
                    ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if(!Objects.equals(animationBarChartReportEntityListGrouped.get(
                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                        animationBarChartSeriesEntity.setName(animationBarChartReportEntityListGrouped.get(
                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < 
                                animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                    .getDomesticInternet() != null) {
                                // In this branch getYearOrder is used directly as a zero-based
                                // index into the label array.
                                tempData.set(
                                        animationBarChartReportEntityListGrouped.get(
                                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                        .getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(animationBarChartReportEntityListGrouped.get(
                                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                                .getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        animationBarChartSeriesEntity.setData(tempData);
                        animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                    }
                }
                // This "Other" series uses the same year index as the typed series above it, so
                // both line up on the same categories.
                if(animationBarChartReportEntityListGrouped.keySet().stream().anyMatch(chartGroupName -> chartGroupName.equals("Other"))){
                    BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < 
                            animationBarChartReportEntityListGrouped.get("Other").size(); j++) {
                        if (animationBarChartReportEntityListGrouped.get(
                                "Other").get(j).getDomesticInternet() != null) {
                            tempData.set(animationBarChartReportEntityListGrouped.get(
                                    "Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(animationBarChartReportEntityListGrouped.get(
                                            "Other").get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    animationBarChartSeriesEntity.setStack("1");
                    animationBarChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    animationBarChartSeriesEntity.setData(tempData);
                    animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                }
                }
            }else{
                for (int i = 0; i 
                    < animationBarChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity animationBarChartSeriesEntity = 
                        new BarChartSeriesEntity();
                animationBarChartSeriesEntity.setStack("1");
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(!Objects.equals(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    animationBarChartSeriesEntity.setName(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < 
                            animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                .getDomesticInternet() != null) {
                            tempData.set(
                                    animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                    .getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(animationBarChartReportEntityListGrouped.get(
                                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                            .getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    animationBarChartSeriesEntity.setData(tempData);
                    animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                }
            }
            // This "Other" series is indexed the same way as the month-order series just built.
            if(animationBarChartReportEntityListGrouped.keySet().stream().anyMatch(chartGroupName -> chartGroupName.equals("Other"))){
                BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < 
                        animationBarChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (animationBarChartReportEntityListGrouped.get(
                            "Other").get(j).getDomesticInternet() != null) {
                        tempData.set(animationBarChartReportEntityListGrouped.get(
                                "Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(animationBarChartReportEntityListGrouped.get(
                                        "Other").get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                animationBarChartSeriesEntity.setStack("1");
                animationBarChartSeriesEntity.setName(resourceBundle.getString("Other"));
                animationBarChartSeriesEntity.setData(tempData);
                animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
            }
            }    
        }
        // The report title and the y-axis title use the same bundle key. A missing key throws
        // MissingResourceException and no response is returned.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_reports_common_header_domestic_internet"))
                .yAxisTitle(resourceBundle.getString("bill_reports_common_header_domestic_internet"))
                .series(animationBarChartSeriesEntityList).build();
    }
    
    /**
     * Charts roaming call values with the same grouping, slot choice and "Other" handling as the
     * domestic internet chart. Each value is first passed through
     * DateTimeUtility.convertTimeToMinutes.
     */
    public BarReportResponse getRoamingCallBar(BillListReportRequest request, User user){
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), 
                request.getDateEnd());
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()) ;
        // This adds the same one as the domestic chart, so both charts switch to the year layout
        // at the same span.
        minDiff = minDiff + 1;
        int monthNum = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> animationBarGeneralData = 
                billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> animationBarChartSeriesEntityList = new ArrayList<>();
        // Rows with a null type make groupingBy throw, as in the domestic chart. Series order
        // follows the order in which the repository first returns each type.
        Map<Object, List<BarChartReportEntity>> animationBarChartReportEntityListGrouped = 
                        animationBarGeneralData.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, 
                        LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, 
                animationBarChartReportEntityListGrouped);
        // For date types 5, 6 and 7, the slot is the month minus one, so month 12 needs at least
        // 12 labels.
        if(request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5){
            for (int i = 0; i < animationBarChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                animationBarChartSeriesEntity.setStack("1");
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(!Objects.equals(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    animationBarChartSeriesEntity.setName(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < 
                            animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The null check runs before conversion, so convertTimeToMinutes only ever
                        // receives non-null values here.
                        if (animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                .getRoamingCall() != null) {
                            // The value is converted with the request and then rounded to
                            // request.getDigitsAfterFloatPoint() digits. It is parsed back to
                            // Double so the chart gets a number rather than text.
                            tempData.set(animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                    .getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(animationBarChartReportEntityListGrouped.get(
                                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                            .getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    animationBarChartSeriesEntity.setData(tempData);
                    animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                }
            }
            // The "Other" rows are converted and rounded the same way, and the series is appended
            // after all typed series.
            if(animationBarChartReportEntityListGrouped.keySet().stream().anyMatch(chartGroupName -> chartGroupName.equals("Other"))){
                BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < 
                        animationBarChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (animationBarChartReportEntityListGrouped.get(
                            "Other").get(j).getRoamingCall() != null) {
                        tempData.set(animationBarChartReportEntityListGrouped.get(
                                "Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(animationBarChartReportEntityListGrouped.get(
                                        "Other").get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                animationBarChartSeriesEntity.setStack("1");
                animationBarChartSeriesEntity.setName(resourceBundle.getString("Other"));
                animationBarChartSeriesEntity.setData(tempData);
                animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
            }
        }else{
            // This uses the same thresholds as the domestic chart: above 527041 with a month
            // difference other than 12 uses getYearOrder, and anything else uses getMonthOrder.
            if(minDiff > 527041L && monthNum != 12){
                if(minDiff >=527040){
                    for (int i = 0; i 
                        < animationBarChartReportEntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity animationBarChartSeriesEntity = 
                            new BarChartSeriesEntity();
                    animationBarChartSeriesEntity.setStack("1");
                    ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if(!Objects.equals(animationBarChartReportEntityListGrouped.get(
                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                        animationBarChartSeriesEntity.setName(animationBarChartReportEntityListGrouped.get(
                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < 
                                animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                    .getRoamingCall() != null) {
                                // The year order must be between zero and the label count minus
                                // one.
                                tempData.set(
                                        animationBarChartReportEntityListGrouped.get(
                                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                        .getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(animationBarChartReportEntityListGrouped.get(
                                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                                .getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        animationBarChartSeriesEntity.setData(tempData);
                        animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                    }
                }
                // If no "Other" rows exist, no "Other" series is added, so the series count equals
                // the number of distinct types.
                if(animationBarChartReportEntityListGrouped.keySet().stream().anyMatch(chartGroupName -> chartGroupName.equals("Other"))){
                    BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < 
                            animationBarChartReportEntityListGrouped.get("Other").size(); j++) {
                        if (animationBarChartReportEntityListGrouped.get(
                                "Other").get(j).getRoamingCall() != null) {
                            tempData.set(animationBarChartReportEntityListGrouped.get(
                                    "Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(animationBarChartReportEntityListGrouped.get(
                                            "Other").get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    animationBarChartSeriesEntity.setStack("1");
                    animationBarChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    animationBarChartSeriesEntity.setData(tempData);
                    animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                }
                }
            }else{
                // These are month-order slots, and later rows for the same slot overwrite earlier
                // ones.
                for (int i = 0; i 
                    < animationBarChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity animationBarChartSeriesEntity = 
                        new BarChartSeriesEntity();
                animationBarChartSeriesEntity.setStack("1");
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(!Objects.equals(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    animationBarChartSeriesEntity.setName(animationBarChartReportEntityListGrouped.get(
                        animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < 
                            animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (animationBarChartReportEntityListGrouped.get(
                                animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                .getRoamingCall() != null) {
                            tempData.set(
                                    animationBarChartReportEntityListGrouped.get(
                                    animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                    .getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(animationBarChartReportEntityListGrouped.get(
                                            animationBarChartReportEntityListGrouped.keySet().toArray()[i]).get(j)
                                            .getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    animationBarChartSeriesEntity.setData(tempData);
                    animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
                }
            }
            // The "Other" series here uses month-order slots to match the typed series above it.
            if(animationBarChartReportEntityListGrouped.keySet().stream().anyMatch(chartGroupName -> chartGroupName.equals("Other"))){
                BarChartSeriesEntity animationBarChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> tempData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < 
                        animationBarChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (animationBarChartReportEntityListGrouped.get(
                            "Other").get(j).getRoamingCall() != null) {
                        tempData.set(animationBarChartReportEntityListGrouped.get(
                                "Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(animationBarChartReportEntityListGrouped.get(
                                        "Other").get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                animationBarChartSeriesEntity.setStack("1");
                animationBarChartSeriesEntity.setName(resourceBundle.getString("Other"));
                animationBarChartSeriesEntity.setData(tempData);
                animationBarChartSeriesEntityList.add(animationBarChartSeriesEntity);
            }
            }    
        }
        // The titles use the roaming call key for both the report title and the y axis.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_reports_common_header_roaming_call"))
                .yAxisTitle(resourceBundle.getString("bill_reports_common_header_roaming_call"))
                .series(animationBarChartSeriesEntityList).build();
    }

}
