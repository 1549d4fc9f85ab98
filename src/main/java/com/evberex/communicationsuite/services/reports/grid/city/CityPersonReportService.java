/*
 * Builds a paged city call-list report. Person-level cost rows from the repository are grouped by
 * city, filtered by value bounds, sorted by the chosen column and cut to the requested page, and
 * each city's person rows are attached as expandable detail. getCityPersonListData drives the
 * whole path: it resolves headers and column visibility for the user's locale, may refresh call
 * tables, then calls applyValueFilters (which uses replaceTokens), sorts, and computes grand
 * totals over all filtered cities and page totals over the shown ones. orderDetails and
 * rearrangeName shape the detail rows. The grid column order (name, legs, unanswered, duration,
 * cost, chart link) is shared by headers, rows, totals, actions and getExcelColumnFormat's index
 * map.
 */
package com.evberex.communicationsuite.services.reports.grid.city;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.reports.charts.cost.CityCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.city.ICityPersonReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.city.ICityPersonReportService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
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
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Fields are assigned only in the constructor; all per-request values live in method locals.
 */
@Service
public class CityPersonReportService implements ICityPersonReportService {

    /**
     * Single key passed to the header, visibility and column-order lookups and returned as the
     * report id, so all of them refer to the same report settings.
     */
    private static final String REPORT_NAME = "city-call-list-person";
    
    private ICityPersonReportRepository cityPersonReportRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;

    private IUpdateCallTablesService updateCallTablesService;

    /**
     * Returns one page of city rows. The record counts and grand totals cover every city that
     * passes the filters, while data, row details, actions and page totals cover only the rows
     * from start up to endIndex.
     */
    @Override
    public ReportResponse getCityPersonListData(CallListReportRequest request) {
        ReportResponse result = new ReportResponse();

        long totalDuration = 0;
        long totalCallCount = 0;
        long totalLegCount = 0;
        long totalUnansweredCount = 0;
        double totalCost = 0;

        long sumTotalDuration = 0;
        long sumTotalCount = 0;
        long sumTotalLegCount = 0;
        long sumTotalUnansweredCount = 0;
        double sumTotalCost = 0;

        // Called before start and length are read below for paging and for the early return when
        // length is 0.
        ReportHelper.setLengthWithTopParameter(request);

        ArrayList<Object> details = new ArrayList<>();
        User userInfo = ContextManager.get().getUser();

        // Every localized label in the response comes from this bundle: headers, "Total",
        // "Overall_total", "Other" and the report title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userInfo.getLocale()));

        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CITY_PERSON_HEADER_NAMES,resourceBundle,request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers,userInfo.getUserId(), REPORT_NAME);

        JSONObject columnVisibility;
        // Falls back to default visibility when the saved lookup fails or its key count differs
        // from the header count. The bare throw only routes a size mismatch into the same
        // fallback, so the later get("" + i) lookups find a key for each header index.
        try{
            columnVisibility =
                    reportOptionsService.getColumnVisibility(userInfo.getUserId(), REPORT_NAME);
            if(columnVisibility.length() != headers.size()){
                throw new Exception();
            }
        }catch (Exception e){
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // For any login type other than "vcr" (compared ignoring case), the call-table refresh
        // runs before the repository query below.
        if(Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            this.updateCallTablesService.runCallTableUpdateDaily(true,request,columnVisibility, headers,false,resourceBundle);
        }
        // The code below reads city-level figures from the Sum* getters of a city's first row and
        // per-person figures from the plain getters of each row.
        ArrayList<CityCustomCost> values = this.cityPersonReportRepository.getTopCityPersonCosts(request);

        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ArrayList<ArrayList<String>> list = new ArrayList<>();
        ArrayList<String> totals = new ArrayList<>();
        ArrayList<String> grandTotals = new ArrayList<>();
        ArrayList<Boolean> visibility = new ArrayList<>();

        // Column 4 (cost) is hidden unless direction is 1 and internal calls are excluded. Column
        // 5 (chart link) is hidden when internal calls are shown or direction is 0. These
        // overrides run after the fallback, so they apply to saved and default visibility alike.
        if(request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("4", false);
        } 
        if(request.isShowInternalCalls() || request.getDirection() == 0) {
            columnVisibility.put("5", false);            
        }
        
        // groupingBy yields a HashMap, so city order is arbitrary until the sort below. Groups are
        // never empty, which makes every get(0) on a group's list valid.
        Map<Object, List<CityCustomCost>> entityListGrouped = values.stream()
                .collect(Collectors.groupingBy(w -> w.getCityName()));

        Set<Map.Entry<Object, List<CityCustomCost>>> entries = entityListGrouped.entrySet();

        // For order columns 1 to 4 the comparator compares the first row's city sums as Double, so
        // counts and cost order numerically. Any other index, including 0, compares city names
        // with a Turkish collator, so letters specific to that language sort by its rules rather
        // than by char codes.
        Comparator<Map.Entry<Object, List<CityCustomCost>>> valueComparator = (e1, e2) -> {
            Double v1 = null;
            Double v2 = null;
            if(request.getOrderColumnIndex() == 1){
                v1 = Double.valueOf(""+e1.getValue().get(0).getSumCallLegCount());
                v2 = Double.valueOf(""+e2.getValue().get(0).getSumCallLegCount());
            }else if(request.getOrderColumnIndex() == 2){
                v1 = Double.valueOf(""+e1.getValue().get(0).getSumUnansweredCallsCount());
                v2 = Double.valueOf(""+e2.getValue().get(0).getSumUnansweredCallsCount());
            }else if(request.getOrderColumnIndex() == 3){
                v1 = Double.valueOf(""+e1.getValue().get(0).getSumDuration());
                v2 = Double.valueOf(""+e2.getValue().get(0).getSumDuration());
            }else if(request.getOrderColumnIndex() == 4){
                v1 = Double.valueOf(""+e1.getValue().get(0).getSumCost());
                v2 = Double.valueOf(""+e2.getValue().get(0).getSumCost());
            }else{
                return Collator.getInstance(new Locale("tr","TR")).compare(e1.getKey().toString(),
                        e2.getKey().toString());
            }
            return v1.compareTo(v2);
        };

        // Copied into a new list, so the in-place removals in applyValueFilters leave the grouped
        // map untouched.
        List<Map.Entry<Object, List<CityCustomCost>>> listOfEntries = new ArrayList<>(entries);

        // Filtering runs before sorting and before totals, so the record counts and grand totals
        // include only cities that pass every filter.
        listOfEntries = applyValueFilters(request,listOfEntries);

        // Only the exact lowercase keyword "desc" reverses the order; null or any other keyword
        // sorts ascending.
        if(Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }


        // LinkedHashMap keeps the sorted order; keys cannot collide because they come straight
        // from the grouping.
        LinkedHashMap<Object, List<CityCustomCost>> sortedByValue = new LinkedHashMap<>(listOfEntries.size());
        for(Map.Entry<Object, List<CityCustomCost>> entry : listOfEntries){
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        // Flattened to a list so the page window can index entries by position.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());
        Integer endIndex;

        // Clamps the page end to the list size. Example: start 20, length 10 and 25 cities gives
        // 30 > 25, so endIndex is 25 and five rows are built. With start 30 the row loop never
        // runs.
        if(request.getStart() + request.getLength() > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }

        // Grand-total sums over all filtered cities, not just the current page, each taken from
        // the group's first row.
        for (int i = 0; i < valuesAsArray.size(); i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            totalDuration += ((List<CityCustomCost>) call.getValue()).get(0).getSumDuration();
            totalCallCount += ((List<CityCustomCost>) call.getValue()).get(0).getSumCallCount();
            totalLegCount += ((List<CityCustomCost>) call.getValue()).get(0).getSumCallLegCount();
            totalUnansweredCount += ((List<CityCustomCost>) call.getValue()).get(0).getSumUnansweredCallsCount();
            totalCost += ((List<CityCustomCost>) call.getValue()).get(0).getSumCost();
        }

        // Builds one visibility flag and one grand-total cell per header, so both lists line up
        // with the header columns. A header of "-" is always hidden whatever the saved visibility
        // says, and cells past index 4 stay blank.
        for (int i = 0; i < headers.size(); i++) {
            if(headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
            if(i == 0) {
                grandTotals.add(resourceBundle.getString("Overall_total"));
            } else if(i == 1) {
                grandTotals.add(String.valueOf(totalLegCount));
            } else if(i == 2) {
                grandTotals.add(String.valueOf(totalUnansweredCount));
            } else if(i == 3) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(totalDuration,request.getDurationType(),request.getDigitsAfterFloatPoint()));
            } else if(i == 4) {
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(totalCost),request.getDigitsAfterFloatPoint()));
            } else {
                grandTotals.add("");
            }
        }
        
        // The filtered city count is passed with top to ReportHelper, and the same value is used
        // for both filtered and total record counts.
        Long count = ReportHelper
                .delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())),request.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top limit is set; the page totals set near the end
        // follow the same rule.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);

        // With a zero length the response carries only the counts and grand totals: no rows,
        // headers, visibility, actions or title.
        if (request.getLength() == 0) return result;

        for (int i = request.getStart(); i < endIndex; i++) {

            Map.Entry call = (Map.Entry) valuesAsArray.get(i);

            // Six cells in header order: city name, leg count, unanswered count, formatted
            // duration, formatted cost, and a chart icon link that the column 5 action acts on.
            ArrayList<String> entity = new ArrayList<>();
            entity.add(call.getKey().toString());
            entity.add(String.valueOf(((List<CityCustomCost>) call.getValue()).get(0).getSumCallLegCount()));
            entity.add(String.valueOf(((List<CityCustomCost>) call.getValue()).get(0).getSumUnansweredCallsCount()));
            entity.add(DateTimeUtility.setDurationOfReports(((List<CityCustomCost>) call.getValue()).get(0).getSumDuration(),request.getDurationType(),request.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(Double.toString(((List<CityCustomCost>) call.getValue()).get(0).getSumCost()),request.getDigitsAfterFloatPoint()));
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

            list.add(entity);
            ArrayList<Object> city = new ArrayList<>();
            ArrayList<Object> country = new ArrayList<>();

            // Each entry holds the row's city and country codes, each wrapped in a one-element
            // list. Entries are added in the same order as list, so entry i belongs to data row i.
            Map<String, Object> cityAction = new HashMap<>(); 
            city.add(((List<CityCustomCost>) call.getValue()).get(0).getCityCode());
            country.add(((List<CityCustomCost>) call.getValue()).get(0).getCountryCode());
            cityAction.put("city",city);
            cityAction.put("country",country);
            actionValues.add(cityAction);

            // These sums cover only the rows on this page and feed the "Total" row below.
            sumTotalDuration += ((List<CityCustomCost>) call.getValue()).get(0).getSumDuration();
            sumTotalLegCount += ((List<CityCustomCost>) call.getValue()).get(0).getSumCallLegCount();
            sumTotalUnansweredCount += ((List<CityCustomCost>) call.getValue()).get(0).getSumUnansweredCallsCount();
            sumTotalCost += ((List<CityCustomCost>) call.getValue()).get(0).getSumCost();

            ArrayList<Object> entityDetail = new ArrayList<>();
            // The number of detail rows defaults to 5 when the request gives none.
            Integer rowCount = request.getRow() == null ? 5 : request.getRow();

            // Count shown on the "DIGER" row's label. Example: 12 distinct companies with row 5
            // gives 12 - 5 + 1 = 8.
            Integer othersCount = ((List<CityCustomCost>) call.getValue()).get(0).getDistinctCompanyCount() - rowCount + 1;
            // Detail rows follow the same column and direction as the city sort, but by per-person
            // values.
            List<CityCustomCost> callEntity = orderDetails(call,request.getOrderColumnIndex(),request.getOrderSortKeyword());

            for (int j = 0; j < callEntity.size(); j++) {

                ArrayList<Object> detail = new ArrayList<>();

                // The row named "DIGER" gets the localized "Other" label with othersCount in
                // parentheses; every other row is labelled through rearrangeName.
                detail.add(callEntity.get(j).getName().equals("DIGER") ?
                        resourceBundle.getString("Other")+" ("+othersCount+")" :
                        rearrangeName(request,callEntity.get(j)));
                detail.add(String.valueOf((callEntity.get(j)).getCallLegCount()));
                detail.add(String.valueOf((callEntity.get(j)).getUnansweredCallsCount()));
                detail.add(DateTimeUtility.setDurationOfReports((callEntity.get(j)).getDuration(),request.getDurationType(),request.getDigitsAfterFloatPoint()));
                detail.add(Formatter.formatFloatingPoint(Double.toString((callEntity.get(j)).getCost()),request.getDigitsAfterFloatPoint()));
                // The empty sixth cell keeps detail rows six wide like city rows, with no chart
                // link.
                detail.add("");
                entityDetail.add(detail);
            }

            // details is indexed like list, one detail list per page row.
            details.add(entityDetail);
        }

           // Page "Total" row, laid out like the grand totals but summed over the shown rows only.
           for (int i = 0; i < headers.size(); i++) {
            if(i == 0) {
                totals.add(resourceBundle.getString("Total"));
            } else if(i == 1) {
                totals.add(String.valueOf(sumTotalLegCount));
            } else if(i == 2) {
                totals.add(String.valueOf(sumTotalUnansweredCount));
            } else if(i == 3) {
                totals.add(DateTimeUtility.setDurationOfReports(sumTotalDuration,request.getDurationType(),request.getDigitsAfterFloatPoint()));
            } else if(i == 4) {
                totals.add(Formatter.formatFloatingPoint(Double.toString(sumTotalCost),request.getDigitsAfterFloatPoint()));
            } else {
                totals.add("");
            }
        }
        
        // Both actions share actionValues. Column 0 redirects to the call-details target and
        // column 5 (the chart link cell) to the country dashboard, so these indexes must match the
        // row layout above.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();

        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        actionRouteDetail.setValues(actionValues);
        actionRouteDetail.setAction("redirect");
        actionRouteDetail.setTarget("call-details-report-all");
        actionRouteDetail.setColumn(0);
        actions.add(actionRouteDetail);

        actionRouteDetail = new ActionRouteDetail();
        actionRouteDetail.setValues(actionValues);
        actionRouteDetail.setAction("redirect-country");
        actionRouteDetail.setTarget("dashboard-outgoing-country");
        actionRouteDetail.setColumn(5);
        actions.add(actionRouteDetail);


        result.setReportTitle(resourceBundle.getString("Outgoing_Incoming_listldcity_List"));
        result.setData(list);
        // Header JSON follows the user's saved column order for this report name.
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, userInfo, REPORT_NAME));
        result.setVisibility(visibility);
        result.setReportId(REPORT_NAME);
        result.setDraw(0);
        result.setActions(actions);
        // Keeps the first column (city name) fixed on the left.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The start date carries a trailing " | " separator ahead of the end date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(),new Locale(userInfo.getLocale()))
                +" | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(),new Locale(userInfo.getLocale())));
        // True when row is null or non-zero, so row 0 omits row details even though they were
        // built above.
        if( (Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(details);
        }

        result.setTotals(request.getTop() == null ? totals : null);


        return result;
    }

    /**
     * Returns a new list of one city's person rows, sorted by the per-person value for the order
     * column (1 legs, 2 unanswered, 3 duration, 4 cost, anything else name). Here "desc" is
     * matched ignoring case, and names sort by String natural order rather than by the collator
     * used for cities. The "DIGER" row is then moved last.
     */
    private List<CityCustomCost> orderDetails(Map.Entry entry, Integer orderColumn, String orderKey) {

        List<CityCustomCost> result = new ArrayList<>();
        // Objects.toString turns a null keyword into "", so the equalsIgnoreCase calls below see a
        // value and the sort is ascending.
        orderKey = Objects.toString(orderKey, "");

        switch (orderColumn) {
            case 1:
                if(orderKey.equalsIgnoreCase("desc")) {
                    result = (((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getCallLegCount).reversed())
                            .collect(Collectors.toList()));
                    break;
                } else {
                    result = (((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getCallLegCount))
                            .collect(Collectors.toList()));
                    break;
                }
            case 2:
                if(orderKey.equalsIgnoreCase("desc")) {
                    result = (((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getUnansweredCallsCount).reversed())
                            .collect(Collectors.toList()));
                    break;
                } else {
                    result = (((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getUnansweredCallsCount))
                            .collect(Collectors.toList()));
                    break;
                }
            case 3:
                if(orderKey.equalsIgnoreCase("desc")) {
                    result = (((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getDuration).reversed())
                            .collect(Collectors.toList()));
                    break;
                } else {
                    result = (((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getDuration))
                            .collect(Collectors.toList()));
                    break;
                }
            case 4:
                if(orderKey.equalsIgnoreCase("desc")) {
                    result = (((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getCost).reversed())
                            .collect(Collectors.toList()));
                    break;
                } else {
                    result = (((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getCost))
                            .collect(Collectors.toList()));
                    break;
                }
            default:
                if(orderKey.equalsIgnoreCase("desc")) {
                    result = (((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getName).reversed())
                            .collect(Collectors.toList()));
                    break;
                } else {
                    result = (((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getName))
                            .collect(Collectors.toList()));
                    break;
                }
        }

        // move the aggregated "others" row to the end
        for (int i = 0; i < result.size(); i++) {
            if(result.get(i).getName().equals("DIGER")) {
                // Adding before removing keeps the size constant. Example: [A, D, B] at i = 1
                // becomes [A, D, B, D] and then [A, B, D]. When the loop reaches the last index,
                // the row is appended and removed again, so it stays last.
                result.add(result.get(i));
                result.remove(i);
            }
        }

        return result;
    }

    /**
     * Applies the filters in order, removing entries in place through iterator.remove, so each
     * filter sees only the survivors of the previous ones. With max set, it keeps entries whose
     * city sum for the filter id lies within min and max inclusive; with max empty, it removes
     * entries equal to min. Ids outside 1 to 4 change nothing. Example: id 2, min "0", max "[1]"
     * keeps a city with 3 unanswered calls and 7 legs, since 0 ≤ 3 ≤ 7.
     */
    private List<Map.Entry<Object, List<CityCustomCost>>> applyValueFilters(CallListReportRequest request, List<Map.Entry<Object, List<CityCustomCost>>> listOfEntries) {
        // A null filter list or an empty entry list is returned unchanged.
        if(request.getValueFilters() != null && !listOfEntries.isEmpty()) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {

                String min = request.getValueFilters().get(i).getMin();
                String max = request.getValueFilters().get(i).getMax();

                // column placeholders like [1] are replaced with each entry's own totals (see replaceTokens)
                if(!StringUtils.isEmpty(max)) {
                    if(request.getValueFilters().get(i).getId() == 1) {
                        for (Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator(); it.hasNext(); ) {
                            Map.Entry n = (Map.Entry) it.next();
                            // Both bounds are rebuilt for every entry because tokens take that
                            // entry's sums, then parsed with Integer.parseInt. An empty min or
                            // non-integer text throws NumberFormatException out of the report.
                            if(!(((List<CityCustomCost>)n.getValue()).get(0).getSumCallLegCount() <= Integer.parseInt(replaceTokens(max, n)) &&
                                    ((List<CityCustomCost>)n.getValue()).get(0).getSumCallLegCount() >= Integer.parseInt(replaceTokens(min, n)))) {
                                it.remove();
                            }
                        }
                    } else if(request.getValueFilters().get(i).getId() == 2) {
                        for (Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator(); it.hasNext(); ) {
                            Map.Entry n = (Map.Entry) it.next();
                            if(!(((List<CityCustomCost>)n.getValue()).get(0).getSumUnansweredCallsCount() <= Integer.parseInt(replaceTokens(max, n)) &&
                                    ((List<CityCustomCost>)n.getValue()).get(0).getSumUnansweredCallsCount() >= Integer.parseInt(replaceTokens(min, n)))) {
                                it.remove();
                            }
                        }
                    } else if(request.getValueFilters().get(i).getId() == 3) {
                        for (Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator(); it.hasNext(); ) {
                            Map.Entry n = (Map.Entry) it.next();
                            // The long duration sum is compared against int-parsed bounds, so
                            // duration bounds must fit the int range.
                            if(!(((List<CityCustomCost>)n.getValue()).get(0).getSumDuration() <= Integer.parseInt(replaceTokens(max, n)) &&
                                    ((List<CityCustomCost>)n.getValue()).get(0).getSumDuration() >= Integer.parseInt(replaceTokens(min, n)))) {
                                it.remove();
                            }
                        }
                    } else if(request.getValueFilters().get(i).getId() == 4) {
                        for (Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator(); it.hasNext(); ) {
                            Map.Entry n = (Map.Entry) it.next();
                            // Cost parses bounds with Double.parseDouble and expresses the same
                            // inclusive range as an out-of-range test.
                            if(((List<CityCustomCost>)n.getValue()).get(0).getSumCost() > Double.parseDouble(replaceTokens(max, n)) ||
                                    ((List<CityCustomCost>)n.getValue()).get(0).getSumCost() < Double.parseDouble(replaceTokens(min, n))) {
                                it.remove();
                            }
                        }
                    }
                } else {
                    // With max empty, the filter excludes only entries exactly equal to min. For
                    // cost this is double equality, so 12.5 is removed only when min parses to
                    // that same double.
                    if(request.getValueFilters().get(i).getId() == 1) {
                        for (Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator(); it.hasNext(); ) {
                            Map.Entry n = (Map.Entry) it.next();
                            if((((List<CityCustomCost>)n.getValue()).get(0).getSumCallLegCount() == Integer.parseInt(replaceTokens(min, n)))) {
                                it.remove();
                            }
                        }
                    } else if(request.getValueFilters().get(i).getId() == 2) {
                        for (Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator(); it.hasNext(); ) {
                            Map.Entry n = (Map.Entry) it.next();
                            if(((List<CityCustomCost>)n.getValue()).get(0).getSumUnansweredCallsCount() == Integer.parseInt(replaceTokens(min, n))) {
                                it.remove();
                            }
                        }
                    } else if(request.getValueFilters().get(i).getId() == 3) {
                        for (Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator(); it.hasNext(); ) {
                            Map.Entry n = (Map.Entry) it.next();
                            if(((List<CityCustomCost>)n.getValue()).get(0).getSumDuration() == Integer.parseInt(replaceTokens(min, n))) {
                                it.remove();
                            }
                        }
                    } else if(request.getValueFilters().get(i).getId() == 4) {
                        for (Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator(); it.hasNext(); ) {
                            Map.Entry n = (Map.Entry) it.next();
                            if(((List<CityCustomCost>)n.getValue()).get(0).getSumCost() == Double.parseDouble(replaceTokens(min, n))) {
                                it.remove();
                            }
                        }
                    }
                }

            }
        }

        return listOfEntries;
    }

    /**
     * Replaces the tokens [1]..[4] with the given entry's values.
     */
    private String replaceTokens(String value, Map.Entry<Object, List<CityCustomCost>> entry) {
        // replaceAll takes a regex, hence the escaped bracket, and replaces every occurrence.
        // Replacements are numeric text, so they carry no "$" or backslash that the replacement
        // syntax would treat specially.
        value = value.replaceAll("\\[1]", String.valueOf(entry.getValue().get(0).getSumCallLegCount()));
        value = value.replaceAll("\\[2]", String.valueOf(entry.getValue().get(0).getSumUnansweredCallsCount()));
        value = value.replaceAll("\\[3]", String.valueOf(entry.getValue().get(0).getSumDuration()));
        // Cost becomes Double's text, for example 100 becomes "100.0". Only the cost filter's
        // parseDouble accepts that, so a "[4]" token in a leg, unanswered or duration filter
        // throws NumberFormatException.
        value = value.replaceAll("\\[4]", String.valueOf(entry.getValue().get(0).getSumCost()));
        return value;
    }

    /**
     * A null flag counts as off. With both showTitle and showRecordNo on, appends "(recordNo -
     * title)" or whichever one is non-empty. With only one flag on, appends that field when it is
     * non-empty. Otherwise it returns the bare name. Example: name N, record no 12, title T with
     * both flags gives "N (12 - T)".
     */
    private String rearrangeName(CallListReportRequest request, CityCustomCost entity) {
        if(Objects.nonNull(request.getShowTitle()) && request.getShowTitle() &&
                Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo()) {
            if(!StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getName()
                        .concat(" (")
                        .concat(entity.getRecordNo())
                        .concat(" - ")
                        .concat(entity.getTitle())
                        .concat(")");
            } else if(!StringUtils.isEmpty(entity.getTitle()) && StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getName()
                        .concat(" (")
                        .concat(entity.getTitle())
                        .concat(")");
            } else if(StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getName()
                        .concat(" (")
                        .concat(entity.getRecordNo())
                        .concat(")");
            } else {
                return entity.getName();
            }
        } else if(Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo() && !StringUtils.isEmpty(entity.getRecordNo())) {
            return entity.getName()
                    .concat(" (")
                    .concat(entity.getRecordNo())
                    .concat(")");
        } else if(Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && !StringUtils.isEmpty(entity.getTitle())) {
            return entity.getName()
                    .concat(" (")
                    .concat(entity.getTitle())
                    .concat(")");
        } 

        return entity.getName();
    }

    /**
     * Maps export column indexes to cell formats: 1 and 2 integer, 4 float, and 3 by durationType
     * (2 float, 3 seconds to HH:MM:SS, anything else or null integer). Columns 0 and 5 get no
     * entry, and the request is read only for durationType.
     */
    @Override
    public Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer,Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            }else {
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
            }
        }else {
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        }
        excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
        
        return excelFormat;
    }
    
    /**
     * Spring injects the four collaborators through this constructor.
     */
    public CityPersonReportService(
            final ICityPersonReportRepository cityPersonReportRepository,
            final IReportOptionsService reportOptionsService,
            final HeaderUtility headerUtility,
            final IUpdateCallTablesService updateCallTablesService
            ) {
        this.cityPersonReportRepository = cityPersonReportRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.updateCallTablesService = updateCallTablesService;
    }
}
