/*
 * Builds the city-by-company call report. Company cost rows from the repository are grouped by
 * city, narrowed by the request's value filters, sorted by the requested column and paged by start
 * and length. The result is a ReportResponse with string cells, a company detail table per city,
 * grand and page totals, column visibility and redirect actions. Visibility comes from stored user
 * options, falls back to defaults, and is then narrowed by the request's internal-call, direction
 * and hide-call-count settings. Unless the login type is "vcr", the daily call-table update runs
 * before the repository is queried, and a second entry point maps data columns to Excel cell
 * formats for export.
 */
package com.evberex.communicationsuite.services.reports.grid.city;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.charts.cost.CityCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.city.ICityCompanyReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.city.ICityCompanyReportService;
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

import static com.evberex.communicationsuite.utilities.reports.CityCallReportsUtility.replaceTokens;

/**
 * City List -> Company Stats Implementation
 */
@Service
public class CityCompanyReportService implements ICityCompanyReportService {


    /**
     * Key used to look up column visibility, company header defaults and column order; the same
     * text is also sent as the report id.
     */
    private static final String REPORT_NAME = "city-call-list-company";

    /**
     * Source of the company cost rows; a row exposes both company-level values and city-level
     * sums, and sorting, filtering and totals read the sums from the first row of a city's group.
     */
    private ICityCompanyReportRepository cityCompanyReportRepository;

    /**
     * Supplies stored and default column visibility and the headers in their stored column order.
     */
    private IReportOptionsService           reportOptionsService;

    private HeaderUtility                   headerUtility;

    /**
     * Runs the daily call-table update before the report data is read.
     */
    private IUpdateCallTablesService        updateCallTablesService;

    /**
     * Produces one page of the city report. Record counts and grand totals cover every city left
     * after value filtering, while data rows, detail tables, action values and page totals cover
     * only the rows from start up to endIndex. When length is 0 the method returns after counts
     * and grand totals, so headers, data and actions stay unset.
     */
    @Override
    public ReportResponse getCityCompanyListData(CallListReportRequest request) {
        ReportResponse       result                 = new ReportResponse();
        // The total values below add up over all filtered cities for the grand-total row; the
        // sumTotal values add up only over the current page for the totals row.
        long                 totalDuration          = 0;
        long                 totalCallCount         = 0;
        long                 totalLegCount          = 0;
        long                 totalUnansweredCount   = 0;
        double               totalCost              = 0;
        long                 sumTotalDuration       = 0;
        long                 sumTotalCount          = 0;
        long                 sumTotalLegCount       = 0;
        long                 sumTotalUnansweredCount= 0;
        double               sumTotalCost           = 0;


        // The user's locale picks the messages bundle used for every label and also localizes the
        // start and end dates.
        User                user        = ContextManager.get().getUser();
        ResourceBundle      messages    = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Is Call Count Hide
        Boolean isCallCountHide  = FilterSelector.createWhereClause(request).getHideCallCount();
        // Header names depend on the duration type; their count drives the visibility check, the
        // visibility list and the length of both totals rows.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CITY_COMPANY_HEADER_NAMES,messages,request.getDurationType());
        //close headers according to user's company settings
        headers                   = this.headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), REPORT_NAME);

        JSONObject      columnVisibility;
        // Stored visibility is used only when it has one entry per header; a size mismatch is
        // turned into an exception, so both a mismatch and any lookup failure fall back to default
        // visibility for headers.size() columns.
        try {
            columnVisibility = this.reportOptionsService.getColumnVisibility(user.getUserId(), REPORT_NAME);
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = this.reportOptionsService.getDefaultVisibility(headers.size());
        }

        //Check if call table is updated (daily),if not we should update
        if(Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            // Skipped when the login type equals "vcr", ignoring case; it receives the
            // hide-call-count flag, headers and visibility computed above, so it has to stay after
            // them.
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, messages);
        }

        // Runs before start and length are read for the paging bounds below, so any change it
        // makes to the request applies to paging.
        ReportHelper.setLengthWithTopParameter(request);



        ArrayList<Object>                   details       = new ArrayList<Object>();
        // Rows for all cities; grouping, filtering, sorting and paging all happen in memory below.
        ArrayList<CityCustomCost>           values        = this.cityCompanyReportRepository.getTopCityCompanyCosts(request);
        ArrayList<Map<String,Object>>       actionValues  = new ArrayList<Map<String,Object>>();
        ArrayList<ArrayList<String>>        list          = new ArrayList<ArrayList<String>>();
        ArrayList<Boolean>                  visibility    = new ArrayList<Boolean>();


        // Visibility keys are column indexes written as strings. These overrides come after
        // loading and before the visibility list is built, so they win over stored settings;
        // column 1 holds the call count.
        if (request.isShowInternalCalls())
            columnVisibility.put("1",false);

        // The cost column (5) stays visible only for direction 1 without internal calls.
        if ((request.getDirection() != 1) || request.isShowInternalCalls())
            columnVisibility.put("5",false);

        // Column 6, the pie-chart link, is hidden for internal calls and for direction 0.
        if (request.isShowInternalCalls() || (request.getDirection() == 0))
            columnVisibility.put("6",false);

        // Is Call Count Hide
        if(isCallCountHide) {
            // Hiding call counts also hides column 1, whatever the direction.
            columnVisibility.put("1", false);

        }




        // first map
        Map<Object, List<CityCustomCost>> entityListGrouped = values.stream().collect(Collectors.groupingBy(w -> w.getCityName()));
        // first set
        Set<Map.Entry<Object, List<CityCustomCost>>> entries = entityListGrouped.entrySet();




        //Value Comparator
        Comparator<Map.Entry<Object, List<CityCustomCost>>> valueComparator = (e1, e2) -> {
            // Groups are keyed by city name, so a city with several companies becomes one entry.
            // Ordering reads the city-level sum from the first row of each group: order columns 1
            // to 5 compare call count, leg count, unanswered count, duration and cost, and any
            // other index compares city names.
            Double v1 = null , v2 = null;

            if(request.getOrderColumnIndex() == 1) {
                // Values go through a string to become Doubles, so all sums compare on one numeric
                // scale.
                v1 = Double.valueOf(e1.getValue().get(0).getSumCallCount() + "");
                v2 = Double.valueOf(e2.getValue().get(0).getSumCallCount() + "");

            } else if(request.getOrderColumnIndex() == 2) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumCallLegCount() + "");
                v2 = Double.valueOf(e2.getValue().get(0).getSumCallLegCount() + "");

            } else if(request.getOrderColumnIndex() == 3) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumUnansweredCallsCount() + "");
                v2 = Double.valueOf(e2.getValue().get(0).getSumUnansweredCallsCount() + "");

            } else if(request.getOrderColumnIndex() == 4) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumDuration() + "");
                v2 = Double.valueOf(e2.getValue().get(0).getSumDuration() + "");

            } else if(request.getOrderColumnIndex() == 5) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumCost() + "");
                v2 = Double.valueOf(e2.getValue().get(0).getSumCost() + "");

            } else {
                // City names are compared with a Turkish-locale collator, so letters sort by that
                // language's rules instead of by char code.
                return Collator.getInstance(new Locale("tr","TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            }

            // Both values are set by the branches above, because the only other path returns
            // early.
            return v1.compareTo(v2);
        };





        //Entry List
        List<Map.Entry<Object, List<CityCustomCost>>> listOfEntries = new ArrayList<Map.Entry<Object, List<CityCustomCost>>>(entries);

        // Filtering happens before sorting and paging, so filtered-out cities count neither in
        // records nor in grand totals; the list is a fresh ArrayList, so removing entries leaves
        // the grouped map intact.
        listOfEntries = applyValueFilters(request, listOfEntries);

        //Sort list
        if(Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")){
            // Only the exact keyword "desc" reverses the order; null or any other value, including
            // "DESC", sorts ascending. The reversal also applies to the city-name order.
            Collections.sort(listOfEntries, valueComparator.reversed());
        }else {
            Collections.sort(listOfEntries, valueComparator);
        }
        //Sorted Map
        LinkedHashMap<Object, List<CityCustomCost>> sortedByValue = new LinkedHashMap<Object, List<CityCustomCost>>(listOfEntries.size());


        // The LinkedHashMap keeps the sorted order; keys are unique city names from grouping, so
        // no entry overwrites another.
        for(Map.Entry<Object, List<CityCustomCost>> entry : listOfEntries){
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        // Positional list of the sorted entries, so a page can be addressed by index.
        List valuesAsArray =  Arrays.asList(sortedByValue.entrySet().toArray());

        Integer endIndex;
        // endIndex is the smaller of start plus length and the entry count; for example, start 20,
        // length 10 and 25 cities give endIndex 25. A start at or past the count leaves the page
        // loop empty.
        if (request.getStart()+request.getLength() > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }




        //Grand totals
        for(int i=0; i < valuesAsArray.size(); i++){
            // Grand totals run over every filtered city, not just the current page.
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            totalDuration        = totalDuration        + ((List<CityCustomCost>) call.getValue()).get(0).getSumDuration();
            totalCallCount       = totalCallCount       + ((List<CityCustomCost>) call.getValue()).get(0).getSumCallCount();
            totalLegCount        = totalLegCount        + ((List<CityCustomCost>) call.getValue()).get(0).getSumCallLegCount();
            totalUnansweredCount = totalUnansweredCount + ((List<CityCustomCost>) call.getValue()).get(0).getSumUnansweredCallsCount();
            totalCost            = totalCost            + ((List<CityCustomCost>) call.getValue()).get(0).getSumCost();
        }


        // Visibility and grand totals are built in one pass, one value per header.
        ArrayList<String> grandTotals = new ArrayList<String>();

        for (int i = 0; i < headers.size(); i++) {
            // A header named "-" is always hidden, whatever the stored visibility says.
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));

            // Column 0 gets the localized overall-total label, columns 1 to 5 get the summed
            // values formatted like the data rows, and any further column gets an empty string.
            if (i == 0)
                grandTotals.add(messages.getString("Overall_total"));
            else if (i == 1)
                grandTotals.add(String.valueOf(totalCallCount));
            else if (i == 2)
                grandTotals.add(String.valueOf(totalLegCount));
            else if (i == 3)
                grandTotals.add(String.valueOf(totalUnansweredCount));
            else if (i == 4)
                grandTotals.add(DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            else if (i == 5)
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(totalCost), request.getDigitsAfterFloatPoint()));
            else
                grandTotals.add("");
        }







        //record counts
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        // The filtered city count is widened to Long for ReportHelper, and filtered and total
        // records get the same value. Grand totals are left out when a top value is set. A request
        // with length 0 returns right after this block, carrying only counts and grand totals.
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);

        //If only interested in totals
        if (request.getLength() == 0)
            return result;


        //City data
        for(int i=request.getStart(); i < endIndex; i++) {
            // Each data row has seven cells in header order: city name, call count, leg count,
            // unanswered count, formatted duration, formatted cost and a pie-chart link cell.
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            ArrayList<String> entity = new ArrayList<String>();
            entity.add(call.getKey().toString());
            entity.add(String.valueOf(((List<CityCustomCost>) call.getValue()).get(0).getSumCallCount()));
            entity.add(String.valueOf(((List<CityCustomCost>) call.getValue()).get(0).getSumCallLegCount()));
            entity.add(String.valueOf(((List<CityCustomCost>) call.getValue()).get(0).getSumUnansweredCallsCount()));
            entity.add(DateTimeUtility.setDurationOfReports(((List<CityCustomCost>) call.getValue()).get(0).getSumDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(Double.toString(((List<CityCustomCost>) call.getValue()).get(0).getSumCost()), request.getDigitsAfterFloatPoint()));
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");


            list.add(entity);

            // Action values are added in the same order as data rows, so index n of actionValues
            // belongs to row n of the page; the city code and the country code are each wrapped in
            // a one-element list.
            ArrayList<Object> city    = new ArrayList<Object>();
            ArrayList<Object> country = new ArrayList<Object>();
            Map<String,Object> cityAction = new HashMap<String,Object>();

            city.add(((List<CityCustomCost>) call.getValue()).get(0).getCityCode());
            country.add(((List<CityCustomCost>) call.getValue()).get(0).getCountryCode());

            cityAction.put("city",city);
            cityAction.put("country",country);

            actionValues.add(cityAction);

            //Counting Detail totals for expandable table
            sumTotalDuration      += ((List<CityCustomCost>) call.getValue()).get(0).getSumDuration();
            // Page totals add up only the rows shown on this page, unlike the grand totals.
            sumTotalCount         += ((List<CityCustomCost>) call.getValue()).get(0).getSumCallCount();
            sumTotalLegCount      += ((List<CityCustomCost>) call.getValue()).get(0).getSumCallLegCount();
            sumTotalUnansweredCount  += ((List<CityCustomCost>) call.getValue()).get(0).getSumUnansweredCallsCount();
            sumTotalCost          += ((List<CityCustomCost>) call.getValue()).get(0).getSumCost();



            //City details
            // First table
            ArrayList<Object> entityDetail = new ArrayList<Object>();

            //Sets the top 5 elements.
            Integer rowCount    = (request.getRow() == null)? 5: request.getRow();
            // rowCount is 5 when the request has no row value. othersCount labels the grouped
            // remainder row: with 12 distinct companies and rowCount 5 it is 12 - 5 + 1 = 8.
            Integer othersCount = (((List<CityCustomCost>) call.getValue()).get(0).getDistinctCompanyCount()) - rowCount +1;


            // A null sort keyword becomes an empty string so orderDetails can call
            // equalsIgnoreCase on it, and companies are then sorted ascending.
            List<CityCustomCost> callEntity = orderDetails(call, request.getOrderColumnIndex(), Objects.toString(request.getOrderSortKeyword(), ""));

            for (int j = 0; j < callEntity.size(); j++) {
                ArrayList<Object> detail = new ArrayList<Object>();
                // A company row named "DIGER" is shown as the localized "Other" label followed by
                // othersCount in parentheses; other names appear as they are.
                detail.add(callEntity.get(j).getName().equals("DIGER") ? messages.getString("Other") +" ("+ othersCount+")"  :callEntity.get(j).getName());
                detail.add(String.valueOf(callEntity.get(j).getCallCount()));
                detail.add(String.valueOf(callEntity.get(j).getCallLegCount()));
                detail.add(String.valueOf(callEntity.get(j).getUnansweredCallsCount()));
                detail.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                detail.add(Formatter.formatFloatingPoint(Double.toString(callEntity.get(j).getCost()), request.getDigitsAfterFloatPoint()));
                // The seventh cell stays empty so detail rows line up with the data columns, which
                // end in the link cell.
                detail.add("");
                entityDetail.add(detail);
            }

            // details holds one company table per page row, in page order.
            details.add(entityDetail);

        }//City data



        // The page totals row uses the same column layout as the grand totals, with the localized
        // "Total" label.
        ArrayList<String> totals = new ArrayList<String>();

        for (int i = 0; i < headers.size(); i++) {
            if (i == 0)
                totals.add(messages.getString("Total"));
            else if (i == 1)
                totals.add(String.valueOf(sumTotalCount));
            else if (i == 2)
                totals.add(String.valueOf(sumTotalLegCount));
            else if (i == 3)
                totals.add(String.valueOf(sumTotalUnansweredCount));
            else if (i == 4)
                totals.add(DateTimeUtility.setDurationOfReports(sumTotalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            else if (i == 5)
                totals.add(Formatter.formatFloatingPoint(Double.toString(sumTotalCost), request.getDigitsAfterFloatPoint()));
            else
                totals.add("");
        }




        ArrayList<ActionRouteDetail> actions = new ArrayList<ActionRouteDetail>();
        // Both actions share the same actionValues list. This one redirects from column 0, the
        // city name, to the call details report.
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        actionRouteDetail.setValues(actionValues);
        actionRouteDetail.setAction("redirect");
        actionRouteDetail.setTarget("call-details-report-all");
        actionRouteDetail.setColumn(0);
        actions.add(actionRouteDetail);

        actionRouteDetail = new ActionRouteDetail();
        // This one fires from column 6, the pie-chart link, and targets the outgoing country
        // dashboard.
        actionRouteDetail.setValues(actionValues);
        actionRouteDetail.setAction("redirect-country");
        actionRouteDetail.setTarget("dashboard-outgoing-country");
        actionRouteDetail.setColumn(6);
        actions.add(actionRouteDetail);

        result.setReportTitle(messages.getString("Outgoing_Incoming_listldcity_List"));
        result.setData(list);
        // Headers are sent in the column order stored for this user and report.
        result.setHeaders(this.reportOptionsService.getColumnOrderedJSONHeader(headers, user, REPORT_NAME));
        result.setVisibility(visibility);
        result.setReportId("city-call-list-company");
        result.setDraw(0);
        result.setActions(actions);
        // Column 0, the city name, stays fixed on the left.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);

        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The start date gets a " | " separator appended, and both dates are localized with the
        // user's locale.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));


        // Detail tables are sent when the row value is null or nonzero, and a row value of 0
        // leaves them out; the page totals set next are left out whenever top is set.
        if (Objects.nonNull(request.getRow()) && !(request.getRow() == 0) || Objects.isNull(request.getRow()))
            result.setRowDetail(details);

        //Excluded for top parameter
        result.setTotals(request.getTop() == null ? totals : null);



        return result;
    }


    /**
     * Returns a new list of one city's company rows, sorted by the same column index as the city
     * list but on company-level values: 1 call count, 2 leg count, 3 unanswered count, 4 duration,
     * 5 cost, anything else company name. Unlike the city sort, the keyword is matched ignoring
     * case, so "DESC" sorts companies descending while cities stay ascending.
     */
    private List<CityCustomCost> orderDetails(Map.Entry entry, Integer orderColumn, String orderKey) {
        List<CityCustomCost> result = new ArrayList<CityCustomCost>();


        // orderColumn is unboxed by the switch, so it must not be null.
        switch (orderColumn){
            case 1:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CityCustomCost>) entry.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getCallCount).reversed()).collect(Collectors.toList());
                }else   result = ((List<CityCustomCost>) entry.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getCallCount)).collect(Collectors.toList());
                break;

            case 2:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CityCustomCost>) entry.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getCallLegCount).reversed()).collect(Collectors.toList());

                }else   result = ((List<CityCustomCost>) entry.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getCallLegCount)).collect(Collectors.toList());
                break;

            case 3:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CityCustomCost>) entry.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getUnansweredCallsCount).reversed()).collect(Collectors.toList());

                }else   result = ((List<CityCustomCost>) entry.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getUnansweredCallsCount)).collect(Collectors.toList());
                break;

            case 4:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CityCustomCost>) entry.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getDuration).reversed()).collect(Collectors.toList());


                }else   result = ((List<CityCustomCost>) entry.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getDuration)).collect(Collectors.toList());
                break;

            case 5:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CityCustomCost>) entry.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getCost).reversed()).collect(Collectors.toList());

                }else   result = ((List<CityCustomCost>) entry.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getCost)).collect(Collectors.toList());
                break;

            default:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CityCustomCost>) entry.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getName).reversed()).collect(Collectors.toList());

                }else   result = ((List<CityCustomCost>) entry.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getName)).collect(Collectors.toList());

        }



        // After sorting, a row named "DIGER" is appended to the end and removed from its old
        // index, so it is listed last whatever the sort order.
        for(int i = 0; i < result.size(); i++){
            if(result.get(i).getName().equals("DIGER"))
            {
                result.add(result.get(i));
                result.remove(i);
            }
        }

        return result;

    }


    /**
     * Applies the request's value filters one after another to the city entries, removing entries
     * in place from the given list and returning that same list. A filter targets a column by id,
     * 1 to 5, in the same column order as the sort; other ids change nothing. A null filter list
     * or an empty entry list returns the input unchanged. Comparisons read the city-level sum from
     * the first row of each group.
     */
    private List<Map.Entry<Object, List<CityCustomCost>>> applyValueFilters(CallListReportRequest request, List<Map.Entry<Object, List<CityCustomCost>>> listOfEntries) {
        String min,max;

        /* Formula Filters */
        if(request.getValueFilters() != null && !listOfEntries.isEmpty()) {
            for(int i=0; i < request.getValueFilters().size(); i++) {
                // Bounds are parsed as integers for ids 1 to 3 and as doubles for duration and
                // cost, after token replacement per entry.
                min = request.getValueFilters().get(i).getMin();
                max = request.getValueFilters().get(i).getMax();

                // Tokens are replaced for each entry with that entry's own values (see replaceTokens)

                if(!StringUtils.isEmpty(max)) {
                    // With a max value, a city is kept only if its sum lies between min and max
                    // inclusive; for example, id 1 with min 10 and max 50 keeps cities with 10 to
                    // 50 calls and drops one with 51.
                    if (request.getValueFilters().get(i).getId() == 1) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (!(tmp.getValue().get(0).getSumCallCount() <= Integer.parseInt(replaceTokens(max, tmp)) && tmp.getValue().get(0).getSumCallCount() >= Integer.parseInt(replaceTokens(min, tmp)))) {
                                it.remove();
                            }
                        }
                    } else if (request.getValueFilters().get(i).getId() == 2) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (!(tmp.getValue().get(0).getSumCallLegCount() <= Integer.parseInt(replaceTokens(max, tmp)) && tmp.getValue().get(0).getSumCallLegCount() >= Integer.parseInt(replaceTokens(min, tmp)))) {
                                it.remove();
                            }
                        }
                    } else if (request.getValueFilters().get(i).getId() == 3) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (!(tmp.getValue().get(0).getSumUnansweredCallsCount() <= Integer.parseInt(replaceTokens(max, tmp)) && tmp.getValue().get(0).getSumUnansweredCallsCount() >= Integer.parseInt(replaceTokens(min, tmp)))) {
                                it.remove();
                            }
                        }
                    } else if (request.getValueFilters().get(i).getId() == 4) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            // Duration and cost use the same inclusive range, written as removal
                            // when the value is above max or below min.
                            if (tmp.getValue().get(0).getSumDuration() > Double.parseDouble(replaceTokens(max, tmp)) || tmp.getValue().get(0).getSumDuration() < Double.parseDouble(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    } else if (request.getValueFilters().get(i).getId() == 5) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumCost() > Double.parseDouble(replaceTokens(max, tmp)) || tmp.getValue().get(0).getSumCost() < Double.parseDouble(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    }
                } else {
                    // Without a max value the filter works as an exclusion: a city is removed when
                    // its sum equals min exactly, so id 3 with min 0 drops cities with no
                    // unanswered calls.
                    if(request.getValueFilters().get(i).getId() == 1) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while(it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if(tmp.getValue().get(0).getSumCallCount() == Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    } else if(request.getValueFilters().get(i).getId() == 2) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while(it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if(tmp.getValue().get(0).getSumCallLegCount() == Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    } else if(request.getValueFilters().get(i).getId() == 3) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while(it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if(tmp.getValue().get(0).getSumUnansweredCallsCount() == Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    } else if(request.getValueFilters().get(i).getId() == 4) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while(it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            // Duration and cost are compared to the parsed min with ==, so only an
                            // exact double match is removed.
                            if(tmp.getValue().get(0).getSumDuration() == Double.parseDouble(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    } else if(request.getValueFilters().get(i).getId() == 5) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while(it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if(tmp.getValue().get(0).getSumCost() == Double.parseDouble(replaceTokens(min, tmp))) {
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
     * It assigns excel column style indexes to columns
     *
     * @return  Map<Integer, Integer>
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Keys are data column indexes; columns 0 and 6, the city name and link cells, get no
        // entry. The counts in columns 1 to 3 are integers and the cost in column 5 is a float.
        HashMap<Integer, Integer> excelFormat = new HashMap<Integer, Integer>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());

        // Column 4 follows the duration type: 2 gives a float, 3 a seconds-to-hh:mm:ss format, and
        // any other value or null an integer.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(4, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        }

        excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }

    /**
     * Dependencies arrive through this constructor, the only place the fields are assigned.
     */
    public CityCompanyReportService(final ICityCompanyReportRepository cityCompanyReportRepository,final IReportOptionsService reportOptionsService,final HeaderUtility headerUtility,final IUpdateCallTablesService updateCallTablesService) {
        this.cityCompanyReportRepository = cityCompanyReportRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.updateCallTablesService = updateCallTablesService;
    }
}
