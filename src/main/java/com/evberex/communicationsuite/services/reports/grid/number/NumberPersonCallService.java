/*
 * Builds the "number by person" grid report: call records grouped by number or description, with
 * one expandable detail row per person for each group. getPersonNumberCalls fetches the rows
 * through the repository and groups them by group id. It then applies the request's value filters,
 * sorts the groups, sums grand totals and pages the result. For each displayed group it builds a
 * main row, action payloads and detail rows ordered by orderDetails. buildCharts adds optional pie
 * and bar data, and getExcelColumnFormat tells the export which cell type each numeric column
 * uses.
 */
package com.evberex.communicationsuite.services.reports.grid.number;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberPersonCallEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberPersonCallRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberPersonCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose dependencies are all injected through the Lombok-generated constructor; it
 * keeps no per-request state, so every working value lives in local variables of the report
 * method.
 */
@Service
@AllArgsConstructor
public class NumberPersonCallService implements INumberPersonCallService {

    /**
     * Injected collaborators. Every one of them is assigned by the generated all-arguments
     * constructor.
     */
    private HeaderUtility headerUtility;
    private PhoneNumberFormat phoneNumberFormat;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    private IUpdateCallTablesService updateCallTablesService;
    private INumberPersonCallRepository numberPersonCallRepository;
    private ReportUtility reportUtility;
    private IPersonBarReportService personBarReportService;


    /**
     * Display person call by number search
     * @param reportInput report input
     * @param user current user's instance
     * @return ReportResponse instance
     */
    @Override
    public ReportResponse getPersonNumberCalls(CallListReportRequest reportInput, User user) {

        // The data, detail and two action lists are filled in step with each other, one entry per
        // displayed group, so index n in each list refers to the same row.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Object> details = new ArrayList<>();
        ArrayList<Map<String,ArrayList<String>>> actionPhoneNumberType=new ArrayList<>();
        ReportResponse result = new ReportResponse();

        ReportHelper.setLengthWithTopParameter(reportInput);

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Header positions are fixed by the code that follows: 0 is the key, 1 the call count, 2
        // the duration, 3 the cost, 4 the chart link and 5 the address-book link.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.NUMBER_PERSON_REPORT_HEADERS, bundle, reportInput.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "number-call-service-Person");
        // Both permission levels are later passed to the number mask, and the phone book level
        // also gates the address-book link.
        Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "report.grid.number.all");
        Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "number-call-service-Person");
            // A stored visibility whose entry count differs from the header count, or any failure
            // while loading it, falls back to the default visibility for that many columns.
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }


        //hide the cost column unless direction is 1 and internal calls are not shown
        if (reportInput.getDirection() != 1 || reportInput.isShowInternalCalls())
            columnVisibility.put("3", false);

        //hide the chart column for internal calls or when direction is 0
        if (reportInput.isShowInternalCalls() || (reportInput.getDirection() == 0))
            columnVisibility.put("4", false);


        // update call tables unless logged in with the vcr login type
        if(Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))){
            // Runs after the cost and chart columns have been adjusted, so the update receives the
            // already adjusted visibility object.
            updateCallTablesService.runCallTableUpdateDaily(true,reportInput, columnVisibility, headers, false, bundle);
        }


        //gets data from database
        List<NumberPersonCallEntity> calls = numberPersonCallRepository.getPersonCalls(reportInput);

        // Grand totals are summed over every group that survives the value filters, not only over
        // the page being shown.
        Long totalDuration = 0L;
        Long totalCallCount = 0L;
        Double totalCost = 0.0;
        // One entry per displayed row: null when the shown key is masked, otherwise a map holding
        // either the phone number or the description that the redirect and chart actions use.
        ArrayList<Map<String,ArrayList<String>>> actionValues=new ArrayList<>();
        //Converts the list of Entity to a map
        Map<Object, List<NumberPersonCallEntity>> entityListGrouped = calls.stream().
                collect(Collectors.groupingBy(w -> w.getGroupId()));


        // The code reads group-level sums (call legs, duration, cost, distinct person count) from
        // the first entity of each group, so every entity in a group is expected to carry the same
        // group sums.
        Set<Map.Entry<Object, List<NumberPersonCallEntity>>> entries = entityListGrouped.entrySet();

        // Column 0 compares group keys with a Turkish-locale collator; column 2 compares summed
        // duration, column 3 summed cost, and any other index compares total call legs as doubles.
        Comparator<Map.Entry<Object, List<NumberPersonCallEntity>>> valueComparator = (e1, e2) -> {

            if (reportInput.getOrderColumnIndex() == 0) {
                // A new collator instance is obtained on every comparison.
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            } else {
                Double v1, v2;

                if (reportInput.getOrderColumnIndex() == 2) {
                    v1 = Double.valueOf((double) e1.getValue().get(0).getSumDuration());
                    v2 = Double.valueOf((double) e2.getValue().get(0).getSumDuration());
                } else if (reportInput.getOrderColumnIndex() == 3) {
                    v1 = Double.valueOf(e1.getValue().get(0).getSumTotalCost().toString());
                    v2 = Double.valueOf(e2.getValue().get(0).getSumTotalCost().toString());
                } else {
                    v1 = Double.valueOf(e1.getValue().get(0).getTotalCallLeg().toString());
                    v2 = Double.valueOf(e2.getValue().get(0).getTotalCallLeg().toString());
                }
                return v1.compareTo(v2);
            }
        };
        // Copied into an ArrayList so that the filter can remove entries through the iterator and
        // Collections.sort can reorder them.
        List<Map.Entry<Object, List<NumberPersonCallEntity>>> listOfEntries = new ArrayList<>(entries);

        //selected value filter before sorting
        listOfEntries = applyValueFilters(reportInput, listOfEntries);

        // Only the exact lowercase keyword "desc" reverses the order; null or anything else sorts
        // ascending.
        if (Objects.nonNull(reportInput.getOrderSortKeyword()) && reportInput.getOrderSortKeyword().equals("desc"))
            Collections.sort(listOfEntries, valueComparator.reversed());
        else {

            Collections.sort(listOfEntries, valueComparator);
        }

        // The LinkedHashMap keeps the sorted order; the keys are unique because they come from the
        // grouping.
        LinkedHashMap<Object, List<NumberPersonCallEntity>> sortedByValue = new LinkedHashMap<>(listOfEntries.size());
        for (Map.Entry<Object, List<NumberPersonCallEntity>> entry : listOfEntries) {

            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        // Converted to a raw array-backed list so that rows can be read by index for paging.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

        /* end index of the rows displayed on the current page */
        Integer endIndex;
        // Clamps the page end to the row count; for example, start 20 and length 10 over 25 groups
        // gives endIndex 25, so only 5 rows are built.
        if (reportInput.getStart() + reportInput.getLength() > (valuesAsArray.size()))
            endIndex = (valuesAsArray.size());
        else endIndex = reportInput.getLength() + reportInput.getStart();

        for (int i = 0; i < valuesAsArray.size(); i++) {

            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            totalCallCount += ((NumberPersonCallEntity) ((List) call.getValue()).get(0)).getTotalCallLeg();
            totalDuration += ((NumberPersonCallEntity) ((List) call.getValue()).get(0)).getSumDuration();
            totalCost += ((NumberPersonCallEntity) ((List) call.getValue()).get(0)).getSumTotalCost();

        }


        ArrayList<Boolean> visibility = new ArrayList<>();
        ArrayList<String> grandTotals = new ArrayList<>();

        // Direction 0 blanks the cost and chart headers, and direction 2 blanks only cost; the
        // following loop turns any "-" header into a hidden column whatever the stored visibility
        // says.
        if (reportInput.getDirection().equals(0)) {

            headers.set(3, "-");
            headers.set(4, "-");
        }

        if (reportInput.getDirection().equals(2)) {

            headers.set(3, "-");
        }

        // Builds visibility and the grand total row in a single pass; columns past 3 get an empty
        // total cell.
        for (int i = 0; i < headers.size(); i++) {

            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add((Boolean.parseBoolean(columnVisibility.get("" + i).toString())));

            if (i == 0)
                grandTotals.add(bundle.getString("Overall_total"));
            else if (i == 1)
                grandTotals.add(totalCallCount.toString());
            else if (i == 2)
                grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(totalDuration.toString()), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            else if (i == 3)
                grandTotals.add(Formatter.formatFloatingPoint(totalCost.toString(), reportInput.getDigitsAfterFloatPoint()));
            else
                grandTotals.add("");

        }

        // The record count is derived from the filtered group count and the request's top value by
        // the helper.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), reportInput.getTop());

        //total record count of the grouped rows
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);

        // Grand totals are sent only when no top limit is requested.
        result.setGrandTotals(reportInput.getTop() == null ? grandTotals : null);

        //if user manipulates pagination to zero then no need to send data field
        if (reportInput.getLength() == 0) return result;

        // Matches keys made entirely of digits, *, #, +, parentheses, spaces and hyphens; such
        // keys are passed on as phone numbers.
        String numberFormatRegex = "[0-9*#+() -]*";
        Pattern pattern = Pattern.compile(numberFormatRegex);
        //Iterates given page list according to start index and end index
        for (int i = reportInput.getStart(); i < endIndex; i++) {

            Map.Entry call = (Map.Entry) valuesAsArray.get(i);

            ArrayList<String> entity = new ArrayList<>();

            //values are added as strings so that exports present the cells as text
            entity.add(NumberUtils.isParsable(call.getKey().toString().replaceAll("[^a-zA-Z0-9_]", "")) ? phoneNumberFormat.maskNumber(call.getKey().toString(), readPermission, phoneBookPermission) : call.getKey().toString());
            entity.add(((NumberPersonCallEntity) ((List) call.getValue()).get(0)).getTotalCallLeg().toString());
            entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(((NumberPersonCallEntity) ((List) call.getValue()).get(0)).getSumDuration().toString()), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(((NumberPersonCallEntity) ((List) call.getValue()).get(0)).getSumTotalCost().toString(), reportInput.getDigitsAfterFloatPoint()));
            // Static chart link cell for column 4; the click behaviour comes from the chart action
            // defined further down.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

            Map<String,ArrayList<String>> phoneNumberActionType=new HashMap<>();

            // match if the call record is undefined then put the show phone book link
            //requires phonebook permission level 5 or higher
            if(Boolean.TRUE.equals(((NumberPersonCallEntity) ((List) call.getValue()).get(0)).getIsUndefined()) && phoneBookPermission >= 5 ){
                entity.add("<a href=\"#\"><i class=\"far fa-address-book\"></i></a>");
                phoneNumberActionType.put("phone_number",new ArrayList<>(Arrays.asList(NumberUtils.isParsable(call.getKey().toString().replaceAll("[^a-zA-Z0-9_]", "")) ? phoneNumberFormat.maskNumber(call.getKey().toString(), readPermission, phoneBookPermission) : call.getKey().toString())));

            }else{
                // A null cell and a null action entry keep this row's position in both parallel
                // lists.
                entity.add(null);
                phoneNumberActionType=null;
            }
            actionPhoneNumberType.add(phoneNumberActionType);

            data.add(entity);

            ArrayList<Object> entityDetail = new ArrayList<>();

            //Rows detail information details
            Integer rowCount = reportInput.getRow() == null ? 5 : reportInput.getRow();
            // Counts the persons folded into the "Other" row; for example, 12 distinct persons
            // with a row count of 5 gives 12 - 5 + 1 = 8.
            Integer othersCount = ((NumberPersonCallEntity) ((List) call.getValue()).get(0)).getDistinctPersonCount() - rowCount + 1;
            // Detail rows are ordered by the same column index and keyword as the groups.
            List<NumberPersonCallEntity> callEntity = orderDetails(call,reportInput.getOrderColumnIndex(),reportInput.getOrderSortKeyword());

            //Action details for rows
            Map<String,ArrayList<String>> actions =new HashMap<>();
            ArrayList<String> phoneNumber=new ArrayList<>();
            ArrayList<String> description =new ArrayList<>();

            Matcher matcher = pattern.matcher(call.getKey().toString());

            //if the masked Number contains * then no action is added
            if(entity.get(0).contains("*"))
                actionValues.add(null);
            else{

                    //keys matching the number format are passed as phone numbers, others as descriptions
                    if(Boolean.TRUE.equals(matcher.matches()))
                    {
                        phoneNumber.add(call.getKey().toString());
                        actions.put("phone_number", phoneNumber);
                    }else{
                        description.add(call.getKey().toString());
                        actions.put("phone_description", description);
                    }
                actionValues.add(actions);
            }

            // Each detail row has six cells to match the main row's columns; the chart and
            // address-book cells are left empty.
            for (int j = 0; j < callEntity.size(); j++) {

                ArrayList<Object> detail = new ArrayList<>();
                // The entity whose first name is "DIGER" is shown as the localized "Other" label
                // followed by the count of folded persons; every other entity gets its name
                // decorated by rearrangeName.
                detail.add(callEntity.get(j).getFirstName().equals("DIGER") ? bundle.getString("Other") + " (" + othersCount + ")" : rearrangeName(reportInput, callEntity.get(j)));
                detail.add(callEntity.get(j).getLegCount().toString());
                detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getDuration().toString()), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
                detail.add(Formatter.formatFloatingPoint(callEntity.get(j).getTotalCost().toString(), reportInput.getDigitsAfterFloatPoint()));
                detail.add("");
                detail.add("");

                entityDetail.add(detail);


            }
            details.add(entityDetail);
        }

        //Report actions other pages
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();

        //Table action defintion
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-details-report-all");
        // The clickable column is looked up through the user's stored column order for report
        // column 0, the key column.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "number-call-service-Person", 0));
        routeDetail.setValues(actionValues);

        //Chart  action
        actionChart.setAction("redirect-chart");
        // Column 4 is the chart link column; it is resolved through the user's column order in the
        // same way.
        actionChart.setColumn(reportOptionsService.getOrderColumn(user, "number-call-service-Person", 4));

        //redirect to incoming or outgoing screens based on caller direction
        if (reportInput.getDirection() == 1){
            actionChart.setTarget("dashboard-outgoing-number");
        } else{
            actionChart.setTarget("dashboard-incoming-number");
        }

        actionChart.setValues(actionValues);

        // add phone number modal show route
        ActionRouteDetail routeDetailAddGuide = new ActionRouteDetail();

        routeDetailAddGuide.setAction("show-modal");
        routeDetailAddGuide.setTarget("report-directory-modal");
        // Column 5 holds the address-book link; its values are the per-row maps that are null
        // where no link was added.
        routeDetailAddGuide.setColumn(reportOptionsService.getOrderColumn(user, "number-call-service-Person", 5));
        routeDetailAddGuide.setValues(actionPhoneNumberType);

        //Adding actions to list
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();

        actions.add(routeDetail);
        actions.add(actionChart);
        actions.add(routeDetailAddGuide);

        // Charts are built even when the page is empty, but an empty data list or an empty chart
        // map replaces the result with an empty list.
        Map<String, Object> charts = buildCharts(reportInput, user, headers);

        result.setChart(CollectionUtils.isEmpty(data) || charts.isEmpty() ? new ArrayList<>() : charts);
        result.setReportTitle(bundle.getString("Number_report_by_person"));
        result.setData(data);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "number-call-service-Person"));
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("number-call-service-Person");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(reportInput.getDigitsAfterFloatPoint());
        // The start date carries a trailing " | " separator, so start and end render as one range
        // string.
        result.setStartDate(ReportHelper.getLocalizedDateTime(reportInput.getDateStart(), new java.util.Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(reportInput.getDateEnd(), new java.util.Locale(user.getLocale())));
        result.setVisibility(visibility);
        // Row details are sent when row is null or nonzero; a row value of 0 suppresses them.
        if ((Objects.nonNull(reportInput.getRow()) && reportInput.getRow() != 0) || Objects.isNull(reportInput.getRow()))
            result.setRowDetail(details);

        return result;
    }

    //Builds chart data
    private Map<String, Object> buildCharts(CallListReportRequest request, User user, ArrayList<String> headers){

        // Returns an empty map unless the user's showGraph setting is exactly 1, and the caller
        // treats that empty map as "no charts".
        Map<String, Object> charts = new HashMap<>();
        String title;
        BarReportResponse barReportResponse;
        ArrayList<Object> chartList = new ArrayList<>();
        Integer showGraph= user.getShowGraph();

        if(Objects.nonNull(showGraph)  && showGraph == 1){

            // The chart metric follows the sort column: 2 gives duration and 3 gives cost, while
            // any other index gives call count; the title is the header at the same index.
            switch (request.getOrderColumnIndex()){
                case 2:
                    barReportResponse = personBarReportService.getPersonDurationData(request, user);
                    title = headers.get(2);
                    break;
                case 3:
                    barReportResponse = personBarReportService.getPersonCostData(request, user);
                    title = headers.get(3);
                    break;
                default:
                    barReportResponse = personBarReportService.getPersonCountData(request, user);
                    title = headers.get(1);
                    break;
            }

            // Each bar series becomes one pie slice, a name paired with its combined values; a
            // series with no name is labelled "-".
            for (BarChartSeriesEntity entity: barReportResponse.getSeries()) {

                ArrayList<Object> chartEntityValues = new ArrayList<>();

                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                chartList.add(chartEntityValues);
            }
            ArrayList<CostReportResponse> pieChart = new ArrayList<>();
            // The pie data is wrapped in a single-element list of cost report responses.
            pieChart.add(CostReportResponse.builder().chartData(chartList).build());
            charts.put("pieChart", pieChart);
            charts.put("barChart", barReportResponse);
            charts.put("report_title", title);
        }
        return charts;
    }

    //Following method is used to generate orders for detail rows
    private List<NumberPersonCallEntity> orderDetails(Map.Entry entry,Integer orderColumn,String orderKey){

        List<NumberPersonCallEntity> result = new ArrayList<>();
        // A null sort keyword is treated as ascending.
        if (Objects.isNull(orderKey)) orderKey = "";

        // Sorts the group's entities by first name, leg count, duration or cost for columns 0 to
        // 3; any other index leaves the result empty, so that group shows no detail rows.
        switch (orderColumn) {

            case 0:
                if (orderKey.equalsIgnoreCase("desc"))
                    result = (List<NumberPersonCallEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(NumberPersonCallEntity::getFirstName).reversed()).collect(Collectors.toList());
                else
                    result =  (List<NumberPersonCallEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(NumberPersonCallEntity::getFirstName)).collect(Collectors.toList());
                break;

            case 1:
                if (orderKey.equalsIgnoreCase("desc"))
                    result = (List<NumberPersonCallEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(NumberPersonCallEntity::getLegCount).reversed()).collect(Collectors.toList());
                else
                    result = (List<NumberPersonCallEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(NumberPersonCallEntity::getLegCount)).collect(Collectors.toList());
                break;

            case 2:
                if (orderKey.equalsIgnoreCase("desc"))
                    result = (List<NumberPersonCallEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(NumberPersonCallEntity::getDuration).reversed()).collect(Collectors.toList());
                else
                    result = (List<NumberPersonCallEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(NumberPersonCallEntity::getDuration)).collect(Collectors.toList());
                break;
            case 3:
                if (orderKey.equalsIgnoreCase("desc"))
                    result = (List<NumberPersonCallEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(NumberPersonCallEntity::getTotalCost).reversed()).collect(Collectors.toList());
                else
                    result = (List<NumberPersonCallEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(NumberPersonCallEntity::getTotalCost)).collect(Collectors.toList());
                break;

        }

        //the logic will ensure the others value to last index of the arraylist
        for(int i=0;i<result.size();i++) {
            if (result.get(i).getFirstName().equals("DIGER")) {
                result.add(result.get(i));
                result.remove(i);
            }

        }

        return result;
    }

    //Following method is used to apply value filters
    private List<Map.Entry<Object, List<NumberPersonCallEntity>>> applyValueFilters(CallListReportRequest request,
                                                                                    List<Map.Entry<Object, List<NumberPersonCallEntity>>> listOfEntries){

        // Filters run in sequence on the same list, so several filters combine as AND; ids other
        // than 1, 2 and 3 are ignored.
        if (request.getValueFilters() != null)
        {

            for (int i = 0; i < request.getValueFilters().size(); i++)
            {

                // Id 1 keeps groups whose total call legs lie within [min, max], both ends
                // inclusive; for example, min "10" and max "50" removes a group with 60 legs.
                if (request.getValueFilters().get(i).getId() == 1)
                {

                    Iterator<Map.Entry<Object, List<NumberPersonCallEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext())
                    {
                        Map.Entry<Object, List<NumberPersonCallEntity>> tmp = it.next();
                        // The min and max strings are parsed again for each entry and must be
                        // numeric.
                        if (tmp.getValue().get(0).getTotalCallLeg() > Float.parseFloat(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalCallLeg() < Float.parseFloat(request.getValueFilters().get(i).getMin()))
                        {
                            it.remove();
                        }
                    }


                } else if (request.getValueFilters().get(i).getId() == 2)
                {

                    Iterator<Map.Entry<Object, List<NumberPersonCallEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext())
                    {
                        Map.Entry<Object, List<NumberPersonCallEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumDuration() > Double.parseDouble(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumDuration() < Double.parseDouble(request.getValueFilters().get(i).getMin()))
                        {
                            it.remove();
                        }
                    }

                } else if (request.getValueFilters().get(i).getId() == 3)
                {

                    Iterator<Map.Entry<Object, List<NumberPersonCallEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext())
                    {
                        Map.Entry<Object, List<NumberPersonCallEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumTotalCost() > Double.parseDouble(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumTotalCost() < Double.parseDouble(request.getValueFilters().get(i).getMin()))
                        {
                            it.remove();
                        }
                    }

                }

            }
        }

        return listOfEntries;
    }


    //Following method is used to rearrange the user name based on the title and record numbers
    private String rearrangeName(CallListReportRequest request, NumberPersonCallEntity entity)
    {
        // With both flags on, a person with record number R and title T becomes "Name (R - T)"; if
        // only one of the two values is present it appears alone in parentheses, and with neither
        // present the bare name is returned.
        if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo())
        {

            if (!StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo()))
                return entity.getFirstName().concat(" (").concat(entity.getRecordNo()).concat(" - ").concat(entity.getTitle()).concat(")");
            else if (!StringUtils.isEmpty(entity.getTitle()) && StringUtils.isEmpty(entity.getRecordNo()))
                return entity.getFirstName().concat(" (").concat(entity.getTitle()).concat(")");
            else if(StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo()))
                return entity.getFirstName().concat(" (").concat(entity.getRecordNo()).concat(")");
            else
                return entity.getFirstName();

        } else if (Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo() && !StringUtils.isEmpty(entity.getRecordNo()))
            return entity.getFirstName().concat(" (").concat(entity.getRecordNo()).concat(")");
        else if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && !StringUtils.isEmpty(entity.getTitle()))
            return  entity.getFirstName().concat(" (").concat(entity.getTitle()).concat(")");
        else
            return  entity.getFirstName();
    }


    /*
    Used in excel export to set formatting of the columns
    */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Keys are export column indexes; columns 0, 4 and 5 get no entry.
        HashMap<Integer, Integer> excelFormat = new HashMap<>();

        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        // Duration type 2 is exported as a float and type 3 as seconds formatted to hh:mm:ss; null
        // or any other type is exported as an integer.
        if (Objects.nonNull(request.getDurationType())) {

            if (request.getDurationType().equals(2))
                excelFormat.put(2, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                excelFormat.put(2, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());

        } else
            excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());

        // The cost column is always exported as a float, whatever the request's duration type.
        excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());

        return excelFormat;
    }
}
