package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillCompanyDetailBreakdownBarReportRepository;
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
 * Builds stacked bar charts of one roaming bill amount per type, one series per type, with
 * categories from BarChartUtility.prepareLabelList.
 */
@Service
public class BillCompanyDetailBreakdownBarReportService {


    /**
     * Builds the roaming SMS chart. The request's dateType must be non-null because it is unboxed
     * with intValue() below. An empty repository result gives the labels with no series.
     */
    public BarReportResponse getRoamingSmsBar(BillListReportRequest billListReportRequest,User currentUser) {
        // The user's locale string picks the "messages" bundle. A missing "Other" or header key
        // throws MissingResourceException when the response is built.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages",new Locale(currentUser.getLocale()));
        boolean isRelativeDate= Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // One is added to the minDfiff result before it is compared with the thresholds in the
        // range branch below.
        Long millis = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        List<BarChartReportEntity> barChartReportEntityList = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<BarChartSeriesEntity>();
        // LinkedHashMap keeps types in the order the repository returns them, so series order
        // follows first appearance. groupingBy throws NullPointerException if any row has a null
        // type. Every group holds at least one row, so get(0) below is always safe.
        Map<Object, List<BarChartReportEntity>> entityListGrouped= barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels are built before any data, and every data array is sized to this list. Any slot
        // index computed below must fall inside it, or data.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle,entityListGrouped);
        // Date types 5, 6 and 7 are placed by calendar month
        if(billListReportRequest.getDateType().intValue() == 7||billListReportRequest.getDateType().intValue() == 6||billListReportRequest.getDateType().intValue() == 5)
        {
            for(int i=0;i<entityListGrouped.keySet().size();i++)
            {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series shares stack "1", so all types pile into a single column per
                // category and do not sit side by side.
                barChartSeriesEntity.setStack("1");
                // Each series starts as a full row of zeros from fillWithZeros. Categories with no
                // row, or with a null amount, keep that prefilled value.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is skipped here and added once after the loop, so it always lands last
                // whatever position the repository gave it. The match is an exact, case-sensitive
                // equals on the type value.
                if(!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    // Ordinary types use the raw type value as the series name. Only "Other" is
                    // translated through the bundle.
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                    {
                        // Month 1 goes to slot 0, so month 12 needs at least 12 labels. The amount
                        // is passed through Formatter.formatFloatingPoint with the request's digit
                        // count and parsed back with Double.valueOf, so the chart gets a number.
                        // Two rows of the same type in the same month do not add up; the later row
                        // overwrites the earlier one.
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
            // This check uses the same key literal as the skip above. The two must stay in step,
            // or "Other" is either dropped or drawn twice.
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for(int j=0;j<entityListGrouped.get("Other").size();j++)
                {
                    if(entityListGrouped.get("Other").get(j).getRoamingSms()!=null)
                        data.set(entityListGrouped.get("Other").get(j).getMonth()-1,Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(),billListReportRequest.getDigitsAfterFloatPoint())));
                }
                barChartSeriesEntity.setStack("1");
                // The display name comes from the bundle, while the lookup above uses the literal
                // "Other" key.
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (millis > 527041 && monthDiff !=12)
        {
            if(millis >= 527040)
            {
                // This branch is reached only when the range value is over 527041 and getMonthDiff
                // is not 12. Slots come from getYearOrder, used as a zero-based index with no
                // subtraction.
                for(int i=0;i<entityListGrouped.keySet().size();i++)
                {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if(!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                        {
                            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms()!=null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }

                        barChartSeriesEntity.setData(data);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }

                }
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for(int j=0;j<entityListGrouped.get("Other").size();j++)
                    {
                        if(entityListGrouped.get("Other").get(j).getRoamingSms()!=null)
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
        }
        else
        {
            // This branch covers all remaining cases, including any range where getMonthDiff is
            // exactly 12, whatever its length. Slots come from getMonthOrder, used as a zero-based
            // index with no subtraction.
            for(int i=0;i<entityListGrouped.keySet().size();i++)
            {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                    {
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for(int j=0;j<entityListGrouped.get("Other").size();j++)
                {
                    if(entityListGrouped.get("Other").get(j).getRoamingSms()!=null)
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(),billListReportRequest.getDigitsAfterFloatPoint())));
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        // The title and the y-axis share one bundle key, so renaming it changes both.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_reports_common_header_roaming_sms"))
                .yAxisTitle(resourceBundle.getString("bill_reports_common_header_roaming_sms")).series(barChartSeriesEntityArrayList).build();
    }

    /**
     * Builds the roaming internet chart. It follows the same steps and rules as getRoamingSmsBar
     * but reads getRoamingInternet, so a change to the slotting or to the "Other" handling must be
     * made in both methods.
     */
    public BarReportResponse getRoamingInternetBar(BillListReportRequest billListReportRequest,User currentUser) {
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages",new Locale(currentUser.getLocale()));
        boolean isRelativeDate= Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        Long millis = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        List<BarChartReportEntity> barChartReportEntityList = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<BarChartSeriesEntity>();
        // Grouping keeps repository order and rejects a null type, exactly as in the SMS chart.
        Map<Object, List<BarChartReportEntity>> entityListGrouped= barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, resourceBundle,entityListGrouped);
        // Date types 5, 6 and 7 are placed by calendar month
        if(billListReportRequest.getDateType().intValue() == 7||billListReportRequest.getDateType().intValue() == 6||billListReportRequest.getDateType().intValue() == 5)
        {
            for(int i=0;i<entityListGrouped.keySet().size();i++)
            {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is held back so it can be appended last as a single translated series.
                if(!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                    {
                        // A null internet amount leaves the zero in its slot. The month is turned
                        // into a zero-based slot by subtracting one, so month 3 goes to index 2.
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for(int j=0;j<entityListGrouped.get("Other").size();j++)
                {
                    if(entityListGrouped.get("Other").get(j).getRoamingInternet()!=null)
                        data.set(entityListGrouped.get("Other").get(j).getMonth()-1,Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(),billListReportRequest.getDigitsAfterFloatPoint())));
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (millis > 527041 && monthDiff !=12)
        {
            if(millis >= 527040)
            {
                // Slots come from getYearOrder, as in the SMS chart's long-range branch.
                for(int i=0;i<entityListGrouped.keySet().size();i++)
                {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if(!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                        {
                            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet()!=null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(),billListReportRequest.getDigitsAfterFloatPoint())));
                        }

                        barChartSeriesEntity.setData(data);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }

                }
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for(int j=0;j<entityListGrouped.get("Other").size();j++)
                    {
                        if(entityListGrouped.get("Other").get(j).getRoamingInternet()!=null)
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
        }
        else
        {
            // Slots come from getMonthOrder, as in the SMS chart's fallback branch.
            for(int i=0;i<entityListGrouped.keySet().size();i++)
            {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for(int j=0;j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)
                    {
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(),billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for(int j=0;j<entityListGrouped.get("Other").size();j++)
                {
                    if(entityListGrouped.get("Other").get(j).getRoamingInternet()!=null)
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(),billListReportRequest.getDigitsAfterFloatPoint())));
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        // The title and the y-axis share the roaming internet header key.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_reports_common_header_roaming_internet"))
                .yAxisTitle(resourceBundle.getString("bill_reports_common_header_roaming_internet")).series(barChartSeriesEntityArrayList).build();
    }

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillCompanyDetailBreakdownBarReportRepository billCompanyDetailBreakdownBarReportRepository;
}
